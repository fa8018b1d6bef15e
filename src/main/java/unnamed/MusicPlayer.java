package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Handles the playback of music
 * tracks from a central location,
 * and encapsulating the player
 * object.
 */

public final class MusicPlayer
{
	/** Number of times to
	 * repeat each track */
	private final int loopCounts[] = { -1, 1 };
	
	/** Filenames of the music
	 * tracks (excluding extension) */
	private final String trackFiles[] = { "SD01", "FX01" };
		
	// player volume level for each volume index
	private static final int volumeLevels[] = { -1, 20, 75, 100 };

	public int volumeIndex = 0;
	
	/** Index of the currently-playing track.
	 * Set before player and track starts */
	private int playingTrack = -1;
	private int loadedTrack = -1;
	
	/** Player object instance */
	private Player player;
	
	/** Constructor method */
	public MusicPlayer()
	{
		playingTrack = -1;
		player = null;
	}
	
	private void loadTrack (int index)
	{
		// Any failure inside the try is swallowed. loadedTrack is still recorded, so playTrack
		// will not reload the same index until unload.
		if (index < 0 || index >= 3)
		{
			// don't load anything
		}

		else
		{
			String type = "audio/midi";
			String extension = ".mid";

			try
			{
				// load and realize player
				player = Manager.createPlayer (getClass().getResourceAsStream (("/" + trackFiles[index] + extension)), type);
				player.realize();
				
				// set loop count and volume level
				player.setLoopCount (loopCounts[index]);
				VolumeControl vc = (VolumeControl) ((Controllable) player).getControl ("VolumeControl");
				vc.setLevel (volumeLevels[volumeIndex]);

				// prefetch the track
				player.prefetch();
			}

			catch (Exception e) { }

			loadedTrack = index;
		}
	}
		
	/**
	 * Clamps out-of-range indexes, e.g. 7 becomes 3 and -2 becomes 0. Index 0 means sound off.
	 */
	public final void setVolume (int index)
	{
		// ensure validity of volume index
		if (index < 0)
			volumeIndex = 0;
		
		else if (index >= volumeLevels.length)
			volumeIndex = 3;
		
		else
			volumeIndex = index;
		
		// set volume level of
		// actual player, if active
		if (player != null)
		{
			VolumeControl vc = (VolumeControl) ((Controllable) player).getControl ("VolumeControl");
			vc.setLevel (volumeLevels[volumeIndex]);
		}
	}
	
	public final void stopPlayback()
	{
		if (playingTrack == -1)
			return;
		
		try
		{
			player.stop();
		}
		
		catch (Exception e) { }

		playingTrack = -1;
	}
	
	/** Handles the playback mechanism. If another track
	 * is playing, it halts it and loads the new track. */
	public final void playTrack (int index, boolean forceStart)
	{
		// don't do anything if we
		// can't or shouldn't play
		if (isSoundOn() == false)
			return;
			
		// The same track already playing is left alone unless forceStart is set. A reload happens
		// only for a different track.
		if ((forceStart || playingTrack != index))
		{
			stopPlayback();

			if (loadedTrack != index)
			{
				unload();
				loadTrack (index);
			}
			
			startPlayback (index);
		}
	}
	
	public final void unload()
	{
		// Cleared before the null check, so indexes reset even with no player.
		loadedTrack = -1;
		playingTrack = -1;

		if (player == null) return; // nothing to release

		try
		{
			player.stop();
			player.close();
			player = null;
		}
		
		catch (Exception e) { }
	}
	
	private void startPlayback (int track)
	{
		playingTrack = track;

		try
		{
			player.start(); 
		}
		
		catch (Exception e) { }
	}
	
	private boolean isSoundOn()
	{
		return volumeIndex != 0;
	}
	
	public final int nextVolumeIndex()
	{
		int index = volumeIndex + 1;
		
		// Wraps 3 to 0. The result is only returned and not applied.
		if (index > 3)
			index = 0;
		
		return index;
	}
}
