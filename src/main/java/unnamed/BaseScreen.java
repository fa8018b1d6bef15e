/*
 * Base for screens that subclasses fill in through the init, release, update, paint, onHide and
 * onShow hooks, with their animations held in layers and overlays. resetLoading must run before
 * drawLoading. It loads three overlays and clears headerDrawn. The first drawLoading call then
 * paints the whole loading view and swaps overlays for a single animation. Later calls repaint
 * only the text box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
   public KeyframeAnimation[] layers;
   public KeyframeAnimation[] overlays;
   public boolean busy;
   public int state;
   /**
    * Set by the first drawLoading pass and cleared by resetLoading; it picks between the full
    * redraw and the text-only redraw.
    */
   private boolean headerDrawn;

   public abstract void init(int newState, int arg);

   public abstract void release(int mode);

   public abstract void update();

   public abstract void paint(Graphics graphics);

   public final void centreLayers() {
      if(this.layers != null) {
         for(int i = 0; i < this.layers.length; ++i) {
            if(this.layers[i] != null) {
               MainCanvas.alignSprite(this.layers[i], 3);
            }
         }

      }
   }

   public final void drawLoading(Graphics graphics, int frame) {
      String text = ResourceManager.langStrings[20];
      // frame % 3 gives 0 to 2, so the loop appends one to three dots: frame 5 gives 2 and three
      // dots. A negative frame gives a negative remainder and no dots.
      int dots = frame % 3;
      StringBuffer buffer = new StringBuffer(text);

      for(int i = 0; i <= dots; ++i) {
         buffer.append(".");
      }

      if(this.headerDrawn) {
         // Only the loading text area is redrawn after the first frame
         int x = this.overlays[0].getProperty(13, 1);
         int y = this.overlays[0].getProperty(13, 2);
         int width = this.overlays[0].getProperty(13, 3);
         int height = this.overlays[0].getProperty(13, 4);
         graphics.setColor(0);
         graphics.fillRect(x, y, width, height);
         this.overlays[0].drawText(graphics, 13, 6, buffer.toString(), 1);
      } else {
         clearScreen(graphics, 0);
         this.overlays[1].paint(graphics);
         this.overlays[2].paint(graphics);
         this.headerDrawn = true;
         this.overlays[0].drawText(graphics, 13, 6, buffer.toString(), 1);
         String[] lines = ResourceManager.getFont(1).wrapTextLines(new String[]{ResourceManager.langStrings[11], ResourceManager.langStrings[55], ResourceManager.langStrings[56], ResourceManager.langStrings[57]}, this.overlays[0].getProperty(14, 3));
         this.overlays[0].drawTextLines(graphics, 14, 3, lines, 0, 20, 1);
         // From here overlays holds one element, which is why the text-only branch above reads
         // only overlays[0].
         this.overlays = new KeyframeAnimation[]{ResourceManager.createAnimation("screens.bvg", 7)};
         ResourceManager.releaseImage(5018);
      }
   }

   public final void resetLoading() {
      this.overlays = new KeyframeAnimation[]{ResourceManager.createAnimation("screens.bvg", 7), ResourceManager.createAnimation("screens.bvg", 0), ResourceManager.createAnimation("screens.bvg", 2)};
      ResourceManager.getFont(1);
      this.headerDrawn = false;
   }

   public final void clearOverlays() {
      this.overlays = null;
   }

   public abstract void onHide();

   public abstract void onShow();

   public static void clearScreen(Graphics graphics, int color) {
      // The clip is reset to the fixed 176 by 220 area even for a negative color, which skips the
      // fill and leaves the pixels as they were.
      graphics.setClip(0, 0, 176, 220);
      if(color >= 0) {
         graphics.setColor(color);
         graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
      }

   }
}
