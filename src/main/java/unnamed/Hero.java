/*
 * Drives the player sprite as a state machine over thirteen states. Each state picks one of six
 * animation strips (stateFrame) and a frame order within it (stateSequences). The caller runs
 * update once per tick: input, the jump arc or the flash timer may change state, then onFrameEnd
 * moves to the follow-up state when a sequence is on its last frame, and only then does the
 * animation step. Move keys lead through start, hold and finish states (2-3-4 and 5-6-7), and the
 * jump key leads through 8-9-10. startFlash, startFaint and startBlink start timed effects, and
 * flash and blink share the counter field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero extends SpriteSet {

    public static final int[] speeds = new int[]{4000, 4800, 6000};
    /**
     * Strip slot for each state, indexed by state number; stateSequences is indexed the same way.
     */
    private static final int[] stateFrame = new int[]{0, 3, 1, 1, 1, 2, 2, 2, 4, 4, 4, 5, 2};
    private static final int[][] stateSequences = new int[][]{{0, 1, 2, 2, 0, 3, 4, 4}, {0, 0, 0, 1, 1, 1}, {0, 1, 2}, {2}, {2, 1, 0}, {0, 1, 2}, {2}, {2, 1, 0}, {0, 1, 2}, {2}, {3, 2, 1, 0}, {0, 1, 1, 2, 2, 3, 3, 3}, {2, 2, 1, 1, 0, 0, 0, 0, 0, 0}};
    public int state;
    /**
     * Set at take-off from the value passed to update; animateJump measures the arc from it.
     */
    private int jumpStart;
    /**
     * Shared by the flash countdown and blinking; both decrement it, so in state 1 while blinking
     * it drops by two per update.
     */
    private int counter;
    public boolean blinking;

    public Hero() {
        super(0, 6);
        this.setFrameAt(loadFrames(5002, 5), 0);
        this.setFrameAt(loadFrames(5001, 3), 1);
        this.setFrameAt(loadFrames(5000, 3), 2);
        this.setFrameAt(loadFrames(5013, 2), 3);
        this.setFrameAt(loadFrames(5009, 4), 4);
        this.setFrameAt(loadFrames(5012, 4), 5);

        // SpriteSet.setPosition moves only the active strip, so each slot is selected in turn to
        // give all six the start position.
        for (int i = 0; i < 6; ++i) {
            this.setFrame(i);
            this.setPosition(48, 177);
        }

        blinking = false;
        this.setFrame(stateFrame[0]);
        this.currentFrame.setFrameOrder(stateSequences[0]);
    }

    private void setState(int state) {
        this.state = state;
        this.setFrame(stateFrame[state]);
        this.currentFrame.setFrameOrder(stateSequences[state]);
    }

    private static AnimatedSprite loadFrames(int imageID, int frameCount) {
        Image image = ResourceManager.getImage(imageID);
        // A 200-pixel-wide image split into 5 frames gives 40-pixel frames, with the reference
        // point at bottom centre (20, height).
        int frameWidth = image.getWidth() / frameCount;
        int frameHeight = image.getHeight();
        return SpriteSet.createFrame(image, frameWidth, frameHeight, frameWidth / 2, frameHeight, null);
    }

    public final void update(int distance, boolean allowInput) {
        // Integer division drops the remainder, so 4800 gives 4.
        int pixels = distance / 1000;
        if (blinking) {
            --counter;
            if (counter <= 0) {
                blinking = false;
            }
        }

        // States 8, 10, 11 and 12 only play out their sequence and wait for onFrameEnd, and state
        // 9 follows the jump arc. Every other state reads keys when allowInput is set.
        switch (this.state) {
            case 1:
                this.countdown();
                break;
            case 8:
            case 10:
            case 11:
            case 12:
                break;
            case 9:
                this.animateJump(pixels);
                break;
            default:
                if (allowInput) {
                    this.handleInput();
                }
        }

        // onFrameEnd checks for the last frame before updateFrame advances the animation.
        this.onFrameEnd(pixels);
        super.updateFrame();
    }


    public final boolean isIdleState() {
        return this.state == 0 || this.state == 8 || this.state == 9 || this.state == 11;
    }

    public final void startFlash() {
        this.setPosition(this.posX, 177);
        // The flash lasts 12 updates, counted down in countdown.
        this.counter = 12;
        this.setState(1);
    }

    public final void startFaint() {
        this.setPosition(this.posX, 177);
        this.setState(11);
    }

    public final void startBlink() {
        // The blink lasts 60 updates; paint skips odd counter values, so the hero shows on every
        // other update.
        this.counter = 60;
        blinking = true;
    }

    private void finishAction() {
        switch (this.state) {
            case 3:
                this.setState(4);
                break;
            case 6:
                this.setState(7);
        }

    }

    private void rewindAction() {
        // The position is measured from the end of the current sequence before the switch, so a
        // start animation reverses from a matching point; it is clamped to the new sequence's last
        // index.
        int pos = this.currentFrame.getFrameCount() - this.currentFrame.frameIndex;
        switch (this.state) {
            case 2:
                this.setState(4);
                break;
            case 5:
                this.setState(7);
        }

        int frameCount = this.currentFrame.getFrameCount();
        if (pos < frameCount) {
            this.currentFrame.setFrame(pos);
        } else {
            this.currentFrame.setFrame(frameCount - 1);
        }

    }

    public final void paint(Graphics g) {
        if (!blinking || this.counter % 2 == 0) {
            super.paint(g);
        }
    }

    private void countdown() {
        --this.counter;
        if (this.counter <= 0) {
            this.setState(0);
        }
    }

    // Parabolic jump: height rises and falls with the distance scrolled, back to the ground line
    private void animateJump(int pixels) {
        // Pixels scrolled since the jump began (posX is stored with the start and added back). Each
        // whole pixel adds 1000/24 = 41 to timePassed.
        long timePassed = (long) ((pixels - this.jumpStart + this.posX) * 1000 / 24);
        // At timePassed 1000 the height is -48 + 96 = 48, the peak. At 2000 it is -192 + 192 = 0,
        // which lands the hero, after about 48 scrolled pixels.
        int jumpHeight = (int) (-2000L * (timePassed * timePassed) * 24L / 1000000000L + 4L * timePassed * 24L / 1000L);
        int newPos = 177 - jumpHeight;
        if (jumpHeight > 0) {
            // Past the peak the hero switches to frame 3 for the descent.
            if (timePassed > 1000L) {
                this.currentFrame.setFrameOrder(new int[]{3});
            }

            this.setPosition(this.posX, newPos);
        } else {
            this.setPosition(this.posX, 177);
            this.setState(10);
        }
    }

    private void handleInput() {
        int jumpKeys = MainCanvas.readKeys(false);
        int moveKeys = MainCanvas.readKeys(true);
        // A move bit counts only when the other move bit is clear, so pressing both falls through
        // to the jump check.
        if ((moveKeys & 2) != 0 && (moveKeys & 64) == 0) {
            if (this.state != 3 && this.state != 2) {
                this.setState(2);
            }
        } else if ((moveKeys & 64) != 0 && (moveKeys & 2) == 0) {
            if (this.state != 6 && this.state != 5) {
                this.setState(5);
            }
        } else if ((jumpKeys & 256) != 0) {
            // A jump cannot restart while the hero is already in states 8-12.
            if (this.state != 8 && this.state != 9 && this.state != 10 && this.state != 11 && this.state != 12) {
                this.setState(8);
            }
        } else {
            // With no key held, a move that is still starting reverses through rewindAction, and a
            // held move finishes through finishAction.
            switch (this.state) {
                case 2:
                case 5:
                    this.rewindAction();
                    break;
                case 3:
                case 6:
                    this.finishAction();
            }

        }
    }

    private void onFrameEnd(int pixels) {
        AnimatedSprite frame = this.currentFrame;
        if (frame.frameIndex == frame.getFrameCount() - 1) {
            switch (this.state) {
                case 1:
                    // The flash ends its sequence on slot 0 with a one-frame order but stays in
                    // state 1 until countdown reaches 0.
                    this.setFrame(stateFrame[0]);
                    this.currentFrame.setFrameOrder(new int[]{0});
                    break;
                case 2:
                    this.setState(3);
                    break;
                case 4:
                case 7:
                    this.setState(0);
                    break;
                case 5:
                    this.setState(6);
                    break;
                case 8:
                    // Stores posX alongside the scrolled pixels; animateJump subtracts it again.
                    this.jumpStart = pixels + this.posX;
                    this.setState(9);
                    break;
                case 10:
                    this.setState(0);
                    break;
                case 11:
                    this.setState(12);
                    break;
                case 12:
                    this.setState(0);
            }

        }
    }
}
