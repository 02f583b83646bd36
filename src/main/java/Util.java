import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers: byte packing with an int[] cursor, bit sets, fills, resources and archives,
 * record stores, number text, gauges, random numbers and rectangles.
 */
public final class Util {
    private static Random random;
    private static char[] sharedChars;
    private static char[] digits = new char[12];
    /** The text of the value that drawValue draws. */
    private static char[] valueText = new char[12];

    /** Seeds the random numbers. */
    public static void init() {
        random = new Random(System.currentTimeMillis());
    }

    /** Creates the shared char buffer. */
    public static void postInit() {
        sharedChars = new char[128];
    }

    public static char[] sharedChars() {
        return sharedChars;
    }

    /** A number from 0 to n - 1. */
    public static int random(int n) {
        return random.nextInt(n);
    }

    public static void fill(int[] values, int offset, int length, int value) {
        for (int i = offset; i < offset + length; ++i) {
            values[i] = value;
        }
    }

    public static void fillBytes(byte[] values, int offset, int length, byte value) {
        for (int i = offset; i < offset + length; ++i) {
            values[i] = value;
        }
    }

    public static void setBit(byte[] bits, int index) {
        bits[index >> 3] |= 1 << (index & 7);
    }

    public static void clearBit(byte[] bits, int index) {
        bits[index >> 3] &= ~(1 << (index & 7));
    }

    public static boolean testBit(byte[] bits, int index) {
        return (bits[index >> 3] & (1 << (index & 7))) != 0;
    }

    /** Orders a corner rectangle {x1, y1, x2, y2} so that the first corner is the top left. */
    public static void normalizeRect(int[] rect) {
        for (int i = 0; i < 2; ++i) {
            if (rect[i] > rect[i + 2]) {
                int swap = rect[i];
                rect[i] = rect[i + 2];
                rect[i + 2] = swap;
            }
        }
    }

    /** The whole resource, or null when it is missing. */
    public static byte[] loadResource(String name) {
        try {
            InputStream in = Util.class.getResourceAsStream(name);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                data.write(chunk, 0, n);
            }
            in.close();
            return data.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An archive starts with an unsigned 16-bit entry count and a 32-bit length per entry; the
     * entries follow in order.
     */
    public static byte[] extractEntry(byte[] archive, int index) {
        int[] cursor = {2};
        int start = 2 + 4 * readUShort(archive, 0);
        int length = 0;
        for (int i = 0; i <= index; ++i) {
            start += length;
            length = readInt(archive, cursor);
        }
        byte[] entry = new byte[length];
        System.arraycopy(archive, start, entry, 0, length);
        return entry;
    }

    /** Record index + 1 of the named store; a single zero byte when there is none. */
    public static byte[] loadRecord(String name, int index) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(index + 1);
            store.closeRecordStore();
            if (data != null && data.length > 0) {
                return data;
            }
        } catch (Exception e) {
        }
        return new byte[1];
    }

    public static void saveRecord(String name, byte[] data, int index) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            while (store.getNumRecords() <= index) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(index + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static int readUShort(byte[] data, int offset) {
        return ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
    }

    // Writers return the bytes written; readers take the offset at cursor[0] and move it on.

    public static int writeBoolean(byte[] buf, int offset, boolean value) {
        buf[offset] = (byte) (value ? 1 : 0);
        return 1;
    }

    public static int writeByte(byte[] buf, int offset, byte value) {
        buf[offset] = value;
        return 1;
    }

    public static int writeShort(byte[] buf, int offset, short value) {
        buf[offset] = (byte) (value >> 8);
        buf[offset + 1] = (byte) value;
        return 2;
    }

    public static int writeInt(byte[] buf, int offset, int value) {
        writeShort(buf, offset, (short) (value >> 16));
        writeShort(buf, offset + 2, (short) value);
        return 4;
    }

    public static int writeBytes(byte[] buf, int offset, byte[] values) {
        System.arraycopy(values, 0, buf, offset, values.length);
        return values.length;
    }

    public static int writeInts(byte[] buf, int offset, int[] values) {
        for (int i = 0; i < values.length; ++i) {
            writeInt(buf, offset + 4 * i, values[i]);
        }
        return 4 * values.length;
    }

    public static int writeByteMatrix(byte[] buf, int offset, byte[][] values) {
        int written = 0;
        for (int i = 0; i < values.length; ++i) {
            written += writeBytes(buf, offset + written, values[i]);
        }
        return written;
    }

    public static boolean readBoolean(byte[] data, int[] cursor) {
        return data[cursor[0]++] != 0;
    }

    public static byte readByte(byte[] data, int[] cursor) {
        return data[cursor[0]++];
    }

    public static short readShort(byte[] data, int[] cursor) {
        cursor[0] += 2;
        return (short) readUShort(data, cursor[0] - 2);
    }

    public static int readInt(byte[] data, int[] cursor) {
        return (readShort(data, cursor) << 16) | (readShort(data, cursor) & 65535);
    }

    /** Fills the given array from the data and returns it. */
    public static byte[] readBytes(byte[] data, int[] cursor, byte[] into) {
        System.arraycopy(data, cursor[0], into, 0, into.length);
        cursor[0] += into.length;
        return into;
    }

    public static int[] readInts(byte[] data, int[] cursor, int[] into) {
        for (int i = 0; i < into.length; ++i) {
            into[i] = readInt(data, cursor);
        }
        return into;
    }

    public static byte[][] readByteMatrix(byte[] data, int[] cursor, byte[][] into) {
        for (int i = 0; i < into.length; ++i) {
            readBytes(data, cursor, into[i]);
        }
        return into;
    }

    /**
     * Writes the value in decimal, without padding, keeping at most `places` low digits. Returns
     * the number of chars written.
     */
    public static int appendNumber(int value, int places, char[] out, int offset) {
        int length = 0;
        value = Math.abs(value);
        do {
            digits[length++] = (char) ('0' + value % 10);
            value /= 10;
        } while (value > 0 && length < places);
        for (int i = 0; i < length; ++i) {
            out[offset + i] = digits[length - 1 - i];
        }
        return length;
    }

    /** Draws a number at x, y in a text style; with zeroPad it is padded to `places` digits. */
    public static void drawValue(int value, int x, int y, int places, int style, boolean zeroPad) {
        char[] text = valueText;
        int length = appendNumber(value, places, text, 0);
        while (zeroPad && length < places) {
            System.arraycopy(text, 0, text, 1, length++);
            text[0] = '0';
        }
        Game.font.drawChars(text, 0, length, x, y, style, 0);
    }

    /** A bar of the given width, filled in proportion to value / max. */
    public static void drawGauge(Graphics g, int x, int y, int width, int value, int max, int color) {
        g.setColor(0x303030);
        g.fillRect(x, y, width, 2);
        if (max > 0) {
            g.setColor(color);
            g.fillRect(x, y, width * Math.min(value, max) / max, 2);
        }
    }
}
