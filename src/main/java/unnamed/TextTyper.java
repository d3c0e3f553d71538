/*
 * Reveals a string one character per draw call, each in its own colour from colors, and finish
 * jumps to the full text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextTyper {
String text;
char chars[];
int visibleCount;
boolean done;
int colors[];
 public TextTyper()
{
}

 public TextTyper(String str, int charColors[])
{
    text = str;
    chars = text.toCharArray();
    colors = charColors;
}

public final void draw(Graphics g, int x, int y)
{
     int curX = 0;
    for(int i = 0; i < visibleCount; i++)
    {
        g.setColor(colors[i]);
        Game.drawChar(g, chars[i], x + curX, y, 0);
        curX += Game.charWidth(chars[i]) + 2;
    }

    // The count rises after drawing, so the first call draws nothing, and done becomes true on the
    // call that raises the count to the length, before the last character is drawn.
    visibleCount++;
    if(visibleCount >= chars.length)
    {
        visibleCount = chars.length;
        done = true;
    }
}

public final void finish()
{
    visibleCount = chars.length;
    done = true;
}
}
