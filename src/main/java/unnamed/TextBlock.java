package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text laid out in lines with a colour for every character. Markup: '|' starts a new line, and
 * "{c...}" draws the text up to '}' in Game.lineColors[c - '0'], c being the character after '{';
 * after a '{' whose next character names no colour, the text keeps the default colour.
 */
public final class TextBlock {
    static final int DEFAULT_COLOR = 0xFFFFFF;
    String source;
    String[] lines;
    int[][] colors;
    int width;
    int height;

    public TextBlock(String text) {
        this(text, 0);
    }

    /**
     * A width of 0 or less keeps each line whole; otherwise lines wrap before they pass it.
     */
    public TextBlock(String text, int width) {
        source = text == null ? "" : text;
        layout(width);
    }

    private void layout(int wrapWidth) {
        Vector lineTexts = new Vector();
        Vector lineColors = new Vector();
        StringBuffer line = new StringBuffer();
        Vector colorsOfLine = new Vector();
        int lineWidth = 0;
        int color = DEFAULT_COLOR;
        width = 0;
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == '{') {
                int index = i + 1 < source.length() ? source.charAt(i + 1) - '0' : -1;
                // A character that names no colour stays in the text.
                if (index >= 0 && index < Game.lineColors.length) {
                    color = Game.lineColors[index];
                    i++;
                }
                continue;
            }
            if (c == '}') {
                color = DEFAULT_COLOR;
                continue;
            }
            int w = Game.charWidth(c);
            if (c == '|' || (wrapWidth > 0 && lineWidth + w > wrapWidth && line.length() > 0)) {
                addLine(lineTexts, lineColors, line, colorsOfLine, lineWidth);
                line = new StringBuffer();
                colorsOfLine = new Vector();
                lineWidth = 0;
                if (c == '|') {
                    continue;
                }
            }
            line.append(c);
            colorsOfLine.addElement(new Integer(color));
            lineWidth += w;
        }
        if (line.length() > 0) {
            addLine(lineTexts, lineColors, line, colorsOfLine, lineWidth);
        }
        lines = new String[lineTexts.size()];
        colors = new int[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) lineTexts.elementAt(i);
            colors[i] = (int[]) lineColors.elementAt(i);
        }
        height = lines.length * GameCanvas.lineHeight;
    }

    private void addLine(Vector lineTexts, Vector lineColors, StringBuffer line, Vector colorsOfLine, int lineWidth) {
        int[] c = new int[colorsOfLine.size()];
        for (int i = 0; i < c.length; i++) {
            c[i] = ((Integer) colorsOfLine.elementAt(i)).intValue();
        }
        lineTexts.addElement(line.toString());
        lineColors.addElement(c);
        width = Math.max(width, lineWidth);
    }

    public final void draw(Graphics g, int x, int y) {
        for (int l = 0; l < lines.length; l++) {
            int cx = x;
            for (int i = 0; i < lines[l].length(); i++) {
                char c = lines[l].charAt(i);
                g.setColor(colors[l][i]);
                Game.drawChar(g, c, cx, y + l * GameCanvas.lineHeight, 0);
                cx += Game.charWidth(c);
            }
        }
    }

    /**
     * Lays the text out again at width w when wrap is set, then keeps only the lines that fit in
     * height h.
     */
    public final void fitTo(boolean wrap, int w, int h) {
        if (wrap) {
            layout(w);
        }
        int fit = Math.max(1, h / GameCanvas.lineHeight);
        if (lines.length > fit) {
            String[] keptLines = new String[fit];
            int[][] keptColors = new int[fit][];
            System.arraycopy(lines, 0, keptLines, 0, fit);
            System.arraycopy(colors, 0, keptColors, 0, fit);
            lines = keptLines;
            colors = keptColors;
            height = fit * GameCanvas.lineHeight;
        }
    }
}
