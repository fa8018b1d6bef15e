package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable
{
	/** Current screen */
	public BaseScreen screen;

	/** Pre-loaded screens */
	private BaseScreen[] screens;

	public MenuScreen menu;
	
	private BaseScreen threadedScreen;
	private Thread worker;

	private boolean switchPending;
	private boolean stopOnExit;
	
	private boolean threaded;
	private boolean menuShown;
	private boolean updating;

	private long minFrameMillis;
	
	private int waitFrames;
	private int currentIndex;
	private int nextIndex;
	
	private int screenState;
	private int nextState;
	private int screenArg;
	private int nextArg;
	
	private int pressedKeys;
	private int queuedKeys;	
	private int keyState;
	private int frameKeys;
	private int releasedKeys;
	
	private Graphics graphics;
	
	public MainCanvas()
	{
		super (false);
		setFullScreenMode (true);
		
		ResourceManager.loadSavedData();
		ResourceManager.loadDefaultLanguage();

		menu = new MenuScreen();

		// Filled downward: index 0 is TextInputScreen and index 1 is StoryScreen.
		screens = new BaseScreen [2];
		int i = 1;

		screens[i--] = new StoryScreen();
		screens[i--] = new TextInputScreen();

		switchPending = false;
		currentIndex = -1;

		hideMenu();		

		graphics = getGraphics();
	}

	/** Tick the current screen and update the input state. */
	public final void update()
	{
		// Start tracking input.
		queuedKeys = 0;
		updating = true;

		// A pending switch waits until any running worker has finished.
		if (switchPending == true && worker == null)
		{
			hideMenu();
			
			if (threaded)
				startThreadedScreen();
			
			else switchScreen();
		}
		
		else if (threaded)
		{
			checkThread();
		}
		
		else
		{
			if (menuShown)
			{
				if (menu.redraw)
					screen.update();
				
				menu.update();
			}
			
			else
			{
				screen.update();
			}
		}

		// We've finished ticking the screen;
		// copy the current input for the next
		// pass and clear the input buffer.
		updating = false;
		pressedKeys = queuedKeys;
		keyState |= frameKeys;
		queuedKeys = 0;
		// Runs after the tick, so a key pressed and released within one frame is still seen once
		// in keyState.
		clearReleased();
	}
	
	private void switchScreen()
	{
		if (screen != null)
		{
			if (stopOnExit)
				screen.release (nextIndex);
			
			ResourceManager.collectGarbage();
		}

		screenState = nextState;
		screenArg = nextArg;
		currentIndex = nextIndex;
		
		screen = screens[currentIndex];
		// Cleared before init: the score post that init starts may answer with the next screen
		// before init returns.
		switchPending = false;
		// For example, requestScreen(1, 0, 5, ...) calls StoryScreen.init(0, 5).
		screen.init (screenState, screenArg);
	}
	
	private void checkThread()
	{
		if (worker == null)
			return;
		
		// While loading runs, frames are counted for drawLoading and the main loop sleeps 83 ms
		// per pass.
		if (worker.isAlive())
		{
			waitFrames ++;
			
			// let other threads do
			// their thing as well
			try
			{
				Thread.sleep (83);
			}
			
			catch (InterruptedException ie) { }
		}

		else
		{			
			worker = null;
			threaded = false;

			threadedScreen.clearOverlays();
			threadedScreen = null;
		}
	}
	
	// called when a screen change
	// should be performed over
	// a series of frames
	private void startThreadedScreen()
	{
		threadedScreen = screens[nextIndex];
		threadedScreen.resetLoading();

		worker = new Thread (this);
		worker.start();

		waitFrames = 0;
	}

	/** Performs a threaded screen change,
	 * taking at least the requested minimum
	 * amount of time, if one was set */
	public final void run()
	{
		long before = System.currentTimeMillis();
		
		switchScreen();
		long spent = 0;
		
		// make the work take at least
		// the required amount of milliseconds
		if (minFrameMillis != -1)
		{
			spent = System.currentTimeMillis() - before;

			// sleep only if there's time left to do so
			if (spent < minFrameMillis)
			{
				try
				{
					Thread.sleep (minFrameMillis - spent);
				}

				catch (InterruptedException e) { e.printStackTrace(); }
			}
		}
	}
	
	public final void render()
	{
		try
		{
			// The clip is reset to the full screen each frame, since screens may narrow it.
			graphics.setClip( 0, 0, 176, 220 );

			if (screen == null)
				return;
			
			// drawing screen
			if (threaded)
			{
				if (threadedScreen == null)
					return;
				
				threadedScreen.drawLoading (graphics, waitFrames);
			}
			
			else
			{
				if (menuShown == false)
					screen.paint (graphics);

				else
				{
					if (menu.active)
						screen.paint (graphics);
					
					menu.paint (graphics);
				}
			}
		}

		catch (Exception e) { e.printStackTrace(); }
	}
	
	public static void alignSprite (KeyframeAnimation sprite, int alignment)
	{
		int new_x = sprite.offsetX;
		int new_y = sprite.offsetY;

		int width = sprite.width;
		int height = sprite.height;

		// Bit 2 centres vertically, 0x10 top, 0x20 bottom. Bit 1 centres horizontally, 4 left, 8
		// right. Centring wins, so 17 is top-centre and 40 is bottom-right.
		if ((alignment & 2) != 0)
			new_y = (220 - height) / 2;

		else if ((alignment & 0x10) != 0)
			new_y = 0;

		else if ((alignment & 0x20) != 0)
			new_y = 220 - height;
		
		if ((alignment & 1) != 0)
			new_x = (176 - width) / 2;

		else if ((alignment & 4) != 0)
			new_x = 0;

		else if ((alignment & 8) != 0)
			new_x = 176 - width;

		sprite.setOffset (new_x, new_y);
	}
	
	public final void switchTo (int index, int state, int arg)
	{
		requestScreen (index, state, arg, true, false, -1);
	}	
	
	public final void requestScreen (int index, int state, int arg, boolean stopOnExit, boolean threaded, long minFrameMillis)
	{
		nextIndex = index;
		nextState = state;
		nextArg = arg;

		switchPending = true;
		this.threaded = threaded;
		this.minFrameMillis = minFrameMillis;
		this.stopOnExit = stopOnExit;
	}
	
	public final void keyPressed (int keyCode)
	{
		int value = 0;
		int mask;

		// numeric key events stay as-is,
		// but also translated to internal ordinals
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
		{
			// Keys 0 to 9 set bits 15 to 24.
			mask = 1 << (15 + (keyCode - Canvas.KEY_NUM0));
			keyState |= mask;
			value |= mask;
			
			// also translate even numeric keys
			// and 5 to game actions
			if (((keyCode % 2) == 0 && keyCode > Canvas.KEY_NUM0) || keyCode == Canvas.KEY_NUM5)
			{
				mask = getGameAction( keyCode );
				mask = 1 << mask;
				
				keyState |= mask;
				value |= mask;				
			}
		}

		// handle * and #
		else if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
		{
			// Star (42) sets bit 10 and pound (35) sets bit 3.
			mask = 1 << (keyCode - 32);
			keyState |= mask;
			value |= mask;
		}

		// special key codes
		else if (keyCode == -23)
		{
			value = 0x2000;
			keyState |= value;
		}
		
		else if (keyCode == -6)
		{
			value = 0x4000;
			keyState |= value;
		}

		else if (keyCode == -7)
		{
			value = 0x1000;
			keyState |= value;
		}
		
		// treat non-numeric events as-is,
		// then translate to game actions
		else
		{
			int gameAction = getGameAction (keyCode);
			value = 1 << gameAction;
			
			keyState |= value;

			if (gameAction >= UP && gameAction <= FIRE)
			{
				// Adds bits 26 to 30: UP 1 to 26, LEFT 2 to 27, RIGHT 5 to 28, DOWN 6 to 29, FIRE
				// 8 to 30.
				int gaBit = 26 + (gameAction >> 1);
				value |= 1 << gaBit;
				keyState |= 1 << gaBit;
			}
		}
		
		if (updating)
			queuedKeys |= value;
		
		else
			pressedKeys |= value;
	}

	// repeated input events are reported as a
	// stream of invocations to this method, therefore,
	// no handling is required
	public final void keyRepeated (int keyCode)
	{
		keyPressed (keyCode);
	}

	public final void keyReleased (int keyCode)
	{
		// use getGameAction for consistency
		// with keyPressed translation scheme

		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
		{
			releasedKeys |= 1 << (15 + (keyCode - Canvas.KEY_NUM0));

			if (((keyCode % 2) == 0 && keyCode > Canvas.KEY_NUM0) || keyCode == Canvas.KEY_NUM5)
			{
				releasedKeys |= 1 << getGameAction (keyCode);
			}
		}

		else if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
		{
			releasedKeys |= 1 << (keyCode - 32);
		}
		
		else if (keyCode == -23)
		{
			releasedKeys |= 0x2000;
		}
		
		else if (keyCode == -6)
		{
			releasedKeys |= 0x4000;
		}

		else if (keyCode == -7)
		{
			releasedKeys |= 0x1000;
		}

		// regular game actions
		else
		{
			int gameAction = getGameAction (keyCode);

			releasedKeys |= 1 << gameAction;
			
			// also release the combined game action bit
			if (gameAction >= UP && gameAction <= FIRE)
				releasedKeys |= 1 << (26 + (gameAction >> 1));
		}
	}

	private void clearReleased()
	{
		// handle states of buttons that were released
		// in the last frame
		keyState &= ~releasedKeys;
		releasedKeys = 0;
	}

	public final void pause()
	{
		MIDletController.getMusicPlayer().stopPlayback();
		screen.onHide();
		
		// zero out input to fix stuck keys
		keyState = 0;
		clearReleased();
	}

	public final void resume()
	{
		screen.onShow();
		
		// zero out input to fix stuck keys
		pressedKeys = 0;
		clearReleased();
	}

	public final void showNotify()
	{
		if (MIDletController.getInstance() != null)
			MIDletController.getInstance().resume();
	}

	public final void hideNotify()
	{
		if (MIDletController.getInstance() != null)
			MIDletController.getInstance().pause();
	}

	
	/**
	 * true gives held keys. false gives keys pressed since the last tick.
	 */
	public static int readKeys (boolean continuous)
	{
		final MainCanvas canvas = MIDletController.getInstance().canvas;
		return continuous ? canvas.keyState : canvas.pressedKeys;
	}
	
	public final void showMenu (int index)
	{
		// Dropped so the key that opened the menu does not also act on the next screen.
		pressedKeys = 0;

		menu.setScreen (index);
		menuShown = true;
	}
	
	public final void hideMenu()
	{
		menuShown = false;
	}
}
