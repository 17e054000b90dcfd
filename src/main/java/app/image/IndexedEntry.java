package app.image;

/**
 * Holds an integer key, a value and a flag.
 *
 */
public class IndexedEntry {

    public IndexedEntry(int key, Object value) {
        this(key, value, true);
    }

    public IndexedEntry(int key, Object value, boolean active) {
        this.key = key;
        this.value = value;
        this.active = active;
    }
    int key;
    Object value;
    boolean active;
}
