/*
 * Keeps all audio in static state: one Player array with sound effects in the first wavCount slots
 * and music in the next midiCount, plus currentIndex, the slot last started. The constructor
 * stores the MIDlet used to locate resources and must run before loadSounds. playSound and
 * playMusic turn a per-kind index into a slot. startPlayer starts that slot only while no other
 * player is running, creating it again from its resource if unloadCurrent released it.
 * currentIndex links startPlayer with stopSound and unloadCurrent.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class SoundPlayer {
    private static MIDlet midlet;
    private static boolean soundEnabled;
    private static int wavCount;
    private static int midiCount;
    private static int currentIndex;
    private static Player[] players;

    /**
     * Only resets the shared static fields; every other member is static and works without an
     * instance.
     */
    public SoundPlayer(MIDlet owner)
    {
        midlet = owner;
        currentIndex = -1;
        wavCount = 0;
        midiCount = 0;
        soundEnabled = true;
    }

    public static void setSoundEnabled(boolean enabled)
    {
        soundEnabled = enabled;
    }

    /**
     * The counts are stored only after every player is built, so if the outer try fails the
     * previous counts stay. A wav that fails to load leaves a null slot, and prefetching that slot
     * throws and is ignored. One failing midi sets newMidiCount to zero, so every music slot, even
     * ones already built, falls outside playMusic's range.
     */
    public static void loadSounds(String[] filenames, int newWavCount, String[] midiFilenames, int newMidiCount)
    {
        try
        {
            players = new Player[newWavCount + newMidiCount];
            for (int idx = 0; idx < newWavCount; idx++)
            {
                try
                {
                    players[idx] = Manager.createPlayer(midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(filenames[idx]).append(".wav").toString()), "audio/x-wav");
                }
                catch (Exception e)
                {
                    players[idx] = null;
                }
            }
            try
            {
                for (int idx = 0; idx < newMidiCount; idx++)
                {
                    players[newWavCount + idx] = Manager.createPlayer(midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(midiFilenames[idx]).append(".mid").toString()), "audio/midi");
                }
            }
            catch (Exception e2)
            {
                // Without music, only the sound effects remain usable
                newMidiCount = 0;
            }
            for (int idx = 0; idx < newWavCount + newMidiCount; idx++)
            {
                try
                {
                    players[idx].prefetch();
                }
                catch (Exception e3)
                {
                }
            }
            wavCount = newWavCount;
            midiCount = newMidiCount;
        }
        catch (Exception fatal)
        {
        }
    }

    public static void playSound(int i, boolean loop)
    {
        // Indexes outside 0..wavCount-1 are ignored, which includes every index before loadSounds
        // has run.
        if (i >= 0 && i < wavCount)
        {
            startPlayer(i, loop);
        }
    }

    public static void playMusic(int i, boolean loop)
    {
        if (i >= 0 && i < midiCount)
        {
            // Music lives after the effects: with 3 effects loaded, playMusic(0) starts slot 3.
            startPlayer(i + wavCount, loop);
        }
    }

    /**
     * Stops without closing, so the player stays loaded for its next start.
     */
    public static void stopSound()
    {
        try
        {
            if (currentIndex >= 0)
            {
                players[currentIndex].stop();
            }
            currentIndex = -1;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Slots are not set to null, and both counts are kept.
     */
    public static void releaseAll()
    {
        try
        {
            for (int idx = 0; idx < wavCount + midiCount; idx++)
            {
                // A slot is null after a failed load or after unloadCurrent.
                if (players[idx] != null)
                {
                    players[idx].stop();
                    players[idx].close();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The current player is stopped, closed and its slot nulled only when sound is enabled, so
     * startPlayer creates it again next time. currentIndex is cleared either way.
     */
    public static void unloadCurrent()
    {
        try
        {
            if (currentIndex >= 0 && soundEnabled)
            {
                try
                {
                    players[currentIndex].stop();
                    players[currentIndex].close();
                    players[currentIndex] = null;
                }
                catch (Exception ex)
                {
                }
            }
            currentIndex = -1;
        }
        catch (Exception e)
        {
        }
    }

    // Plays the given player; a released player is created again from its resource
    private static void startPlayer(int i, boolean loop)
    {
        // With sound off, nothing starts and currentIndex keeps its value.
        if (!soundEnabled)
        {
            return;
        }
        if (players[i] != null)
        {
            try
            {
                // Do not interrupt a player that is still running
                if (currentIndex < 0 || players[currentIndex].getState() != Player.STARTED)
                {
                    if (loop)
                    {
                        // A loop count of -1 repeats without end; 1 plays once.
                        players[i].setLoopCount(-1);
                    }
                    else
                    {
                        players[i].setLoopCount(1);
                    }
                    players[i].start();
                    currentIndex = i;
                }
            }
            catch (Exception ex)
            {
            }
            return;
        }
        try
        {
            // A null slot that is already the current index is not created again, nor one that is
            // requested while the current player is still running.
            if (i == currentIndex || (currentIndex >= 0 && players[currentIndex].getState() == Player.STARTED))
            {
                return;
            }
            // Slot 3 is not built from Sounds.soundNames; instead it waits one second and loads
            // /music.mid as MIDI.
            if (i != 3)
            {
                players[i] = Manager.createPlayer(midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(Sounds.soundNames[i]).append(".wav").toString()), "audio/x-wav");
            }
            else
            {
                try
                {
                    Thread.sleep(1000);
                    players[i] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/music.mid"), "audio/midi");
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            // If slot 3 could not be created, it is still null here, and this call throws into the
            // outer catch.
            players[i].prefetch();
            if (loop)
            {
                players[i].setLoopCount(-1);
            }
            else
            {
                players[i].setLoopCount(1);
            }
            players[i].start();
            currentIndex = i;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
