import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Runs one background thread that drains a fixed ring of play and stop commands, polling every 100
 * ms, so callers never block on the media API.
 */
public final class SoundPlayer implements Runnable {

  // failed plays
  private static int PF = 0;
  
  // failed stops
  private static int SF = 0;

  // failed loads
  private static int LF = 0;

  // plays started
  private static int PP = 0;
  // players stopped
  private static int SP = 0;

  private static boolean started = false;

  /**
   * Only one player exists at a time; every new play releases the previous one unless the skip
   * rule applies.
   */
  private static Player player;

  private static byte[][] soundData;

  private static int[] soundTypes;

  private static final int QUEUE_SIZE = 40;

  /**
   * Slot value 0 means empty; the thread clears each slot after running it, and a full wrap by
   * callers overwrites unread commands.
   */
  private static int[] q = new int[QUEUE_SIZE];

  private static int[] param = new int[QUEUE_SIZE];

  private static int head = 0;

  private static int tail = 0;

  public static void loadSounds(String path) {

    // Guards against starting a second consumer thread on repeat calls.
    if (started) {
      return;
    }

    started = true;
    SoundPlayer bkgndSound = new SoundPlayer();
    new Thread(bkgndSound).start();

    soundData = new byte[37][];
    soundTypes = new int[37];

    try {
      GameCanvas.openPack(path);
      for (int iloop = 0; iloop < 37; iloop++) {
        // Entries are read in order 0 to 36; on a failure the rest stay null and a later play of
        // them fails inside the player creation.
        soundData[iloop] = GameCanvas.readPackEntry(iloop);
        soundTypes[iloop] = GameCanvas.entryType;
      }
    } catch (Exception ex) {
      LF++;
    } finally {
      GameCanvas.closePack();
    }
  }

  public final void run() {

    while (true) {

      int instr = q[head];
      int arg = param[head];

      try {

        if (instr > 0) {
          // The slot is cleared before the command runs, so a command that fails (an id outside
          // the loaded sounds) is not run again; the thread then idles on the next slot until a
          // caller writes a nonzero command there.
          q[head++] = 0;
          head %= q.length;
          command:
          switch (instr) {
          case 1:
            if (player != null) {
              // sounds above id 10 do not interrupt one that is still playing
              if (arg > 10 && player.getState() == Player.STARTED) {
                break;
              }
              releasePlayer();
            }
            String mime = "";
            switch (soundTypes[arg]) {
            case 0:
              mime = "audio/x-wav";
              break;
            case 1:
              mime = "audio/midi";
              break;
            case 2:
              mime = "audio/amr";
              break;
            default:
              // An unknown type skips playback but still clears the slot below.
              break command;
            }
            try {
              PP++;
              (player = Manager.createPlayer(new ByteArrayInputStream(
                  soundData[arg]), mime)).start();
            } catch (Exception ex) {
              player = null;
              PF++;
            }
            break;

          case 2:
            releasePlayer();
            break;
          }
        }

        Thread.sleep(100);
      } catch (Exception ex) {
      }
    }
  }

  public static void play(int id) {
    // The id is written before the command, so the polling thread never sees the command with a
    // stale id; there is no locking against it.
    param[tail] = id;
    q[tail++] = 1;
    tail %= q.length;
  }

  public static void stop() {
    q[tail++] = 2;
    tail %= q.length;
  }

  private static void releasePlayer() {
    try {
      if (player != null) {
        SP++;
        player.stop();
        player.deallocate();
        player.close();
        player = null;
      }
    } catch (Exception ex) {
      SF++;
      // The player is closed and the reference dropped even if stop threw, so the next play
      // starts fresh.
      player.close();
      player = null;
    }
  }
}
