/*
 * Caches loaded sprite data and images by file path in one list searched linearly. On a miss,
 * loadData and loadImage read the file through Game, store the result with the given state as the
 * entry's count and return it. On a hit they return the stored value and ignore state. purge later
 * drops entries whose count is 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceCache {

    Vector entries = new Vector();

    private int findIndex(String key) {

        for (int i = 0; i < entries.size(); i++) {
            CacheEntry e;
            e = (CacheEntry) entries.elementAt(i);
            if (e.key.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public final SpriteData loadData(String filepath, int state) {

        SpriteData d;
        int index = findIndex(filepath);

        if (index == -1) {
            byte[] b = Game.loadBytes(filepath);
            if (b != null) {
                d = new SpriteData(b);
                CacheEntry e = new CacheEntry(filepath, d, state);
                entries.addElement(e);
                return d;
            }
            // Nothing is stored for a missing file, so each later call tries to load it again.
            return null;
        }

        CacheEntry e;
        e = (CacheEntry) entries.elementAt(index);
        // Data and images share one key space, so a path first cached by loadImage would fail this
        // cast.
        d = (SpriteData) e.value;

        return d;
    }

    public final Image loadImage(String filepath, int state) {

        Image image;
        int index = findIndex(filepath);

        if (index == -1) {
            image = Game.loadImage(filepath);
            // Whatever Game.loadImage returns is cached with no null check and handed out on later
            // calls.
            CacheEntry e = new CacheEntry(filepath, image, state);
            entries.addElement(e);
            return image;
        }

        CacheEntry e;
        e = (CacheEntry) entries.elementAt(index);
        image = (Image) e.value;

        return image;
    }

    /**
     * Removes every entry whose count is zero.
     */
    public final void purge() {

        for (int i = 0; i < entries.size(); i++) {
            CacheEntry e;
            e = (CacheEntry) entries.elementAt(i);
            if (e.count == 0) {
                // Stepping i back re-checks the entry that shifted into slot i, so two adjacent
                // zero-count entries are both removed.
                entries.removeElementAt(i--);
            }
        }
    }
}
