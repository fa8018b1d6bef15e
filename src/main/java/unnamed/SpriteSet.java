/*
 * Holds a fixed number of AnimatedSprite slots and forwards position, visibility, animation steps
 * and painting to the active one. currentFrame is null until setFrameAt fills the active slot, so
 * setPosition, setVisible and updateFrame need that call first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSet {

    public int kind;
    private boolean visible;
    public int posX;
    public int posY;
    private AnimatedSprite[] frames;
    private int frameIndex;
    public AnimatedSprite currentFrame;

    public SpriteSet(int kind, int maxFrames) {
        this.kind = kind;
        this.visible = true;
        this.frames = new AnimatedSprite[maxFrames];
        this.frameIndex = 0;
        this.currentFrame = this.frames[0];
    }

    public void setPosition(int x, int y) {
        this.posY = y;
        this.posX = x;
        this.currentFrame.setPosition(x, y);
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
        this.currentFrame.visible = visible;
    }

    /**
     * Only the visibility flag carries over to the new slot; its position stays wherever it was
     * last set.
     */
    public final void setFrame(int index) {
        this.frameIndex = index;
        this.currentFrame = this.frames[index];
        this.currentFrame.visible = this.visible;
    }

    /**
     * Replacing the active slot also updates currentFrame, so later calls reach the new sprite.
     */
    public final void setFrameAt(AnimatedSprite frame, int index) {
        if (index >= 0 && index < this.frames.length) {
            this.frames[index] = frame;
        }

        if (index == this.frameIndex) {
            this.currentFrame = frame;
        }

    }

    public final void updateFrame() {
        this.currentFrame.nextFrame();
    }

    public void paint(Graphics g) {
        if (this.visible) {
            this.currentFrame.draw(g);
        }

    }

    /**
     * refX and refY set the sprite's reference point; Hero passes null as frameOrder.
     */
    public static AnimatedSprite createFrame(Image img, int frameWidth, int frameHeight, int refX, int refY, int[] frameOrder) {
        AnimatedSprite frame;
        (frame = new AnimatedSprite(img, frameWidth, frameHeight)).setReference(refX, refY);
        frame.setFrameOrder(frameOrder);
        return frame;
    }
}
