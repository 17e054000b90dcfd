package app.image;

/**
 * One tile of a PixelGrid: its pixels, row by row.
 */
public class TileImage {

	private int[] pixels;

	/**
	 * The array is kept as given, so changes made through getPixels show in the tile.
	 */
	public TileImage(int[] pixels) {
		this.pixels = pixels;
	}

	public int[] getPixels() {
		return pixels;
	}
}
