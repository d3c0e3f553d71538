package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageQueue {

    /**
     * Pending messages; the oldest one is dropped once a fourth is added.
     */
    static Vector messages = new Vector();

    /**
     * Always draws all the messages in the queue upward.
     */
    public static void paintAll(Graphics g, int x, int baseY) {

        for (int i = 0; i < messages.size(); i++) {
            Toast m = (Toast) messages.elementAt(i);
            // The oldest message is drawn at baseY and each newer one a cellSize higher, e.g. the
            // third at baseY - 2 * cellSize.
            Game.drawText(g, m.text, x, baseY - (i * GameCanvas.cellSize), m.color);

            m.duration--;
            if (m.duration <= 0) {
                // Stepping i back makes the loop check the message that shifted into this slot.
                messages.removeElementAt(i--);
            }
        }
    }

    public static void addMessage(String text, int color) {

        // A message lasts 60 calls of paintAll.
        Toast m = new Toast(text, 60, color);
        messages.addElement(m);
        if (messages.size() >= 4) {
            // Drop the oldest message.
            messages.removeElementAt(0);
        }
    }

    public final void showMessage(String text) {

        addMessage(text, 0x84D8C);
    }
}
