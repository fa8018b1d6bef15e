/*
 * A pooled hazard that GameScreen activates with setKind, steps with advance once per tick and
 * shifts with moveBy on each scroll. Kinds 63 and 64 slide in from the right in state 0, stop for
 * 12 ticks after a hit in state 2, then leave to the right in state 1. Kinds 65 to 68 stay hidden
 * for 9 ticks in state 3, play a short flip, wait a kind-dependent delay, rise in state 4, hold
 * for 12 ticks in state 5, the only state in which they can hit, then fall in state 6 and free the
 * slot. Every move goes through setFixedX, which also repositions the splash.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A pooled hazard. Kind -1 means inactive, and kinds 63..68 index the six-entry tables by kind -
 * 63. fixedX is x in thousandths of a pixel.
 */
public final class Obstacle extends SpriteSet {

    /**
     * Frame set per kind: 63 uses 0, 64 uses 1, and 65 to 68 share 2.
     */
    private static final int[] animIndexMap = {0, 1, 2, 2, 2, 2};
    /**
     * Per frame set: the number of frames across each image strip and its image id.
     */
    private static final int[] frameColumns = {8, 8, 8};
    private static final int[] imageIds = {5005, 5010, 5006};
    /**
     * State 0 speed per kind in thousandths of a pixel per tick; moveBy subtracts it, so positive
     * values move left.
     */
    private static final int[] velocities = {4833, 4833, 0, 0, 0, 0};
    /**
     * Y per kind, applied by setFixedX.
     */
    public static final int[] heights = {306, 306, 131, 131, 131, 131};
    private static final int[] animFrames = {0, 1, 2, 2, 0, 3, 4, 4};
    private static final int[] animFramesAlt = {0, 1, 2, 2, 0, 3, 4, 4};
    private static final int[][] animSets = {animFrames, animFramesAlt};
    private static final int[] sequenceA = {5, 6, 7, 6};
    private static final int[] sequenceB = {5, 6, 7, 6};
    private static final int[] sequenceC = {5, 6, 7, 6};
    /**
     * Frame order per kind for the hit state.
     */
    private static final int[][] sequences = {sequenceA, sequenceB, sequenceC, sequenceC, sequenceC, sequenceC};
    private static final int[] flipSequence = {0, 1};
    private static final int[] riseSequence = {1, 2, 3, 4};
    private static final int[] fallSequence = {4, 3, 2, 1, 0};
    private static final int[] hitSequence = {4};
    /**
     * Ticks kinds 65 to 68 wait before rising: 6, 12, 18 and 240.
     */
    private static final int[] riseDelays = {0, 0, 6, 12, 18, 240};
    /**
     * Kinds 63 and 64 can hit only while left of these x values.
     */
    private static final int[] limitX = {116, 145};

    private int animState;
    private int velocityX;
    /**
     * Set negative on entering a state and counted up each advance; states change when it reaches
     * 0.
     */
    private int stateTimer;
    private AnimatedSprite splash;
    private int fixedX;

    /**
     * All three frame sets are built up front with offsets (frameWidth / 2, height); frame 2, made
     * current here, then has setReference(0, 0) applied.
     */
    public Obstacle() {
        super(-1, 3);
        for (int i = 0; i < 3; i++) {
            Image image = ResourceManager.getImage(imageIds[i]);
            int frameWidth = image.getWidth() / frameColumns[i];
            int height = image.getHeight();
            setFrameAt(SpriteSet.createFrame(image, frameWidth, height, frameWidth / 2, height, null), i);
        }
        setFrame(2);
        currentFrame.setReference(0, 0);
        Image image = ResourceManager.getImage(5008);
        // The splash image holds two frames, and the order {0, 1, 1} shows frame 1 twice.
        splash = SpriteSet.createFrame(image, image.getWidth() / 2, image.getHeight(), 0, 0, new int[]{0, 1, 1});
        splash.setPosition(splash.cellWidth / 2, splash.cellHeight / 2);
    }

    public final void setKind(int kind) {
        super.setKind(kind);
        // Returns before the tables are indexed, where kind - 63 would be -64.
        if (kind == -1) {
            setVisible(false);
            return;
        }
        setFrame(animIndexMap[kind - 63]);
        switch (kind) {
            case 63:
            case 64:
                setVisible(true);
                setAnimState(0);
                break;
            case 65:
            case 66:
            case 67:
            case 68:
                // Pop-up kinds start in state 3, which hides them.
                setAnimState(3);
                break;
            default:
                break;
        }
    }

