package com;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * The screen is shown from the constructor; startApp after a pause restarts the screen's loop.
 */
public class MainMIDlet extends MIDlet
{

	public GameScreen game = new GameScreen();
	
	public static MainMIDlet midlet;
	public static Display display;
	public static String qqaddr;
	public static String[] url;

    public MainMIDlet()
    {
		display = Display.getDisplay(this);
		display.setCurrent(game);
		// The static reference gives other classes access to this MIDlet.
		midlet = this;
    }

	public final void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

	public final void pauseApp()
	{
        GameScreen.pause();
	}

	public final void startApp()
	{
		GameScreen.resume();
	}
}
