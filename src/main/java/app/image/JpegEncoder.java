/*
 * Encodes an Image to JPEG bytes in one pass into a byte buffer. write() scales the quantisation
 * table, builds the Huffman codes with codes(), and writes the DQT, SOF0, DHT and SOS headers. It
 * then walks the image in 8x8 blocks, sending each block's Y, Cb and Cr in turn through block().
 * block() transforms, quantises and entropy-codes each one through value() and putBits(). The bit
 * accumulator is shared by every write after the scan header, so one instance encodes only one
 * image.
 */
package app.image;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Writes an Image as a baseline JPEG: YCbCr without subsampling, one quantisation table scaled
 * by the quality (1-100) and the standard luminance Huffman tables for all three components.
 */
class JpegEncoder {

	/**
	 * Maps zig-zag position k to the row-major index v*8+u. It orders both the written
	 * quantisation table and the coded coefficients.
	 */
	private static final int[] ZIGZAG = { 0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
			12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28, 35, 42, 49, 56, 57, 50,
			43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61,
			54, 47, 55, 62, 63 };
	private static final int[] QUANT = { 16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58,
			60, 55, 14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62, 18, 22, 37, 56,
			68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92, 49, 64, 78, 87, 103, 121, 120, 101,
			72, 92, 95, 98, 112, 100, 103, 99 };
	/**
	 * Counts of codes of length 1..16, followed by the symbols in code order; both are written
	 * verbatim into DHT and fed to codes().
	 */
	private static final byte[] DC_BITS = { 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 };
	private static final byte[] DC_VALUES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
	private static final byte[] AC_BITS = { 0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 125 };
	private static final byte[] AC_VALUES = { 1, 2, 3, 0, 4, 17, 5, 18, 33, 49, 65, 6, 19, 81, 97,
			7, 34, 113, 20, 50, -127, -111, -95, 8, 35, 66, -79, -63, 21, 82, -47, -16, 36, 51, 98,
			114, -126, 9, 10, 22, 23, 24, 25, 26, 37, 38, 39, 40, 41, 42, 52, 53, 54, 55, 56, 57, 58,
			67, 68, 69, 70, 71, 72, 73, 74, 83, 84, 85, 86, 87, 88, 89, 90, 99, 100, 101, 102, 103,
			104, 105, 106, 115, 116, 117, 118, 119, 120, 121, 122, -125, -124, -123, -122, -121,
			-120, -119, -118, -110, -109, -108, -107, -106, -105, -104, -103, -102, -94, -93, -92,
			-91, -90, -89, -88, -87, -86, -78, -77, -76, -75, -74, -73, -72, -71, -70, -62, -61, -60,
			-59, -58, -57, -56, -55, -54, -46, -45, -44, -43, -42, -41, -40, -39, -38, -31, -30, -29,
			-28, -27, -26, -25, -24, -23, -22, -15, -14, -13, -12, -11, -10, -9, -8, -7, -6 };

	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Huffman code and its bit length, indexed by symbol (run << 4 | size).
	 */
	private int[] dcCode = new int[256], dcSize = new int[256];
	private int[] acCode = new int[256], acSize = new int[256];
	private int[] quant = new int[64];
	/**
	 * cos[u*8+x] holds the 1-D DCT basis with its normalisation: sqrt(1/8) for u=0 and 1/2
	 * otherwise. This makes the two passes in block() an orthonormal 2-D DCT.
	 */
	private double[] cos = new double[64];
	/**
	 * Pending bits not yet written. Only the low bitCount bits matter; older bits are shifted out
	 * of the int.
	 */
	private int bits, bitCount;

	static byte[] encode(Image image, int quality) {
		return new JpegEncoder().write(image, quality);
	}

