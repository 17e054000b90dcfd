package app.image;

/**
 * A palette index (ColorQuantizer's value in IntHashMap); also IntHashMap's chain entry.
 */
class IndexEntry {

	int index;
	int key;
	Object value;
	IndexEntry next;

	/**
	 * IntHashMap chain entries are created with index 0.
	 */
	IndexEntry(int index) {
		this.index = index;
	}
}
