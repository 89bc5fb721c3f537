/*
 * Main Canvas that is both the command listener and the RequestWorker's ResultListener. Command
 * labels and result messages are looked up by id in FormSubmitter's text table, copied through one
 * 64-char buffer. Keys go to T9Input; a 200 ms timer commits pending letters and repaints, and
 * both paint and Upload copy T9Input's text out into the text array. Account commands open an
 * InputScreen in mode 0, 1 or 2, and the on... callbacks store status and data for paint and play
 * a sound.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's main screen. Its commands open the account forms, and it shows each result the
 * RequestWorker reports, with the data or persona names that came back. The player types here
 * with multi-tap keys (T9Input); Upload sends the typed text.
 */
final class Sounds extends Canvas implements ResultListener, CommandListener 
{
    /**
     * Order is used by index: sound 0 plays on each key, 1 on a success, 2 on an error.
     */
    public static String[] soundNames = new String[] { "key", "success", "error" };

    private GameMIDlet midlet;
    private Command registerCommand;
    private Command loginCommand;
    private Command personaCommand;
    private Command musicCommand;
    private Command stopCommand;
    private Command soundCommand;
    private Command uploadCommand;
    private Command exitCommand;
    private boolean soundEnabled = true;
    /**
     * getString needs each looked-up text to fit in these 64 chars.
     */
    private char[] buffer = new char[64];
    // Room for T9Input's text with its pending char and cursor marker.
    private byte[] text = new byte[T9Input.buffer.length];
    // The last result, e.g. "Login: OK", and the data that came with it.
    String status = "";
    /**
     * Drawn on the line below status.
     */
    String data = "";

    public Sounds(GameMIDlet midlet) 
    {
        this.midlet = midlet;
        this.registerCommand = new Command(getString(101), Command.SCREEN, 1);
        this.loginCommand = new Command(getString(102), Command.SCREEN, 2);
        this.personaCommand = new Command(getString(119), Command.SCREEN, 3);
        this.musicCommand = new Command(getString(3), Command.SCREEN, 4);
        this.stopCommand = new Command(getString(4), Command.SCREEN, 5);
        this.soundCommand = new Command(getString(5), Command.SCREEN, 6);
        this.uploadCommand = new Command(getString(6), Command.SCREEN, 7);
        this.exitCommand = new Command(getString(2), Command.EXIT, 1);
        addCommand(this.registerCommand);
        addCommand(this.loginCommand);
        addCommand(this.personaCommand);
        addCommand(this.musicCommand);
        addCommand(this.stopCommand);
        addCommand(this.soundCommand);
        addCommand(this.uploadCommand);
        addCommand(this.exitCommand);
        setCommandListener(this);
        // Starts T9Input with no text from the array; the limit, two less than the array, leaves
        // room for the pending char and the marker that copyTo adds.
        T9Input.begin(this.text, 0, 0, 1, this.text.length - 2);
        // A pending letter commits after a second without a key.
        new Timer().schedule(new TimerTask() 
        {
            public void run() 
            {
                // repaint only requests a paint, so it may be called from the timer thread.
                T9Input.commitIfTimedOut();
                repaint();
            }
        }, 200, 200);
    }

    private String getString(int id) 
    {
        // getText copies from char 0, so the count it returns is the whole text.
        int length = FormSubmitter.getText(this.buffer, 0, id, 0);
        return new String(this.buffer, 0, length);
    }

