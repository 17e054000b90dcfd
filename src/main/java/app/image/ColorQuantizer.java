package app.image;

import java.util.Random;

/**
 * A collection of various methods of reducing the number of colors in an ARGB
 * image.
 */
public class ColorQuantizer {

	/**
	 * Indexes colors of ARGB pixels if there are 256 or less of them.
	 * 
	 * @param pixels
	 *            input ARGB pixel data
	 * @param index
	 *            output color indices
	 * @return a pair containing bit depth and index of the transparent color,
	 *         or 24 as bit depth if there were too many colors
	 */
	public static int[] indexColors(int[] pixels, byte[] index,
			int[] palette) {
		int bitdepth = 1;
		// index of the color used as transparent (if any)
		int trnsidx = -1;
		// number of colors in the palette
		int nrcolors = 0;

		int[] res = new int[2];
		int[] importance = new int[256];

		IntHashMap hm = new IntHashMap(1023);
		IndexEntry rec = null;

		for (int i = 0; i < pixels.length; i++) {
			// Masking with ~0 leaves the pixel unchanged, so colors differing only in alpha are
			// separate entries.
			int pixel = pixels[i] & ~0;
			// See if this color has already been added to the palette
			rec = (IndexEntry) hm.get(pixel);

			if (rec != null) {
				importance[rec.index]++;
				index[i] = (byte) rec.index;
			} else {
				// If we've run out of colors, cancel the indexing process
				if (nrcolors > 255) {
					res[0] = 24;
					return res;
				}

				// Add color to palette
				hm.put(pixel, new IndexEntry(nrcolors));
				index[i] = (byte) nrcolors;
				// The stored palette entry is forced opaque, so transparency is reported only
				// through the returned index.
				palette[nrcolors] = 0xFF000000 | pixel;

				// If this color was transparent, remember its index.
				// There should only be one.
				if ((pixel >>> 24) < 0x80) {
					if (trnsidx < 0) {
						trnsidx = nrcolors;
					}
					// Make sure that any pixels that are transparent become
					// indexed by the transparent color
					index[i] = (byte) trnsidx;
					hm.put(pixel, new IndexEntry(trnsidx));
				}

				nrcolors++;
			}
		}

		// Calculate bit depth of indexed image
		while ((1 << bitdepth) < nrcolors) {
			bitdepth++;
		}

		res[0] = bitdepth;
		res[1] = trnsidx;
		return res;
	}

