/*
 * Runs one screen whose behaviour is picked by an integer state. init builds the layers and the
 * data for that state, update advances the shared background and reacts to keys and timers, and
 * paint clears the screen, draws the layers and then the state's text. The background animation is
 * created once and reused by each state until release runs with a non-zero mode. While busy is set
 * during init, update and paint return at once. init(7) reads the buffers built by init(6), so the
 * form state must come first.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;

/**
 * One class serves every state chosen by init: splash (1), key-wait message (2), paged lists (3,
 * 4, 8), the two-field form (6), sending (7), result messages shown as state 5, a delayed message
 * (9) and a paged rules list (10).
 */
public final class TextInputScreen extends BaseScreen {
   /**
    * Its meaning depends on the state: updates since the splash began in state 1, the blink phase
    * in 2, a 0 to 11 cycle in the form, the dot count in 7 and a countdown from -24 in 9.
    */
   private int timer;
   public KeyframeAnimation background = null;
   // Multi-tap characters for the keys 0-9, the digit itself last
   private static char[][] multiTapChars = new char[][]{{'0'}, {'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
   // Maximum lengths of the name field and the code field
   private static final int[] maxLengths = new int[]{12, 10};
   /**
    * Text drawn over the single layer in states 1 and 2.
    */
   private String[] introLines;
   private String[] messageLines;
   /**
    * Wrapped lines of the current list or rules; a page shows linesPerPage of them starting at
    * currentPage * linesPerPage.
    */
   private String[] pageLines;
   private int linesPerPage;
   private int pageCount;
   private int currentPage;
   /**
    * Slider top for page 0 and slider height per page; the slider sits at pageStartY + pageStep *
    * currentPage.
    */
   private int pageStartY;
   private int pageStep;
   /**
    * Wrapped message text for states 5 and 7, shown by drawMessage and drawSending.
    */
   private String[] detailLines;
   /**
    * 0 is the name field, typed by multi-tap, and 1 is the code field, typed as plain digits.
    */
   private int activeField;
   private String caption;
   private StringBuffer[] fieldBuffers;
   private int[] fieldX;
   private int[] fieldY;
   /**
    * Digit of the key that typed the last character, or -1 when the next digit must start a new
    * character instead of cycling the last one.
    */
   private int lastKey;
   private int charIndex;
   /**
    * Cursor x: the active field's start plus the width of its text and of one dash.
    */
   private int cursorX;

   /**
    * Builds the layers and data for newState. The arg is the menu for state 0 and is
    * appended to the message in state 11. In state 9 a value of 1 delays the menu.
    */
   public final void init(int newState, int arg) {
      // update and paint do nothing until this is cleared at the end of init.
      this.busy = true;
      this.state = newState;
      // Created on the first init and reused by later states; release with a non-zero mode drops
      // it, so the next init builds it again.
      if(this.background == null) {
         this.background = ResourceManager.createAnimation("screens.bvg", 0);
         this.background.looping = false;
      }

      switch(this.state) {
      case 0:
         this.layers = new KeyframeAnimation[]{this.background};
         MIDletController.getInstance().canvas.showMenu(arg);
         break;
      case 1:
         this.layers = new KeyframeAnimation[]{ResourceManager.createAnimation("screens.bvg", 5)};
         this.introLines = new String[]{ResourceManager.langStrings[62], ResourceManager.langStrings[63]};
         // update counts this from 0: it loads the extra images on the first update and leaves the
         // splash once the count exceeds 36.
         this.timer = 0;
         break;
      case 2:
         this.layers = new KeyframeAnimation[]{ResourceManager.createAnimation("screens.bvg", 6)};
         // Wrapped to the width property of the layer it is drawn over; paint blinks it using
         // timer % 12.
         this.introLines = ResourceManager.getFont(0).wrapText(ResourceManager.langStrings[19], this.layers[0].getProperty(12, 3));
         this.timer = 0;
         break;
      case 3:
         MIDletController.getInstance().canvas.showMenu(4);
         this.layoutList(ResourceManager.getHelpSection(1));
         break;
      case 4:
         MIDletController.getInstance().canvas.showMenu(4);
         this.layoutList(ResourceManager.getHelpSection(0));
      // State 4 falls through to the shared break and does nothing more.
      case 5:
      default:
         break;
      case 6: {
         KeyframeAnimation form = ResourceManager.createAnimation("screens.bvg", 3);
         this.layers = new KeyframeAnimation[]{this.background, form};
         MainCanvas.alignSprite(form, 3);
         MIDletController.getInstance().canvas.showMenu(10);
         this.caption = ResourceManager.formatTime(ResourceManager.bestTime);
         this.activeField = 0;
         this.fieldBuffers = new StringBuffer[2];
         this.fieldBuffers[0] = new StringBuffer(maxLengths[0]);
         this.fieldBuffers[0].append(ResourceManager.savedName);
         this.fieldBuffers[1] = new StringBuffer(maxLengths[1]);
         this.fieldBuffers[1].append(ResourceManager.savedCode);
         this.fieldX = new int[2];
         this.fieldY = new int[2];
         // Each field's text starts 2 pixels right of its box, at the box's vertical middle (top
         // plus half the height).
         this.fieldX[0] = form.getProperty(6, 1) + 2;
         this.fieldY[0] = form.getProperty(6, 2) + form.getProperty(6, 4) / 2;
         this.fieldX[1] = form.getProperty(7, 1) + 2;
         this.fieldY[1] = form.getProperty(7, 2) + form.getProperty(7, 4) / 2;
         // Field 0 is active first, so the cursor starts one dash width past the end of the saved
         // name.
         this.cursorX = this.fieldX[0] + ResourceManager.getFont(1).getStringWidth(this.fieldBuffers[0].toString()) + ResourceManager.getFont(1).getStringWidth("-");
         this.timer = 0;
         // -1 makes the first digit pressed append a new character.
         this.lastKey = -1;
         break;
      }
      case 7:
         String name = this.fieldBuffers[0].toString();
         String code = this.fieldBuffers[1].toString();
         // The entries are saved before validation, so rejected values are kept and are filled in
         // again when init(6) reopens the form.
         ResourceManager.savedName = name;
         ResourceManager.savedCode = code;
         ResourceManager.saveData();
         this.layers = new KeyframeAnimation[]{this.background, ResourceManager.createAnimation("screens.bvg", 12)};
         // State 5 is the default outcome. Only a passing form sets 7, which makes update animate
         // the dots and paint use drawSending.
         this.state = 5;
         int textWidth = this.layers[1].getProperty(28, 3);
         String message;
         // The checks run in order: no best time, name shorter than 3, code shorter than 10. The
         // code field holds 10 digits at most, so only a full code passes.
         if(ResourceManager.bestTime == -1) {
            message = ResourceManager.langStrings[52];
         } else if(name.length() < 3) {
            message = ResourceManager.langStrings[53];
         } else if(code.length() < 10) {
            message = ResourceManager.langStrings[54];
         } else {
            message = ResourceManager.langStrings[49];
            this.state = 7;
            // The slots hold the code, the best time in seconds and the name, in that order.
            Object[] request = new Object[3];
            request[0] = code;
            request[2] = name;
            request[1] = new Integer(ResourceManager.toSeconds(ResourceManager.bestTime));
            HttpSender.getInstance().send((byte)1, request);
         }

         this.detailLines = ResourceManager.getFont(0).wrapText(message, textWidth);
         // The menu depends on whether a request was sent.
         if(this.state == 5) {
            MIDletController.getInstance().canvas.showMenu(17);
         } else {
            MIDletController.getInstance().canvas.showMenu(18);
         }
         break;
      case 8:
         MIDletController.getInstance().canvas.showMenu(11);
         this.layoutList(ResourceManager.getHelpSection(1));
         break;
      case 9:
         this.layers = new KeyframeAnimation[]{ResourceManager.createAnimation("screens.bvg", 15)};
         this.messageLines = ResourceManager.getFont(0).wrapText(ResourceManager.langStrings[64], this.layers[0].getProperty(31, 3));
         if(arg == 1) {
            // Update counts the timer up from -24 and shows menu 12 when it reaches 0, so
            // the message waits 24 updates.
            this.timer = -24;
         } else {
            MIDletController.getInstance().canvas.showMenu(12);
         }
         break;
      case 10:
         this.layoutRules();
         MIDletController.getInstance().canvas.showMenu(13);
         break;
      case 11:
         this.layers = new KeyframeAnimation[]{this.background, ResourceManager.createAnimation("screens.bvg", 12)};
         int detailWidth = this.layers[1].getProperty(28, 3);
         // arg is concatenated as decimal text. The extra line is then added, and the whole list
         // is wrapped again line by line.
         String[] wrapped = ResourceManager.getFont(0).wrapText(ResourceManager.langStrings[46] + arg, detailWidth);
         String[] lines = new String[wrapped.length + 1];
         System.arraycopy(wrapped, 0, lines, 0, wrapped.length);
         lines[wrapped.length] = ResourceManager.langStrings[47];
         this.detailLines = ResourceManager.getFont(0).wrapTextLines(lines, detailWidth);
         this.state = 5;
         MIDletController.getInstance().canvas.showMenu(20);
         break;
      case 12:
         // State 12 paints only the background, because paint has no branch for it.
         this.layers = new KeyframeAnimation[]{this.background};
         MIDletController.getInstance().canvas.showMenu(21);
      }

      // The state may already be 5 after cases 7 and 11. List states skip centreLayers because
      // layoutList aligns its own panel. State 10 is aligned by centreLayers first and then
      // realigned with 17.
      if(this.state == 1) {
         MainCanvas.alignSprite(this.layers[0], 33);
      } else if(this.state != 4 && this.state != 3 && this.state != 8) {
         this.centreLayers();
         if(this.state == 10) {
            MainCanvas.alignSprite(this.layers[1], 17);
         }
      }

      this.busy = false;
   }

   public final void release(int mode) {
      // Layers and all fonts are dropped on every release; mode 0 keeps the background for the
      // next init.
      this.layers = null;
      ResourceManager.releaseAllFonts();
      if(mode != 0) {
         this.background = null;
      }

      if(this.state == 2) {
         ResourceManager.releaseImage(5021);
      }

   }

   /**
    * Wraps items to the panel's text width and splits them into pages of as many lines as fit its
    * text height, each line taking font height plus font size. Example: 23 lines at 5 per page
    * give 23 / 5 = 4 full pages plus one for the remainder 3, so 5 pages. With several pages the
    * slider track is split into equal steps, for example 100 / 5 = 20, and the slider is placed at
    * the first step. With one page the slider is hidden.
    */
   private void layoutList(String[] items) {
      KeyframeAnimation panel = ResourceManager.createAnimation("screens.bvg", 11);
      BitmapFont font = ResourceManager.getFont(1);
      this.pageLines = font.wrapTextLines(items, panel.getProperty(25, 3));
      this.linesPerPage = panel.getProperty(25, 4) / (font.getHeight() + font.getSize());
      this.pageCount = this.pageLines.length / this.linesPerPage;
      if(this.pageLines.length % this.linesPerPage != 0) {
         ++this.pageCount;
      }

      this.currentPage = 0;
      if(this.pageCount > 1) {
         int trackHeight = panel.getProperty(24, 4);
         this.pageStartY = panel.getProperty(24, 2);
         this.pageStep = trackHeight / this.pageCount;
         panel.setProperty(27, 2, this.pageStartY + this.pageStep * this.currentPage);
         panel.setProperty(27, 4, this.pageStep);
         this.layers = new KeyframeAnimation[]{this.background, panel};
      } else {
         this.layers = new KeyframeAnimation[]{this.background, panel};
         this.layers[1].setVisible(27, false);
      }

      MainCanvas.alignSprite(panel, 17);
   }

   /**
    * Uses the same paging as layoutList, with the rules section and another panel's elements. Its
    * slider is hidden even when there are several pages; update shows it on the first update if
    * more than one page exists.
    */
   private void layoutRules() {
      KeyframeAnimation panel = ResourceManager.createAnimation("screens.bvg", 17);
      BitmapFont font = ResourceManager.getFont(1);
      this.pageLines = font.wrapTextLines(ResourceManager.getHelpSection(2), panel.getProperty(36, 3));
      this.linesPerPage = panel.getProperty(36, 4) / (font.getHeight() + font.getSize());
      this.pageCount = this.pageLines.length / this.linesPerPage;
      if(this.pageLines.length % this.linesPerPage != 0) {
         ++this.pageCount;
      }

      this.currentPage = 0;
      if(this.pageCount > 1) {
         int trackHeight = panel.getProperty(35, 4);
         this.pageStartY = panel.getProperty(35, 2);
         this.pageStep = trackHeight / this.pageCount;
         panel.setProperty(37, 2, this.pageStartY + this.pageStep * this.currentPage);
         panel.setProperty(37, 4, this.pageStep);
      }

      this.layers = new KeyframeAnimation[]{this.background, panel};
      this.layers[1].setVisible(37, false);
   }

   public final void update() {
      if(!this.busy) {
         int keys = MainCanvas.readKeys(false);
         // The background advances on every update, before any state's key or timer handling.
         this.background.advance();
         if(this.state == 1) {
            ++this.timer;
            // The first update loads the extra images and returns; the exit check then waits until
            // the 37th update.
            if(this.timer == 1) {
               ResourceManager.loadImages(ResourceManager.extraImageIds);
               return;
            }

            if(this.timer > 36) {
               MIDletController.getInstance().canvas.switchTo(0, 2, -1);
               this.timer = 0;
               return;
            }
         } else if(this.state == 2) {
            ++this.timer;
            // Any non-zero key state ends the key-wait screen; the timer only drives the blink in
            // paint.
            if(keys != 0) {
               MIDletController.getInstance().canvas.switchTo(0, 0, 0);
               this.timer = 0;
               return;
            }
         } else if(this.state == 4 || this.state == 3 || this.state == 8) {
            if(this.pageCount > 1) {
               this.layers[1].setVisible(27, true);
               KeyframeAnimation list = this.layers[1];
               // Bit 2 is checked first, so when both paging bits are set only the back step is
               // tried, and it does nothing on page 0. Bit 64 does nothing on the last page. Each
               // step moves the slider the same way layoutList placed it.
               if((keys & 2) != 0) {
                  if(this.currentPage > 0) {
                     --this.currentPage;
                     list.setProperty(27, 2, this.pageStartY + this.pageStep * this.currentPage);
                     list.setProperty(27, 4, this.pageStep);
                     return;
                  }
               } else if((keys & 64) != 0 && this.currentPage < this.pageCount - 1) {
                  ++this.currentPage;
                  list.setProperty(27, 2, this.pageStartY + this.pageStep * this.currentPage);
                  list.setProperty(27, 4, this.pageStep);
                  return;
               }
            }
         } else if(this.state == 10) {
            if(this.pageCount > 1) {
               // Shown on every update while several pages exist, because layoutRules always hides
               // it.
               this.layers[1].setVisible(37, true);
               KeyframeAnimation rules = this.layers[1];
               if((keys & 2) != 0) {
                  if(this.currentPage > 0) {
                     --this.currentPage;
                     rules.setProperty(37, 2, this.pageStartY + this.pageStep * this.currentPage);
                     rules.setProperty(37, 4, this.pageStep);
                     return;
                  }
               } else if((keys & 64) != 0 && this.currentPage < this.pageCount - 1) {
                  ++this.currentPage;
                  rules.setProperty(37, 2, this.pageStartY + this.pageStep * this.currentPage);
                  rules.setProperty(37, 4, this.pageStep);
                  return;
               }
            } else {
               this.layers[1].setVisible(37, false);
            }
         } else if(this.state == 6) {
            this.handleKey(keys);
         } else if(this.state == 7) {
            this.animateDots();
         } else if(this.state == 9) {
            ++this.timer;
            // Counting up from -24 reaches 0 once, on the 24th update, so the menu is shown a
            // single time.
            if(this.timer == 0) {
               MIDletController.getInstance().canvas.showMenu(12);
            }
         }

      }
   }

   /**
    * On each update, rebuilds the sending text with one to three dots from timer % 3 and wraps it
    * again to the panel width: timer 4 gives 1 and two dots.
    */
   private void animateDots() {
      ++this.timer;
      int textWidth = this.layers[1].getProperty(28, 3);
      String text = ResourceManager.langStrings[49];
      int dots = this.timer % 3;

      for(int i = 0; i <= dots; ++i) {
         text = text + ".";
      }

      this.detailLines = ResourceManager.getFont(0).wrapText(text, textWidth);
   }

   // Bits 29 and 26 switch fields, bit 27 deletes a character, bit 28 ends the multi-tap cycle
   private void handleKey(int keys) {
      // timer cycles from 0 to 11 across updates. Typing resets it to 0 and a field switch sets it
      // to 6, and drawForm shows the cursor only at 7 to 11.
      this.timer = (this.timer + 1) % 12;
      BitmapFont font = ResourceManager.getFont(1);
      int digit;
      // Either field-switch bit takes precedence over delete, end-cycle and digit keys pressed in
      // the same update.
      if((keys & 536870912) == 0 && (keys & 67108864) == 0) {
         if((keys & 134217728) != 0) {
            if(this.fieldBuffers[this.activeField].length() > 0) {
               StringBuffer buffer = this.fieldBuffers[this.activeField];
               buffer.deleteCharAt(buffer.length() - 1);
            }

            this.lastKey = -1;
         } else if((keys & 268435456) != 0) {
            this.lastKey = -1;
         } else if((digit = keyDigit(keys)) >= 0) {
            // A full field ignores digit keys, repeats of the last key included.
            if(this.fieldBuffers[this.activeField].length() < maxLengths[this.activeField]) {
               char ch;
               if(this.activeField == 0) {
                  // A new key appends the first entry of its row. The same key again replaces the
                  // last character with the next entry, wrapping round. Pressing 2 three times
                  // gives A, then B, then C; a fourth press gives 2 and a fifth gives A again.
                  if(this.lastKey != digit) {
                     this.charIndex = 0;
                     ch = multiTapChars[digit][this.charIndex];
                     this.fieldBuffers[this.activeField].append(ch);
                  } else {
                     this.charIndex = (this.charIndex + 1) % multiTapChars[digit].length;
                     ch = multiTapChars[digit][this.charIndex];
                     this.fieldBuffers[this.activeField].setCharAt(this.fieldBuffers[this.activeField].length() - 1, ch);
                  }
               } else {
                  // append(int) adds the digit as its decimal character.
                  this.fieldBuffers[this.activeField].append(digit);
               }

               this.timer = 0;
            }

            // Recorded even when the field is full and nothing was typed.
            this.lastKey = digit;
         }
      } else {
         this.activeField = (this.activeField + 1) % 2;
         // A key pressed in the other field starts a new character here.
         this.lastKey = -1;
         this.cursorX = this.fieldX[this.activeField] + font.getStringWidth(this.fieldBuffers[this.activeField].toString()) + font.getStringWidth("-");
         this.timer = 6;
      }

      // Once 7 updates pass with no typed character, the pending character is committed, so the
      // same key then appends a new one; the cursor reappears at the same moment.
      if(this.timer > 6) {
         this.lastKey = -1;
      }

      // Recomputed on every update, so the cursor follows typing and deletion.
      this.cursorX = this.fieldX[this.activeField] + font.getStringWidth(this.fieldBuffers[this.activeField].toString()) + font.getStringWidth("-");
   }

   // The number keys 0-9 are bits 15-24 of the key state
   private static int keyDigit(int keys) {
      for(int digit = 0; digit <= 9; ++digit) {
         if((keys & 1 << digit + 15) != 0) {
            return digit;
         }
      }

      return -1;
   }

   public final void paint(Graphics graphics) {
      if(!this.busy) {
         BaseScreen.clearScreen(graphics, 0);
         if(this.layers != null) {
            for(int i = 0; i < this.layers.length; ++i) {
               this.layers[i].paint(graphics);
            }
         }

         if(this.state == 1) {
            this.layers[0].drawTextLines(graphics, 11, 3, this.introLines, 0, this.introLines.length, 1);
         } else if(this.state == 2) {
            // The text is drawn while timer % 12 is 0 to 5 and hidden for 6 to 11, so each blink
            // phase lasts 6 updates.
            if(this.timer % 12 < 6) {
               this.layers[0].drawTextLines(graphics, 12, 3, this.introLines, 0, this.introLines.length, 0);
            }
         } else if(this.state == 3 || this.state == 8) {
            drawHeader(graphics, ResourceManager.langStrings[11]);
         } else if(this.state == 4) {
            drawHeader(graphics, ResourceManager.langStrings[12]);
         } else if(this.state == 5) {
            drawMessage(graphics);
         } else if(this.state == 6) {
            drawForm(graphics);
         } else if(this.state == 7) {
            drawSending(graphics);
         } else if(this.state == 10) {
            KeyframeAnimation panel = this.layers[1];
            // The rules panel is painted again after the layer loop, then its title and the lines
            // of the current page.
            panel.paint(graphics);
            panel.drawText(graphics, 34, 24, ResourceManager.langStrings[65], 1);
            panel.drawTextLines(graphics, 36, 20, this.pageLines, this.currentPage * this.linesPerPage, this.linesPerPage, 1);
         } else if(this.state == 9) {
            this.layers[0].drawTextLines(graphics, 31, 20, this.messageLines, 0, this.messageLines.length, 1);
         }

      }
   }

   private void drawSending(Graphics graphics) {
      this.layers[1].drawTextLines(graphics, 28, 6, this.detailLines, 0, this.detailLines.length, 0);
   }

   private void drawForm(Graphics graphics) {
      KeyframeAnimation form = this.layers[1];
      form.drawText(graphics, 4, 3, ResourceManager.langStrings[42], 0);
      form.drawText(graphics, 5, 3, this.caption, 0);
      form.drawText(graphics, 2, 3, ResourceManager.langStrings[50], 0);
      form.drawText(graphics, 3, 3, ResourceManager.langStrings[51], 0);
      BitmapFont font = ResourceManager.getFont(1);

      for(int i = 0; i < this.fieldBuffers.length; ++i) {
         font.drawString(this.fieldBuffers[i].toString(), this.fieldX[i], this.fieldY[i], 6, graphics);
      }

      // Blinking cursor
      if(this.timer > 6) {
         font.drawString("-", this.cursorX, this.fieldY[this.activeField], 3, graphics);
      }

   }

   private void drawMessage(Graphics graphics) {
      this.layers[1].drawTextLines(graphics, 28, 17, this.detailLines, 0, this.detailLines.length, 0);
   }

   private void drawHeader(Graphics graphics, String title) {
      KeyframeAnimation panel = this.layers[1];
      panel.drawText(graphics, 26, 3, title, 0);
      // Draws the linesPerPage lines that start at the current page's offset.
      panel.drawTextLines(graphics, 25, 20, this.pageLines, this.currentPage * this.linesPerPage, this.linesPerPage, 1);
   }

   public final void onHide() {
   }

   public final void onShow() {
      int screenId = MIDletController.getInstance().canvas.menu.screenId;
      // The music is left alone only when menu 1, 3 or 11 is shown and this screen
      // is not in state 1 or 2. In every other case track 0 starts again.
      if((screenId == 1 || screenId == 3 || screenId == 11) && this.state != 1 && this.state != 2) {
         return;
      }

      MIDletController.getMusicPlayer().playTrack(0, true);
   }

   /**
    * Command 1 clears the best time and saves it before switching to screen 11 with arg. Any
    * other command switches to screen 12.
    */
   public static void onCommand(int command, int arg) {
      // -1 is the bestTime value that init(7) rejects as no best time, so after command 1 the form
      // cannot be sent until bestTime changes.
      switch(command) {
      case 1:
         ResourceManager.bestTime = -1;
         ResourceManager.saveData();
         MIDletController.getInstance().canvas.switchTo(0, 11, arg);
         break;
      default:
         MIDletController.getInstance().canvas.switchTo(0, 12, -1);
      }

   }
}