    protected void paint(Graphics g) 
    {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        Font font = Font.getDefaultFont();
        int lineHeight = font.getHeight();
        g.drawString(this.status, 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(this.data, 2, 2 + lineHeight, Graphics.TOP | Graphics.LEFT);

        // The typed text ends in a marker: 20 after a pending char, which is underlined, or 21,
        // drawn as a bar.
        int length = T9Input.copyTo(this.text, 0, true) - 1;
        // With the marker, copyTo counts it too, so length leaves it out and text[length] is the
        // marker; for typed "hi" plus marker 21, copyTo gives 3, length is 2 and text[2] is 21.
        String typed = new String(this.text, 0, length);
        int x = 2 + font.stringWidth(typed);
        int y = 2 + 3 * lineHeight;
        g.drawString(typed, 2, y, Graphics.TOP | Graphics.LEFT);
        // Marker 20 follows a pending char, so length is at least 1 and the line spans that last
        // char, from x minus its width to x.
        if (this.text[length] == 20) {
            g.drawLine(x - font.charWidth(typed.charAt(length - 1)), y + lineHeight, x, y + lineHeight);
        } else {
            // Otherwise a vertical bar at the end of the text.
            g.drawLine(x, y, x, y + lineHeight);
        }
    }

    protected void keyPressed(int keyCode) 
    {
        // getGameAction maps the key code to an action; T9InputTest deletes with Canvas.UP.
        T9Input.handleKey(keyCode, getGameAction(keyCode));
        // The key sound plays on every key, whatever T9Input did with it.
        SoundPlayer.playSound(0, false);
        repaint();
    }

    // A form covers the main screen: its sound stops.
    protected void hideNotify() 
    {
        SoundPlayer.stopSound();
    }

    public void commandAction(Command command, Displayable displayable) 
    {
        if (command == this.musicCommand) {
            SoundPlayer.playMusic(0, true);
        } else if (command == this.stopCommand) {
            // Unloads rather than pauses: SoundTest expects the music player closed and a new one
            // built on the next Music.
            SoundPlayer.unloadCurrent();
        } else if (command == this.soundCommand) {
            this.soundEnabled = !this.soundEnabled;
            SoundPlayer.setSoundEnabled(this.soundEnabled);
        } else if (command == this.uploadCommand) {
            // Without the marker, copyTo counts the text including any pending char, and that
            // count sizes the upload.
            byte[] upload = new byte[T9Input.copyTo(this.text, 0, false)];
            System.arraycopy(this.text, 0, upload, 0, upload.length);
            FormSubmitter.worker.queueUpload(upload);
        } else if (command == this.exitCommand) {
            this.midlet.exit();
        } else if (command == this.registerCommand) {
            // Mode 0 is Register with an empty email, 1 Login filled with the email last
            // submitted, 2 Persona.
            new InputScreen(this, null, "", 0).show(Display.getDisplay(this.midlet));
        } else if (command == this.loginCommand) {
            new InputScreen(this, null, FormSubmitter.email, 1).show(Display.getDisplay(this.midlet));
        } else if (command == this.personaCommand) {
            new InputScreen(this, null, "", 2).show(Display.getDisplay(this.midlet));
        }
    }

    // Shows "<job>: <outcome>" and the data that came back; outcome 124 is OK, 300 + code an error.
    // Plays sound 1 for a success, 2 for an error.
    private void show(int job, int outcome, String data) 
    {
        // Both ids index the text table, so register error code 5 shows text 101, then ": ", then
        // text 305.
        this.status = new StringBuffer().append(getString(job)).append(": ").append(getString(outcome)).toString();
        this.data = data;
        // Only outcome 124 counts as success.
        SoundPlayer.playSound(outcome == 124 ? 1 : 2, false);
        repaint();
    }

    public void onRegisterSuccess() 
    {
        show(101, 124, "");
    }

    public void onRegisterError(int errorCode) 
    {
        show(101, 300 + errorCode, "");
    }

    public void onLoginSuccess(byte[] data) 
    {
        // Decoded with the platform's default charset.
        show(102, 124, new String(data));
    }

    public void onLoginError(int errorCode) 
    {
        show(102, 300 + errorCode, "");
    }

    public void onPersonaCreated() 
    {
        show(119, 124, "");
    }

    public void onPersonasLoaded(byte[][] personas) 
    {
        // Joins the names with ", ", e.g. two names give "Hero, Mage"; an empty array leaves the
        // data line empty.
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < personas.length; i++) {
            names.append(i > 0 ? ", " : "").append(new String(personas[i]));
        }
        show(119, 124, names.toString());
    }

    public void onPersonaError(int errorCode) 
    {
        show(119, 300 + errorCode, "");
    }

    public void onUploadSuccess() 
    {
        show(6, 124, "");
    }

    public void onUploadError(int errorCode) 
    {
        show(6, 300 + errorCode, "");
    }
}
