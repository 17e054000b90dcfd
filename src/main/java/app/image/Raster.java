package app.image;

/**
 * Base for images stored as one packed integer per pixel, with row width and height kept
 * alongside.
 */
public abstract class Raster {
	protected int width;
	
	protected int height;
	
	// Image pixels, one 32-bit integer per pixel.
	protected int[] pixels;

	protected Raster() {
	}

	/**
	 * Accessor for protected field.
	 * 
	 * @return pixel data
	 */
	public int[] getPixels() {
		// Returns the internal array itself, so callers' changes reach this raster.
		return pixels;
	}
	
	/**
	 * Returns the image width.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Returns the image height.
	 */
	public int getHeight() {
		return height;
	}
	
	/**
	 * Returns the number of colors in this object's image.
	 * 
	 * @return number of colors
	 */
	abstract int getColorCount();
}
