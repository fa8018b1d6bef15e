/*
 * Draws one frame of an image sheet cut into equal cells and keeps a collision box that follows
 * one of eight transforms. The constructor checks that the image divides evenly into cells.
 * initFrames then records each cell's corner, resetBounds makes the box the whole cell, and
 * applyTransform(0) derives the hit box. frameOrder maps sequence steps to frame numbers and
 * frameIndex walks through it. draw passes the chosen cell, transform and offset to
 * ResourceManager.drawAligned. The position is stored as a top-left offset. setPosition, getBottom
 * and applyTransform convert it through the reference pixel with mapX and mapY, so that pixel
 * stays in place when the transform changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
      /**
       * Hidden sprites are not drawn and never collide, whichever side of collidesWith they are
       * on.
       */
      public boolean visible;
      public Image image;
      /**
       * offsetX and offsetY give the screen position of the top-left of the drawn cell, not of the
       * reference pixel.
       */
      public int offsetX;
      public int offsetY;
      /**
       * Size of the cell as drawn after the transform; setTransformBox swaps width and height for
       * transforms 4 to 7.
       */
      public int cellWidth;
      public int cellHeight;
      public int frameCount;
      /**
       * Top-left pixel of each cell inside the image, indexed by frame number.
       */
      public int[] frameX;
      public int[] frameY;
      /**
       * Cell size in the untransformed image; the mapping and hit-box maths work from these
       * values.
       */
      public int frameWidth;
      public int frameHeight;
      /**
       * Sequence of frame numbers played by nextFrame; frameIndex is a position in this array, not
       * a frame number.
       */
      public int[] frameOrder;
      public int frameIndex;
      /**
       * Set once setFrameOrder gets a custom sequence, so that initFrames keeps that sequence
       * instead of rebuilding the default one.
       */
      private boolean customOrder;
      /**
       * Reference pixel in untransformed frame coordinates; setPosition places it, getBottom reads
       * it back, and transforms pivot on it.
       */
      public int refX;
      public int refY;
      /**
       * insetX, insetY, boxWidth and boxHeight form the collision box in untransformed frame
       * coordinates; resetBounds makes it the whole cell.
       */
      public int insetX;
      public int insetY;
      public int boxWidth;
      public int boxHeight;
      public int transform;
      /**
       * Collision box after the transform, relative to offsetX and offsetY; setTransformBox
       * rebuilds it.
       */
      public int hitX;
      public int hitY;
      public int hitWidth;
      public int hitHeight;

      private void setSize(int width, int height) {
         this.setCellWidth(width);
         this.setCellHeight(height);
      }

      /**
       * Example: a 96×32 image with 32×32 cells passes (96 % 32 == 0) and gives three frames; a
       * 100×32 image, or a cell size of 0, throws IllegalArgumentException.
       */
      public AnimatedSprite(Image image, int cellWidth, int cellHeight) {
         this.visible = true;
         this.setSize(cellWidth, cellHeight);
         if (cellWidth >= 1 && cellHeight >= 1 && image.getWidth() % cellWidth == 0 && image.getHeight() % cellHeight == 0) {
            this.initFrames(image, cellWidth, cellHeight, false);
            this.resetBounds();
            // refX, refY and the transform are still 0 here, so this only sets the hit box and
            // both offsets stay 0.
            this.applyTransform(0);
         } else {
            throw new IllegalArgumentException();
         }
      }

      private void setCellWidth(int cellWidth) {
         if (cellWidth < 0) {
            throw new IllegalArgumentException();
         } else {
            this.cellWidth = cellWidth;
         }
      }

      private void setCellHeight(int cellHeight) {
         if (cellHeight < 0) {
            throw new IllegalArgumentException();
         } else {
            this.cellHeight = cellHeight;
         }
      }

      public final void setReference(int x, int y) {
         this.refX = x;
         this.refY = y;
      }

      public final void setPosition(int x, int y) {
         // Subtracts where the reference pixel lands after the transform, so that pixel ends up at
         // (x, y). Example: 32-wide frame, refX 0, transform 2 maps x to 31, so setPosition(100,
         // y) gives offsetX 69.
         this.offsetX = x - this.mapX(this.refX, this.refY, this.transform);
         this.offsetY = y - this.mapY(this.refX, this.refY, this.transform);
      }

      public final int getBottom() {
         // Returns the screen y of the reference pixel, undoing the y part of setPosition; it is
         // the sprite's bottom edge only when the reference pixel is on the last row.
         return this.offsetY + this.mapY(this.refX, this.refY, this.transform);
      }

      public final void setFrame(int sequenceIndex) {
         // Takes a position in frameOrder; a value out of range throws and leaves frameIndex
         // unchanged.
         if (sequenceIndex >= 0 && sequenceIndex < this.frameOrder.length) {
            this.frameIndex = sequenceIndex;
         } else {
            throw new IndexOutOfBoundsException();
         }
      }

      public final int getFrameCount() {
         // Length of the sequence, which can differ from frameCount once a custom order is set.
         return this.frameOrder.length;
      }

      public final void nextFrame() {
         // Wraps to the start: in a 4-step sequence, step 3 goes to step 0.
         this.frameIndex = (this.frameIndex + 1) % this.frameOrder.length;
      }

      public final void draw(Graphics g) {
         if (g == null) {
            throw new NullPointerException();
         } else {
            if (this.visible) {
               // frameOrder maps a sequence step to a frame number.
               ResourceManager.drawAligned(g, this.image, this.frameX[this.frameOrder[this.frameIndex]], this.frameY[this.frameOrder[this.frameIndex]], this.frameWidth, this.frameHeight, this.transform, this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
            }

         }
      }

      /**
       * null restores the order 0 to frameCount-1. Otherwise every entry must be a valid frame
       * number, and repeats such as {0, 0, 1} are allowed. The array is copied, so later changes
       * by the caller have no effect. Both paths restart at step 0.
       */
      public final void setFrameOrder(int[] order) {
         if (order == null) {
            this.frameIndex = 0;
            this.customOrder = false;
            this.frameOrder = new int[this.frameCount];

            for(int i = 0; i < this.frameCount; ++i) {
               this.frameOrder[i] = i;
            }

         } else if (order.length < 1) {
            throw new IllegalArgumentException();
         } else {
            for(int i = 0; i < order.length; ++i) {
               if (order[i] < 0 || order[i] >= this.frameCount) {
                  throw new ArrayIndexOutOfBoundsException();
               }
            }

            this.customOrder = true;
            this.frameOrder = new int[order.length];
            System.arraycopy(order, 0, this.frameOrder, 0, order.length);
            this.frameIndex = 0;
         }
      }

      public final void setTransform(int t) {
         this.applyTransform(t);
      }

      /**
       * Compares hit boxes in screen space: each box starts at offset plus hitX and hitY and
       * measures hitWidth by hitHeight.
       */
      public final boolean collidesWith(AnimatedSprite s, boolean pixelPerfect) {
         if (!s.visible) {
            return false;
         } else if (!this.visible) {
            return false;
         } else {
            int left1 = s.offsetX + s.hitX;
            int top1 = s.offsetY + s.hitY;
            int right1 = left1 + s.hitWidth;
            int bottom1 = top1 + s.hitHeight;
            int left2 = this.offsetX + this.hitX;
            int top2 = this.offsetY + this.hitY;
            int right2 = left2 + this.hitWidth;
            int bottom2 = top2 + this.hitHeight;
            if (overlaps(left1, top1, right1, bottom1, left2, top2, right2, bottom2)) {
               // This path cuts each hit box to its own drawn cell wherever the box reaches
               // outside it. Example: hitX -4 with width 40 on a 32-wide cell becomes offsetX to
               // offsetX+32. It reports no collision if the cut boxes no longer overlap, and
               // otherwise returns allowCollision's result.
               if (pixelPerfect) {
                  int x0;
                  int y0;
                  int x1;
                  int y1;
                  if (this.hitX < 0) {
                     x0 = this.offsetX;
                  } else {
                     x0 = left2;
                  }

                  if (this.hitY < 0) {
                     y0 = this.offsetY;
                  } else {
                     y0 = top2;
                  }

                  if (this.hitX + this.hitWidth > this.cellWidth) {
                     x1 = this.offsetX + this.cellWidth;
                  } else {
                     x1 = right2;
                  }

                  if (this.hitY + this.hitHeight > this.cellHeight) {
                     y1 = this.offsetY + this.cellHeight;
                  } else {
                     y1 = bottom2;
                  }

                  if (s.hitX < 0) {
                     left1 = s.offsetX;
                  }

                  if (s.hitY < 0) {
                     top1 = s.offsetY;
                  }

                  if (s.hitX + s.hitWidth > s.cellWidth) {
                     right1 = s.offsetX + s.cellWidth;
                  }

                  if (s.hitY + s.hitHeight > s.cellHeight) {
                     bottom1 = s.offsetY + s.cellHeight;
                  }

                  if (!overlaps(left1, top1, right1, bottom1, x0, y0, x1, y1)) {
                     return false;
                  }

                  // intersection of the two clipped boxes
                  int regionX0;
                  int regionY0;
                  int regionX1;
                  int regionY1;
                  if (x0 < left1) {
                     regionX0 = left1;
                  } else {
                     regionX0 = x0;
                  }

                  if (y0 < top1) {
                     regionY0 = top1;
                  } else {
                     regionY0 = y0;
                  }

                  if (x1 < right1) {
                     regionX1 = x1;
                  } else {
                     regionX1 = right1;
                  }

                  if (y1 < bottom1) {
                     regionY1 = y1;
                  } else {
                     regionY1 = bottom1;
                  }

                  Math.abs(regionX1 - regionX0);
                  Math.abs(regionY1 - regionY0);
                  return allowCollision();
               }

               return true;
            } else {
               return false;
            }
         }
      }

      /**
       * Walks the image row by row, left to right, so frame numbers run across a row first.
       * Example: a 64×64 image with 32×32 cells gives frame 0 at (0,0), 1 at (32,0), 2 at (0,32)
       * and 3 at (32,32). With preserveFrame false the step goes back to 0.
       */
      private void initFrames(Image image, int cellWidth, int cellHeight, boolean preserveFrame) {
         int imageWidth = image.getWidth();
         int imageHeight = image.getHeight();
         int columns = imageWidth / cellWidth;
         int rows = imageHeight / cellHeight;
         this.image = image;
         this.frameWidth = cellWidth;
         this.frameHeight = cellHeight;
         this.frameCount = columns * rows;
         this.frameX = new int[this.frameCount];
         this.frameY = new int[this.frameCount];
         if (!preserveFrame) {
            this.frameIndex = 0;
         }

         if (!this.customOrder) {
            this.frameOrder = new int[this.frameCount];
         }

         int i = 0;

         for(int y = 0; y < imageHeight; y += cellHeight) {
            for(int x = 0; x < imageWidth; x += cellWidth) {
               this.frameX[i] = x;
               this.frameY[i] = y;
               if (!this.customOrder) {
                  this.frameOrder[i] = i;
               }

               ++i;
            }
         }

      }

      /**
       * Resets only the untransformed box; the hit box changes only when applyTransform runs
       * afterwards.
       */
      private void resetBounds() {
         this.insetX = 0;
         this.insetY = 0;
         this.boxWidth = this.cellWidth;
         this.boxHeight = this.cellHeight;
      }

      private static boolean overlaps(int aLeft, int aTop, int aRight, int aBottom, int bLeft, int bTop, int bRight, int bBottom) {
         // The comparisons are strict, so boxes that share only an edge, such as a right edge at
         // 10 and a left edge at 10, do not overlap.
         return bLeft < aRight && bTop < aBottom && bRight > aLeft && bBottom > aTop;
      }

      private static boolean allowCollision() {
         return true;
      }

      private void applyTransform(int newTransform) {
         // Moves the offset by how far the reference pixel shifts between the old and new
         // transform, so that pixel keeps its screen spot. Example: 32-wide frame, refX 0, going
         // from 0 to 2 moves mapX from 0 to 31, so offsetX drops by 31. An invalid value throws
         // inside mapX before any field changes.
         this.offsetX = this.offsetX + this.mapX(this.refX, this.refY, this.transform) - this.mapX(this.refX, this.refY, newTransform);
         this.offsetY = this.offsetY + this.mapY(this.refX, this.refY, this.transform) - this.mapY(this.refX, this.refY, newTransform);
         this.setTransformBox(newTransform);
         this.transform = newTransform;
      }

      /**
       * Mirrors the inset box within the frame on each flipped axis and swaps the sizes for 4 to
       * 7, where the axes swap. Example: 32-wide frame, insetX 4, boxWidth 20, transform 2: hitX =
       * 32 - (4 + 20) = 8.
       */
      private void setTransformBox(int t) {
         switch (t) {
            case 0:
               this.hitX = this.insetX;
               this.hitY = this.insetY;
               this.hitWidth = this.boxWidth;
               this.hitHeight = this.boxHeight;
               this.cellWidth = this.frameWidth;
               this.cellHeight = this.frameHeight;
               break;
            case 1:
               this.hitX = this.insetX;
               this.hitY = this.frameHeight - (this.insetY + this.boxHeight);
               this.hitWidth = this.boxWidth;
               this.hitHeight = this.boxHeight;
               this.cellWidth = this.frameWidth;
               this.cellHeight = this.frameHeight;
               break;
            case 2:
               this.hitX = this.frameWidth - (this.insetX + this.boxWidth);
               this.hitY = this.insetY;
               this.hitWidth = this.boxWidth;
               this.hitHeight = this.boxHeight;
               this.cellWidth = this.frameWidth;
               this.cellHeight = this.frameHeight;
               break;
            case 3:
               this.hitX = this.frameWidth - (this.insetX + this.boxWidth);
               this.hitY = this.frameHeight - (this.insetY + this.boxHeight);
               this.hitWidth = this.boxWidth;
               this.hitHeight = this.boxHeight;
               this.cellWidth = this.frameWidth;
               this.cellHeight = this.frameHeight;
               break;
            case 4:
               this.hitX = this.insetY;
               this.hitY = this.insetX;
               this.hitWidth = this.boxHeight;
               this.hitHeight = this.boxWidth;
               this.cellWidth = this.frameHeight;
               this.cellHeight = this.frameWidth;
               break;
            case 5:
               this.hitX = this.frameHeight - (this.insetY + this.boxHeight);
               this.hitY = this.insetX;
               this.hitWidth = this.boxHeight;
               this.hitHeight = this.boxWidth;
               this.cellWidth = this.frameHeight;
               this.cellHeight = this.frameWidth;
               break;
            case 6:
               this.hitX = this.insetY;
               this.hitY = this.frameWidth - (this.insetX + this.boxWidth);
               this.hitWidth = this.boxHeight;
               this.hitHeight = this.boxWidth;
               this.cellWidth = this.frameHeight;
               this.cellHeight = this.frameWidth;
               break;
            case 7:
               this.hitX = this.frameHeight - (this.insetY + this.boxHeight);
               this.hitY = this.frameWidth - (this.insetX + this.boxWidth);
               this.hitWidth = this.boxHeight;
               this.hitHeight = this.boxWidth;
               this.cellWidth = this.frameHeight;
               this.cellHeight = this.frameWidth;
               break;
            default:
               throw new IllegalArgumentException();
         }

      }

      private int mapX(int x, int y, int transform) {
         return mapXFor(x, y, transform, this.frameWidth, this.frameHeight);
      }

      /**
       * Gives the x, in the transformed cell, of an untransformed pixel. The -1 counts whole
       * pixels, so under transform 2 x 0 of a 32-wide frame maps to 31. Transforms 4 to 7 take x
       * from the source y, 5 and 7 flipped.
       */
      private static int mapXFor(int x, int y, int transform, int frameWidth, int frameHeight) {
         int result = 0;
         switch (transform) {
            case 0:
               result = x;
               break;
            case 1:
               result = x;
               break;
            case 2:
               result = frameWidth - x - 1;
               break;
            case 3:
               result = frameWidth - x - 1;
               break;
            case 4:
               result = y;
               break;
            case 5:
               result = frameHeight - y - 1;
               break;
            case 6:
               result = y;
               break;
            case 7:
               result = frameHeight - y - 1;
               break;
            default:
               throw new IllegalArgumentException();
         }

         return result;
      }

      private int mapY(int x, int y, int transform) {
         return mapYFor(x, y, transform, this.frameWidth, this.frameHeight);
      }

      /**
       * Gives the y, in the transformed cell, of an untransformed pixel: 1 and 3 flip it, 4 to 7
       * take it from the source x, and 6 and 7 flip that x.
       */
      private static int mapYFor(int x, int y, int transform, int frameWidth, int frameHeight) {
         int result = 0;
         switch (transform) {
            case 0:
               result = y;
               break;
            case 1:
               result = frameHeight - y - 1;
               break;
            case 2:
               result = y;
               break;
            case 3:
               result = frameHeight - y - 1;
               break;
            case 4:
               result = x;
               break;
            case 5:
               result = x;
               break;
            case 6:
               result = frameWidth - x - 1;
               break;
            case 7:
               result = frameWidth - x - 1;
               break;
            default:
               throw new IllegalArgumentException();
         }

         return result;
      }
   
}
