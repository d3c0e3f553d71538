/*
 * Loads a bitmap font from a binary resource and draws strings with it. The file holds an int
 * glyph size, a UTF string of the characters covered, then one bitmap per character of
 * glyphSize*glyphSize/8 bytes, one bit per pixel. The font lives in static fields, so every
 * instance draws with the most recently loaded font, and loading also sets the GameCanvas
 * character, cell and line metrics. drawString steps through the characters, drawChar expands each
 * glyph's bits into ARGB pixels in the current colour, and drawPixels paints them as an image with
 * transparency.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Width and height in pixels of every square glyph, and the full advance for characters
     * outside '!'..'~'.
     */
    static int glyphSize;

    /**
     * Character i of this string is drawn with glyphs[i], in the order the font file lists them.
     */
    static String charset;

    /**
     * Each element represents a single char-glyph.
     */
    static byte[][] glyphs;

    /**
     * The font is static, so constructing another instance replaces the font used by all existing
     * ones.
     */
    public BitmapFont(String filepath) {

        loadFont(filepath);
    }

    public final void drawString(Graphics g, String s, int x, int y) {

        char[] chars = s.toCharArray();
        int offset, i;

        offset = 0;
        for (i = 0; i < chars.length; i++) {
            drawChar(g, chars[i], x + offset, y);
            // The advance comes from charWidth even when drawChar drew nothing for a character
            // missing from charset, so such characters leave a gap.
            offset += BitmapFont.charWidth(chars[i]);
        }
    }

    private static void loadFont(String filepath) {

        byte[] b = Game.loadBytes(filepath);
        // A missing file leaves the font and the GameCanvas metrics untouched.
        if (b == null) {
            return;
        }

        ByteArrayInputStream bi = new ByteArrayInputStream(b);
        DataInputStream di = new DataInputStream(bi);

        try {
            // Fields are read in file order: glyph size, charset, then one bitmap per charset
            // character.
            glyphSize = di.readInt();
            charset = di.readUTF();
            glyphs = new byte[charset.length()][];

            for (int i = 0; i < charset.length(); i++) {
                // With glyphSize 8 each glyph takes 64 / 8 = 8 bytes.
                int numBytes = BitmapFont.glyphSize * BitmapFont.glyphSize / 8;
                glyphs[i] = new byte[numBytes];
                di.read(glyphs[i]);
            }
        } catch (Exception e) {
        }


        // For glyphSize 8, charWidth and cellSize become 8 and lineHeight is 8 + 8 / 4 = 10.
        GameCanvas.charWidth = BitmapFont.glyphSize;
        GameCanvas.cellSize = GameCanvas.charWidth;
        GameCanvas.lineHeight = GameCanvas.charWidth + GameCanvas.charWidth / 4;
    }

    public final int stringWidth(String string) {

        if (string == null) {
            return 0;
        }

        int width = 0;
        for (int i = 0; i < string.length(); i++) {
            width += charWidth(string.charAt(i));
        }

        return width;
    }

    public static int charWidth(char c) {

        // Printable ASCII other than space advances half a glyph: with glyphSize 8, 'A' takes 4
        // pixels, while a space or a non-ASCII character takes 8.
        if (c >= '!' && c <= '~') {
            return glyphSize / 2;
        }
        return glyphSize;
    }

    /**
     * Be careful, the Graphics property is not modified.
     */
    public final void drawChar(Graphics g, char c, int x, int y) {

        int id = charset.indexOf(c);
        if (id == -1) {
            return;
        }

        int[] rgbData = new int[BitmapFont.glyphSize * BitmapFont.glyphSize];
        int k = 0, j = 0, bit, val;

        // getColor gives 0x00RRGGBB, and adding -0x1000000 sets the alpha byte to 0xFF, so set
        // pixels are opaque in the drawing colour while unset ones get alpha 0.
        int col = -0x1000000 + g.getColor();

        for (int i = 0; i < BitmapFont.glyphSize; i++) {
            for (int h = 0; h < BitmapFont.glyphSize; h++) {
                // Pixels run row by row, eight per byte, most significant bit first: pixel k = 10
                // uses byte j = 1 and bit 2, mask 0x20.
                bit = k % 8;
                val = bitAt(BitmapFont.glyphs[id][j], bit);
                if (val != 0) {
                    rgbData[k] = col;
                } else {
                    rgbData[k] = 0x00FFFFFF;
                }
                if (++k % 8 == 0) {
                    j++;
                }
            }
        }
        drawPixels(g, rgbData, x, y);
    }

    private static void drawPixels(Graphics g, int[] rgbData, int x, int y) {

        // Drawn as an image: MicroEmulator's drawRGB writes the pixels with no alpha blending,
        // clip or translation, which would paint the unset pixels white.
        try {
            g.drawImage(Image.createRGBImage(rgbData,
                    BitmapFont.glyphSize,
                    BitmapFont.glyphSize,
                    true), x, y, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Tests a bit of the byte, position 0 being the most significant bit; non-zero when it is set.
     */
    private static int bitAt(byte b, int pos) {

        byte mask = (byte) (0x80 >> pos);

        // For pos 0 the mask is sign-extended, so a set bit can give a negative result; callers
        // therefore test for non-zero, not for positive.
        return b & mask;
    }
}
