import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The string table and text drawing (Game.font), and the dialog boxes (Game.menuHelper): two
 * boxes that open, page and close, a modal dialog (dialogType 1-4) and a banner background
 * (backgroundType 2 or 3). Text is drawn on Game.graphics in the phone's font. Styles: 0 plain,
 * 1 accent, 2 and 3 labels, 4 greyed. Anchors: 1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT.
 */
public final class TextRenderer {
    private static final int[] STYLE_COLORS = {0xFFFFFF, 0xFFD040, 0xA0E0FF, 0x90D0A0, 0x808080};
    private static char[] table;
    private static int[] starts;
    private static int[] ends;
    private static int style;

    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** Start and end in the string table, written by getStringRange. */
    public int[] range = new int[2];

    public ImageBuffer images;
    public Sprite[] boxes;
    public Sprite cursor;
    public TextFlow[] pages = new TextFlow[2];
    /** Per box: 0 closed, 1 opening, 2 closing, 3 shown. */
    public int[] boxStates = new int[2];
    public int[] currentPage = new int[2];
    public int[] nextPage = new int[2];
    public int[] speakerIds = new int[2];
    public boolean[] showCursor = new boolean[2];
    public boolean[] autoClose = new boolean[2];
    public boolean[] queued = new boolean[2];
    public int[] queuedText = new int[2];
    public int[] queuedSpeaker = new int[2];
    public int[] queuedPortrait = new int[2];
    public int[] queuedMode = new int[2];
    public int dialogType;
    public int backgroundType;
    public int tick;
    public char[] message;
    public int messageLength;
    /** The area a modal dialog covers. */
    public int[] area = {0, 0, 176, 208};

    static {
        // One string per line: its id, a space, its text.
        String text;
        try {
            text = new String(Util.loadResource("/STR"), "UTF-8");
        } catch (Exception e) {
            text = "";
        }
        table = text.toCharArray();
        starts = new int[640];
        ends = new int[640];
        for (int pos = 0; pos < table.length; ) {
            int id = 0;
            while (pos < table.length && table[pos] >= '0' && table[pos] <= '9') {
                id = id * 10 + table[pos++] - '0';
            }
            int end = text.indexOf('\n', pos);
            end = end < 0 ? table.length : end;
            starts[id] = Math.min(pos + 1, end);
            ends[id] = end;
            pos = end + 1;
        }
    }

    static char[] table() {
        return table;
    }

    /** The colour of the style last selected. */
    static int color() {
        return STYLE_COLORS[style];
    }

    /** A copy of a string. */
    static char[] chars(int id) {
        char[] copy = new char[ends[id] - starts[id]];
        System.arraycopy(table, starts[id], copy, 0, copy.length);
        return copy;
    }

    /** Selects the style that TextFlow's static drawing uses. */
    public final void select(int newStyle) {
        style = newStyle;
    }

    public final void getStringRange(int id, int[] out) {
        out[0] = starts[id];
        out[1] = ends[id];
    }

    public final int textWidth(int id) {
        return this.font.charsWidth(table, starts[id], ends[id] - starts[id]);
    }

    /** Copies a string into out at offset; returns its length. */
    public final int appendText(int id, char[] out, int offset) {
        System.arraycopy(table, starts[id], out, offset, ends[id] - starts[id]);
        return ends[id] - starts[id];
    }

    public static int appendSpaces(int count, char[] out, int offset) {
        for (int i = 0; i < count; ++i) {
            out[offset + i] = ' ';
        }
        return count;
    }

    public final void drawText(int id, int x, int y, int textStyle, int anchor) {
        this.drawChars(table, starts[id], ends[id] - starts[id], x, y, textStyle, anchor);
    }

    public final void drawChars(char[] chars, int offset, int length, int x, int y, int textStyle, int anchor) {
        this.drawCharsClipped(chars, offset, length, x, y, textStyle, anchor, 0);
    }

