/*
 * Keeps a static queue of on-screen messages. draw shows only the head, once per call, counts its
 * duration down per call and drops it at zero.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Message {
TextBlock text;
int duration;
int icon;
static Vector messages = new Vector();

 public Message(String content, int durationSec, int iconType)
{
    text = new TextBlock(content);
    // A duration of 0 becomes -1, which draw never counts down, so such a message stays until
    // dismiss removes it or a -2 message clears the queue.
    if(durationSec == 0)
        durationSec = -1;
    duration = durationSec;
    // Types 0 to 9 map to 48 plus the type, and 10 and 11 map to 6 and 7. Any other type, such as
    // the -1 used by show, leaves icon at 0.
    switch(iconType)
    {
    case 0:
        icon = 48;
        break;

    case 1:
        icon = 49;
        break;

    case 2:
        icon = 50;
        break;

    case 3:
        icon = 51;
        break;

    case 4:
        icon = 52;
        break;

    case 5:
        icon = 53;
        break;

    case 6:
        icon = 54;
        break;

    case 7:
        icon = 55;
        break;

    case 8:
        icon = 56;
        break;

    case 9:
        icon = 57;
        break;

    case 10:
        icon = 6;
        break;

    case 11: 
        icon = 7;
        break;
    }
}

public static void show(String text)
{
    enqueue(new Message(text, 10, -1));
}

public static void enqueue(Message msg)
{
    if(msg == null)
        return;
    // A duration of -2 empties the queue, and that message is not added.
    if(msg.duration == -2)
        messages.removeAllElements();
    else
        messages.addElement(msg);
}

public static void draw(Graphics g)
{
    if(messages.size() > 0)
    {
         Message msg = (Message)messages.elementAt(0);
         int y = Game.percent(GameCanvas.screenHeight, 70);
        Game.fillRect(g, -4, y - 2, GameCanvas.screenWidth + 8, GameCanvas.lineHeight * 2);
        msg.text.draw(g, (GameCanvas.screenWidth - msg.text.width) / 2, y + GameCanvas.lineHeight / 2);
        if(msg.duration != -1)
            msg.duration--;
        if(msg.duration == 0)
            messages.removeElementAt(0);
    }
}

public static void dismiss(int iconType)
{
    if(messages.size() > 0) 
    {
         Message lastMsg = (Message)messages.elementAt(0);
        // The argument is compared with the stored icon value, not the type, so dismiss(48)
        // removes a head built with type 0.
        if(lastMsg.icon == iconType)
            messages.removeElementAt(0);
    }
}

}
