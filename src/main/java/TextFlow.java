import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text broken into lines for a width. A page is given by its first line; a page shows as many
 * lines as fit in the flow's height. '|' in a text forces a line break.
 */
public final class TextFlow {
    /** The first line that the static drawParagraph shows; set through setPage. */
    private static int shownLine;

    private char[] text;
    private int[] lineStart = new int[32];
    private int[] lineEnd = new int[32];
    private int lines;
    private int height;
    private Font font;

    TextFlow(char[] text, int offset, int length, Font font, int width, int height) {
        this.text = text;
        this.font = font;
        this.height = height;
        int end = offset + length;
        int start = offset;
        while (start < end && this.lines < this.lineStart.length) {
            int cut = start;
            int lastSpace = -1;
            while (cut < end && text[cut] != '|' && font.charsWidth(text, start, cut + 1 - start) <= width) {
                if (text[cut] == ' ') {
                    lastSpace = cut;
                }
                ++cut;
            }
            if (cut < end && text[cut] != '|' && lastSpace > start) {
                cut = lastSpace;
            }
            if (cut == start && text[cut] != '|') {
                ++cut;
            }
            this.lineStart[this.lines] = start;
            this.lineEnd[this.lines++] = cut;
            start = cut < end && (text[cut] == ' ' || text[cut] == '|') ? cut + 1 : cut;
        }
    }

    private int rows(Font f) {
        return Math.max(1, this.height / f.getHeight());
    }

    /** The first line of the page after the given one, or -1 when that page is the last. */
    public final int advance(int page) {
        int next = page + this.rows(this.font);
        return next < this.lines ? next : -1;
    }

    /** Scrolls one line, until the last line is in view for that font; then -1. */
    public final int advanceIn(Font f, int page) {
        return page + this.rows(f) < this.lines ? page + 1 : -1;
    }

    public final void setPage(int page) {
        shownLine = page;
    }

    /** Draws a page; the horizontal anchor bits place each line, VCENTER centres the page on y. */
    public final void draw(Graphics g, Font f, int page, int x, int y, int anchor) {
        this.paint(g, f, page, x, y, anchor, 0);
    }

    /** Draws a page from its top left corner, each line clipped to the width. */
    public final void drawWrapped(Graphics g, Font f, int page, int x, int y, int width) {
        this.paint(g, f, page, x, y, 0, width);
    }

    /** Draws a page left-aligned; only the vertical anchor bit is used. */
    public final void drawLeft(Graphics g, Font f, int page, int x, int y, int anchor) {
        this.paint(g, f, page, x, y, anchor & 2, 0);
    }

    private void paint(Graphics g, Font f, int page, int x, int y, int anchor, int clipWidth) {
        int count = Math.min(this.rows(f), this.lines - page);
        if ((anchor & 2) != 0) {
            y -= count * f.getHeight() / 2;
        }
        g.setFont(f);
        g.setColor(TextRenderer.color());
        for (int i = page; i < page + count; ++i) {
            int length = this.lineEnd[i] - this.lineStart[i];
            int lineX = x;
            if ((anchor & 1) != 0) {
                lineX -= f.charsWidth(this.text, this.lineStart[i], length) / 2;
            } else if ((anchor & 8) != 0) {
                lineX -= f.charsWidth(this.text, this.lineStart[i], length);
            }
            while (clipWidth > 0 && length > 0 && f.charsWidth(this.text, this.lineStart[i], length) > clipWidth) {
                --length;
            }
            g.drawChars(this.text, this.lineStart[i], length, lineX, y, Graphics.TOP | Graphics.LEFT);
            y += f.getHeight();
        }
    }

    /** The width of chars start to end of the string table. */
    public static int measureWidth(Font f, int start, int end) {
        return f.charsWidth(TextRenderer.table(), start, end - start);
    }

    /**
     * Breaks chars into lines of the width and draws them with the selected text style on
     * Game.graphics, from the line set with setPage.
     */
    public static void drawParagraph(char[] chars, int offset, int length, int x, int y, int anchor, int width) {
        TextFlow flow = new TextFlow(chars, offset, length, Game.font.font, width, 208);
        flow.paint(Game.graphics, Game.font.font, Math.min(shownLine, flow.lines), x, y, anchor, 0);
    }
}
