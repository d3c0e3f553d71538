/*
 * Parses a sprite resource of big-endian 16-bit values in four sections read in a fixed order:
 * boxes, then frames, then sequences, then the items of each frame. One cursor, readPos, is
 * advanced by readShort and readString, so parse must consume fields in exactly the file's order.
 * Each instance parses its bytes once, from position 0, in its constructor. A frame keeps its hit
 * and box rectangles only when they are non-empty, and leaves those fields null otherwise.
 */
package unnamed;

import java.util.Vector;

/**
 * Boxes, frames and frame sequences read from a binary resource.
 */
public final class SpriteData {

    Rect[] boxes;
    Sprite[] frames;
    Sequence[] sequences;
    /**
     * The stream cursor.
     */
    int readPos;

    public SpriteData(byte[] b) {

        this.parse(b);
    }

    private void parse(byte[] b) {

        short i = 0, count = 0, length = 0;

        // Each box is four shorts in left, top, right, bottom order; a count of 0 gives an empty
        // array.
        count = readShort(b);
        this.boxes = new Rect[count];
        for (i = 0; i < count; i++) {
            this.boxes[i] = new Rect();
            this.boxes[i].left = readShort(b);
            this.boxes[i].top = readShort(b);
            this.boxes[i].right = readShort(b);
            this.boxes[i].bottom = readShort(b);
        }

        count = readShort(b);
        this.frames = new Sprite[count];
        for (i = 0; i < count; i++) {
            // Frame header: the part count, then the hit rect and the box rect as four shorts
            // each, then the parts.
            length = readShort(b);
            this.frames[i] = new Sprite();
            Rect box = new Rect();

            box.left = readShort(b);
            box.top = readShort(b);
            box.right = readShort(b);
            box.bottom = readShort(b);

            if (!box.isEmpty()) {
                // The same Rect is refilled for the box rect below, so the stored hitRect must be
                // a copy rather than box itself.
                this.frames[i].hitRect = box.copy();
            }

            box.left = readShort(b);
            box.top = readShort(b);
            box.right = readShort(b);
            box.bottom = readShort(b);

            if (!box.isEmpty()) {
                frames[i].boxRect = box.copy();
            }

            frames[i].parts = new short[length][];

            for (int j = 0; j < length; j++) {
                // Each part is four shorts, stored as read.
                this.frames[i].parts[j] = new short[4];

                this.frames[i].parts[j][0] = readShort(b);
                this.frames[i].parts[j][1] = readShort(b);
                this.frames[i].parts[j][2] = readShort(b);
                this.frames[i].parts[j][3] = readShort(b);
            }
        }

        count = readShort(b);
        this.sequences = new Sequence[count];
        for (i = 0; i < count; i++) {

            this.sequences[i] = new Sequence();

            // A sequence is a length followed by that many shorts, widened to int.
            length = readShort(b);
            this.sequences[i].frames = new int[length];
            for (int j = 0; j < length; j++) {
                this.sequences[i].frames[j] = readShort(b);
            }
        }

        // Items come after the sequences, one count per frame in frame order.
        for (i = 0; i < this.frames.length; i++) {
            count = readShort(b);
            // items stays null for a frame with no items.
            if (count > 0) {
                this.frames[i].items = new Vector();
            }

            for (int j = 0; j < count; j++) {

                WidgetSlot w = new WidgetSlot();

                // Item layout: label and data strings, a type short, bounds as four shorts, then
                // four palette shorts.
                w.label = readString(b);
                w.data = readString(b);
                w.type = readShort(b);

                w.bounds = new Rect();
                w.bounds.left = readShort(b);
                w.bounds.top = readShort(b);
                w.bounds.right = readShort(b);
                w.bounds.bottom = readShort(b);

                w.palette[0] = readShort(b);
                w.palette[1] = readShort(b);
                w.palette[2] = readShort(b);
                w.palette[3] = readShort(b);

                // An all-zero palette means none.
                if (w.palette[0] == 0
                        && w.palette[1] == 0
                        && w.palette[2] == 0
                        && w.palette[3] == 0) {
                    w.palette[0] = -1;
                    w.palette[1] = -1;
                    w.palette[2] = -1;
                    w.palette[3] = -1;
                }

                this.frames[i].items.addElement(w);
            }
        }
    }

    private short readShort(byte[] b) {

        // Once Game.outOfRange rejects the cursor, every read gives 0. A truncated resource then
        // ends in empty sections.
        if (Game.outOfRange(this.readPos, b)) {
            return 0;
        }

        int v = 0;
        // High byte first: bytes 0x01 0x2C give 300, and 0xFF 0xFE give -2 after the cast to
        // short.
        v |= (b[this.readPos] & 0xff) << 8;
        v |= (b[this.readPos + 1] & 0xff) << 0;
        this.readPos += 2;
        return (short) v;
    }

    private String readString(byte[] b) {

        if (Game.outOfRange(this.readPos, b)) {
            return "";
        }

        int v = 0;
        v |= (b[this.readPos] & 0xff) << 8;
        v |= (b[this.readPos + 1] & 0xff) << 0;
        this.readPos += 2;

        // A string is a two-byte length followed by that many UTF-8 bytes: 00 03 'a' 'b' 'c' gives
        // "abc" and moves the cursor by five.
        int offset = this.readPos;
        int length = v;
        // The cursor moves past the bytes before decoding, so a decoding failure returns null
        // without shifting the fields read after it.
        this.readPos += length;

        String s = null;
        try {
            s = new String(b, offset, length, "UTF-8");
        } catch (Exception e) {
        }

        return s;
    }
}
