package app.image;

import java.io.IOException;

/**
 * Writes the body of a shape tag. The define methods return the 1-based index of the new style;
 * styles defined after drawing started go into a new style array. done() ends the tag.
 */
public interface Handle extends ShapeSink
{
    /**
     * A solid fill.
     */
    public int defineFillStyle(Item2 color) throws IOException;

    /**
     * ratios[i] pairs with colors[i].
     */
    public int defineGradient(Matrix matrix, int[] ratios, Item2[] colors, boolean radial) throws IOException;

    /**
     * Bitmap fill of the bitmap with the given id.
     */
    public int defineBitmapFill(int bitmapId, Matrix matrix, boolean clipped) throws IOException;

    public int defineLineStyle(int width, Item2 color) throws IOException;

    /**
     * Fill style 0, the fill on the left of the edges.
     */
    public void selectFillStyle0(int index) throws IOException;

    /**
     * Fill style 1, the fill on the right of the edges.
     */
    public void selectFillStyle1(int index) throws IOException;

    public void selectLineStyle(int index) throws IOException;
}
