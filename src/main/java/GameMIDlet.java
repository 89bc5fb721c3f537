/*
 * Builds the main screen, the sound player and the RequestWorker on the first startApp only, so a
 * resume reuses them, and shows the main screen on every call; FormSubmitter.worker is how the
 * forms and Upload reach the worker.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: the main screen, the sound player and the RequestWorker that reports to
 * the main screen.
 */
public final class GameMIDlet extends MIDlet 
{
    private Sounds mainScreen;
    private RequestWorker worker;

    protected void startApp() 
    {
        if (this.mainScreen == null) {
            this.mainScreen = new Sounds(this);
            new SoundPlayer(this);
            SoundPlayer.loadSounds(Sounds.soundNames, 3, new String[] { "music" }, 1);
            this.worker = new RequestWorker(this, this.mainScreen);
            FormSubmitter.worker = this.worker;
        }
        Display.getDisplay(this).setCurrent(this.mainScreen);
    }

    protected void pauseApp() 
    {
    }

    protected void destroyApp(boolean unconditional) 
    {
        this.worker.cancel();
        SoundPlayer.releaseAll();
    }

    public void exit() 
    {
        // notifyDestroyed does not call destroyApp, so the worker is cancelled and the sounds
        // released here first.
        destroyApp(true);
        notifyDestroyed();
    }
}
