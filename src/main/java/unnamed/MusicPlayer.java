/*
 * Plays one of six MIDI resources at a time through MIDP media Players and is shared as a lazily
 * created singleton. The constructor tries to build a Player for each path in order. playTrack
 * stops and deallocates all players, creates the requested one if its slot is empty, sets its
 * looping and starts it. closeAll releases every player and empties the slots, so the next
 * playTrack rebuilds only the track it needs.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {

    private String[] trackPaths = new String[]{
            "/music/eat.mid",  // 0
            "/music/die.mid",  // 1
            "/music/shot.mid", // 2
            "/music/gameCompelete.mid",//3
            "/music/start.mid",//4
            "/music/down.mid",//5
    };

    /**
     * Parallel to trackPaths: slot i plays trackPaths[i].
     */
    private Player[] players = new Player[trackPaths.length];

    private static MusicPlayer instance;

    public static MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    public MusicPlayer() {
        try {
            // One try surrounds the whole loop, so the first failing resource leaves its slot and
            // every later slot null.
            for (int i = 0; i < trackPaths.length; i++) {
                InputStream in = getClass().getResourceAsStream(trackPaths[i]);
                players[i] = Manager.createPlayer(in, "audio/midi");
            }
        } catch (Exception e) {
        }
    }

    public void stopAll() {
        try {
            // An exception from one player ends the loop, leaving later players running.
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    Player player = players[i];
                    player.stop();
                    player.deallocate();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * index must be 0 to 5; any other value throws inside the try and is only printed.
     */
    public void playTrack(final int index) {
        try {
            this.stopAll();
            // create Player before playing
            if (players[index] == null) {
                players[index] = Manager.createPlayer(
                        this.getClass().getResourceAsStream(trackPaths[index]),
                        "audio/x-midi");
            }

            // track 4 loops endlessly, the others play once
            if (index == 4) {
                // A loop count of -1 makes the player repeat without end.
                players[index].setLoopCount(-1);
            } else {
                players[index].setLoopCount(1);
            }
            // prefetch also realizes an unrealized player, so the realize call that follows has no
            // further effect.
            players[index].prefetch();
            players[index].realize();
            players[index].start();
        } catch (Exception e) {
            System.err.println("Unable to play: " + e);
        }
    }

    public void closeAll() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }
}
