package app.image;

/**
 * Fixes color approximation mapping at palette of 256 color or less
 */
public class PaletteMatcher {
	/**
	 * Lookup table that cuts each channel to `bits` bits. map holds, for each of the side³ cells,
	 * the index of the nearest palette color. Indices are stored as bytes, so at most 256 colors.
	 */
	private int bits;
	private int shift;
	private int side;
	private int size;
	private byte[] map;

	public PaletteMatcher() {
		this(5);
	}

	public PaletteMatcher(int bits) {
		this.bits = bits;
		shift = (8 - bits);
		side = 1 << bits;
		size = side * side * side;
		// The default of 5 bits gives 32 × 32 × 32 = 32768 entries.
		map = new byte[size];
	}

	/**
	 * The index packs red, green and blue bits from high to low. With 5 bits, 0xFF8040 maps to (31
	 * << 10) | (16 << 5) | 8.
	 */
	public int lookupPacked(int color) {
		return map[((color & 0xff0000) >> 16 + shift << (bits * 2)) |
				((color & 0xff00) >> 8 + shift << bits) |
				((color & 0xff) >> shift)] & 0xff;
	}

	public int lookup(int red, int green, int blue) {
		return map[red >> shift << (bits * 2) |
				green >> shift << bits |
				blue >> shift] & 0xff;
	}

	/**
	 * Squared distances are updated by adding increments instead of being recomputed. rst, gst and
	 * bst start as the change from cell 0 to cell 1 on their axis and grow by step = 2·half² each
	 * time they are added; gst starts again for each red plane and bst for each green row. With
	 * shift 3, half is 8 and step is 128.
	 */
	void buildFromPalette(int colors, int[] rgbs) {
		int half = 1 << shift;
		int halfSqr = half * half;
		int step = halfSqr + halfSqr;
		int[] best = new int[size];

		for (int i = size; --i >= 0;) {
			best[i] = Integer.MAX_VALUE;
		}

		for (int col = 0; col < colors; col++) {

			int red = rgbs[col] >> 16 & 255;
			int green = rgbs[col] >> 8 & 255;
			int blue = rgbs[col] & 255;
			int red0 = (half >> 1) - red;
			int green0 = (half >> 1) - green;
			int blue0 = (half >> 1) - blue;
			int distance0 = (red0 * red0 + green0 * green0 + blue0 * blue0);
			int rst = step - (red << shift + 1);
			int red1 = distance0;
			int pos = 0;
			for (int i = 0; i < side; i++) {
				int green1 = red1;
				int gst = step - (green << shift + 1);
				for (int j = 0; j < side; j++) {
					int blue1 = green1;
					int bst = step - (blue << shift + 1);
					for (int k = 0; k < side; k++) {
						// A strict < keeps the earlier palette index when two colors are equally
						// close.
						if (blue1 < best[pos]) {
							best[pos] = blue1;
							map[pos] = (byte) col;
						}

						blue1 += bst;
						bst += step;

						pos++;
					}

					green1 += gst;
					gst += step;
				}
				red1 += rst;
				rst += step;
			}
		}
	}

	/**
	 * Same as buildFromPalette, but the colors come from three channel arrays. Each array must hold
	 * at least `colors` entries.
	 */
	void buildFromChannels(int colors, byte[] red, byte[] green, byte[] blue) {
		int half = 1 << shift;
		int halfSqr = half * half;
		int step = halfSqr + halfSqr;
		int[] best = new int[size];

		for (int i = size; --i >= 0;) {
			best[i] = Integer.MAX_VALUE;
		}

		for (int r, g, b, col = 0; col < colors; col++) {

			r = red[col] & 255;
			g = green[col] & 255;
			b = blue[col] & 255;

			int dr = (half >> 1) - r;
			int dg = (half >> 1) - g;
			int db = (half >> 1) - b;
			int distance0 = (dr * dr + dg * dg + db * db);
			int rst = step - (r << shift + 1);
			int di = distance0;
			int pos = 0;
			for (int i = 0; i < side; i++) {
				int dj = di;
				int gst = step - (g << shift + 1);
				for (int j = 0; j < side; j++) {
					int dk = dj;
					int bst = step - (b << shift + 1);
					for (int k = 0; k < side; k++) {
						if (dk < best[pos]) {
							best[pos] = dk;
							map[pos] = (byte) col;
						}

						dk += bst;
						bst += step;

						pos++;
					}

					dj += gst;
					gst += step;
				}
				di += rst;
				rst += step;
			}
		}
	}
}
