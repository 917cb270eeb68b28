/*
 * Wraps one prefetched MIDI player per instance, loaded from a resource when the instance is
 * built. The static field playing tracks the player last started, so play stops any other before
 * starting its own and stopPlaying releases it. Replaying the same player within a second of its
 * last start is ignored, and nothing sounds while enabled is false.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer
{
	public static MusicPlayer silence = new MusicPlayer("/empty.mid");
	public static MusicPlayer intro = new MusicPlayer("/intro.mid");
	public static MusicPlayer victory = new MusicPlayer("/victory.mid");
	public static MusicPlayer defeat = new MusicPlayer("/defeat.mid");
	public static MusicPlayer fire = new MusicPlayer("/fire.mid");
	public static MusicPlayer crowd = new MusicPlayer("/crowd.mid");
	
	public static boolean enabled = true;
	
	private static Player playing = null;
	private static long lastStart = System.currentTimeMillis();
	
	public static void setEnabled(boolean b)
	{
		enabled = b;
	}
	
	private Player player = null;
	
	public static void stopPlaying()
	{
		if (playing != null)
		{
			try
			{
				playing.stop();
				playing.deallocate();
			}
			catch (Exception ex)
			{
				
			}
			
			playing = null;
			System.gc();
		}
	}
	
	public MusicPlayer()
	{
		
	}
	
	public MusicPlayer(String name)
	{
		load(name);
	}
	
	public void load(String name)
	{
		try
		{
			// Any load failure leaves player null, and play then does nothing.
			player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
			player.setLoopCount(1);
			player.realize();
			player.prefetch();
			
			System.gc();
		}
		catch (Exception ex)
		{
		}
	}
	
	public void play()
	{
		// e.g. a second play of the same sound 400 ms after the first returns at once; after 1000
		// ms it is stopped and started again.
		if (player != playing)
			stopPlaying();
		else if (System.currentTimeMillis() - lastStart < 1000)
			return;
		
		if ((player != null) && enabled)
		{
			try
			{
				player.stop();
				player.realize();
				player.prefetch();
				player.start();
				lastStart = System.currentTimeMillis();
				playing = player;
			}
			catch (Exception ex)
			{
			}
		}
	}
}
