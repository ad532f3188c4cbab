/*
 * Loads one sound from a pack into a prefetched player in SoundManager's slot. The entry's type
 * picks both the content type and the playerTypes value indexing SoundManager's MIME list, so
 * types 0 and 1 become 1 and 0. Type 3 creates no player.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

public final class TileSoundLoader implements GameConstants
 {
  
    public static void loadPlayer(String soundFileName, int soundIndex)
    {
    	try 
    	{
			GameCanvas.openPack(soundFileName);
			ByteArrayInputStream bais = new ByteArrayInputStream(GameCanvas.readPackEntry(soundIndex));
			// Read right after readPackEntry, while it still describes that entry.
			int soundType = GameCanvas.entryType;
			GameCanvas.closePack();
			String contentType = "";
			switch(soundType)
			{
				case 0:
				{
					contentType = "audio/x-wav";
					break;
				}
				case 1:
				{
					contentType = "audio/midi";
					break;
				}
				case 2:
				{
					contentType = "audio/amr";
					break;
				}
				case 3:
				{
					return;
				}
			}
			try 
			{
				switch(soundType)
				{
					case 0:
					{
						SoundManager.playerTypes[soundIndex] = 1;
						break;
					}
					case 1:
					{
						SoundManager.playerTypes[soundIndex] = 0;
						break;
					}
					case 2:
					{
						SoundManager.playerTypes[soundIndex] = 2;
						break;
					}
					case 3:
					{
						return;
					}
				}
				// Rewinds to the stream's start; nothing has read it yet.
				bais.reset();
				SoundManager.players[soundIndex] = Manager.createPlayer(bais,contentType);
				SoundManager.players[soundIndex].realize();
				SoundManager.players[soundIndex].prefetch();
			}
			catch (Exception e) 
			{
				System.out.println ("ERROR : " + e.toString ());
			}
		}
    	catch (Exception e) 
    	{
		}
		finally
		{
			// Also closes the pack when reading the entry failed.
			GameCanvas.closePack();
		}
    }
}
