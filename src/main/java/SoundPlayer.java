import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Runs one background thread that drains a fixed ring of play and stop commands, polling every 100
 * ms, so callers never block on the media API.
 */
public final class SoundPlayer implements Runnable {

  // failed plays
  private static int failedPlays = 0;
  
  // failed stops
  private static int failedStops = 0;

  // failed loads
  private static int failedLoads = 0;

  // plays started
  private static int playsStarted = 0;
  // players stopped
  private static int playersStopped = 0;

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
  private static int[] commands = new int[QUEUE_SIZE];

  private static int[] commandArgs = new int[QUEUE_SIZE];

  private static int head = 0;

  private static int tail = 0;

  public static void loadSounds(String path) {

    // Guards against starting a second consumer thread on repeat calls.
    if (started) {
      return;
    }

    started = true;
    new Thread(new SoundPlayer()).start();

    soundData = new byte[37][];
    soundTypes = new int[37];

    try {
      GameCanvas.openPack(path);
      for (int i = 0; i < 37; i++) {
        // Entries are read in order 0 to 36; on a failure the rest stay null and a later play of
        // them fails inside the player creation.
        soundData[i] = GameCanvas.readPackEntry(i);
        soundTypes[i] = GameCanvas.entryType;
      }
    } catch (Exception ex) {
      failedLoads++;
    } finally {
      GameCanvas.closePack();
    }
  }

  public final void run() {

    while (true) {

      int instr = commands[head];
      int arg = commandArgs[head];

      try {

        if (instr > 0) {
          // The slot is cleared before the command runs, so a command that fails (an id outside
          // the loaded sounds) is not run again; the thread then idles on the next slot until a
          // caller writes a nonzero command there.
          commands[head++] = 0;
          head %= commands.length;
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
              playsStarted++;
              (player = Manager.createPlayer(new ByteArrayInputStream(
                  soundData[arg]), mime)).start();
            } catch (Exception ex) {
              player = null;
              failedPlays++;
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
    commandArgs[tail] = id;
    commands[tail++] = 1;
    tail %= commands.length;
  }

  public static void stop() {
    commands[tail++] = 2;
    tail %= commands.length;
  }

  private static void releasePlayer() {
    try {
      if (player != null) {
        playersStopped++;
        player.stop();
        player.deallocate();
        player.close();
        player = null;
      }
    } catch (Exception ex) {
      failedStops++;
      // The player is closed and the reference dropped even if stop threw, so the next play
      // starts fresh.
      player.close();
      player = null;
    }
  }
}
