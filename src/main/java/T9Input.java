/*
 * Turns numeric keypad presses into text held in a static char buffer, either by multi-tap cycling
 * through keyTable or, in direct mode, as the digits themselves. begin loads the initial text and
 * mode. handleKey then edits the buffer, keeping an uncommitted multi-tap char at buffer[length].
 * commitIfTimedOut, polled by the caller, commits that char after a second without presses. copyTo
 * writes out the committed text plus any pending char, and addChar enforces the length limit on
 * every insertion.
 */
import javax.microedition.lcdui.Canvas;

final class T9Input 
{
    /**
     * begin writes two zero terminators after the text, so count must be at most 41. length counts
     * committed chars only.
     */
    public static char[] buffer = new char[43];
    /**
     * Digit of the key whose char is pending, or -1 when none is pending; cycleIndex selects that
     * char in keyTable.
     */
    private static int currentKey;
    private static int cycleIndex;
    /**
     * Raw key code of the previous multi-tap press, used to tell a repeat from a new key; it is -1
     * after any commit.
     */
    private static int lastKey;
    private static int lastKeyTime;
    private static int length;
    private static int maxLength;
    private static boolean active;
    private static boolean directMode;
    private static boolean upperCaseMode;

    // Characters per numeric key; '$' marks the end of a key's cycle
    private static String[] keyTable = new String[] {
        " $",
        ".@_-1$",
        "abc2$",
        "def3$",
        "ghi4$",
        "jkl5$",
        "mno6$",
        "pqrs7$",
        "tuv8$",
        "wxyz9$"
    };

    public static void begin(byte[] buf, int ofs, int count, int mode, int limit) 
    {
        int idx = 0;

        while (idx < count) {
            buffer[idx] = (char) buf[ofs + idx];
            idx++;
        }

        buffer[idx] = '\0';
        buffer[idx + 1] = '\0';

        length = idx;
        currentKey = -1;
        cycleIndex = 0;
        lastKey = -1;
        maxLength = limit;

        // Mode 0 leaves input inactive, so handleKey passes every key through; 1 selects multi-tap
        // and 2 selects direct digits. Other modes leave active and directMode as they were.
        switch (mode) {
            case 0:
                active = false;
                return;
            case 1:
                active = true;
                directMode = false;
                break;
            case 2:
                active = true;
                directMode = true;
                return;
            default:
                return;
        }
    }

    public static boolean commitIfTimedOut() 
    {
        if (active) {
            int currentTime = (int) System.currentTimeMillis();
            int timeDiff = currentTime - lastKeyTime;

            // Example: a pending 'b' whose last press was 1200 ms ago is committed; at 800 ms it
            // stays pending.
            if (currentKey >= 0 && timeDiff > 1000) {
                char keychar = keyTable[currentKey].charAt(cycleIndex);
                addChar(keychar, true);
            }
        }
        return active;
    }

    /**
     * Returns the bytes written: committed chars, the pending char if any, then 20 when one was
     * pending or 21 otherwise, only if withMarker is set. With 3 committed chars, a pending char
     * and withMarker set, it returns 5.
     */
    public static int copyTo(byte[] buf, int ofs, boolean withMarker) 
    {
        int idx = length;

        for (int i = 0; i < length; i++) {
            buf[ofs + i] = (byte) buffer[i];
        }

        if (currentKey >= 0) {
            buf[ofs + idx] = (byte) keyTable[currentKey].charAt(cycleIndex);
            idx++;

            if (withMarker) {
                buf[ofs + idx] = 20;
                idx++;
            }
        } else if (withMarker) {
            buf[ofs + idx] = 21;
            idx++;
        }

        return idx;
    }

    public static int handleKey(int keyCode, int action) 
    {
        if (active) {
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                lastKeyTime = (int) System.currentTimeMillis();

                if (directMode) {
                    // KEY_NUM0 to KEY_NUM9 are the codes of '0' to '9', so the cast appends the
                    // digit itself, committed at once.
                    addChar((char) keyCode, true);
                } else {
                    if (lastKey != keyCode) {
                        if (currentKey >= 0) {
                            char c = keyTable[currentKey].charAt(cycleIndex);
                            addChar(c, true);
                        }

                        currentKey = keyCode - Canvas.KEY_NUM0;
                        cycleIndex = 0;
                    } else {
                        // On a repeat press the index advances and wraps at '$': pressing 2 four
                        // times shows a, b, c, 2, and a fifth press shows a again.
                        cycleIndex++;

                        if (keyTable[currentKey].charAt(cycleIndex) == '$') {
                            cycleIndex = 0;
                        }
                    }

                    char c = keyTable[currentKey].charAt(cycleIndex);
                    // Written at buffer[length] without advancing length, so the next press
                    // replaces it, or a timeout or a different key commits it.
                    addChar(c, false);
                    lastKey = keyCode;
                }

                action = 0;
            } else {
                // Star appends a committed '-', in direct mode too, and consumes the key.
                if (keyCode == Canvas.KEY_STAR) {
                    addChar('-', true);
                    action = 0;
                }

                // UP deletes the last committed char and drops any pending one. A consumed key
                // returns 0; any other action is returned unchanged.
                if (action == Canvas.UP && length > 0) {
                    buffer[length] = 0;
                    length--;
                    lastKey = -1;
                    currentKey = -1;
                    cycleIndex = 0;
                    action = 0;
                }
            }
        }

        return action;
    }

    private static void addChar(char c, boolean commit) 
    {
        // At the limit the char is dropped, and neither length nor the pending state changes.
        if (length >= maxLength) {
            return;
        }

        if (upperCaseMode && c >= 'a' && c <= 'z') {
            // Clearing the bit with value 32 turns 'a'..'z' into 'A'..'Z'.
            c &= ~32;
        }

        buffer[length] = c;

        if (commit) {
            length++;
            currentKey = -1;
            cycleIndex = 0;
            lastKey = -1;
        }
    }
}
