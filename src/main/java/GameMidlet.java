/*
 * Runs the application lifecycle and the high-score request. The constructor loads the string
 * table before anything can draw text, and startApp, pauseApp and destroyApp forward to the shared
 * GameCanvas. startLoading resets GameCanvas.requestStatus and starts a thread on this object,
 * whose run method performs the HTTP request and leaves the status, the parsed scores and the next
 * state on GameCanvas for the canvas to act on.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet implements Runnable
{	
	public static GameMidlet instance;
	public static boolean destroyed = false;
	public static String phone;
	public static String baseUrl;


	public GameMidlet()
	{	
		instance = this;
		phone = getAppProperty("Phone");
		baseUrl = getAppProperty("BaseUrl");

		DataInputStream is = null;
		try
		{
			is = new DataInputStream(getClass().getResourceAsStream("/text.str"));
			
			// The resource holds an unsigned 16-bit count followed by that many modified-UTF-8
			// strings; a read error leaves the remaining slots null.
			int count = is.readUnsignedShort();
			GameData.strings = new String[count];
			for (int i = 0; i < count; ++i)
				GameData.strings[i] = is.readUTF();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
			}
			catch (IOException ex) {}
		}
	}
	
	
	public final void startApp()
	{
		//start playing empty midi file
		try
		{
			// Starting and at once stopping this player leaves MusicPlayer with nothing recorded
			// as playing.
			if (MusicPlayer.silence != null)
			{
				MusicPlayer.silence.play();
				MusicPlayer.stopPlaying();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Utils.httpGet sets loadingNetwork for the length of a request, so the canvas is resumed
		// here when the app returns during one.
		if (Utils.loadingNetwork)
			GameCanvas.instance.resumeGame();
		
		Display.getDisplay(this).setCurrent(GameCanvas.instance);
	}
	
	
	public final void pauseApp()
	{
		GameCanvas.instance.pauseGame();
		notifyPaused();
	}
	
	
	public final void destroyApp(boolean unconditional)
	{
		GameCanvas.instance.pauseGame();
		GameCanvas.instance.saveSettings();
		destroyed = true;
		notifyDestroyed();
	}
	
	
	public final void startLoading()
	{
		// requestStatus is 0 while the request runs, 1 after an OK reply, -1 on any other reply or
		// exception.
		GameCanvas.requestStatus = 0;
		
		if (GameCanvas.instance.gameFinished)
			GameCanvas.instance.pendingAction = 1;
		else
			GameCanvas.instance.pendingAction = 0;
		
		new Thread(this).start();
	}
	
	
	public void run()
	{
		String response = "";
		
		try
		{
			response = Utils.httpGet(GameCanvas.instance.buildScoreUrl());
			
			if (response.startsWith("OK"))
			{
				GameCanvas.requestStatus = 1;
				
				// Drops the "OK" marker and the one character after it; e.g. "OK a;b" leaves
				// "a;b".
				response = response.substring(3);
			
				// A parse or save failure is only logged, so requestStatus stays 1 and nextState
				// is still chosen below.
				try
				{
					GameCanvas t = GameCanvas.instance;
					
					t.parseHighScores(response);
					t.saveHighScores();
					t.nameConfirmed = false;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				
				if (GameCanvas.instance.gameFinished)
					GameCanvas.instance.nextState = 0;
				else
					GameCanvas.instance.nextState = 4;
			}
			else
				GameCanvas.requestStatus = -1;
			
			GameCanvas.instance.redrawNeeded = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			GameCanvas.requestStatus = -1;
		}
	}
}
