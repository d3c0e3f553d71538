/*
 * Holds one frame built by SpriteData: optional hit and box rectangles, parts of four shorts each,
 * and items looked up by index.
 */
package unnamed;

import java.util.Vector;

public final class Sprite {

    Vector items;
    Rect hitRect, boxRect;
    short[][] parts;

    /**
     * Returns null for any index Game.outOfRange rejects.
     */
    public final WidgetSlot getItem(int index) {
        if (Game.outOfRange(index, this.items)) {
            return null;
        }

        return ((WidgetSlot) this.items.elementAt(index));
    }

}