	/**
	 * Reduces the number of colors in an ARGB image using median cut
	 * quantization.
	 * 
	 * @param pixels
	 *            input ARGB pixel data
	 * @param bitdepth
	 *            number of bits the color palette is allowed to occupy
	 * @param index
	 *            output color indices
	 * @param palette
	 *            the reduced color palette
	 * @return bitdepth and index of the transparent color
	 */
	public static int[] medianCutQuantize(int[] pixels, int bitdepth,
			byte[] index, int[] palette) {
		// Maximum number of colors allowed in the palette
		int nrcolors = 1 << bitdepth;

		// Color histogram (RGB444 per color component)
		int[] hgram = new int[4096];
		// Keys that sort the histogram
		int[] hkeys = new int[4096];
		// Components of representative colors
		int[] red = new int[nrcolors];
		int[] grn = new int[nrcolors];
		int[] blu = new int[nrcolors];
		// Output
		int[] res = new int[2];
		// Required bitdepth for all *unique* pixel colors
		int allColorsCount = 1;

		// ARGB color that will be used as transparent (if any)
		int trnsclr = -1;
		// Index of a transparent pixel color (if any)
		int trnsidx = -1;

		// ======== Calculate pixel histogram ========
		for (int i = 0; i < pixels.length; i++) {
			// We'll only be preserving one transparent color
			if (((pixels[i] >>> 24) < 0x80) && (trnsclr < 0)) {
				trnsclr = pixels[i];
			}

			hgram[((pixels[i] & 0xF00000) >>> 20 | (pixels[i] & 0xF000) >>> 8 | (pixels[i] & 0xF0) << 4)] ++;
		}

		int index2 = 0;
		// Move non-empty histogram entries to the front of hgram
		for (int i = 0; i < 4096; i ++) {
			if (hgram[i] != 0) {
				hgram[index2] = hgram[i];
				hkeys[index2 ++] = i;
			}
		}

		// ======== Sort all colors by their frequency ========
		int s = index2;
		int wp;
		for (s /= 2; s > 0; s /= 2) {
			for (int i = s; i < index2; i++) {
				int t = hgram[i];
				int k = hkeys[i];
				wp = i;

				// Shell sort on counts in descending order, carrying each key along with its count
				// so the pair stays together.
				while ((wp >= s) && (t >= hgram[wp - s])) {
					hgram[wp] = hgram[wp - s];
					hkeys[wp] = hkeys[(wp - s)];
					wp -= s;
				}

				hgram[wp] = t;
				hkeys[wp] = k;
			}
		}
			
		// Sized to hold every distinct key, because the mapping loop below writes up to index2
		// entries even when that exceeds the palette size.
		int[] ctable = new int[(nrcolors < index2) ? index2 : nrcolors];

		// ======== Create a representative color table ========
		// 1. The first N most frequent colors become representative ones
		// 2. A color is transparent if its most significant byte is less than
		// 0x80 (128). That is, the corresponding ARGB pixel's alpha value is
		// less than 128.
		for (int i = 0; i < nrcolors; i++) {

			// Unpacks the key back into channel values whose low nibble is zero, so 0x531 yields
			// red 0x10, green 0x30, blue 0x50.
			red[i] = (hkeys[i] & 0x0F) << 4;
			grn[i] = (hkeys[i] & 0xF0);
			blu[i] = (hkeys[i] & 0xF00) >>> 4;

			palette[i] = 0xFF000000 | (red[i] << 16) | (grn[i] << 8 | blu[i]);
			ctable[i] = i;
		}

		// If we found any transparent colors in the image, one of the color
		// table entries will be used to store one of those colors
		if (trnsclr >= 0) {
			// Reserves one palette slot for the transparent color, so only nrcolors - 1 frequent
			// colors remain as match targets.
			nrcolors --;
		}

		// ======== Find least distinct 256 - N colors ========
		if (index2 > nrcolors) {
			// Go throught all "extra" colors, find a representative color for
			// each of them and write that color's index into the (number of
			// least distinct color -> table index) map
			for (int i = nrcolors; i < index2; i++) {
				int bi = 0;
				int gi = (hkeys[i] & 0xF0);
				int ri = (hkeys[i] & 0x0F) << 4;
				int ti = (hkeys[i] & 0xF00) >>> 4;

				// Squared Euclidean distance over the 4-bit-per-channel representatives; a tie
				// keeps the earlier, more frequent color.
				int df = (ri - red[0]) * (ri - red[0]) + (gi - grn[0])
						* (gi - grn[0]) + (ti - blu[0]) * (ti - blu[0]);

				// Find closest representative color
				for (int j = 1; j < nrcolors; j++) {
					int nd = (ri - red[j]) * (ri - red[j])
							+ (gi - grn[j]) * (gi - grn[j]) + (ti - blu[j])
							* (ti - blu[j]);

					if (nd < df) {
						df = nd;
						bi = j;
					}
				}
				ctable[i] = bi;
			}
		}

		// ======== Create a few other useful tables ========
		// hgram - color key -> position in the sorted color list
		for (int i = 0; i < index2; i++) {
			// hgram is reused from here on: after sorting, the counts are no longer needed, so it
			// maps a key to its sorted position for the output pass.
			hgram[hkeys[i]] = i;
		}

		// Counts the transparent color as an extra palette entry when computing the bit depth.
		if (trnsclr >= 0) {
			index2 ++;
		}
		// Now, {index2} is equal to the actual color count

		// Calculate the bit depth needed for {index2} colors
		while ((1 << allColorsCount) < index2) {
			allColorsCount++;
		}

		if (trnsclr >= 0) {
			// If all colors do not fit in bitdepth bits, the freed slot at nrcolors holds the
			// transparent color; otherwise it takes the last index of the smaller palette, e.g. 5
			// colors gives depth 3 and index 7.
			trnsidx = (allColorsCount > bitdepth) ? (nrcolors) : ((1 << allColorsCount) - 1);
			palette[trnsidx] = trnsclr;
		}

		// ======== Initialize output data ========
		for (int i = 0; i < pixels.length; i++) {
			index[i] = (byte) ctable[hgram[(pixels[i] & 0xF00000) >>> 20
					| (pixels[i] & 0xF000) >>> 8 | (pixels[i] & 0xF0) << 4]];

			// Transparency overrides the color match, so every pixel with alpha below 128 shares
			// the single transparent index.
			if ((pixels[i] >>> 24) < 0x80) {
				index[i] = (byte) trnsidx;
			}
		}

		res[0] = (allColorsCount > bitdepth) ? bitdepth : allColorsCount;
		res[1] = trnsidx;
		return res;
	}

