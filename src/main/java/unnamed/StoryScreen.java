/*
 * Runs the story sequence and wraps the in-game view: init builds the layers, text and menu for
 * the state it is given, and update and paint then branch on that same state. State 0 holds a
 * GameScreen that survives later init calls until release, state 3 lays the HUD over it, 2 shows a
 * message and 5 the result. State 4 reveals the story text two characters per tick. Stage counts
 * levels, is raised on each state-2 entry, and picks the story page and the level that state 0
 * restarts.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that displays the
 * game story screens, the
 * in-game view and the
 * final result screen
 */

public final class StoryScreen extends BaseScreen
{
	/**
	 * Created on the first state-0 init and reused afterwards; release disposes and clears it,
	 * while releaseLevel only disposes it.
	 */
	private GameScreen level;
	public KeyframeAnimation backdrop = null;
	private AnimatedSprite picture;
	
	/**
	 * Lines holds the wrapped text of the current page or message; visibleLines holds the
	 * linesPerPage rows of the scroller, the last one possibly only partly revealed.
	 */
	private String lines[];
	private String visibleLines[];

	/**
	 * FirstLine is the index in lines of the current page's top row.
	 */
	private boolean atPageEnd;
	private int firstLine;
	private int linesPerPage;
	
	private int textTop;
	/**
	 * The reveal clock: it counts ticks since the page started, and at page end it keeps counting
	 * and drives the prompt blink.
	 */
	private int tickCount;
	private int pageIndex;
	private int stage;
	
	/** True if a <i>BACK</i> action
	 * was received, requiring a
	 * pause of the in-game view */
	private boolean backPending = false;
	