    /** Draws one line; with a positive width only the part that fits is shown. */
    public final void drawCharsClipped(char[] chars, int offset, int length, int x, int y, int textStyle, int anchor, int width) {
        this.drawLine(chars, offset, length, x, y, textStyle, anchor, width, 0);
    }

    /**
     * With mode 0, the marked row of a list: one line in the width, scrolling sideways when it is
     * longer. With another mode the text is broken into lines of the width.
     */
    public final void drawCharsMarked(char[] chars, int offset, int length, int x, int y, int textStyle, int anchor, int width, int mode) {
        if (mode != 0) {
            this.select(textStyle);
            TextFlow.drawParagraph(chars, offset, length, x, y, anchor, width);
            return;
        }
        int overflow = this.font.charsWidth(chars, offset, length) - width;
        int shift = overflow > 0 ? Math.min(Game.session.getPlayTicks() % (overflow + 40), overflow) : 0;
        this.drawLine(chars, offset, length, x, y, textStyle, anchor, width, shift);
    }

    /**
     * Draws one line at its anchor; with a positive width it is clipped to that width from the
     * anchored x, and the text is moved left by shift within it.
     */
    private void drawLine(char[] chars, int offset, int length, int x, int y, int textStyle, int anchor, int width, int shift) {
        Graphics g = Game.graphics;
        int textWidth = this.font.charsWidth(chars, offset, length);
        x -= (anchor & 1) != 0 ? textWidth / 2 : (anchor & 8) != 0 ? textWidth : 0;
        y -= (anchor & 2) != 0 ? this.font.getHeight() / 2 : 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (width > 0) {
            g.clipRect(x, y, width, this.font.getHeight());
        }
        g.setFont(this.font);
        g.setColor(STYLE_COLORS[textStyle]);
        g.drawChars(chars, offset, length, x - shift, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Draws a string broken into lines across the screen, as the help pages do. */
    public final void drawParagraph(int id, int x, int y, int textStyle, int anchor) {
        this.select(textStyle);
        TextFlow.drawParagraph(table, starts[id], ends[id] - starts[id], x, y, anchor, 176 - 2 * x);
    }

    /** A flow of a string for the given width and height. */
    final TextFlow flow(int id, int width, int height) {
        return new TextFlow(table, starts[id], ends[id] - starts[id], this.font, width, height);
    }

    /** Builds the boxes, the cursor and the pages; the boxes take their art from the HUD sheet. */
    public final void initialize() {
        this.images = Game.session.getHudImage();
        this.boxes = new Sprite[2];
        this.boxes[0] = new Sprite(this.images, 0, 132);
        this.boxes[1] = new Sprite(this.images, 0, 0);
        for (int box = 0; box < 2; ++box) {
            this.boxes[box].setAnimation(12);
            this.boxes[box].updateArea();
            this.pages[box] = this.flow(70, 160, 40);
        }
        this.cursor = new Sprite(this.images, 0, 0);
        this.cursor.setAnimation(3);
    }

    /**
     * Opens a string in box mode & 1 with a speaker's name. Unless mode has bit 2, the box closes
     * after its last page. While that box is closing the text is queued and opens after it.
     */
    public final void open(int text, int speaker, int portrait, int mode) {
        int box = mode & 1;
        if (this.boxStates[box] == 2) {
            this.queued[box] = true;
            this.queuedText[box] = text;
            this.queuedSpeaker[box] = speaker;
            this.queuedPortrait[box] = portrait;
            this.queuedMode[box] = mode;
            return;
        }
        this.speakerIds[box] = speaker;
        this.pages[box] = this.flow(text, 160, 40);
        this.currentPage[box] = 0;
        this.showCursor[box] = true;
        this.autoClose[box] = (mode & 2) == 0;
        this.boxStates[box] = 1;
        this.boxes[box].setAnimation(11);
        this.boxes[box].updateArea();
    }

    public final void close(int box) {
        this.boxStates[box] = 2;
        this.boxes[box].setAnimation(12);
    }
}
