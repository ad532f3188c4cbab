/*
 * Plays sound clips through MMAPI players driven from one worker thread. playSound and requestStop
 * only append to a ten-entry queue under the class lock. run wakes every 40 ms, drains that queue
 * under the same lock, and starts or stops players. init must run first to size the arrays, then
 * startWorker launches the loop. Players are realized and prefetched before use, either lazily on
 * first play or ahead of time by TileSoundLoader.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager implements Runnable {

   
   
    /**
     * Indexed by playerTypes values: 0 MIDI, 1 WAV, 2 AMR.
     */
    private static final String[] mimeTypes = new String[]{"audio/midi", "audio/x-wav", "audio/amr"};
    private static byte[][] soundData  = null;
    public static Player[] players = null;
    private static int playerCount = 0;
    public static int[] playerTypes;
    private static boolean soundEnabled;
    /**
     * Each queued request is three bytes: request code (100 play, 101 stop one, 102 stop all),
     * player index, and loop flag (16 loop, 32 once).
     */
    private static byte[][] soundQueue = null;
    private static int queueSize = 0;
    private static Thread thread;
    private static SoundManager worker;

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        // Either way a stop-all is queued, so clips already playing are silenced on the next
        // worker pass.
        requestStop();
        System.out.println("Snd_SoundEnable " + enabled);
    }

    /**
     * A count of zero or less returns false and leaves any earlier arrays in place; otherwise
     * every per-player array is sized to num and the queue is emptied.
     */
    public static boolean init(int num) {
        playerCount = num;
        if (num <= 0) {
            return false;
        }
        soundData  = new byte[playerCount][];
        playerTypes = new int[playerCount];
        soundQueue = new byte[10][3];
        queueSize = 0;
        players = new Player[playerCount];
        System.out.println("Snd_RequestUpdate() should be called in cGame.run() or SoundPlayer.run() method");
        return true;
    }

    /**
     * Only queues the request, so the clip starts on a later worker pass; once ten requests wait,
     * further ones are dropped until the worker drains them.
     */
    public static synchronized void playSound(int num, boolean isLoop) {
        if (queueSize < 10) {
            soundQueue[queueSize][0] = 100;
            soundQueue[queueSize][1] = (byte)num;
            soundQueue[queueSize][2] = (byte)(isLoop ? 16 : 32);
            ++queueSize;
        } else {
            System.out.println("Queue over load ! Can't play sound");
        }

        System.out.println("Snd_Play ( " + num + ", " + isLoop + " )");
    }

    private static void startPlayer(int num, boolean isLoop) {
        System.out.println("Playyyyyyyyyyyyyyyyyyyyyyy");
        // With sound off the request is discarded, not kept for later.
        if(!soundEnabled) {
            System.out.println("Snd_PlayQueue can play because m_soundEnable = " + soundEnabled);
        } else {
            if(players[num] == null) {
                players[num] = createPlayer(num);
            }

            try {
                // 400 is Player.STARTED. If any player is already playing, the new request is
                // dropped, so at most one clip plays at a time.
                if(players[num] != null && players[num].getState() != 400) {
                    if(players != null) {
                        for(int i = 0; i < players.length; ++i) {
                            if(players[i] != null && players[i].getState() == 400) {
                                System.out.println("is playinggggggggggggg:"+i);
                                return;
                            }
                        }
                    }

                    if(isLoop) {
                        // Looping requests play 30 passes, not endlessly.
                        players[num].setLoopCount(30);
                    }

                    players[num].start();
                    System.out.println("Playyyyyyyyyyyyyyyyyyyyyyy");
                }
            } catch (Exception ex) {
                System.out.println("Snd_Play error " + ex);
            }

        }
    }

    private static void stopPlayer(int playerNum) {
        System.out.println("Set stop state");
        if(players[playerNum] != null) {
            System.out.println("Set stop state");

            try {
                if(players[playerNum].getState() == 400) {
                    players[playerNum].stop();
                    System.out.println("Set stop state");
                }
            } catch (Exception ex) {
                System.out.println("Snd_Play error " + ex);
            }

        }
    }

    public static synchronized void requestStop() {
        if(queueSize < 10) {
            soundQueue[queueSize][0] = 102;
            ++queueSize;
        } else {
            System.out.println("Queue over load ! Can\'t stop sound");
        }

        System.out.println("Snd_Stop ( )");
    }

    private static void stopAllPlayers() {
        System.out.println("Set stop state 2");
        for(int i = 0; i < playerCount; ++i) {
            stopPlayer(i);
        }

    }

    /**
     * Returns null when no bytes are loaded for the index; a realize or prefetch failure is only
     * logged and the player is still returned.
     */
    private static Player createPlayer(int playerNum) {
        if(soundData[playerNum] == null) {
            return null;
        } else {
            Player p = null;

            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(soundData[playerNum]);
                p = Manager.createPlayer(stream, mimeTypes[playerTypes[playerNum]]);
                stream.close();

                try {
                    p.realize();
                    p.prefetch();
                } catch (Exception ex) {
                    System.out.println("Snd_CreatePlayer error " + ex);
                }
            } catch (Exception ex) {
                System.out.println("Snd_CreatePlayer error " + ex);
            }

            return p;
        }
    }

    /**
     * Call after init, because run reads players and playerTypes without checking them.
     */
    public static boolean startWorker() {
        try {
            worker = new SoundManager();
            thread = new Thread(worker);
            thread.start();
            return true;
        } catch (Exception ex) {
            System.out.println("Snd_CreateThread error " + ex);
            return false;
        }
    }

    /**
     * The loop runs only while thread is non-null. The queue is drained and reset under the same
     * lock that playSound and requestStop take, so no request is lost.
     */
    public final void run() {
        while(true) {
            if(thread != null) {
                int i;
                for(i = 0; i < players.length; ++i) {
                    if(players[i] != null && players[i].getState() == 400) {
                        System.out.println("Player " + i + ":" + players[i].getState());
                    }
                }

                // This is the lock the static synchronized playSound and requestStop take, so
                // posting waits while queued requests execute.
                synchronized (SoundManager.class) {
                    for(i = 0; i < queueSize; ++i) {
                        System.out.println("type " + i + ":" + playerTypes[soundQueue[i][1]]);
                        System.out.println("m_soundQueue[i][0]" + soundQueue[i][0]);
                        if(soundQueue[i][0] == 100) {
                            startPlayer(soundQueue[i][1], soundQueue[i][2] == 16);
                        } else if(soundQueue[i][0] == 101) {
                            stopPlayer(soundQueue[i][1]);
                        } else if(soundQueue[i][0] == 102) {
                            stopAllPlayers();
                        } else {
                            System.out.println("Unknown sound request");
                        }
                    }

                    // Requests posted after this pass start again at index 0.
                    queueSize = 0;
                }

                try {
                    Thread.sleep(40L);
                } catch (Exception ex) {
                    ;
                }
                continue;
            }

            return;
        }
    }
}
