/*
 * End-to-end tests that drive the MIDlet in MicroEmulator through its commands and forms, as
 * Emulator sets up, against GameServer. All tests share one emulator and one server, so accounts
 * and typed text outlive each test, and each test registers its own email. Results are checked
 * through the status line the main screen shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM9;
import static javax.microedition.lcdui.Canvas.KEY_STAR;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs as a user runs them on the MIDlet in MicroEmulator, against the stand-in server. */
public class GameMIDletTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start();
    }

    /**
     * press can return before the screen changes, so current waits for the form.
     */
    private static Form open(String command) throws InterruptedException
    {
        Emulator.press(command);
        return Emulator.current(Form.class);
    }

    /**
     * The Login form holds the email at item 0 and the password at item 1.
     */
    private static void login(String email, String password) throws InterruptedException
    {
        Form form = open("Login");
        ((TextField) form.get(0)).setString(email);
        ((TextField) form.get(1)).setString(password);
        Emulator.press("OK");
    }

    private static void persona(String name) throws InterruptedException
    {
        ((TextField) open("Persona").get(0)).setString(name);
        Emulator.press("OK");
    }

    @Test
    public void accountJobs() throws Exception
    {
        // The Register form holds email at item 0, date of birth at 1 and password at 2.
        Form form = open("Register");
        ((TextField) form.get(0)).setString("ann@example.com");
        ((TextField) form.get(2)).setString("secret");
        // With no date set, OK leaves the form shown; 300 ms later it must still be current.
        Emulator.press("OK");
        Thread.sleep(300);
        assertSame(form, Emulator.display.getCurrent());
        ((DateField) form.get(1)).setDate(new Date(0));
        // Date 0 is 1 January 1970, far older than the 13 years GameServer asks.
        Emulator.press("OK");
        Emulator.waitFor("Register: OK");

        // The Login form comes filled with the email just registered.
        assertEquals("ann@example.com", ((TextField) open("Login").get(0)).getString());
        Emulator.press("Cancel");
        login("ann@example.com", "wrong");
        Emulator.waitFor("Login: Bad login");
        login("ann@example.com", "secret");
        // A new account has uploaded nothing, so login brings back empty data.
        assertEquals("", Emulator.waitFor("Login: OK"));

        persona("Hero");
        Emulator.waitFor("Persona: OK");
        persona("Hero");
        // GameServer refuses a persona name the account already has.
        Emulator.waitFor("Persona: Persona taken");
        persona("");
        // An empty name asks for the list, which holds only "Hero".
        assertEquals("Hero", Emulator.waitFor("Persona: OK"));

        open("Persona");
        Emulator.press("Cancel");
        Emulator.current(Sounds.class);
        Thread.sleep(300);
        // Cancel queues nothing, so the status cleared by the last waitFor stays empty.
        assertEquals("", Emulator.mainScreen.status);
    }

    @Test
    public void typingOnTheMainScreen() throws Exception
    {
        // The 1.3 s pauses outlast the one-second time-out, so each letter commits through the
        // main screen's timer.
        Emulator.keys(KEY_NUM4, KEY_NUM4);
        Thread.sleep(1300);
        Emulator.keys(KEY_NUM4, KEY_NUM4, KEY_NUM4);
        Thread.sleep(1300);
        Emulator.keys(KEY_STAR, Emulator.mainScreen.getKeyCode(Canvas.UP));
        assertEquals("hi\u0015", Emulator.typed(true));
    }

    @Test
    public void uploadTypedTextAndLoginBringsItBack() throws Exception
    {
        // Registers through FormSubmitter directly, without the form.
        FormSubmitter.submitRegister("dee@example.com", 0, "pw");
        Emulator.waitFor("Register: OK");
        login("dee@example.com", "wrong");
        Emulator.waitFor("Login: Bad login");
        // One press of key 9 leaves a pending letter, so the upload has text.
        Emulator.keys(KEY_NUM9);
        Emulator.press("Upload");
        // The upload still sends the password of the refused login, so it is refused too.
        Emulator.waitFor("Upload: Bad login");
        login("dee@example.com", "pw");
        Emulator.waitFor("Login: OK");
        Emulator.press("Upload");
        Emulator.waitFor("Upload: OK");
        login("dee@example.com", "pw");
        // Login brings back the bytes last uploaded, which are the typed text.
        assertEquals(Emulator.typed(false), Emulator.waitFor("Login: OK"));
    }
}
