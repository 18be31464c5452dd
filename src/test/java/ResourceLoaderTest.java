/*
 * Checks the static helpers in ResourceLoader and the sprite reader in SpriteManager. It covers
 * library entries read by index, a null result for a missing library, sprite sub-entry counts
 * above 127, byte order and sign in the single-value readers, the sine table and integer speed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/** The loader rules that every screen and the race rest on. */
public class ResourceLoaderTest {
    @Test
    public void libraryEntriesAreReadByIndexAndMissingFilesGiveNull() throws Exception {
        ResourceLoader.loadLib("/first.lib");
        InputStream glyphs = ResourceLoader.openEntry(1);
        // Entry 1 of this library begins with the byte 1.
        assertEquals(1, glyphs.read());
        // A fresh stream each time, whatever was read before.
        assertEquals(1, ResourceLoader.openEntry(1).read());
        ResourceLoader.release();
        InputStream track = ResourceLoader.openLib("/tracks.lib", 31);
        int segments = ResourceLoader.readCount(track);
        // After readCount takes the segment count, the rest of the stream holds exactly 10 bytes
        // per segment.
        assertEquals(segments * 10, track.available());
        assertNull(ResourceLoader.openLib("/missing.lib", 0));
    }

    @Test
    public void aSpriteFrameKeepsMoreThan127SubEntries() {
        byte[] sprite = new byte[12 + 400];
        // version 1, frames with sub-entries (flags 0x0208), one frame of 200 sub-entries
        byte[] head = {1, 0x08, 0x02, 0, 0, 1, 0, (byte) 200, 0, 0};
        System.arraycopy(head, 0, sprite, 0, head.length);
        // The head takes 10 bytes, so sub-entry byte 399 sits at offset 409.
        sprite[head.length + 399] = 7;
        SpriteManager frames = new SpriteManager();
        frames.load(new ByteArrayInputStream(sprite), false);
        assertEquals(400, frames.frameSubs[0].length);
        assertEquals(7, frames.frameSubs[0][399]);
        assertEquals(0, frames.frameData[0].length);
    }

    @Test
    public void bytesAreReadOneAtATime() {
        InputStream in = new ByteArrayInputStream(new byte[] {(byte) 0xFF, (byte) 0xFE, 0x34, 0x12});
        // readShort takes only the one byte 0xFF and returns it unsigned as 255, which leaves 0xFE
        // for readByte to return as −2.
        assertEquals(255, ResourceLoader.readShort(in));
        assertEquals(-2, ResourceLoader.readByte(in));
        // The last two bytes are read low byte first: 0x34 and then 0x12 give 0x1234.
        assertEquals(0x1234, ResourceLoader.readCount(in));
    }

    @Test
    public void sineTableCoversTheWholeCircle() {
        int[] sine = ResourceLoader.sineTable;
        assertEquals(360, sine.length);
        assertEquals(0, sine[0]);
        // Values are scaled so that sin 90° is 256; sin 30° = 0.5 gives 128.
        assertEquals(128, sine[30]);
        assertEquals(256, sine[90]);
        assertEquals(128, sine[150]);
        assertEquals(0, sine[180]);
        assertEquals(-128, sine[210]);
        assertEquals(-256, sine[270]);
        assertEquals(-128, sine[330]);
    }

    @Test
    public void speedIsTheIntegerLengthOfTheVelocity() {
        assertEquals(0L, ResourceLoader.speedOf(0L, 0L));
        assertEquals(5L, ResourceLoader.speedOf(-3L, 4L));
        assertEquals(50000L, ResourceLoader.speedOf(30000L, -40000L));
        // The length of (1, 1) is about 1.414, truncated to 1.
        assertEquals(1L, ResourceLoader.speedOf(1L, 1L));
        assertEquals(28160L, ResourceLoader.speedOf(28160L, 0L));
    }
}
