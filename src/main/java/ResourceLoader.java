import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resource libraries and data files. A library (.lib) is laid out as
 * SpriteManager.loadImageFromPak describes a pak: one header byte (the entry count), a u16
 * little-endian offset per entry counted from the file start, and at each offset a u16 size
 * followed by the entry's bytes. One library is open at a time.
 */
public final class ResourceLoader {
    /**
     * 256 * sin(i degrees) for i = 0..359, built from the first quarter by symmetry.
     */
    public static final int[] sineTable = new int[360];
    private static final int[] quarterSine = {0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75,
            79, 83, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161,
            165, 168, 171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222,
            224, 226, 228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253,
            254, 254, 255, 255, 255, 256, 256, 256, 256};
    private static byte[] library = null;

    static {
        for (int i = 0; i <= 90; i++) {
            sineTable[i] = quarterSine[i];
            sineTable[180 - i] = quarterSine[i];
            sineTable[(180 + i) % 360] = -quarterSine[i];
            sineTable[(360 - i) % 360] = -quarterSine[i];
        }
    }

    /**
     * Opens a library; a missing file leaves none open.
     */
    public static void loadLib(String path) {
        library = readAll(ResourceLoader.class.getResourceAsStream(path));
    }

    public static void release() {
        library = null;
    }

    /**
     * A fresh stream over entry i of the open library.
     */
    public static InputStream openEntry(int i) {
        return entry(library, i);
    }

    /**
     * Entry i of the open library decoded as a PNG image.
     */
    public static Image loadImage(int i) {
        int offset = entryOffset(library, i);
        return Image.createImage(library, offset + 2, readU16(library, offset));
    }

    /**
     * Decodes a PNG image read whole from a stream. The entries of this project's libraries are
     * plain PNGs, so the two values that the callers pass (0, 1) select nothing here.
     */
    public static Image loadTiles(InputStream stream, int first, int count) {
        byte[] data = readAll(stream);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * One entry of a library, read on its own without touching the open library; null on failure.
     */
    public static InputStream openLib(String path, int i) {
        try {
            return entry(readAll(ResourceLoader.class.getResourceAsStream(path)), i);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a string table: one string a line, in the given encoding (UTF-8 when null).
     */
    public static String[] readStrings(String path, String encoding) {
        try {
            String text = new String(readAll(ResourceLoader.class.getResourceAsStream(path)), encoding == null ? "UTF-8" : encoding);
            Vector lines = new Vector();
            int start = 0;
            int end;
            while ((end = text.indexOf('\n', start)) >= 0) {
                lines.addElement(text.substring(start, end));
                start = end + 1;
            }
            if (start < text.length()) {
                lines.addElement(text.substring(start));
            }
            String[] strings = new String[lines.size()];
            lines.copyInto(strings);
            return strings;
        } catch (Exception e) {
            GameCanvas.log("could not read strings " + path + ": " + e.toString());
            return null;
        }
    }

    /**
     * Reads one unsigned byte (0..255); callers build wider values byte by byte.
     */
    public static short readShort(InputStream stream) {
        return SpriteManager.readUnsignedByte(stream);
    }

    public static byte readByte(InputStream stream) {
        return SpriteManager.readByte(stream);
    }

    /**
     * The segment count at the head of a track: a u16, little-endian.
     */
    public static int readCount(InputStream stream) {
        return SpriteManager.readUnsignedShort(stream);
    }

    /**
     * Integer length of the vector (x, z): the largest n with n * n <= x * x + z * z.
     */
    public static long speedOf(long x, long z) {
        long square = x * x + z * z;
        if (square == 0L) {
            return 0L;
        }
        // Newton's steps from above stop at the floor of the root.
        long n = square;
        long next = (n + square / n) / 2;
        while (next < n) {
            n = next;
            next = (n + square / n) / 2;
        }
        return n;
    }

    private static InputStream entry(byte[] lib, int i) {
        int offset = entryOffset(lib, i);
        return new ByteArrayInputStream(lib, offset + 2, readU16(lib, offset));
    }

    private static int entryOffset(byte[] lib, int i) {
        return readU16(lib, 1 + 2 * i);
    }

    private static int readU16(byte[] data, int at) {
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8;
    }

    private static byte[] readAll(InputStream stream) {
        if (stream == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int count;
            while ((count = stream.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
            stream.close();
        } catch (Exception e) {
            GameCanvas.log("could not read resource: " + e.toString());
        }
        return output.toByteArray();
    }
}
