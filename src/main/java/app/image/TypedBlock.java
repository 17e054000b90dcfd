/*
 * Holds one value block in one of three layouts, each marked by a type code. Type 0 is a single
 * item, 0x10 or 0x12 is a name with parallel index and value arrays, and 0x40 or 0x41 is a count
 * with a name. In each constructor with an attributes flag, the flag picks the second code of its
 * pair. writeTo writes the type and then the body in the matching layout, sending items through
 * writePrimary or writeSecondary as asked; writePair writes two blocks as one record, taking the
 * layout from the first.
 */
package app.image;

import java.io.IOException;

public class TypedBlock implements Attributed {
	protected int type;
	protected Item2 singleItem;
	protected Matrix name;
	protected int[] indexes;
	protected Item2[] values;
	protected int count;
	
	
	public int getType() {
		return type;
	}

	
	public Item2 getSingleItem() {
		return singleItem;
	}
	
	
	public Matrix getName() {
		return name;
	}


	public int getCount() {
		return count;
	}


	public int[] getIndexes() {
		return indexes;
	}


	public Item2[] getValues() {
		return values;
	}
	
	
	public TypedBlock(Item2 value) {
		type = 0;
		singleItem = value;
	}
	
	
	public TypedBlock(Matrix className, int[] indexes, Item2[] values, boolean attributes) {
		name = className;
		this.indexes = indexes;
		this.values = values;
		this.type = attributes ? 0x12 : 0x10;
	}
	
	
	public TypedBlock(int number, Matrix className, boolean attributes) {
		name = className;
		count = number;
		type = attributes ? 0x41 : 0x40;
	}

	
	public void writeTo(DataOutput output, boolean primary) throws IOException {
		output.writeNumber(type);
		if(type == 0) {
			if(primary)
				singleItem.writePrimary(output);
			else
				singleItem.writeSecondary(output);
			
		} else if(type == 0x10 || type == 0x12) {
			name.write(output);
			// indexes sets the loop length, so values must be at least that long.
			int size = indexes.length;
			// Entries with null values are skipped, so the count written is that of the pairs
			// that follow.
			int written = 0;
			for(int i = 0; i < size; i++)
				if(values[i] != null) written++;
			output.writeNumber(written);
			for(int i = 0; i < size; i++) {
				if(values[i] != null) {
					output.writeNumber(indexes[i]);
					if(primary)
						values[i].writePrimary(output);
					else
						values[i].writeSecondary(output);
				}
			}
			
		} else if(type == 0x40 || type == 0x41) {
			output.writeCount(count);
			name.write(output);
		}
	}
	
	
	/**
	 * The type of attrs is not checked; its arrays are read with the length of name's indexes, and
	 * only its primary form is written.
	 */
	public static void writePair(DataOutput output, TypedBlock name, TypedBlock attrs) throws IOException {
		int type = name.type;
		output.writeNumber(type);
		if(type == 0) {
			name.singleItem.writePrimary(output);
			attrs.singleItem.writePrimary(output);
			
		} else if(type == 0x10 || type == 0x12) {
			name.name.write(output);
			attrs.name.write(output);
			int size = name.indexes.length;
			int written = 0;
			for(int i = 0; i < size; i++)
				if(name.values[i] != null && attrs.values[i] != null) written++;
			output.writeNumber(written);
			for(int i = 0; i < size; i++) {
				if(name.values[i] != null && attrs.values[i] != null) {
					output.writeNumber(name.indexes[i]);
					name.values[i].writePrimary(output);
					output.writeNumber(attrs.indexes[i]);
					attrs.values[i].writePrimary(output);
				}
			}
			
		} else if(type == 0x40 || type == 0x41) {
			output.writeCount(name.count);
			name.name.write(output);
			attrs.name.write(output);
		}
	}
}
