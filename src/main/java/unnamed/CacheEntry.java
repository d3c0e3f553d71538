package unnamed;

/**
 * One ResourceCache entry. count 0 marks an entry that purge drops; a positive count keeps it.
 */
public final class CacheEntry {
    String key;
    Object value;
    int count;

    public CacheEntry(String key, Object value, int count) {
        this.key = key;
        this.value = value;
        this.count = count;
    }
}
