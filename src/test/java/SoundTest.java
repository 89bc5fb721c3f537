/*
 * Checks the music and key-sound players through the main screen's commands. SoundPlayer's private
 * players array is read by reflection, with slot 3 as the music. Player states change off the test
 * thread, so musicIn polls until the state is reached or about three seconds pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main screen's sound commands, through SoundPlayer as GameMIDlet loads it. */
public class SoundTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start();
    }

    private static Player music() throws Exception
    {
        // Depends on the private field name "players"; renaming it breaks these tests.
        Field players = SoundPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        return ((Player[]) players.get(null))[3];
    }

    private static int musicState() throws Exception
    {
        // An empty slot counts as CLOSED.
        return music() == null ? Player.CLOSED : music().getState();
    }

    /** Waits for the music slot to reach the state (CLOSED: unloaded), and answers its player. */
    private static Player musicIn(int state) throws Exception
    {
        for (int i = 0; i < 60 && musicState() != state; i++)
        {
            Thread.sleep(50);
        }
        assertEquals(state, musicState());
        return music();
    }

    @Test
    public void musicPlaysStopsAndStartsAgain() throws Exception
    {
        Emulator.press("Music");
        Player loaded = musicIn(Player.STARTED);
        // Opening a form hides the main screen; hideNotify stops the sound, which leaves the music
        // PREFETCHED.
        Emulator.press("Persona");
        Emulator.current(Form.class);
        musicIn(Player.PREFETCHED);
        Emulator.press("Cancel");
        Emulator.current(Sounds.class);
        Emulator.press("Music");
        musicIn(Player.STARTED);
        // A key press while music plays loads the key sound as well.
        Emulator.keys(Canvas.KEY_NUM5);
        Emulator.press("Stop");
        musicIn(Player.CLOSED);
        Emulator.press("Music");
        // Stop closed the old player, so Music builds a new one.
        assertNotSame(loaded, musicIn(Player.STARTED));
        Emulator.press("Stop");
        musicIn(Player.CLOSED);
        // The key sound is unloaded too; a key press during the music must not create it again.
        Emulator.keys(Canvas.KEY_NUM5);
        // Stop right after the key press, before the key sound is reloaded.
        Emulator.press("Stop");
        Emulator.press("Music");
        musicIn(Player.STARTED);
        Emulator.keys(Canvas.KEY_NUM5);
        Emulator.press("Stop");
        musicIn(Player.CLOSED);
    }

    @Test
    public void soundOffStartsNothing() throws Exception
    {
        // Turns sound off; finally turns it on again for the other tests.
        Emulator.press("Sound on/off");
        try
        {
            Player before = music();
            Emulator.press("Music");
            Thread.sleep(1500);
            // Music neither replaces the slot's player nor starts it.
            assertSame(before, music());
            assertTrue(before == null || before.getState() != Player.STARTED);
        }
        finally
        {
            Emulator.press("Sound on/off");
        }
    }
}
