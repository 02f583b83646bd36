import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: modules (flat coloured rectangles), frames made of placed modules, and
 * animations made of timed frames. The sheet data is, in order: a 16-bit module count and per
 * module width, height and RGB (one byte each); a 16-bit frame count and per frame a piece count
 * and per piece a 16-bit module and signed 16-bit x and y; a 16-bit animation count and per
 * animation a loop flag, a step count and per step a 16-bit frame and a tick count.
 */
public final class ImageBuffer {
    private static Graphics target;

    private byte[] data;
    private int[] moduleAt;
    private int[] frameAt;
    private int[] animAt;
    private Image[] cache;
    private boolean loaded;

    /** Sets the Graphics that drawFrame draws into; null stops drawing. */
    public static void setTarget(Graphics g) {
        target = g;
    }

    /** A resource of a 16-bit count and that many signed 32-bit values. */
    public static Object loadArray(String name) {
        byte[] bytes = Util.loadResource(name);
        int[] cursor = {2};
        return Util.readInts(bytes, cursor, new int[Util.readUShort(bytes, 0)]);
    }

    public final void load(byte[] bytes, int offset) {
        this.data = bytes;
        int pos = offset;
        this.moduleAt = new int[Util.readUShort(bytes, pos)];
        pos += 2;
        for (int i = 0; i < this.moduleAt.length; ++i, pos += 5) {
            this.moduleAt[i] = pos;
        }
        this.frameAt = new int[Util.readUShort(bytes, pos)];
        pos += 2;
        for (int i = 0; i < this.frameAt.length; ++i) {
            this.frameAt[i] = pos;
            pos += 1 + 6 * (bytes[pos] & 255);
        }
        this.animAt = new int[Util.readUShort(bytes, pos)];
        pos += 2;
        for (int i = 0; i < this.animAt.length; ++i) {
            this.animAt[i] = pos;
            pos += 2 + 3 * (bytes[pos + 1] & 255);
        }
        this.loaded = true;
    }

    /** Loads the sheet and, when cacheAll is set, builds the images of all its modules. */
    public final void loadFlagged(byte[] bytes, int offset, boolean cacheAll) {
        this.load(bytes, offset);
        if (cacheAll) {
            this.setRegion(0, 0, -1, -1);
        }
    }

    /**
     * Builds images for modules first to last (-1: the last module), so that they are drawn
     * from the cache. Only palette 0 exists; the last argument is unused.
     */
    public final void setRegion(int palette, int first, int last, int unused) {
        if (last < 0) {
            last = this.moduleAt.length - 1;
        }
        if (this.cache == null) {
            this.cache = new Image[this.moduleAt.length];
        }
        for (int m = first; m <= last; ++m) {
            int w = this.moduleWidth(m);
            int h = this.moduleHeight(m);
            if (w > 0 && h > 0) {
                this.cache[m] = Image.createImage(w, h);
                Graphics g = this.cache[m].getGraphics();
                g.setColor(this.moduleColor(m));
                g.fillRect(0, 0, w, h);
            }
        }
    }

    /** Keeps a shared sheet ready to draw: its module images are built if they are not yet. */
    public final void retain() {
        if (this.cache == null) {
            this.setRegion(0, 0, -1, -1);
        }
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    /** A sprite showing this theme's background for the current map. */
    public final Sprite createBackground() {
        Sprite background = new Sprite(this, 0, 0);
        background.setAnimation(App.stage.getMapId());
        return background;
    }

    public final void drawFrame(int frame, int x, int y, int flags) {
        this.paintFrame(target, frame, x, y, flags);
    }

    /** Draws a frame with its origin at x, y; flag 1 mirrors it horizontally. */
    final void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        if (frame < 0 || frame >= this.frameAt.length) {
            return;
        }
        for (int i = 0; i < this.pieceCount(frame); ++i) {
            int m = this.pieceModule(frame, i);
            int w = this.moduleWidth(m);
            int px = (flags & 1) != 0 ? x - this.pieceX(frame, i) - w : x + this.pieceX(frame, i);
            int py = y + this.getModuleY(frame, i);
            if (this.cache != null && this.cache[m] != null) {
                g.drawImage(this.cache[m], px, py, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(this.moduleColor(m));
                g.fillRect(px, py, w, this.moduleHeight(m));
            }
        }
    }

    public final int frameWidth(int frame) {
        return this.frameExtent(frame, 0) - this.getFrameLeft(frame);
    }

    public final int getFrameHeight(int frame) {
        return this.frameExtent(frame, 1) - this.getFrameTop(frame);
    }

    public final int getFrameLeft(int frame) {
        return this.frameExtent(frame, 2);
    }

    public final int getFrameTop(int frame) {
        return this.frameExtent(frame, 3);
    }

    /** The y of a frame's piece, relative to the frame origin. */
    public final int getModuleY(int frame, int piece) {
        return (short) Util.readUShort(this.data, this.frameAt[frame] + 5 + 6 * piece);
    }

    /** 0 right edge, 1 bottom edge, 2 left edge, 3 top edge of a frame; 0 for an empty frame. */
    private int frameExtent(int frame, int side) {
        if (frame < 0 || frame >= this.frameAt.length || this.pieceCount(frame) == 0) {
            return 0;
        }
        int result = side < 2 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        for (int i = 0; i < this.pieceCount(frame); ++i) {
            int m = this.pieceModule(frame, i);
            int x = this.pieceX(frame, i);
            int y = this.getModuleY(frame, i);
            switch (side) {
                case 0: result = Math.max(result, x + this.moduleWidth(m)); break;
                case 1: result = Math.max(result, y + this.moduleHeight(m)); break;
                case 2: result = Math.min(result, x); break;
                default: result = Math.min(result, y); break;
            }
        }
        return result;
    }

    final int animLength(int anim) {
        return anim < 0 || anim >= this.animAt.length ? 0 : this.data[this.animAt[anim] + 1] & 255;
    }

    final boolean animLoops(int anim) {
        return this.data[this.animAt[anim]] != 0;
    }

    final int animFrame(int anim, int step) {
        return Util.readUShort(this.data, this.animAt[anim] + 2 + 3 * step);
    }

    final int animTicks(int anim, int step) {
        return this.data[this.animAt[anim] + 4 + 3 * step] & 255;
    }

    private int pieceCount(int frame) {
        return this.data[this.frameAt[frame]] & 255;
    }

    private int pieceModule(int frame, int piece) {
        return Util.readUShort(this.data, this.frameAt[frame] + 1 + 6 * piece);
    }

    private int pieceX(int frame, int piece) {
        return (short) Util.readUShort(this.data, this.frameAt[frame] + 3 + 6 * piece);
    }

    private int moduleWidth(int m) {
        return this.data[this.moduleAt[m]] & 255;
    }

    private int moduleHeight(int m) {
        return this.data[this.moduleAt[m] + 1] & 255;
    }

    private int moduleColor(int m) {
        int at = this.moduleAt[m] + 2;
        return ((this.data[at] & 255) << 16) | ((this.data[at + 1] & 255) << 8) | (this.data[at + 2] & 255);
    }
}
