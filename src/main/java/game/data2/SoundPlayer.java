/*
 * Wraps one MMAPI Player for a sound resource: the constructor creates it from a stream opened by
 * ResourceLoader, realizes and prefetches it, sets the loop count and full volume, and play, stop
 * and close then act on that player. Each public method returns at once when construction left the
 * player null.
 */
package game.data2;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import game.ui.ResourceLoader;

public final class SoundPlayer
{
	private Player player = null;
	
	private int volume = 100;
	
	public SoundPlayer(String soundFile, int soundType, int loopCount)
	{
		// soundType picks the content type, 0 for MIDI and 1 for WAV; any other value throws
		// inside the try and leaves the player null.
		String[] mimeTypes = new String[] { "audio/midi", "audio/x-wav" };

		try
		{
			player = Manager.createPlayer(ResourceLoader.openResource(getClass(), soundFile), mimeTypes[soundType]);
		
			player.realize();
			player.prefetch();
		
			// In MMAPI a count of -1 loops without end; the count is set here while the player has
			// not been started.
			player.setLoopCount(loopCount);
			
			this.setVolume(volume);
		}
		catch(Exception ex)
		{
			// On failure player may be null, and then play, stop and close do nothing.
			ex.printStackTrace();
		}
	}
	
	/**
	 * 播放
	 */
	public final void play()
	{
		if( player == null ) return;
		try
		{
			player.start();
		}
		catch(MediaException ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * 停止
	 */
	public final void stop()
	{
		if( player == null ) return;
		try
		{
			player.stop();
		}
		catch(MediaException ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * 关闭
	 */
	public final void close()
	{
		if( player == null ) return;
		// The player's resources are released before it is closed, and the field keeps the closed
		// player.
		player.deallocate();
		player.close();
	}
	
	private void setVolume(int volume)
	{
		VolumeControl vc;
		
		try
		{
			// A player without a volume control returns null here, and the resulting exception is
			// caught, leaving the volume unchanged; 100 is the top of the VolumeControl range 0 to
			// 100.
			vc = (VolumeControl)player.getControl("VolumeControl");
		
			vc.setLevel(volume);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
