import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the stand-in server and the MIDlet in MicroEmulator once for all tests, with the
 * project's JAD pointed at the stand-in's port, and drives the screens as a user would.
 */
final class Emulator
{
    static String server;
    static DisplayAccess display;
    static Sounds mainScreen;

    static synchronized void start() throws Exception
    {
        if (display != null)
        {
            return;
        }
        server = "localhost:" + GameServer.start(0).getAddress().getPort();
        Path jad = Files.createTempFile("game", ".jad");
        String properties = new String(Files.readAllBytes(Paths.get("game.jad")), "UTF-8");
        Files.write(jad, properties.replaceAll("localhost:\\d+", server).getBytes("UTF-8"));
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet", "--propertiesjad", jad.toString() });
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        mainScreen = current(Sounds.class);
    }

    /** Waits for the command on the current screen, then selects it. */
    static void press(String label) throws InterruptedException
    {
        for (int i = 0; i < 100; i++, Thread.sleep(50))
        {
            for (Object ui : display.getCurrentUI().getCommandsUI())
            {
                Command command = ((CommandUI) ui).getCommand();
                if (command.getLabel().equals(label))
                {
                    display.commandAction(command, display.getCurrent());
                    return;
                }
            }
        }
        throw new AssertionError("no command " + label + " on " + display.getCurrent());
    }

    /** Waits for the emulator to show a screen of the given type. */
    static <T> T current(Class<T> type) throws InterruptedException
    {
        for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++)
        {
            Thread.sleep(50);
        }
        return type.cast(display.getCurrent());
    }

    /** The text typed through T9Input, with its cursor marker if asked. */
    static String typed(boolean marker)
    {
        byte[] text = new byte[T9Input.buffer.length];
        return new String(text, 0, T9Input.copyTo(text, 0, marker));
    }

    /** Presses the keys, and waits for the emulator's event thread to have handled them. */
    static void keys(int... keyCodes) throws InterruptedException
    {
        for (int keyCode : keyCodes)
        {
            display.keyPressed(keyCode);
        }
        CountDownLatch handled = new CountDownLatch(1);
        display.getDisplay().callSerially(handled::countDown);
        handled.await();
    }

    /** Waits for the main screen to show the given status, clears it, and answers its data. */
    static String waitFor(String status) throws InterruptedException
    {
        for (int i = 0; i < 100 && !status.equals(mainScreen.status); i++)
        {
            Thread.sleep(50);
        }
        if (!status.equals(mainScreen.status))
        {
            throw new AssertionError("status " + mainScreen.status + ", not " + status);
        }
        mainScreen.status = "";
        return mainScreen.data;
    }
}
