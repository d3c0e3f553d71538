package unnamed;

import java.util.Vector;

public final class Sprite {

    Vector items;
    Rect boundsA, boundsB;
    short[][] shortTable;

    /**
     * Returns null for any index Util.isOutOfRange rejects.
     */
    public final WidgetSlot getItem(int index) {
        if (Util.isOutOfRange(index, this.items)) {
            return null;
        }

        return ((WidgetSlot) this.items.elementAt(index));
    }

}
