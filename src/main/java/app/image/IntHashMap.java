package app.image;

/**
 * A hash map with int keys (open hashing with chains), as ColorQuantizer uses it.
 */
class IntHashMap {

	private IndexEntry[] table;

	IntHashMap(int capacity) {
		table = new IndexEntry[capacity];
	}

	Object get(int key) {
		// Masking the sign bit keeps the slot non-negative for keys with the top bit set. Capacity
		// must be above 0.
		for (IndexEntry e = table[(key & 0x7FFFFFFF) % table.length]; e != null; e = e.next) {
			if (e.key == key) return e.value;
		}
		return null;
	}

	void put(int key, Object value) {
		int slot = (key & 0x7FFFFFFF) % table.length;
		for (IndexEntry e = table[slot]; e != null; e = e.next) {
			if (e.key == key) {
				e.value = value;
				return;
			}
		}
		// New keys go to the head of the chain. The table never grows, so chains lengthen past the
		// capacity.
		IndexEntry e = new IndexEntry(0);
		e.key = key;
		e.value = value;
		e.next = table[slot];
		table[slot] = e;
	}
}