	/**
	 * Reduces the number of colors in an ARGB image using Floyd-Steinberg
	 * dithering.
	 * 
	 * @param pixels
	 *            input ARGB pixel data
	 * @param width
	 *            image width
	 * @param height
	 *            image height
	 * @param bitdepth
	 *            number of bits the color palette is allowed to occupy
	 * @param index
	 *            output color indices
	 * @param palette
	 *            the reduced color palette
	 * @return bitdepth and index of the transparent color
	 */
	public static int[] quantizeDithered(int pixels[], int width,
			int height, int bitdepth, byte index[], int palette[]) {
		// Maximum number of colors allowed in the palette
		int nrcolors = 1 << bitdepth;
		// Color histogram (RGB444 per color component)
		int[] hgram = new int[4096];
		// Keys [0; 4096) that sort the histogram
		int[] hkeys = new int[4096];
		// Output
		int[] res = new int[2];
		// Required bitdepth for all *unique* pixel colors
		int allColorsCount = 1;

		// ARGB color that will be used as transparent (if any)
		int trnsclr = -1;
		// Index of a transparent pixel color (if any)
		int trnsidx = -1;

		// ======== Calculate pixel histogram ========
		for (int i = 0; i < pixels.length; i++) {
			// We'll only be preserving one transparent color
			if (((pixels[i] >>> 24) < 0x80) && (trnsclr < 0)) {
				trnsclr = pixels[i];
			}

			hgram[((pixels[i] & 0xF00000) >>> 20 | (pixels[i] & 0xF000) >>> 8 | (pixels[i] & 0xF0) << 4)] ++;
		}

		int index2 = 0;
		// Move non-empty histogram entries to the front of hgram
		for (int i = 0; i < 4096; i ++) {
			if (hgram[i] != 0) {
				hgram[index2] = hgram[i];
				hkeys[index2 ++] = i;
			}
		}

		// ======== Sort all colors by their frequency ========
		int s = index2;
		int wp;
		for (s /= 2; s > 0; s /= 2) {
			for (int i = s; i < index2; i++) {
				int t = hgram[i];
				int k = hkeys[i];
				wp = i;

				while ((wp >= s) && (t >= hgram[wp - s])) {
					hgram[wp] = hgram[wp - s];
					hkeys[wp] = hkeys[(wp - s)];
					wp -= s;
				}

				hgram[wp] = t;
				hkeys[wp] = k;
			}
		}

		int[] ctable = new int[nrcolors];

		// ======== Create a representative color table ========
		// 1. The first N most frequent colors become representative ones
		// 2. A color is transparent if its most significant byte is less than
		// 0x80 (128). That is, the corresponding ARGB pixel's alpha value is
		// less than 128.
		for (int i = 0; i < nrcolors; i++) {
			int b = (hkeys[i] & 0xF00) >>> 4;
			int g = (hkeys[i] & 0xF0);
			int r = (hkeys[i] & 0x0F) << 4;

			palette[i] = 0xFF000000 | r << 16 | g << 8 | b;
			ctable[i] = i;
		}

		// If we found any transparent colors in the image, one of the color
		// table entries will be used to store one of those colors
		if (trnsclr >= 0) {
			nrcolors --;
			// index2 is raised only for the depth calculation and lowered again before dithering.
			index2 ++;
		}

		// ======== Create palette and apply dithering ========
		while ((1 << allColorsCount) < index2) {
			allColorsCount++;
		}

		if (trnsclr >= 0) {
			trnsidx = (allColorsCount > bitdepth) ? nrcolors : ((1 << allColorsCount) - 1);
			palette[trnsidx] = trnsclr;
		}

		if (trnsclr >= 0) {
			index2 --;
		}

		// Dithering matches only the frequent colors, so the transparent slot is never chosen for
		// opaque pixels.
		floydSteinbergDither(pixels, width, height, index,
				(index2 >= nrcolors) ? nrcolors : index2, palette, trnsidx);

		res[0] = (allColorsCount > bitdepth) ? bitdepth : allColorsCount;
		res[1] = trnsidx;
		return res;
	}