	public final void init (int state, int argument)
	{
		// update and paint return early while this is set, so neither sees half-built layers or
		// text.
		busy = true;
		this.state = state;
		
		picture = null;
		ResourceManager.getFont (0);

		switch (this.state)
		{
			// in-game view and its menu
			case 0:
			{
				// The first entry creates the game view at stage 0. Later entries reuse it, and
				// argument picks resume, menu, restart or image purge followed by restart.
				if (level == null)
					openLevel (0);
				
				else
				{							
					// Argument 1 pauses, 4 opens menu 5, 2 restarts the current stage, 3 resumes
					// and hides the menu, and 5 frees all images before restarting; any other
					// value only re-centres the layers.
					if (argument == 1)
					{
						onHide();
					}
					
					else if (argument == 4)
					{
						MIDletController.getInstance().canvas.showMenu (5);
					}
					
					else if (argument == 2)
					{
						level.startLevel (stage);
					}

					else if (argument == 3)
					{
						level.resume();
						MIDletController.getInstance().canvas.hideMenu();
					}
					
					else if (argument == 5)
					{
						ResourceManager.releaseAllImages();
						level.startLevel (stage);
					}
				}
				
				centreLayers();
				break;
			}
				
			case 1:
			{
				MIDletController.getInstance().canvas.showMenu (19);
				break;
			}
				
			// text screen over the in-game view
			case 2:
			{
				// Raised here so that the next story scroller and the level restart it requests
				// both use the following stage.
				stage++;
				layers = new KeyframeAnimation[] { ResourceManager.createAnimation ("screens.bvg", 9) };

				MainCanvas.alignSprite (layers[0], 3);

				lines = ResourceManager.getFont (0).wrapText (ResourceManager.langStrings[33], layers[0].getProperty (17, 3));
				MIDletController.getInstance().canvas.showMenu (16);
				break;
			}
				
			// ingame view background & HUD
			case 3:
			{
				layers = new KeyframeAnimation[] { ResourceManager.createAnimation ("screens.bvg", 1),
												   ResourceManager.createAnimation ("screens.bvg", 14) };

				// Flag 17 (16 | 1) puts the layer at the top, centred horizontally; 40 (32 | 8)
				// puts it at bottom right, at x = 176 - width and y = 220 - height.
				MainCanvas.alignSprite (layers[0], 17);
				MainCanvas.alignSprite (layers[1], 40);

				MIDletController.getInstance().canvas.showMenu (argument);
				break;
			}

			// story text scroller
			case 4:
			{
				// Disposes the game view but keeps the reference.
				releaseLevel();
				
				KeyframeAnimation layer = ResourceManager.createAnimation ("screens.bvg", 8); /* scroller */
				layers = new KeyframeAnimation[] { layer };

				MainCanvas.alignSprite (layer, 3);

				int lineLeftX = layer.getProperty (15, 1); /* frame */	
				int lineWidth = layer.getProperty (15, 3); /* frame */

				int frameTop = layer.getProperty (15, 2);
				int frameHeight = layer.getProperty (15, 4);
				textTop = layer.getProperty (16, 2); /* text */
					
				pageIndex = 0;
				tickCount = 0;

				firstLine = 0;
				atPageEnd = false;
				
				BitmapFont font = ResourceManager.getFont (1);
				// Rows that fit in the text box: for example, a box 90 high with font height 12
				// and size 3 gives 90 / 15 = 6 rows.
				linesPerPage = layer.getProperty (16, 4) / (font.getHeight() + font.getSize()); /* text */
				
				int textWidth = layer.getProperty (16, 3); /* text */
				
				String storyText = null;
				Image image = null;
				
				// stage must be 0 to 3 here, since picture is used just below.
				switch (stage)
				{
					case 0:
					{
						storyText = ResourceManager.langStrings[35];
						image = ResourceManager.getImage (5024);
						picture = new AnimatedSprite (image, image.getWidth(), image.getHeight());
						break;
					}
					
					case 1:
					{
						storyText = ResourceManager.langStrings[37];
						image = ResourceManager.getImage (5015);
						picture = new AnimatedSprite (image, image.getWidth(), image.getHeight());
						break;
					}
					
					case 2: 
					{
						storyText = ResourceManager.langStrings[38];
						image = ResourceManager.getImage (5016);
						picture = new AnimatedSprite (image, image.getWidth(), image.getHeight());
						break;
					}
					
					case 3:
					{
						storyText = ResourceManager.langStrings[39];
						image = ResourceManager.getImage (5017);
						picture = new AnimatedSprite (image, image.getWidth(), image.getHeight());
						break;
					}	
				}
		
				// Anchors the picture at its bottom centre, then places it at the middle of the
				// frame's bottom edge.
				picture.setReference ((picture.cellWidth / 2), picture.cellHeight);
				picture.setPosition ((lineLeftX + lineWidth / 2), (frameTop + frameHeight));
				
				lines = font.wrapText (storyText, textWidth);
				// Every row starts as an empty string so that unrevealed rows draw as blank.
				visibleLines = new String [linesPerPage];

				for (int i = 0; i < linesPerPage; i++)
					visibleLines[i] = "";	

				MIDletController.getInstance().canvas.showMenu (22);
				break;
			}
			
			// final result screen
			case 5:
			{
				// The backdrop is created once by getBackdrop and reused until release clears it.
				layers = new KeyframeAnimation[] { getBackdrop(), /* backdrop */
											   	   ResourceManager.createAnimation ("screens.bvg", 4) };

				MainCanvas.alignSprite (layers[1], 17);
				
				int score = 0;
				int statusStrId = 0;

				// A new record shows the best time with string 45, otherwise the elapsed ticks
				// with string 43.
				if (level.newRecord)
				{
					score = ResourceManager.bestTime;
					statusStrId = 45;
				}
				
				else
				{
					score = level.elapsedTicks;
					statusStrId = 43;
				}
				
				String strings[] =
				{
					(ResourceManager.langStrings[42]) + " - " + ResourceManager.formatTime (score),
					(ResourceManager.langStrings[statusStrId])
				};

				lines = ResourceManager.getFont (0).wrapTextLines (strings, layers[1].getProperty (10, 3));
				MIDletController.getInstance().canvas.showMenu (14);
				break;
			}
		}
		
		busy = false;
	}

