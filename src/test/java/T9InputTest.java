/*
 * Unit tests of T9Input's key rules, calling it directly; Emulator.typed reads T9Input's static
 * state, so each test calls begin first to reset it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** T9Input's rules; the time-out commit runs in GameMIDletTest, through the main screen's timer. */
public class T9InputTest
{
    private static void keys(String keys)
    {
        for (int i = 0; i < keys.length(); i++)
        {
            // A digit char doubles as its key code, e.g. '2' is Canvas.KEY_NUM2 (50), with game
            // action 0.
            T9Input.handleKey(keys.charAt(i), 0);
        }
    }

    @Test
    public void keyCyclesWrapsAtTheEndAndAnotherKeyCommits()
    {
        T9Input.begin(new byte[0], 0, 0, 1, 41);
        // Four presses of 2 cycle through a, b, c and then 2; a fifth wraps back to a.
        keys("2222");
        assertEquals("2\u0014", Emulator.typed(true));
        keys("2");
        assertEquals("a\u0014", Emulator.typed(true));
        keys("3");
        assertEquals("ad\u0014", Emulator.typed(true));
        assertEquals("ad", Emulator.typed(false));
    }

    @Test
    public void deleteDropsThePendingCharAndTheLastCommitted()
    {
        T9Input.begin("ab".getBytes(), 0, 2, 1, 41);
        keys("3");
        // Deleting while "d" is pending drops it and the committed "b".
        assertEquals(0, T9Input.handleKey(-1, Canvas.UP));
        assertEquals("a\u0015", Emulator.typed(true));
    }

    @Test
    public void digitModeStopsAtTheLimit()
    {
        // Mode 2 takes digits, and the limit of 3 drops the fourth and fifth.
        T9Input.begin(new byte[0], 0, 0, 2, 3);
        keys("12345");
        assertEquals("123\u0015", Emulator.typed(true));
    }
}