	private byte[] write(Image image, int quality) {
		int w = image.getWidth(), h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		// Quality 50 gives scale 100 and leaves the table unchanged. Quality 75 gives 50, so 16
		// becomes 8; quality 10 gives 500, so 16 becomes 80. Entries are kept within 1..255 to fit
		// an 8-bit table.
		int scale = quality < 50 ? 5000 / quality : 200 - quality * 2;
		for (int i = 0; i < 64; i++) {
			quant[i] = Math.min(255, Math.max(1, (QUANT[i] * scale + 50) / 100));
			int u = i >> 3, x = i & 7;
			cos[i] = (u == 0 ? Math.sqrt(0.125) : 0.5) * Math.cos((2 * x + 1) * u * Math.PI / 16);
		}
		codes(DC_BITS, DC_VALUES, dcCode, dcSize);
		codes(AC_BITS, AC_VALUES, acCode, acSize);
		// SOI, then DQT with length 67 (2 + 1 + 64); the 0 byte after it carries 8-bit precision
		// and table id 0.
		int[] header = { 0xFFD8, 0xFFDB, 67 };
		for (int i = 0; i < header.length; i++) word(header[i]);
		out.write(0);
		for (int i = 0; i < 64; i++) out.write(quant[ZIGZAG[i]]);
		// SOF0 of length 17: 8-bit precision, height, width, 3 components, each with 1x1 sampling
		// and quantisation table 0. Then comes the DHT marker with length 210 (2 + 1+16+12 +
		// 1+16+162) and the 0 byte selecting DC table 0.
		int[] frame = { 0xFFC0, 17, 8 << 8 | h >> 8, (h & 255) << 8 | w >> 8, (w & 255) << 8 | 3,
				0x0111, 0x0002, 0x1100, 0x0311, 0x00FF, 0xC400, 0xD200 };
		for (int i = 0; i < frame.length; i++) word(frame[i]);
		out.write(DC_BITS, 0, 16);
		out.write(DC_VALUES, 0, 12);
		// AC table 0, placed in the same DHT segment.
		out.write(0x10);
		out.write(AC_BITS, 0, 16);
		out.write(AC_VALUES, 0, 162);
		// SOS of length 12: components 1-3 all use DC/AC tables 0, spectral range 0-63, with no
		// approximation.
		int[] scan = { 0xFFDA, 12, 0x0301, 0x0002, 0x0003, 0x0000, 0x3F00 };
		for (int i = 0; i < scan.length; i++) word(scan[i]);
		double[] block = new double[64];
		int[] last = new int[3];
		for (int by = 0; by < h; by += 8) {
			for (int bx = 0; bx < w; bx += 8) {
				for (int c = 0; c < 3; c++) {
					for (int i = 0; i < 64; i++) {
						// Clamping repeats the last row and column to fill blocks that cross the
						// image edge. For example, width 10 gives a second block whose columns 2-7
						// copy pixel column 9.
						int p = rgb[Math.min(by + (i >> 3), h - 1) * w + Math.min(bx + (i & 7), w - 1)];
						int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
						// Only Y is shifted by 128; Cb and Cr are already centred on 0.
						block[i] = c == 0 ? 0.299 * r + 0.587 * g + 0.114 * b - 128
								: c == 1 ? -0.168736 * r - 0.331264 * g + 0.5 * b
								: 0.5 * r - 0.418688 * g - 0.081312 * b;
					}
					// Each component keeps its own DC predictor, because the three are interleaved
					// block by block.
					last[c] = block(block, last[c]);
				}
			}
		}
		// Pads the last partial byte with 1 bits; bits beyond a whole byte are never flushed.
		putBits(0x7F, 7);
		word(0xFFD9);
		return out.toByteArray();
	}

	// Builds the canonical Huffman codes of a DHT table
	private static void codes(byte[] counts, byte[] values, int[] code, int[] size) {
		int c = 0, k = 0;
		// Codes of one length are consecutive; the next length starts from the following code,
		// doubled.
		for (int len = 1; len <= 16; len++, c <<= 1) {
			for (int i = 0; i < counts[len - 1]; i++, k++) {
				code[values[k] & 255] = c++;
				size[values[k] & 255] = len;
			}
		}
	}

	// Transforms, quantises and writes one 8x8 block; returns its DC value
	private int block(double[] f, int lastDc) {
		double[] t = new double[64];
		// Row pass along x into t; the column pass below then transforms along y.
		for (int u = 0; u < 8; u++)
			for (int y = 0; y < 8; y++) {
				double s = 0;
				for (int x = 0; x < 8; x++) s += cos[u * 8 + x] * f[y * 8 + x];
				t[y * 8 + u] = s;
			}
		int[] coef = new int[64];
		for (int v = 0; v < 8; v++)
			for (int u = 0; u < 8; u++) {
				double s = 0;
				for (int y = 0; y < 8; y++) s += cos[v * 8 + y] * t[y * 8 + u];
				// Rounds to the nearest integer with halves going up, so -2.5 becomes -2.
				coef[v * 8 + u] = (int) Math.floor(s / quant[v * 8 + u] + 0.5);
			}
		int dc = coef[0];
		// DC is coded as the difference from the previous DC of the same component.
		value(dc - lastDc, dcCode, dcSize, 0);
		int run = 0;
		for (int k = 1; k < 64; k++) {
			int a = coef[ZIGZAG[k]];
			if (a == 0) {
				run++;
				continue;
			}
			// A run over 15 zeros needs one ZRL symbol (0xF0) per 16 zeros before the value.
			for (; run > 15; run -= 16) putBits(acCode[0xF0], acSize[0xF0]);
			value(a, acCode, acSize, run << 4);
			run = 0;
		}
		// Trailing zeros are ended by the end-of-block symbol 0x00.
		if (run > 0) putBits(acCode[0], acSize[0]);
		return dc;
	}

	// Writes the Huffman code of (run, size of v) and the bits of v
	private void value(int v, int[] code, int[] size, int run) {
		int n = 0;
		// n is the size category: v=5 gives n=3.
		for (int a = Math.abs(v); a != 0; a >>= 1) n++;
		putBits(code[run | n], size[run | n]);
		// A negative value is written as the low n bits of v-1: v=-3 gives n=2 and bits 00, while
		// v=3 gives 11.
		putBits((v < 0 ? v - 1 : v) & ((1 << n) - 1), n);
	}

	private void putBits(int value, int n) {
		bits = bits << n | value;
		for (bitCount += n; bitCount >= 8; bitCount -= 8) {
			int b = bits >> (bitCount - 8) & 255;
			out.write(b);
			// A 0xFF data byte is followed by 0 so it is not read as a marker.
			if (b == 255) out.write(0);
		}
	}

	/**
	 * Big-endian 16-bit word; out.write keeps only the low 8 bits of each argument.
	 */
	private void word(int v) {
		out.write(v >> 8);
		out.write(v);
	}
}