	private KeyframeAnimation getBackdrop()
	{
		if (backdrop == null)
		{
			backdrop = ResourceManager.createAnimation ("screens.bvg", 0); /* backdrop */
			backdrop.looping = false;
		}

		return backdrop;
	}

	public final void release (int argument)
	{
		if (level != null)
		{
			level.dispose();
			level = null;
		}

		stage = 0;		
		layers = null;
		backdrop = null;
		picture = null;

		ResourceManager.releaseFont (0);
	}

	public final void update()
	{
		if (busy) return;

		// Reads only keys pressed since the last tick, not keys still held.
		int input = MainCanvas.readKeys (false);		
		
		switch (state)
		{
			case 0:
			{
				// Bit 0x1000 is the one keyPressed sets for key code -7; it is ignored while
				// level.state is 1.
				if (((input & 0x1000) != 0) && level.state != 1) /* back */
				{
					onHide();
					return;
				}
				
				// The flag comes from onHide, which also runs when the canvas pauses; after
				// switching to state 3, level.update still runs on this tick.
				if (backPending)
				{
					// Switches to the HUD state with menu 6 once, on the tick after onHide
					// set the flag.
					init (3, 6);
					backPending = false;
				}
				
				level.update();
				break;
			}
			
			case 4:
			{
				scrollText (input);
				break;
			}
		}
	}

	private void scrollText (int input)
	{
		picture.nextFrame();
		tickCount++;
		
		// two more characters are revealed on every tick
		int lineIndex = firstLine;
		// Counter is the number of characters revealed since the page began.
		int counter = tickCount * 2;

		while (lineIndex < lines.length)
		{				
			String line = lines[lineIndex];
			boolean tooLong = counter > line.length();

			if (tooLong == false) break;

			counter -= line.length();
			lineIndex++;
		}

		int lineOffset = lineIndex - firstLine;
		int previousLine = lineOffset - 1;

		// Completes the row that was finished between ticks, which counter has already moved past.
		if (previousLine >= 0)
		{
			if (previousLine < linesPerPage)
				visibleLines[previousLine] = lines[lineIndex - 1];
		}

		// Page end is reached once the reveal passes the last line of text or the last row of the
		// page.
		if (lineIndex < lines.length && lineOffset < linesPerPage)
			visibleLines[lineOffset] = (lines[lineIndex]).substring (0, counter);
				
		else atPageEnd = true;

		// get user input
		if ((input & 0x100100) != 0)
		{
			if (atPageEnd)
			{
				// if we've reached the end of the screen,
				// proceed to the next section.
				if (firstLine >= lines.length - linesPerPage)
				{
					nextPage();
				}
				
				else
				{
					atPageEnd = false;
					firstLine += linesPerPage;

					tickCount = 0;
					visibleLines = new String [linesPerPage];

					for (int i = 0; i < linesPerPage; i++)
						visibleLines[i] = "";
				}
			}
			
			else
			{
				// Shows the whole page at once and sets tickCount to its character total, so the
				// next tick's counter runs past the page and marks its end.
				int numChars = 0;
				tickCount = 0;

				for (int i = 0; i < linesPerPage; i++)
				{
					if ((i + firstLine) < lines.length)
					{
						visibleLines[i] = lines[i + firstLine];
						numChars = visibleLines[i].length();

						tickCount += numChars;
					}
				}
			}
		}
	}

