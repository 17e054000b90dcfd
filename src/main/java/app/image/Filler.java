package app.image;

/**
 * Paints the spans of one fill style into a row-major ARGB raster.
 */
public abstract class Filler {

    /**
     * Takes the device transform (shape twips to raster pixels) before any span is painted.
     */
    public abstract void applyTransform(AffineTransform transform);

    /**
     * Paints length pixels of row y from x = start; index is the offset of row y in target.
     */
    public abstract void fillSpan(int index, int start, int y, int length, int[] target);
}