    public final void setAnimState(int state) {
        this.animState = state;
        int index = kind - 63;
        switch (this.animState) {
            case 0:
                this.currentFrame.setFrameOrder(animSets[index]);
                this.currentFrame.setTransform(2);
                velocityX = velocities[index];
                break;
            case 1:
                this.currentFrame.setFrameOrder(animSets[index]);
                // Leaving moves right at twice Hero.speeds[2], whatever level is played.
                velocityX = -2 * Hero.speeds[2];
                this.currentFrame.setTransform(0);
                break;
            case 2:
                this.currentFrame.setFrameOrder(sequences[index]);
                velocityX = 0;
                // Held 12 ticks, then advance moves on to state 1 for kinds 63 and 64 or state 6
                // for the rest.
                stateTimer = -12;
                splash.setFrame(0);
                AnimatedSprite sprite = this.currentFrame;
                if (kind < 65) {
                    splash.setPosition(posX + sprite.cellWidth / 4, heights[index] - sprite.cellHeight - 14);
                    break;
                }
                splash.setPosition(posX + sprite.cellWidth / 2, posY - 7);
                break;
            case 3:
                setVisible(false);
                this.currentFrame.setFrameOrder(flipSequence);
                stateTimer = -9;
                break;
            case 4:
                this.currentFrame.setFrameOrder(riseSequence);
                // For kind 68 the wait is 240 ticks.
                stateTimer = -Obstacle.riseDelays[index];
                break;
            case 5:
                this.currentFrame.setFrameOrder(hitSequence);
                stateTimer = -12;
                break;
            case 6:
                this.currentFrame.setFrameOrder(fallSequence);
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the splash with the sprite: above it for kinds 63 and 64, at its centre for the
     * others.
     */
    public final void setPosition(int x, int y) {
        super.setPosition(x, y);
        AnimatedSprite sprite = this.currentFrame;
        if (kind < 65) {
            splash.setPosition(posX, posY - sprite.cellHeight - 29);
        } else {
            splash.setPosition(posX + sprite.cellWidth / 2, posY - 29);
        }
    }

    public final void advance() {
        stateTimer++;
        if (kind < 65) {
            switch (animState) {
                case 0:
                    moveBy(velocityX);
                    // Freed once its right edge passes x 0.
                    if (posX + currentFrame.cellWidth < 0) {
                        setKind(-1);
                    }
                    break;
                case 1:
                    moveBy(velocityX);
                    // Freed once it is more than its width past the 240-pixel edge.
                    if (posX - currentFrame.cellWidth > 240) {
                        setKind(-1);
                    }
                    break;
                case 2:
                    if (stateTimer == 0) {
                        setAnimState(1);
                    }
                    positionSplash();
                    break;
                default:
                    break;
            }
            // Kinds 63 and 64 animate in every state.
            updateFrame();
        } else {
            switch (animState) {
                case 3:
                    // Visible after 9 ticks; from the next tick the flip plays to its last frame,
                    // then the rise starts.
                    if (stateTimer == 0) {
                        setVisible(true);
                        break;
                    }
                    if (stateTimer > 0) {
                        if (currentFrame.frameIndex == currentFrame.getFrameCount() - 1) {
                            setAnimState(4);
                            break;
                        }
                        updateFrame();
                    }
                    break;
                case 4:
                    if (stateTimer >= 0) {
                        if (currentFrame.frameIndex == currentFrame.getFrameCount() - 1) {
                            // updateFrame is still called in the tick of the switch to state 5.
                            setAnimState(5);
                        }
                        updateFrame();
                    }
                    break;
                case 5:
                    if (stateTimer == 0) {
                        setAnimState(6);
                    }
                    updateFrame();
                    break;
                case 6:
                    // The slot is freed once the fall reaches its last frame.
                    if (currentFrame.frameIndex == currentFrame.getFrameCount() - 1) {
                        setKind(-1);
                    }
                    updateFrame();
                    break;
                case 2:
                    if (stateTimer == 0) {
                        setAnimState(6);
                    }
                    updateFrame();
                    positionSplash();
                    break;
                default:
                    break;
            }
            // Pop-up kinds are also freed when scrolled off the left edge.
            if (posX + currentFrame.cellWidth < 0) {
                setKind(-1);
            }
        }
    }

    private void positionSplash() {
        splash.nextFrame();
        int x = splash.offsetX;
        int y = splash.offsetY;
        // each splash frame is drawn with its own offset
        switch (splash.frameIndex) {
            case 0:
                x -= 23;
                y += 9;
                break;
            case 1:
                x += 17;
                y -= 17;
                break;
            case 2:
                x += 5;
                y += 9;
                break;
            default:
                break;
        }
        splash.setPosition(x, y);
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (animState == 2) {
            splash.draw(g);
        }
    }

    public final boolean collidesWith(Hero player, int pitTile) {
        // A blinking player and a free slot never collide.
        if (player.blinking || kind == -1) {
            return false;
        }
        if (kind < 65) {
            // Example: kind 63 at x 100 hits a runner at x 60, since 100 < 116 and 100 > 60,
            // unless the runner is in state 6 over a tile above 46.
            if (animState == 0 && posX < limitX[kind - 63] && posX > player.posX && (player.state != 6 || pitTile <= 46)) {
                return true;
            }
        } else {
            // Pop-ups hit only in state 5, not a runner in state 3, and only while their x is more
            // than a third of their width left of 240.
            if (animState == 5 && player.state != 3 && posX < 240 - currentFrame.cellWidth / 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pixel x is fixedX / 1000, so 261000 places the obstacle at x 261.
     */
    public final void setFixedX(int x) {
        this.fixedX = x;
        setPosition(x / 1000, heights[kind - 63]);
    }

    /**
     * Positive dx moves left; GameScreen passes scrollStep so obstacles keep pace with the map.
     */
    public final void moveBy(int dx) {
        setFixedX(this.fixedX - dx);
    }
}