	public final void nextPage()
	{
		String storyText = null;
		Image image = null;

		boolean endStory = true;

		// Only stage 0 has a second page (pageIndex 0); every other combination ends the story.
		switch (stage)
		{
			case 0:
			{
				switch (pageIndex)
				{
					case 0:
					{
						endStory = false;
						storyText = ResourceManager.langStrings[36];
						image = ResourceManager.getImage (5014);
						picture = new AnimatedSprite (image, image.getWidth(), image.getHeight());
						break;
					}
				}
				
				break;
			}
		}
		
		if (endStory)
		{
			if (stage < 3)
			{
				MIDletController.getMusicPlayer().unload();
				ResourceManager.collectGarbage();
				
				// A threaded switch back to this screen in state 0 with argument 5, lasting at
				// least 5000 ms; stopOnExit is false, so release is skipped and the level
				// survives.
				MIDletController.getInstance().canvas.requestScreen (1, 0, 5, false, true, 5000);
			}
			
			else
				MIDletController.getInstance().canvas.requestScreen (1, 5, -1, false, false, -1);
		}
			
		else
		{
			pageIndex++;
			tickCount = 0;
			firstLine = 0;
			atPageEnd = false;
			picture.setReference ((picture.cellWidth / 2), picture.cellHeight);

			picture.setPosition (layers[0].getProperty (15, 1) + (layers[0].getProperty (15, 3) / 2), layers[0].getProperty (15, 2) + layers[0].getProperty (15, 4));
			lines = ResourceManager.getFont (1).wrapText (storyText, layers[0].getProperty (16, 3));

			visibleLines = new String [linesPerPage];

			for (int i = 0; i < linesPerPage; i++)
				visibleLines[i] = "";		
		}
	}

	public final void paint (Graphics g)
	{
		if (busy) return;

		if (state == 4)
		{
			BaseScreen.clearScreen (g, 0);
			
			picture.draw (g);
			layers[0].drawTextLines (g, 16, 20, visibleLines, 0, linesPerPage, 1); /* text */

			if (atPageEnd)
			{
				// Blinks the continue prompt, since tickCount keeps rising while the page end
				// waits for input.
				if (tickCount % 2 == 0)
				{
					BitmapFont font = ResourceManager.getFont (1);				
					// Draws the prompt just below the last row, at x 88, the middle of the
					// 176-pixel width.
					font.drawString (ResourceManager.langStrings[41], 88, textTop + (linesPerPage * (font.getHeight() + font.getSize())), 17, g);
				}
			}
		}

		else
		{
			if (state == 1)
			{
				BaseScreen.clearScreen (g, 0);
			}

			else if (state == 2)
			{					
				BaseScreen.clearScreen (g, 0);
				
				level.paint (g);
				layers[0].paint (g);

				layers[0].drawTextLines (g, 17, 3, lines, 0, 20, 0);
			}

			else if (state == 5)
			{			
				BaseScreen.clearScreen (g, 0);
				layers[1].drawTextLines (g, 10, 3, lines, 0, lines.length, 0);
			}
			
			else if (state == 3)
			{
				level.paint (g);

				for (int i = 0; i < layers.length; i++)
					layers[i].paint (g);

				// Leaves the clip set to the rectangle stored at property 1, so the menu the
				// canvas paints next is confined to it.
				g.setClip (layers[0].getProperty (1, 1), layers[0].getProperty (1, 2), layers[0].getProperty (1, 3), layers[0].getProperty (1, 4));
			}

			else
			{
				g.setClip (0, 0, 176, 220); // restore clip, if destroyed.

				level.paint(g); // draw in-game view in background
			}
		}
	}

	private void releaseLevel()
	{
		if (level != null)
			level.dispose();
	}

	private void openLevel (int stage)
	{
		level = new GameScreen();
		level.startLevel (stage);
	}

	public final void onHide()
	{
		// Only the in-game state pauses the level and flags the HUD switch for the next update.
		if (state == 0)
		{
			if (level != null)
				level.pause();
			backPending = true;
		}
	}

	public final void onShow()
	{
		// Passing false leaves track 0 alone if it is already playing.
		if (state == 4)
			MIDletController.getMusicPlayer().playTrack (0, false);
	}
}
