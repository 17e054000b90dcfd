/*
 * Fills horizontal spans of an int pixel array with one ARGB colour, converted from the fill once
 * in the constructor. Transforms are ignored, and toString describes the source fill.
 */
package app.image;


public class SolidLineFiller extends Filler {

    Shape.ColorFill source;
    int color;

    public SolidLineFiller(Shape.ColorFill source) {
        this.source = source;
        this.color = ColorUtil.toArgb(source.getColor(), null);
    }

    public void applyTransform(AffineTransform spec) { }

    /**
     * Writes the colour from imageOffset + offset up to that start plus length, with the end cut
     * at the array's length. For example, imageOffset 100, offset 5 and length 10 fill indices 105
     * through 114. An exception, such as one from a negative start, is caught and logged with the
     * caller's offset and length rather than thrown.
     */
    public void fillSpan(int imageOffset, int offset, int y, int length
    , int[] imageData) {
        int offset2 = offset;
        int length2 = length;
        offset += imageOffset;
        length += offset;
        if (length > imageData.length) {
            length = imageData.length;
        }
        try {
            for (; offset < length; offset++) {
                imageData[offset] = color;
            }
        }
        catch (Exception ex) {
            System.err.println("offset = " + offset + "  x = " + offset2
            + " y = " + y + " width = " + length2 + "  imageData.length = "
            + imageData.length);
            ex.printStackTrace();
        }
    }

    public String toString() {
        return ColorUtil.describe(source);
    }
}
