/*
 * Decodes a BMP image from a stream into an array of opaque ARGB ints, which getImage wraps as a
 * platform Image. read parses the header through BmpHeader, checks the size, and computes the row
 * stride padded to four bytes. It then picks one decoder by bits per pixel and compression. The
 * indexed and RLE decoders first call readPalette, which leaves the stream at the pixel data; the
 * 24 and 32 bit decoders skip to it themselves. BMP rows are stored bottom-up, so every decoder
 * fills pixels from the last array row upward.
 */
package app.image;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class BmpDecoder {

	int width = 0;
	int height = 0;
	/**
	 * Holds width*height ARGB values in row-major order from the top row; it stays null until read
	 * gets past the size check, which getImage relies on.
	 */
	int pixels[] = null;
	int bitsPerPixel = 0;
	boolean hasPalette = false;
	int palette[] = null;
	/**
	 * Bytes per stored row including padding to a multiple of four, set in read; each uncompressed
	 * decoder reads exactly this many bytes per row.
	 */
	int rowSize = 0;
	
	BmpHeader header = null;

	public Image getImage() {
		if (pixels != null) {
			// The true flag makes the alpha byte count. Decoders write 0xff alpha, but pixels that
			// an RLE stream never writes stay 0 and so come out transparent.
			return Image.createRGBImage(pixels, width, height, true);
		} else {
			return null;
		}
	}

	public int[] getPixels() {
		return this.pixels;
	}

	public int getBitsPerPixel() {
		return this.bitsPerPixel;
	}

	public boolean hasPalette() {
		return this.hasPalette;
	}

	public int[] getPalette() {
		return this.palette;
	}

	public void read(InputStream is) throws Exception {
		header = new BmpHeader(false);
		header.read(is);
		width = header.imageWidth;
		height = header.imageHeight;
		// Rejects empty or negative sizes and guards the later products. Capping width at
		// MAX_VALUE/32 keeps width * bitsPerPixel (at most 32) from overflowing, and capping
		// height at MAX_VALUE/width keeps width*height within an int.
		if (width <= 0 || height <= 0 || width > Integer.MAX_VALUE / 32 || height > Integer.MAX_VALUE / width) {
			throw new Exception("Invalid bitmap dimensions!");
		}
		pixels = new int[width * height];
		bitsPerPixel = header.bitsPerPixel;

		int w = width * bitsPerPixel;
		// Rows are padded to a multiple of 32 bits. Example: width 5 at 24 bpp gives w = 120 bits,
		// which is 15 bytes plus 4 - 15 % 4 = 1 padding byte, so rowSize is 16. Width 4 gives 96
		// bits, exactly 12.
		if (w % 32 == 0) {
			rowSize = w >>> 3;
		} else {
			rowSize = (w >>> 3) + (4 - ((w >>> 3) % 4));
		}
		// Compression 2 selects RLE4 and 1 selects RLE8; any other value uses the uncompressed
		// reader. For 16 bit and unknown depths only a message is printed, so pixels stays all
		// zero and getImage returns a fully transparent image.
		switch (header.bitsPerPixel) {
		case 1:
			readMono(is);
			break;
		case 4:
			if(header.compression == 2){
				readRle4(is);
			}else {
				readIndexed4(is);
			}
			break;
		case 8:
			if(header.compression == 1){
				readRle8(is);
			}else {
				readIndexed8(is);
			}
			break;
		case 16:
			System.out.println("16 bit BMP, decoding not implemented!");
			break;
		case 24:
			readRgb24(is);
			break;
		case 32:
			readRgb32(is);
			break;
		default:
			System.out.println("Unsupported bitmap format!");
		}
	}
	
	/**
	 * Reads colorsUsed entries when that count fits the depth, otherwise 2^bitsPerPixel entries
	 * (256 at 8 bpp). Each 4-byte entry is blue, green, red, then an ignored byte, and becomes
	 * opaque 0xAARRGGBB. Header bytes beyond a 40-byte info header are skipped first.
	 */
	private void readPalette(InputStream is) throws Exception{
		int idx = 0, cnt = 0, end = 0;
		
		if (header.colorsUsed > 0 && header.colorsUsed <= (1 << bitsPerPixel)) {
			end = header.colorsUsed;
		} else {
			end = 1 << bitsPerPixel;
		}
		
		final int s = end * 4;
		
		final byte paletteData[] = new byte[s];
		
		palette = new int[end];
		hasPalette = true;
		
		new DataInputStream(is).skipBytes(header.infoHeaderSize - 40);
		new DataInputStream(is).readFully(paletteData, 0, s);
		
		for(int i = 0; i < end; i++){
			// Blue goes to the low byte and red to bits 16 to 23, matching the ARGB layout that
			// createRGBImage expects.
			palette[cnt++] = 0xff000000 |
					(paletteData[idx] & 0xff) |
					((paletteData[idx + 1] & 0xff) << 8) |
					((paletteData[idx + 2] & 0xff) << 16);
			
			idx += 4;
		}
		
		// Skips to pixelDataOffset, counted from the 14-byte file header. Example: a 40-byte info
		// header with 256 entries and an offset of 1078 leaves 1078 - 1024 - 14 - 40 = 0 bytes to
		// skip.
		new DataInputStream(is).skipBytes(header.pixelDataOffset - (end * 4) - 14 - header.infoHeaderSize);
	}

	/**
	 * Reads one padded row at a time into rowData and turns each B,G,R triple into an opaque
	 * pixel.
	 */
	private void readRgb24(InputStream is) throws Exception {
		System.out.println("24 bits bitmap color image!");
		final int s = rowSize;
		int cnt = 0, idx = 0;		
		final int padding = rowSize - (3 * width);
		
		final byte rowData[] = new byte[s];
		
		// 54 is a 14-byte file header plus a 40-byte info header; the skip moves from there to
		// pixelDataOffset.
		new DataInputStream(is).skipBytes(header.pixelDataOffset - 54);
		
		for (int y = 1; y <= height; y++) {
			new DataInputStream(is).readFully(rowData, 0, rowSize);
			
			// File rows run bottom-up. For y = 1 the row goes to index width*(height-1), the start
			// of the last array row; for y = height it goes to 0.
			cnt = (width * (height - y)); 
			
			idx = 0;
			
			for (int x = 0; x < width; x++) {
				this.pixels[cnt++] = 0xff000000 
				        | (rowData[idx++] & 0xff)
				        | ((rowData[idx++] & 0xff) << 8)
				        | ((rowData[idx++] & 0xff) << 16);
			}
			idx += padding;
		}
	}

	/**
	 * Uses the same row layout as readRgb24 with four bytes per pixel. The fourth byte of each
	 * pixel is stepped over and alpha is forced to 0xff.
	 */
	private void readRgb32(InputStream is) throws Exception {
		System.out.println("32 bits bitmap color image!");
		int cnt = 0, idx = 0;
		final int s = rowSize;

		final byte rowData[] = new byte[s];
		
		new DataInputStream(is).skipBytes(header.pixelDataOffset - 54);

		for (int y = 1; y <= height; y++) {
			new DataInputStream(is).readFully(rowData, 0, rowSize);
			
			cnt = (width * (height - y)); 
			
			idx = 0;
			
			for (int x = 0; x < width; x++) {
				pixels[cnt++] = (rowData[idx++] & 0xff)
				        | ((rowData[idx++] & 0xff) << 8)
				        | ((rowData[idx++] & 0xff) << 16)
				        | 0xff000000;
				idx++;
			}
		}
	}

	private void readIndexed8(InputStream is) throws Exception {
		System.out.println("256 color bitmap color image!");
		
		int cnt = 0, idx = 0;
		
		final byte rowData[] = new byte[rowSize];
		
		final int padding = rowSize - width;
		
		readPalette(is);
		
		for (int y = 1; y <= height; y++) {
			new DataInputStream(is).readFully(rowData, 0, rowSize);
			cnt = (width * (height - y));
			
			idx = 0;
			
			for (int x = 0; x < width; x++) {
				// The & 0xff keeps indices 128 to 255 from becoming negative array indices.
				pixels[cnt++] = palette[rowData[idx++] & 0xff];
			}
			idx += padding;
		}
	}

	/**
	 * Each byte holds two palette indices, high nibble first. Example: width 5 unpacks two full
	 * bytes into four pixels and then takes the high nibble of a third byte for the fifth.
	 */
	private void readIndexed4(InputStream is) throws Exception {
		System.out.println("16 color bitmap color image!");
		int cnt = 0, idx = 0, padding = 0;
		byte b = 0;
		
		final int s = rowSize;

		final byte rowData[] = new byte[s];
		
		readPalette(is);
		
		padding = (32 - ((width * 4) % 32)) / 8;
		
		if(padding == 4) padding = 0;

		for (int y = 1; y <= height; y++) {
			new DataInputStream(is).readFully(rowData, 0, rowSize);
			
			cnt = (width * (height - y));
			
			idx = 0;
			
			for (int x = 0; x < width / 2; x++) {
				b = rowData[idx++];
				pixels[cnt++] = palette[b >>> 4 & 0xf];
				pixels[cnt++] = palette[b & 0xf];
			}
			
			if((width % 2) != 0){
				b = rowData[idx++];
				pixels[cnt++] = palette[b >>> 4 & 0xf];
			}
			
			idx += padding;
		}	
	}
	

	/**
	 * Each byte holds eight pixels with the most significant bit leftmost, each bit choosing
	 * palette entry 0 or 1. Example: width 10 unpacks one full byte and then the top 2 bits of the
	 * next.
	 */
	private void readMono(InputStream is) throws Exception {
		System.out.println("2 color bitmap color image!");
		
		byte b = 0;
		int cnt = 0, idx = 0, padding = 0;
		final int s = rowSize;
		
		final byte rowData[] = new byte[s];
		
		readPalette(is);
		
		padding = (32 - (width % 32)) / 32;
		
		if(padding == 4) padding = 0;
		
		for(int y = 1; y <= height; y++){
			new DataInputStream(is).readFully(rowData, 0, rowSize);
			
			cnt = (width * (height - y));
			
			idx = 0;
			
			for(int x = 0; x < width / 8; x++){
				b = rowData[idx++];
				for(int z = 0; z < 8; z++){
					pixels[cnt++] = palette[(b >>> (7 - z)) & 1];
				}
			}
			
			if((width % 8) != 0){
				b = rowData[idx++];
				for(int x = 0; x < width % 8; x++){
					pixels[cnt++] = palette[(b >>> (7 - x)) & 1];
				}
			}
			
			idx += padding;
		}
	}

	/**
	 * Used by both RLE decoders. Returns false only when offset falls outside pixels, which the
	 * callers treat as the end of the bitmap. An out-of-range palette index writes nothing but
	 * still returns true.
	 */
	private boolean setPixel(int offset, int index) {
		if (offset < 0 || offset >= pixels.length) {
			return false;
		}
		if (index >= 0 && index < palette.length) {
			pixels[offset] = palette[index];
		}
		return true;
	}

	/**
	 * Decodes 8-bit run-length data through a 2048-byte buffer that is refilled whenever idx
	 * reaches the byte count of the last read. A nonzero first byte m repeats the next byte's
	 * index m times. A zero first byte starts an escape: 0 ends the line, 1 ends the bitmap, 2
	 * moves by dx,dy, and a value above 2 introduces that many literal indices.
	 */
	private void readRle8(InputStream is) throws Exception {
		System.out.println("256 color bitmap color image!");
		System.out.println("compressed format!");
		
		int i = 0, idx = 0, b = 0, c = 0, y = height - 1, x = 0, m = 0;				
		// offset is the pixels index of (x, y), with y counted from the top of the array; y starts
		// at height - 1 because BMP data begins with the bottom row.
		int offset = width * y + x;
		
		boolean end_of_bitmap = false;
		
		final int end_of_line = 0;
		final int end_of_bmp = 1;
		final int delta = 2;
		final int s = 2048;
		
		readPalette(is);
	
		byte[] rawData = new byte[s];

		
		int read_bytes = is.read(rawData, 0, s);
		
		while(true) {
			// A refill check follows every byte taken, so idx never runs past the valid part of
			// the buffer; read_bytes holds how many bytes the last read supplied.
			if(idx >= read_bytes) {
				read_bytes = is.read(rawData, 0, s);
				idx = 0;
			}
			
			// byte count
			m = rawData[idx++] & 0xff;
			
			if(idx >= read_bytes) {
				read_bytes = is.read(rawData, 0, s);
				idx = 0;
			}					
			
			if(m != 0){										
				b = rawData[idx++] & 0xff;
				
				if(idx >= read_bytes) {					
					read_bytes = is.read(rawData, 0, s);
					idx = 0;
				}
				
				// fill up with pixels of the same value
				for(i = 0; i < m; i++) {						
					if(!setPixel(offset++, b)) {
						end_of_bitmap = true;
						break;
					}
					
					x++;
					// A run stops at the right edge instead of wrapping onto the next row.
					if(x >= width) {
						break;
					}
				}
			}
			else{
				b = rawData[idx++] & 0xff;
				
				if(idx >= read_bytes) {
					read_bytes = is.read(rawData, 0, s);
					idx = 0;
				}
				
				if(b > 2) {
					c = 0;														
					
					for(i = 1; i <= b; i++) {
						if(!setPixel(offset++, rawData[idx++] & 0xff)) {
							end_of_bitmap = true;
							break;
						}
						
						if(idx >= read_bytes) {
							read_bytes = is.read(rawData, 0, s);
							idx = 0;
						}
						
						c++; x++;
						
						if(x >= width) {
							break;
						}
					}
					
					// Literal runs are padded to an even number of bytes, so an odd count has one
					// filler byte to skip. Example: 3 literals occupy 4 bytes.
					if(c % 2 != 0) {
						idx++;
					}
				}
				
				if(b == delta) {
					System.out.println("found delta");
					
					final int dx = rawData[idx++] & 0xff;
					
					if(idx >= read_bytes) {
						read_bytes = is.read(rawData, 0, s);
						idx = 0;
					}
					
					final int dy = rawData[idx++] & 0xff;
					
					if(idx >= read_bytes) {
						read_bytes = is.read(rawData, 0, s);
						idx = 0;
					}
					
					x += dx;
					// Delta rows advance in file order, which is toward the top of the array, so y
					// decreases.
					y -= dy;
				
					offset = width * y + x;
				}
				
				if(b == end_of_line) {
					y--;
					x = 0;				
					offset = width * y + x;
				}
				
				if(b == end_of_bmp) {
					end_of_bitmap = true;
				}
			}
			
			// Moving above the first array row also ends decoding, whether or not an end-of-bitmap
			// code was seen.
			if(y < 0) {
				end_of_bitmap = true;
			}

			if(end_of_bitmap) break;
		}
	}

	/**
	 * Uses the same escape structure as readRle8 but with two 4-bit indices per byte. An encoded
	 * run of m pixels alternates high nibble x1 and low nibble x2. Example: m = 5 with byte 0x12
	 * writes indices 1, 2, 1, 2, 1. An absolute run of b pixels unpacks high then low nibble from
	 * each byte.
	 */
	private void readRle4(InputStream is) throws Exception {
		System.out.println("16 color bitmap color image!");
		System.out.println("compressed format!");
		
		int i = 0, idx = 0, b = 0, y = height - 1, x = 0, m = 0, o = 0, n = 0, l = 0, h = 0;
		byte x1 = 0, x2 = 0;
		
		final int end_of_bmp = 1;
		final int delta = 2;
		final int end_of_line = 0;
		final int s = 2048;
		
		int offset = width * y + x;
		
		readPalette(is);
		
		boolean end_of_bitmap = false;
		
		byte[] rawData = new byte[s];
		
		int read_bytes = is.read(rawData, 0, s);
		
		while(true) {
			if(idx >= read_bytes) {
				read_bytes = is.read(rawData, 0, s);
				idx = 0;
			}
			
			// byte count
			m = rawData[idx++] & 0xff;
			
			
			if(idx >= read_bytes) {
				read_bytes = is.read(rawData, 0, s);
				idx = 0;
			}
			
			if(m != 0){
				// two pixel in one byte
				b = rawData[idx++] & 0xff;
				x1 = (byte) (b >>> 4 & 0xf);
				x2 = (byte) (b & 0xf);
				
				if(idx >= read_bytes) {
					read_bytes = is.read(rawData, 0, s);
					idx = 0;
				}
				
					
				// fill up with pixels of the same value
				for(i = 0; i < m; ) {								
					
					if(!setPixel(offset++, x1)) {
						end_of_bitmap = true;
						break;
					}

					x++;
					
					if(x >= width) {
						break;
					}
					
					i++;
		  
					// An odd count ends on a high nibble, so the low nibble is written only while
					// i < m.
					if(i < m){										
						if(!setPixel(offset++, x2)) {
							end_of_bitmap = true;
							break;
						}
							
						x++;
						
						if(x >= width) {
							break;
						}
						i++;
					}
					else {
						break;
					}								
				}
			}
			else{
				b = rawData[idx++] & 0xff;
				
				if(idx >= read_bytes) {
					read_bytes = is.read(rawData, 0, s);
					idx = 0;
				}
					
				if(b == end_of_bmp) {										
					end_of_bitmap = true;									
				}
				
				if(b == delta) {
					System.out.println("found delta");
					final int dx = rawData[idx++] & 0xff;
					
					if(idx >= read_bytes) {
						read_bytes = is.read(rawData, 0, s);
						idx = 0;
					}
					
					final int dy = rawData[idx++] & 0xff;
					
					if(idx >= read_bytes) {
						read_bytes = is.read(rawData, 0, s);
						idx = 0;
					}
					
					x += dx;
					y -= dy;
				
					offset = width * y + x;
				}
				
				if(b == end_of_line) {
					y--;
					x = 0;				
					offset = width * y + x;
				}
				
				
				// we have indexed data
				if(b > 2) {
					n = 0;														
					
					for(i = 0; i < b; ) {
						h = rawData[idx++] & 0xff;										
						
						if(idx >= read_bytes) {
							read_bytes = is.read(rawData, 0, s);
							idx = 0;
						}
						
						// n counts bytes read, not pixels. Absolute data is padded to an even byte
						// count. Example: b = 5 reads 3 bytes, so one filler byte is skipped.
						n++;														
						
						o = h >>> 4 & 0xf;
						if(!setPixel(offset++, o)) {
							end_of_bitmap = true;
							break;
						}
						x++;
						
						if(x >= width) {
							break;
						}
						
						i++;
						
						if(i < b){								
							o = h & 0xf;
							if(!setPixel(offset++, o)) {
								end_of_bitmap = true;
								break;
							}
							x++;
							
							if(x >= width) {
								break;
							}
							
							i++;
						}
						else {
							break;
						}								
					}
					
					if(n % 2 != 0) {
						idx++;
					}
				}
			}
			
			if(y < 0) {
				end_of_bitmap = true;
			}
			
			if(end_of_bitmap) break;
		}
	}
}