	/**
	 * Maps each pixel to the closest of the first {@code nrcolors} palette
	 * colors, spreading the clamped color error to neighbouring pixels.
	 */
	private static void floydSteinbergDither(int pixels[], int width, int height, byte index[], int nrcolors, int[] palette, int trnsidx) {
		int c = 0;
		int tolerance = 8;
		// Error rows, padded by one entry on each side
		int[] redq = new int[width + 2];
		int[] grnq = new int[width + 2];
		int[] bluq = new int[width + 2];
		int[] redq2 = new int[width + 2];
		int[] grnq2 = new int[width + 2];
		int[] bluq2 = new int[width + 2];

		Random ran = new Random();

		for (int i = 0; i < width + 2; i ++) {
			// Seeds the first error row with random offsets 0 to 2 to break up banding; the mask
			// keeps the remainder non-negative.
			redq[i] = (((ran.nextInt()) & 2147483647) % 3);
			grnq[i] = (((ran.nextInt()) & 2147483647) % 3);
			bluq[i] = (((ran.nextInt()) & 2147483647) % 3);
		}

		PaletteMatcher palm = new PaletteMatcher();
		palm.buildFromPalette(nrcolors, palette);

		int r;
		int g;
		int b;
		int j2;
		int atg;

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if ((pixels[c] >>> 24) < 0x80) {
					index[c] = (byte) trnsidx;
				} else {
					// Error rows are offset by one, so x + 1 is this pixel and x and x + 2 are its
					// neighbours without bounds checks.
					r = (((pixels[c] & 0xFF0000) >>> 16) + redq[x + 1]);
					if (r > 255) {
						r = 255;
					} else if (r < 0) {
						r = 0;
					}

					g = (((pixels[c] & 0xFF00) >>> 8) + grnq[x + 1]);
					if (g > 255) {
						g = 255;
					} else if (g < 0) {
						g = 0;
					}

					b = (((pixels[c] & 0xFF)) + bluq[x + 1]);
					if (b > 255) {
						b = 255;
					} else if (b < 0) {
						b = 0;
					}

					j2 = palm.lookup(r, g, b);
					index[c] = (byte) j2;

					atg = r - ((palette[j2] >> 16) & 255);
					// Error is clamped to plus or minus 8 so it cannot build up into streaks.
					if (atg > tolerance) {
						atg = tolerance;
					} else if (atg < -tolerance) {
						atg = -tolerance;
					}
					// next pixel in this row
					redq[x + 2] += atg * 7 >> 4;

					// below left
					redq2[x] += atg * 3 >> 4;

					// below
					redq2[x + 1] += atg * 5 >> 4;
					redq2[x + 2] += atg >> 4;

					atg = g - (palette[j2] >> 8 & 255);
					if (atg > tolerance) {
						atg = tolerance;
					} else if (atg < -tolerance) {
						atg = -tolerance;
					}
					grnq[x + 2] += atg * 7 >> 4;
					grnq2[x] += atg * 3 >> 4;
					grnq2[x + 1] += atg * 5 >> 4;
					grnq2[x + 2] += atg >> 4;

					atg = b - (palette[j2] & 255);
					if (atg > tolerance) {
						atg = tolerance;
					} else if (atg < -tolerance) {
						atg = -tolerance;
					}
					bluq[x + 2] += atg * 7 >> 4;
					bluq2[x] += atg * 3 >> 4;
					bluq2[x + 1] += atg * 5 >> 4;
					bluq2[x + 2] += atg >> 4;
				}
				c++;
			}

			// Swaps the rows so next-row error becomes current, then clears the new next row
			// before reuse.
			int[] temp;
			temp = redq;
			redq = redq2;
			redq2 = temp;

			temp = grnq;
			grnq = grnq2;
			grnq2 = temp;

			temp = bluq;
			bluq = bluq2;
			bluq2 = temp;

			for (int i = redq2.length; (--i) >= 0;) {
				redq2[i] = 0;
			}

			// Copies the zeroed red row so the green and blue rows are cleared as well.
			System.arraycopy(redq2, 0, grnq2, 0, width + 2);
			System.arraycopy(redq2, 0, bluq2, 0, width + 2);
		}
	}
}
