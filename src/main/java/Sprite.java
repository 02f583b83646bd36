import javax.microedition.lcdui.Graphics;

/**
 * A position and a playing animation over an ImageBuffer. Flag 32768 hides the sprite; flag 1
 * mirrors it. bounds holds the corner rectangle {x1, y1, x2, y2} last computed by updateArea.
 */
public final class Sprite {
    public int[] bounds = new int[4];

    private ImageBuffer images;
    private int x;
    private int y;
    private int flags;
    private int anim = -1;
    private int step;
    private int ticks;
    private boolean finished;

    Sprite(ImageBuffer images, int x, int y) {
        this.images = images;
        this.x = x;
        this.y = y;
    }

    /** Starts an animation from its first step. */
    public final void setAnimation(int anim) {
        this.anim = anim;
        this.step = 0;
        this.ticks = 0;
        this.finished = false;
    }

    /**
     * Advances the animation by one tick. A looping animation starts over after its last step;
     * any other stops on its last step and counts as finished.
     */
    public final void update() {
        int length = this.images.animLength(this.anim);
        if (length == 0 || this.finished) {
            return;
        }
        if (++this.ticks < this.images.animTicks(this.anim, this.step)) {
            return;
        }
        this.ticks = 0;
        if (this.step + 1 < length) {
            ++this.step;
        } else if (this.images.animLoops(this.anim)) {
            this.step = 0;
        } else {
            this.finished = true;
        }
    }

    public final boolean isAnimFinished() {
        return this.finished;
    }

    private int frame() {
        return this.images.animLength(this.anim) == 0 ? -1 : this.images.animFrame(this.anim, this.step);
    }

    public final void draw(Graphics g) {
        this.paintOffset(g, 0, 0);
    }

    /** Draws the sprite moved by -offsetX, -offsetY, as seen by a camera at that point. */
    public final void paintOffset(Graphics g, int offsetX, int offsetY) {
        this.render(g, offsetX, offsetY, false);
    }

    /** Draws the sprite as paintOffset does; returns false when it is hidden. */
    public final boolean render(Graphics g, int offsetX, int offsetY, boolean fullBuffer) {
        if ((this.flags & 32768) != 0) {
            return false;
        }
        this.images.paintFrame(g, this.frame(), this.x - offsetX, this.y - offsetY, this.flags & 1);
        return true;
    }

    /** Recomputes bounds from the current frame and position. */
    public final void updateArea() {
        int frame = this.frame();
        int left = this.images.getFrameLeft(frame);
        int width = this.images.frameWidth(frame);
        if ((this.flags & 1) != 0) {
            left = -left - width;
        }
        this.bounds[0] = this.x + left;
        this.bounds[1] = this.y + this.images.getFrameTop(frame);
        this.bounds[2] = this.bounds[0] + width;
        this.bounds[3] = this.bounds[1] + this.images.getFrameHeight(frame);
    }

    public final int[] getBounds() {
        return this.bounds;
    }

    public final void getRect(int[] rect) {
        System.arraycopy(this.bounds, 0, rect, 0, 4);
    }

    /** Writes the overlap of bounds and rect into out; false when they do not overlap. */
    public final boolean intersects(int[] rect, int[] out) {
        out[0] = Math.max(this.bounds[0], rect[0]);
        out[1] = Math.max(this.bounds[1], rect[1]);
        out[2] = Math.min(this.bounds[2], rect[2]);
        out[3] = Math.min(this.bounds[3], rect[3]);
        return out[0] < out[2] && out[1] < out[3];
    }

    /** Sprites lower on the screen are drawn later. */
    public final int getDepth() {
        return this.y;
    }

    public final void setFlags(int mask) {
        this.flags |= mask;
    }

    public final void clearFlags(int mask) {
        this.flags &= ~mask;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void getPosition(int[] position) {
        position[0] = this.x;
        position[1] = this.y;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }
}
