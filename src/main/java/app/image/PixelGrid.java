/*
 * Holds an image as a flat array of RGB values, with alpha masked off and rows stored in reverse
 * vertical order. Its constructors fill the grid from a given array, a whole Image or a
 * rectangular region, and splitIntoTiles cuts the stored grid into TileImage blocks.
 */
package app.image;

import javax.microedition.lcdui.Image;

public class PixelGrid {
	/**
	 * Keeps the given array itself rather than copying it.
	 */
	public PixelGrid(int w, int h, int[] data) {
		imageWidth = w;
		imageHeight = h;
		pixels = data;
	}

	// rows are stored bottom-up, without alpha
	public PixelGrid(Image image) {
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
		pixels = new int[imageWidth * imageHeight];
		int[] temp = new int[imageWidth * imageHeight];
		image.getRGB(temp, 0, imageWidth, 0, 0, imageWidth, imageHeight);
		for (int y = 0; y < imageHeight; y++) {
			int offset1 = y * imageWidth;
			int offset2 = (imageHeight - y - 1) * imageWidth;
			for (int x = 0; x < imageWidth; x++) {
				pixels[offset1 + x] = temp[offset2 + x] & 0xFFFFFF;
			}
		}
	}

	/**
	 * Each source row y+row is written at destination offset (height-row-1)*width, so the region's
	 * bottom row comes first. The alpha is masked afterwards.
	 */
	public PixelGrid(Image image, int x, int y, int width, int height) {
		imageWidth = width;
		imageHeight = height;
		pixels = new int[width * height];
		for (int row = 0; row < height; row++) {
			image.getRGB(pixels, (height - row - 1) * width, width, x, y + row, width, 1);
		}
		for (int i = 0; i < pixels.length; i++) pixels[i] &= 0xFFFFFF;
	}

	/**
	 * Tiles are produced row by row over the stored order, and edge tiles shrink to fit. For
	 * example, a 100x50 grid with 32x32 tiles gives 4 times 2, or 8 tiles. The last column is 4
	 * wide and the last row is 18 high.
	 */
	public TileImage[] splitIntoTiles(int tileW, int tileH) {
		TileImage[] tiles = new TileImage[(imageWidth / tileW + (imageWidth
				% tileW != 0 ? 1 : 0))
				* (imageHeight / tileH + (imageHeight % tileH != 0 ? 1 : 0))];
		int idx = 0;
		for (int startY = 0; startY < imageHeight; startY += tileH) {
			for (int startX = 0; startX < imageWidth; startX += tileW) {
				int actualW = Math.min(tileW, imageWidth - startX);
				int actualH = Math.min(tileH, imageHeight - startY);
				int[] tileData = new int[actualW * actualH];
				int dataIdx = 0;
				for (int row = 0; row < actualH; row++) {
					int offset = (startY + row) * imageWidth + startX;
					for (int col = 0; col < actualW; col++) {
						tileData[dataIdx++] = pixels[offset + col];
					}
				}
				tiles[idx++] = new TileImage(tileData);
			}
		}
		return tiles;
	}

	/**
	 * An index at or past the end of the array returns 0 instead of throwing.
	 */
	public int getPixel(int x, int y) {
		int index = y * imageWidth + x;
		if (index >= pixels.length) {
			return 0;
		}
		return pixels[index];
	}

	public int getHeight() {
		return imageHeight;
	}

	public void setHeight(int height) {
		imageHeight = height;
	}

	public int getWidth() {
		return imageWidth;
	}

	public void setWidth(int width) {
		imageWidth = width;
	}

	public int[] getPixels() {
		return pixels;
	}

	public void setPixels(int[] pixels) {
		this.pixels = pixels;
	}

	private int imageWidth;
	private int imageHeight;
	private int[] pixels;
}
