/*
 * Holds a bounding rectangle and reads or writes it bit-packed: a 5-bit field width, then minX,
 * maxX, minY and maxY as signed fields of that width. cachedBits stores the width, and -1 marks it
 * stale. Every setter resets it, and computeBitSize recomputes it from the largest field before
 * sizing or writing.
 */
package app.image;

import java.io.IOException;

/**
 * Reads and writes the RECT structure of the SWF format.
 */
public class FrameSizeReader {

	protected int minX;
	protected int minY;
	protected int maxX;
	protected int maxY;

	protected int cachedBits = -1;

	public int getMinX() {
		
		return minX;
	}

	public int getMinY() {
		
		return minY;
	}
	
	public int getMaxX() {
		
		return maxX;
	}
	
	public int getMaxY() {
		
		return maxY;
	}
	
	public void setMinX(int minX) {
		
		this.minX = minX;
		cachedBits = -1;
	}
	
	public void setMinY(int minY) {
		
		this.minY = minY;
		cachedBits = -1;
	}
	
	public void setMaxX(int maxX) {
		
		this.maxX = maxX;
		cachedBits = -1;
	}

	public void setMaxY(int maxY) {
		
		this.maxY = maxY;
		cachedBits = -1;
	}
	
	public FrameSizeReader(int minX, int minY, int maxX, int maxY) {
		
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	/**
	 * Keeps the width read from the stream, so writing back unchanged values reuses it.
	 */
	public FrameSizeReader(DataInput input) throws IOException {
		
		input.alignBits();
		cachedBits = (int) input.readUBits(5);
		minX = input.readSBits(cachedBits);
		maxX = input.readSBits(cachedBits);
		minY = input.readSBits(cachedBits);
		maxY = input.readSBits(cachedBits);
	}
	
	public FrameSizeReader() {
		
		this(0, 0, 11000, 8000);
	}

	protected int computeBitSize() {
		
		if (cachedBits == -1) {
			
			int minXSize = DataOutput.signedBitSize(minX);
			int maxXSize = DataOutput.signedBitSize(maxX);
			int minYSize = DataOutput.signedBitSize(minY);
			int maxYSize = DataOutput.signedBitSize(maxY);
			
			cachedBits = minYSize;
			
			if (cachedBits < maxXSize) {
				cachedBits = maxXSize;
			}
			
			if (cachedBits < minXSize) {
				cachedBits = minXSize;
			}
			
			if (cachedBits < maxYSize) {
				cachedBits = maxYSize;
			}
		}
		
		return cachedBits;
	}
	
	/**
	 * The size is five bits plus four fields, rounded up to whole bytes; a width of 15 gives 65
	 * bits and so 9 bytes.
	 */
	public long getLength() {
		
		int bits = 5 + computeBitSize() * 4;
		int bytes = bits / 8;
		
		if (bytes * 8 < bits) {
			bytes++;
		}
		
		return bytes;
	}
	
	/**
	 * The first flushBits aligns output to a byte and the last pads the tail. The first write
	 * calls computeBitSize, which fills cachedBits before the four fields use it.
	 */
	public void writeTo(DataOutput out) throws IOException {
		
		out.flushBits();
		out.writeUBits(5, computeBitSize());
		out.writeSBits(cachedBits, minX);
		out.writeSBits(cachedBits, maxX);
		out.writeSBits(cachedBits, minY);
		out.writeSBits(cachedBits, maxY);
		out.flushBits();
	}
	
	public String toString() {
		
		return "Rect bitsize=" + cachedBits + " (" + minX + "," + minY + ")" +
												"-(" + maxX + "," + maxY + ")";
	}
	
}
