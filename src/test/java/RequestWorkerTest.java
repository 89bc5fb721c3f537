/*
 * Checks that server refusals and failed connections reach the main screen as error texts, and
 * that a cancelled worker reports nothing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The worker's error codes and its cancel, reported to the main screen. */
public class RequestWorkerTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start();
    }

    @Test
    public void refusalsAndFailuresBecomeErrorCodes() throws Exception
    {
        FormSubmitter.submitRegister("bob@example.com", 0, "pw");
        Emulator.waitFor("Register: OK");
        FormSubmitter.submitRegister("bob@example.com", 0, "pw");
        Emulator.waitFor("Register: Email taken");
        // A birth date of now, in seconds, is under 13 years, so GameServer answers 13, shown as
        // "Too young".
        FormSubmitter.submitRegister("kid@example.com", System.currentTimeMillis() / 1000, "pw");
        Emulator.waitFor("Register: Too young");
        // No GameServer answers at this address, so the login fails; finally restores the address
        // for the other tests.
        ServerConnection.setServer("localhost:1/closed");
        try
        {
            FormSubmitter.submitLogin("bob@example.com", "pw");
            Emulator.waitFor("Login: Failed");
        }
        finally
        {
            ServerConnection.setServer(Emulator.server);
        }
    }

    @Test
    public void cancelledWorkerCallsBackNothing() throws Exception
    {
        Emulator.mainScreen.status = "";
        RequestWorker worker = new RequestWorker(MIDletBridge.getCurrentMIDlet(), Emulator.mainScreen);
        // 14 and 2 are the byte lengths of the email and the password.
        worker.queueRegister("cy@example.com".getBytes(), 14, "pw".getBytes(), 2, 0);
        // Cancelled right after queueing; 500 ms later the status must still be empty.
        worker.cancel();
        Thread.sleep(500);
        assertEquals("", Emulator.mainScreen.status);
    }
}
