/*
 * Loads pack entries into a table of 37 players, one slot per sound index, and plays one sound at
 * a time, with currentTrack recording the last one started. loadSound must fill an index before
 * playTrack can start it, and playTrack stops the previous sound first unless it is an index from
 * 0 to 10 that is still playing.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class AudioManager implements AudioControl {
	public static int currentTrack;
	private static Player[] players = new Player[37];

	public AudioManager() {
	}

	public static void clearCurrent() {
		// A value of -1 fails the currentTrack >= 0 test, so the next playTrack stops nothing.
		currentTrack = -1;
	}

	public static void loadSound(String soundName, int soundIndex) {
		try {
			GameCanvas.openPack(soundName);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(GameCanvas.readPackEntry(soundIndex));
			// entryType is read before closePack; type 3 skips loading that slot.
			int audioType = GameCanvas.entryType;
			GameCanvas.closePack();

			String mimeType = "";

			switch(audioType) {
				case 0:
					mimeType = "audio/x-wav";					break;
				case 1:
					mimeType = "audio/midi";					break;
				case 2:
					mimeType = "audio/amr";						break;
				case 3:
					return;
				default:
					break;
			}

			try {
				inputStream.reset();
				players[soundIndex] = Manager.createPlayer(inputStream, mimeType);
				players[soundIndex].realize();
				System.gc();
			} catch(Exception e) {
			}

		} catch(Exception e) {
		} finally {
			// This also runs after the type 3 return.
			GameCanvas.closePack();
		}
	}

	public static void playTrack(int trackIndex) {
		if((currentTrack != trackIndex) && 
		   (players != null) && 
		   players[trackIndex] != null && 
		   currentTrack >= 0) {
			// a low-numbered sound that is still playing is not interrupted
			if(currentTrack <= 10 && 
			   players[currentTrack].getState() == Player.STARTED) {
				return;
			}
			stopCurrent();
		}

		try {
			if(GameCanvas.gameState == 14) {
				// In game state 14 the sound loops until stopped; otherwise it plays once.
				players[trackIndex].setLoopCount(-1);
			} else {
				players[trackIndex].setLoopCount(1);
			}
			players[trackIndex].start();
			// This is only reached if start did not throw.
			currentTrack = trackIndex;
		} catch (Exception e) {
		}
	}

	public static void stopCurrent() {
		try {
			players[currentTrack].stop();
			// Rewinding makes the next start begin from the beginning.
			players[currentTrack].setMediaTime(0);
			players[currentTrack].realize();
		} catch(Exception e) {
		}
	}

}
