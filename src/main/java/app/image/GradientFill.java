/*
 * Fills horizontal pixel spans from a raster that is tiled across the plane under an affine
 * mapping. The constructor inverts the fill's raster matrix and gets the raster for its paint
 * source. That raster is a gradient or scaled bitmap, built on first use and kept in a static
 * cache shared by all instances. applyTransform must run before fillSpan, because it combines the
 * caller's transform with that inverse into the six coefficients fillSpan reads; until then they
 * are all zero.
 */
package app.image;

import java.util.Hashtable;

public class GradientFill extends Filler
{
    Shape.ImageFill source;
    AffineTransform inverseTransform; 
    float scaleX, scaleY, shearY, shearX, translateX, translateY;
    
    int stride;
    int[] pixels;
    int imageWidth, imageHeight;

    /** PaintSource => Raster */
    public static Hashtable cache = new Hashtable(); 
    
    public GradientFill(Shape.ImageFill source)
    {
        Style matrix = source.getRasterMatrix();
        try {
            // If inversion throws, only a message is printed and inverseTransform stays null.
            inverseTransform = ColorUtil.toAffine(matrix).createInverse();
        } catch (Exception error) {
            System.err.println("non invertible transform in Gradient");
        }   
        
        PaintSource paintSource = source.getPaintSource();
        Raster input = (Raster)cache.get(paintSource);
        if (input == null)
        {
            input = createPixelSource(paintSource);
            cache.put(paintSource, input);
        }
        stride = input.getColorCount();
        pixels = input.getPixels();
        imageWidth = input.getWidth();
        imageHeight = input.getHeight();
    }

    public void applyTransform(AffineTransform transform)
    {
        if(transform != null) {
            try {
                transform = transform.createInverse();
                transform.concatenate(inverseTransform);
                double[] transformData = new double[6];
                transform.getMatrix(transformData);
                
                this.scaleX = (float)transformData[0];
                this.shearY = (float)transformData[1];
                this.shearX = (float)transformData[2];
                this.scaleY = (float)transformData[3];
                this.translateX = (float)transformData[4];                
                this.translateY = (float)transformData[5];
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        
    }

    private static Raster createPixelSource(PaintSource paintSource) 
    {
        Raster raster = null;
        if (paintSource instanceof PaintSource.GradientSource)
        {
            raster = new GradientRaster((PaintSource.GradientSource)paintSource);
        } else {
            raster = new ScaledImageSource((PaintSource.Bitmap)paintSource);
        }
        return raster;
    }

    public void fillSpan(int index, int start, int y, int length, int[] target)
    {
        // each target pixel is mapped back into the tiled source raster
        index += start;
        // The end is clamped to the size of target.
        int x = start, outTo = Math.min(target.length, index + length);
        int u = 0, v = 0, pixel = 0;
        // Each step maps pixel (dx, dy) through the stored coefficients, then wraps into the tile
        // with %; Java's % keeps the sign, so negatives are shifted up, e.g. with width 100, -5
        // becomes 95.
        for (float dx = x, dy = y; index < outTo; ++index, ++dx) {
            u = (int)((dx * scaleX + dy *  shearX + translateX)) % imageWidth;
            v = (int)((dx * shearY + dy *  scaleY + translateY)) % imageHeight;
            if (u < 0) { u += imageWidth; }
            if (v < 0) { v += imageHeight; }
            // Coordinates are divided by 20 to pick a cell; with imageWidth 100, u 45 and v 25
            // give index 1*5+2 = 7.
            pixel = pixels[v / 20 * (imageWidth / 20) + u / 20];
            // Pixel values from 0 to 0x1000000 leave the target untouched.
            if (pixel > 0x1000000 || pixel < 0x0) {
                target[index] = pixel;
            }
        }
    }
}
