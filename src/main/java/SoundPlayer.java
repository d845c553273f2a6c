/*
 * Plays MIDI sounds one at a time through MIDP media players. loadSounds cuts a packed sound file
 * into per-sound byte blocks and realizes a Player for each listed sound in the shared players
 * array. playSound and stopSound start and stop entries of that array, with GameWorld.currentSound
 * holding the playing id or -1. run serves requests left in the static pending fields, and
 * playerUpdate stops a sound that ends or fails.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends Thread implements PlayerListener {
    
    /**
     * -1 means no request; otherwise it is the base for loadSounds, where -2 selects /sound1.bin.
     */
    static int pendingLoad = -1;
    /**
     * Volume steps. GameWorld.volume times volumeScale gives the VolumeControl level, e.g. 3 * 33
     * = 99 of 100.
     */
    public static int volumeOff = 0;
    public static int volumeLow = 1;
    public static int volumeMedium = 2;
    public static int volumeHigh = 3;
    static int pendingPlay = -1;
    static int pendingStop = -1;
    public static int volumeScale = 33;

    public static boolean running = true;
    /**
     * One slot per sound id, six in all, filled by loadSounds; null until the first load.
     */
    static Player[] players = null;
    static byte[][] playerData;
    public VolumeControl volumeControl;
    
    public SoundPlayer() {
    }

    /**
     * End of media or an error stops the current sound unless it is sound 1 or 2; exceptions are
     * swallowed.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
        if ((event == PlayerListener.END_OF_MEDIA || event.equals(PlayerListener.ERROR)) && GameWorld.currentSound != 1 && GameWorld.currentSound != 2) {
            stopSound();
        }
        } catch (Exception ex) {
        }
    }

    /**
     * Each wake-up serves at most one request, load before stop before play, clears that slot and
     * waits on this object's monitor, which wait() requires the method to hold. A request posted
     * meanwhile waits for the next wake-up.
     */
    public final synchronized void run() {
        while (running) {
            if (pendingLoad != -1) {
                loadSounds(pendingLoad);
                pendingLoad = -1;
            } else {
                if (pendingStop != -1) {
                    stopSound();
                    pendingStop = -1;
                } else {
                    if (pendingPlay != -1) {
                        playSound(pendingPlay);
                        pendingPlay = -1;
                    }
                }
            }

            try {
                this.wait();
            } catch (Exception ex) {
            }
        }
    }

    public final void queuePlay(int id) {
        playSound(id);
    }

    public final void queueStop() {
        stopSound();
    }

    /**
     * base -2 loads every id in GameWorld.sound1Ids from /sound1.bin; any other base loads
     * GameWorld.soundIds from index base on, from /sound.bin. Each sound's bytes become a realized
     * MIDI Player in players[id], and GameWorld.afterLoad runs even when loading fails.
     */
    public final void loadSounds(int base) {
        ByteArrayInputStream r = null;
        DataInputStream dis = null;
        try {
            int soundCount;
            byte[] sounds;
            int start;
            int maxIdx;
            String path;
            if (base == -2) {
                sounds = GameWorld.sound1Ids;
                start = 0;
                maxIdx = sounds.length;
                soundCount = 2;
                path = "/sound1.bin";
            } else {
                sounds = GameWorld.soundIds;
                start = base;
                maxIdx = sounds.length;
                soundCount = 4;
                path = "/sound.bin";
            }
            dis = GameWorld.openStream(path);

            // the leading value is not used
            dis.readUnsignedShort();
            int offset = 0;

            int[] subOffs = new int[7];

            subOffs[0] = 0;

            // Sound k spans subOffs[k] to subOffs[k+1], measured from the end of the table. The
            // two /sound1.bin offsets land in subOffs[5] and [6], leaving [1..4] at zero.
            for (int i = 1; i < soundCount + 1; i++) {
                subOffs[i + (base == -2 ? 4 : 0)] = dis.readUnsignedShort();
            }
            int numOfPlayers = 6;
            // A reload stops the current sound and closes every old player first.
            if (players == null) {
                players = new Player[numOfPlayers];
                playerData = new byte[numOfPlayers][];
            } else {
                stopSound();
                for (int i = 0; i < numOfPlayers; i++) {
                    if (players[i] != null) {
                        players[i].close();
                        players[i] = null;
                    }
                    playerData[i] = null;
                }
            }

            GameWorld.currentSound = -1;
            
            // create a MIDI player for each listed sound
            for (int i = start; i < maxIdx; i++) {
                int actualSound = sounds[i];
                // The stream only moves forward, so listed ids must rise. With subOffs {0, 300,
                // 700}, sound 1 skips 300 bytes, reads 400 and leaves offset at 700.
                dis.skipBytes(subOffs[actualSound] - offset);

                byte[] buffer = new byte[subOffs[actualSound + 1] - subOffs[actualSound]];
                dis.readFully(buffer);

                offset = subOffs[actualSound + 1];

                if (actualSound >= 0) {
                    r = new ByteArrayInputStream(buffer);
                    players[actualSound] = Manager.createPlayer(r, "audio/midi");
                    r.close();
                    players[actualSound].realize();
                    if (players[actualSound].getState() != Player.REALIZED) {
                        Thread.yield();
                    }
                }
            }

            GameWorld.closeStream(dis);
        } catch (Exception e) {
            try {
                if (r != null) {
                    r.close();
                }
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception ex) {
            }
        }
        GameWorld.afterLoad();

    }

    /**
     * Any exception, as for an id out of range or a call before any load, gives null.
     */
    private static Player getPlayer(int id) {
        Player p = null;
        try {
            p = players[id];
        } catch (Exception ex) {
            p = null;
        }
        GameWorld.afterLoad();
        return p;
    }

    /**
     * A higher id interrupts a lower one, never the reverse. With sound 2 current, a request for 1
     * is dropped and one for 3 replaces 2; with nothing playing (-1), any id plays.
     */
    public final void playSound(int id) {
        if (GameWorld.volume == 0) {
            return;
        }


        if (id > GameWorld.currentSound) {
            Player p;

            try {
                stopSound();

                if ((p = getPlayer(id)) != null) {
                    volumeControl = (VolumeControl)((Controllable)p).getControl("VolumeControl");
                    volumeControl.setLevel(GameWorld.volume);
                    // The listener lets playerUpdate stop the sound at its end; id 1 loops forever
                    // instead.
                    p.addPlayerListener(this);
                    if (id == 1) {
                        p.setLoopCount(-1);
                    }
                    p.start();
                    
                    GameWorld.currentSound = id;
                    volumeControl.setLevel(GameWorld.volume * volumeScale);

                }
            } catch (Exception e) {
                stopSound();
            }
        }
    }
    
    /**
     * Moves the current player from STARTED back to REALIZED and clears currentSound. With no
     * sound current, nothing loaded or an empty slot, it returns and leaves currentSound as it is.
     */
    public final void stopSound() {
        int i = GameWorld.currentSound;
        if (i >= 0) {
            if (players == null) {
                return;
            }
            if (players[i] == null) {
                return;
            }
            try {
                players[i].removePlayerListener(this);

                try {
                    if (players[i].getState() == Player.STARTED) {
                        players[i].stop();
                        if (players[i].getState() != Player.PREFETCHED) {
                            Thread.yield();
                        }
                    }
                    if (players[i].getState() == Player.PREFETCHED) {
                        players[i].deallocate();
                        if (players[i].getState() != Player.REALIZED) {
                            Thread.yield();
                        }
                    }
                } catch (MediaException ex1) {
                    ex1.printStackTrace();
                }
                
                GameWorld.currentSound = -1;
                
            } catch (Exception e) {
            }
        }
    }

}
