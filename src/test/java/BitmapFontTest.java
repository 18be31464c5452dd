import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The big font's rules that every screen's text rests on: unmapped characters and justified lines. */
public class BitmapFontTest {
    /** Counts the glyphs that the font draws and keeps the x of the last one. */
    static class GlyphPositions extends Graphics {
        int glyphs, lastX;

        public void drawRegion(Image image, int sourceX, int sourceY, int width, int height, int transform, int x, int y, int anchor) {
            glyphs++;
            lastX = x;
        }
    }

    static BitmapFont font() {
        ResourceLoader.loadLib("/first.lib");
        BitmapFont font = new BitmapFont();
        font.load(null, ResourceLoader.openEntry(1), null);
        ResourceLoader.release();
        return font;
    }

    @Test
    public void theCharacterPastTheLastGlyphIsASpace() {
        BitmapFont font = font();
        String past = "" + (char) (33 + font.glyphCount);
        assertEquals(font.spaceWidth, font.measureWidth(past));
        GlyphPositions g = new GlyphPositions();
        font.drawText(g, past + "A", 0, 0, 0);
        assertEquals(1, g.glyphs);
        assertEquals(font.spaceWidth, g.lastX);
    }

    @Test
    public void aJustifiedLineOfOddWidthEndsAtThatWidth() {
        BitmapFont font = font();
        int width = font.measureWidth("ABC DEF") + 21 | 1;
        GlyphPositions g = new GlyphPositions();
        font.drawText(g, "ABC DEF", 0, 0, width);
        assertEquals(width - font.measureWidth("F"), g.lastX);
    }
}
