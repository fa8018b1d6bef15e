/*
 * Builds and runs the menu and dialog screens. setScreen(id) clears all per-screen state. It then
 * sets that id's layout sheet, its title or background, its wrapped message lines, its items with
 * their layout slots, and the action ids of the top and bottom bars. Each frame, update reads the
 * keys and either moves the highlight in the per-screen selection table or passes an item id or
 * bar id to handleAction. handleAction changes volume, switches or requests canvas screens, or
 * quits. paint draws the title or background, the message, the highlight with its cursor and all
 * item labels, and then the bars.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
   /**
    * Layout sheet of the current screen; paint reads getProperty(slot, n) for positions, sizes and
    * colours, and a title is only ever set together with a sheet.
    */
   private KeyframeAnimation textSheet;
   /**
    * Built once when the class loads, so ResourceManager.langStrings must be filled before
    * MenuScreen is first used. Only entry 4 is rebuilt later, by refreshVolumeLabel. Item ids,
    * leftScreen and rightScreen all index this table.
    */
   private static final String[] labels = new String[]{ResourceManager.langStrings[13], ResourceManager.langStrings[14], ResourceManager.langStrings[16], ResourceManager.langStrings[0], ResourceManager.langStrings[6] + ": " + ResourceManager.langStrings[7], ResourceManager.langStrings[1], ResourceManager.langStrings[5], ResourceManager.langStrings[13], ResourceManager.langStrings[14], "", ResourceManager.langStrings[12], ResourceManager.langStrings[17], ResourceManager.langStrings[18], ResourceManager.langStrings[25], ResourceManager.langStrings[13], ResourceManager.langStrings[14], ResourceManager.langStrings[23], ResourceManager.langStrings[15], ResourceManager.langStrings[24], ResourceManager.langStrings[14], ResourceManager.langStrings[13], ResourceManager.langStrings[15], ResourceManager.langStrings[2], ResourceManager.langStrings[3], ResourceManager.langStrings[4], ResourceManager.langStrings[11], ResourceManager.langStrings[17], ResourceManager.langStrings[44], ResourceManager.langStrings[5], ResourceManager.langStrings[28], ResourceManager.langStrings[11], ResourceManager.langStrings[17], ResourceManager.langStrings[14], ResourceManager.langStrings[13], ResourceManager.langStrings[15], ResourceManager.langStrings[17], ResourceManager.langStrings[30], ResourceManager.langStrings[29], ResourceManager.langStrings[23], ResourceManager.langStrings[15], ResourceManager.langStrings[13], ResourceManager.langStrings[14], ResourceManager.langStrings[17], ResourceManager.langStrings[40], ResourceManager.langStrings[60], ResourceManager.langStrings[61]};
   // menu item lists: each entry is an action id and an index into labels
   private static final int[] menuYesNo = new int[]{1, 0};
   /**
    * Example: menuMain's first entry 3 shows labels[3] and runs handleAction(3) when chosen.
    */
   private static final int[] menuMain = new int[]{3, 5, 22, 24, 6};
   private static final int[] menuExit = new int[]{8, 7};
   private static final int[] menuOptions = new int[]{4, 25, 10};
   private static final int[] menuPause = new int[]{12, 4, 30, 13};
   private static final int[] menuQuit = new int[]{15, 14};
   private static final int[] menuRestart = new int[]{19, 20};
   private static final int[] menuContest = new int[]{27, 23};
   private static final int[] menuTimeOut = new int[]{38, 37};
   private static final int[] menuRetry = new int[]{40, 41};
   private static final int[] menuResult = new int[]{33, 32};
   private static final int[] menuSubmit = new int[]{44, 45};
   /**
    * Bit in the readKeys result that runs the highlighted item; update treats 2 as up, 64 as down,
    * and 16384 and 4096 as the right and left bar actions.
    */
   private int keyMask = 256;
   public boolean redraw;
   public boolean active;
   private String title;
   private int titleY;
   private KeyframeAnimation background;
   private String[] textLines;
   private int textY;
   private int[] itemIds;
   private int[] itemY;
   /**
    * 9 picks the empty entry of labels and marks a bar as absent, so paint skips it and
    * handleAction ignores it.
    */
   private int rightScreen;
   private int leftScreen;
   /**
    * Highlighted position per screen id, kept between visits unless setScreen or handleAction sets
    * it to 0; 24 entries cover ids 0 to 23.
    */
   private int[] selection = new int[24];
   public int screenId;
   private KeyframeAnimation topBar;
   private KeyframeAnimation bottomBar;
   private Image cursor;

   public MenuScreen() {
      this.topBar = ResourceManager.createAnimation("screens.bvg", 13);
      MainCanvas.alignSprite(this.topBar, 36);
      this.bottomBar = ResourceManager.createAnimation("screens.bvg", 14);
      MainCanvas.alignSprite(this.bottomBar, 40);
      this.cursor = ResourceManager.getImage(5022);
   }

   /**
    * Every per-screen field is cleared first so nothing from the previous screen is left over. Ids
    * with no case, or that set only a bar, show no items and no text.
    */
   public final void setScreen(int screenId) {
      this.screenId = screenId;
      this.redraw = true;
      this.active = true;
      this.title = null;
      this.titleY = -1;
      this.background = null;
      this.textLines = null;
      this.textY = -1;
      this.itemIds = null;
      this.itemY = null;
      this.textSheet = null;
      this.leftScreen = 9;
      this.rightScreen = 9;
      switch(screenId) {
      case 0:
         this.textSheet = ResourceManager.createAnimation("screens.bvg", 10);
         this.background = ResourceManager.createAnimation("screens.bvg", 2);
         MainCanvas.alignSprite(this.background, 1 | 16);
         this.itemIds = menuMain;
         this.itemY = new int[]{19, 20, 21, 22, 23};
         // Opening screen 0 resets the remembered choice of screens 3, 9, 6 and 2, so they open at
         // their first item.
         this.selection[3] = 0;
         this.selection[9] = 0;
         this.selection[6] = 0;
         this.selection[2] = 0;
         this.leftScreen = 2;
         break;
      case 1:
         this.selection[1] = 0;
         this.textSheet = ResourceManager.createAnimation("screens.bvg", 4);
         // Wraps the message to the width of slot 10 (property 3), the slot where paint draws
         // these lines.
         this.textLines = ResourceManager.getFont(0).wrapText(ResourceManager.langStrings[21], this.textSheet.getProperty(10, 3));
         this.textY = 10;
         this.itemIds = menuYesNo;
         this.itemY = new int[]{8, 9};
         this.leftScreen = 2;
         break;
      case 2:
         this.selection[2] = 0;
         this.textSheet = ResourceManager.createAnimation("screens.bvg", 4);
         this.textLines = ResourceManager.getFont(0).wrapText(ResourceManager.langStrings[22], this.textSheet.getProperty(10, 3));
         this.textY = 10;
         this.itemIds = menuExit;
         this.itemY = new int[]{8, 9};
         this.leftScreen = 2;
         break;
      case 3:
         this.textSheet = ResourceManager.createAnimation("screens.bvg", 10);
         this.title = ResourceManager.langStrings[1];
         this.titleY = 18;
         this.itemIds = menuOptions;
         this.itemY = new int[]{19, 20, 21};
         this.leftScreen = 2;
         this.rightScreen = 11;
         break;
      case 4:
         this.rightScreen = 26;
         break;
      case 5:
         this.selection[5] = 0;
         this.textSheet = ResourceManager.createAnimation("screens.bvg", 4);
         this.textLines = ResourceManager.getFont(0).wrapText(ResourceManager.langStrings[26], this.textSheet.getProperty(10, 3));
         this.textY = 10;
         this.itemIds = menuQuit;
         this.itemY = new int[]{8, 9};
         this.leftScreen = 2;
         break;
      case 6:
         this.selection[6] = 0;
         this.textSheet = ResourceManager.createAnimation("screens.bvg", 10);
         this.itemIds = menuPause;
         this.itemY = new int[]{19, 20, 21, 22};
         this.leftScreen = 2;
         break;
      case 7:
      case 18:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      default:
         break;
      case 8:
         this.selection[8] = 0;
         this.textSheet = ResourceManager.createAnimation("screens.bvg", 4);
         this.textLines = ResourceManager.getFont(0).wrapText(ResourceManager.langStrings[27], this.textSheet.getProperty(10, 3));
         this.textY = 10;
         this.itemIds = menuRestart;
         this.itemY = new int[]{8, 9};
         this.leftScreen = 2;
         break;
      case 9:
         this.textSheet = ResourceManager.createAnimation("screens.bvg", 10);
         this.title = ResourceManager.langStrings[2];
         this.titleY = 18;
         this.itemIds = menuContest;
         this.itemY = new int[]{19, 20};
         this.leftScreen = 2;
         this.rightScreen = 11;
         break;
      case 10:
         this.textSheet = null;
         this.title = null;
         this.itemIds = null;
         this.itemY = null;
         this.leftScreen = 29;
         this.rightScreen = 28;
         break;
      case 11:
         this.rightScreen = 31;
         break;
      case 12:
         this.rightScreen = 11;
         break;
      case 13:
         this.rightScreen = 42;
         break;
      case 14:
         this.selection[14] = 0;
         this.textSheet = ResourceManager.createAnimation("screens.bvg", 4);
         this.itemIds = menuResult;
         this.itemY = new int[]{8, 9};
         this.leftScreen = 2;
         break;
      case 15:
         this.leftScreen = 34;
         break;
      case 16:
         this.leftScreen = 17;
         break;
      case 17:
         this.rightScreen = 35;
         break;
      case 19:
         this.selection[19] = 0;
         this.textSheet = ResourceManager.createAnimation("screens.bvg", 10);
         this.title = ResourceManager.langStrings[34];
         this.titleY = 18;
         this.itemIds = menuTimeOut;
         this.itemY = new int[]{19, 20};
         this.leftScreen = 2;
         break;
      case 20:
         this.leftScreen = 39;
         break;
      case 21:
         this.selection[21] = 0;
         this.textSheet = ResourceManager.createAnimation("screens.bvg", 4);
         String[] lines = ResourceManager.getFont(0).wrapText(ResourceManager.langStrings[48], this.textSheet.getProperty(10, 3));
         // Adds langStrings[31] as one more final line, not wrapped, after the wrapped message.
         this.textLines = new String[lines.length + 1];
         System.arraycopy(lines, 0, this.textLines, 0, lines.length);
         this.textLines[this.textLines.length - 1] = ResourceManager.langStrings[31];
         this.textY = 10;
         this.itemIds = menuRetry;
         this.itemY = new int[]{8, 9};
         this.leftScreen = 2;
         break;
      case 22:
         this.leftScreen = 43;
         break;
      case 23:
         this.selection[23] = 0;
         this.textSheet = ResourceManager.createAnimation("screens.bvg", 4);
         // Wraps two strings, one after the other, into a single block of lines.
         this.textLines = ResourceManager.getFont(0).wrapTextLines(new String[]{ResourceManager.langStrings[58], ResourceManager.langStrings[59]}, this.textSheet.getProperty(10, 3));
         this.textY = 10;
         this.itemIds = menuSubmit;
         this.itemY = new int[]{8, 9};
         this.leftScreen = 2;
      }

      // Aligned once here because the sheet is created again on each setScreen.
      if (this.textSheet != null) {
         MainCanvas.alignSprite(this.textSheet, 1 | 16);
      }

   }

   public final void update() {

      // Only one of up, down or select runs per frame, in that order of priority. The bar keys are
      // checked separately, so a bar action can follow an item action in the same frame.
      int keys = MainCanvas.readKeys(false);
      if (this.itemIds != null) {
         if ((keys & 2) != 0) {
            this.moveUp();
         } else if ((keys & 64) != 0) {
            this.moveDown();
         } else if ((keys & this.keyMask) != 0) {
            this.handleAction(this.itemIds[this.selection[this.screenId]]);
         }
      }

      if ((keys & 16384) != 0) {
         this.handleAction(this.rightScreen);
      } else if ((keys & 4096) != 0) {
         this.handleAction(this.leftScreen);
      }
   
   }

   /**
    * Wraps from the first item to the last: with three items, 0 goes to 2.
    */
   private void moveUp() {
      if (this.selection[this.screenId] > 0) {
         --this.selection[this.screenId];
      } else {
         this.selection[this.screenId] = this.itemIds.length - 1;
      }

   }

   private void moveDown() {
      // Wraps from the last item to the first: with three items, 2 goes to 0.
      this.selection[this.screenId] = (this.selection[this.screenId] + 1) % this.itemIds.length;
   }

   public final void paint(Graphics g) {
      // A title takes priority, so a screen shows either its title or its background, never both.
      if (this.title != null) {
         this.textSheet.drawText(g, this.titleY, 3, this.title, 0);
      } else if (this.background != null) {
         this.background.paint(g);
      }

      if (this.textLines != null) {
         this.textSheet.drawTextLines(g, this.textY, 33, this.textLines, 0, this.textLines.length, 0);
      }

      int x;
      int y;
      int h;
      int w;
      if (this.itemIds != null && this.textSheet != null) {
         // Slot properties read for the highlighted item's slot: 1 x, 2 y, 3 width, 4 height and,
         // below, 5 fill colour.
         x = this.textSheet.getProperty(this.itemY[this.selection[this.screenId]], 1);
         y = this.textSheet.getProperty(this.itemY[this.selection[this.screenId]], 2);
         h = this.textSheet.getProperty(this.itemY[this.selection[this.screenId]], 4);
         w = this.textSheet.getProperty(this.itemY[this.selection[this.screenId]], 3);
         // Example: a 128-wide clip starting at x 24 moves the highlight 24 to the right and makes
         // it 48 narrower, since 176 - 128 = 48.
         if (this.screenId == 6 || this.screenId == 5) {
            // fit the highlight into the current clip on narrower screens
            int clipX = g.getClipX();
            int clipWidth = g.getClipWidth();
            x += clipX;
            w -= 176 - clipWidth;
         }

         g.setColor(this.textSheet.getProperty(this.itemY[this.selection[this.screenId]], 5));
         g.fillRect(x, y, w, h);
         // The cursor sits just right of the highlight.
         g.drawImage(this.cursor, x + w, y, Graphics.TOP | Graphics.LEFT);

         // Labels are drawn after the fill so the text sits on top of the highlight.
         for(int i = 0; i < this.itemIds.length; ++i) {
            this.textSheet.drawText(g, this.itemY[i], 3, labels[this.itemIds[i]], 0);
         }
      }

      if (this.rightScreen != 9) {
         this.topBar.paint(g);
         this.topBar.drawText(g, 29, 33, labels[this.rightScreen], 0);
      }

      if (this.leftScreen != 9) {
         this.bottomBar.paint(g);
         this.bottomBar.drawText(g, 30, 33, labels[this.leftScreen], 0);
      }

   }

   /**
    * Rebuilds label 4 with the current volume name, using volumeNameIds to map volumeIndex to a
    * string index. It must follow every setVolume for the label to stay current.
    */
   private static void refreshVolumeLabel() {
      labels[4] = ResourceManager.langStrings[6] + ": " + ResourceManager.langStrings[ResourceManager.volumeNameIds[MIDletController.getMusicPlayer().volumeIndex]];
   }

   /**
    * Item ids and bar ids both arrive here, so an id means the same action whether it comes from a
    * list or from a bar. Ids with no case, such as 9, do nothing.
    */
   private void handleAction(int action) {
      switch(action) {
      case 0:
         // Ids 0 and 1 set volume 2 or 0, rebuild label 4 and switch screens; only id 0 then
         // starts track 0.
         MIDletController.getMusicPlayer().setVolume(2);
         refreshVolumeLabel();
         MIDletController.getInstance().canvas.switchTo(0, 1, -1);
         MIDletController.getMusicPlayer().playTrack(0, true);
         break;
      case 1:
         MIDletController.getMusicPlayer().setVolume(0);
         refreshVolumeLabel();
         MIDletController.getInstance().canvas.switchTo(0, 1, -1);
         break;
      case 2:
      case 21:
         // Runs the highlighted item's id again, so a bar set to 2 acts like the select key; on a
         // screen without items it does nothing.
         if (this.itemIds != null) {
            this.handleAction(this.itemIds[this.selection[this.screenId]]);
         }
         break;
      case 3:
         MIDletController.getInstance().canvas.switchTo(1, 4, 0);
         break;
      case 4:
         // Steps to the next volume, rebuilds the label, plays track 1 as a sample, and then
         // blocks the calling thread for one second.
         int volumeIndex = MIDletController.getMusicPlayer().nextVolumeIndex();
         MIDletController.getMusicPlayer().setVolume(volumeIndex);
         refreshVolumeLabel();
         MIDletController.getMusicPlayer().playTrack(1, true);

         try {
            Thread.sleep(1000L);
         } catch (Exception e) {
         }
         break;
      case 5:
      case 26:
         MIDletController.getInstance().canvas.switchTo(0, 0, 3);
         // The screen switch happens before playback stops.
         MIDletController.getMusicPlayer().stopPlayback();
         break;
      case 6:
         MIDletController.getInstance().canvas.switchTo(0, 0, 2);
         break;
      case 7:
         MIDletController.getInstance().quit();
         break;
      case 8:
      case 11:
      case 14:
      case 34:
      case 37:
      case 45:
         MIDletController.getInstance().canvas.switchTo(0, 0, 0);
         MIDletController.getMusicPlayer().playTrack(0, false);
         break;
      case 10:
         MIDletController.getInstance().canvas.switchTo(0, 4, -1);
         MIDletController.getMusicPlayer().playTrack(0, false);
         break;
      case 12:
         MIDletController.getInstance().canvas.requestScreen(1, 0, 3, false, false, -1L);
         break;
      case 13:
         MIDletController.getInstance().canvas.requestScreen(1, 3, 5, false, false, -1L);
         break;
      case 15:
         MIDletController.getInstance().canvas.requestScreen(1, 3, 6, false, false, -1L);
         break;
      case 16:
      case 20:
      case 38:
         MIDletController.getMusicPlayer().stopPlayback();
         // Resets screen 6's remembered item before the request so that screen opens at its first
         // entry.
         this.selection[6] = 0;
         MIDletController.getInstance().canvas.requestScreen(1, 0, 2, false, true, 5000L);
         break;
      case 17:
         MIDletController.getInstance().canvas.requestScreen(1, 4, -1, false, false, -1L);
         break;
      case 18:
         MIDletController.getInstance().canvas.requestScreen(1, 3, 8, false, false, -1L);
         break;
      case 19:
         MIDletController.getInstance().canvas.requestScreen(1, 3, 6, false, false, -1L);
         break;
      case 22:
         MIDletController.getInstance().canvas.requestScreen(0, 0, 9, false, false, -1L);
         break;
      case 23:
         MIDletController.getInstance().canvas.switchTo(0, 10, -1);
         break;
      case 24:
         MIDletController.getInstance().canvas.switchTo(0, 9, -1);
         break;
      case 25:
         MIDletController.getInstance().canvas.switchTo(0, 3, -1);
         MIDletController.getMusicPlayer().playTrack(0, false);
         break;
      case 27:
      case 33:
         MIDletController.getInstance().canvas.switchTo(0, 0, 23);
         break;
      case 28:
      case 42:
         MIDletController.getInstance().canvas.switchTo(0, 0, 9);
         break;
      case 29:
         MIDletController.getInstance().canvas.switchTo(0, 7, -1);
         break;
      case 30:
         MIDletController.getInstance().canvas.requestScreen(0, 8, -1, false, false, -1L);
         break;
      case 31:
         MIDletController.getInstance().canvas.requestScreen(1, 3, 6, false, false, -1L);
         break;
      case 32:
         MIDletController.getInstance().canvas.switchTo(0, 0, 0);
         break;
      case 35:
      case 36:
      case 40:
      case 44:
         MIDletController.getInstance().canvas.switchTo(0, 6, -1);
         break;
      case 39:
      case 41:
         MIDletController.getInstance().canvas.switchTo(0, 9, 1);
         break;
      case 43:
         ((StoryScreen) MIDletController.getInstance().canvas.screen).nextPage();
         break;
      default:
         break;
      }

   }


 
}
