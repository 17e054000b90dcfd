/*
 * Holds an affine transform as SWF stores it and converts it to and from the bit-packed record.
 * The DataInput constructor reads the optional scale and rotate/skew pairs and the translation,
 * which is always present. write() produces the same layout, leaving out an optional pair when it
 * has its default value. Reading aligns to a byte first, and writing flushes both before and
 * after, so a written matrix starts and ends on a byte.
 */
package app.image;

import java.io.IOException;

/**
 * The SWF MATRIX record: scale and rotate/skew as 16.16 fixed values, translation in twips.
 */
public class Matrix
{
    /**
     * Identity by default: unit scale with no skew or translation, which write() encodes with both
     * optional flags clear.
     */
    protected double scaleX = 1.0;
    protected double scaleY = 1.0;
    protected double skew0;
    protected double skew1;
    protected double translateX;
    protected double translateY;

    public Matrix()
    {
    }

    public Matrix(double translateX, double translateY)
    {
        this.translateX = translateX;
        this.translateY = translateY;
    }

    public Matrix(double scaleX, double scaleY, double skew0, double skew1, double translateX, double translateY)
    {
        this(translateX, translateY);
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.skew0 = skew0;
        this.skew1 = skew1;
    }

    public Matrix(DataInput in) throws IOException
    {
        in.alignBits();
        // Scale-present flag; when it is clear, the scale stays 1.0.
        if (in.readUBits(1) == 1)
        {
            int n = (int) in.readUBits(5);
            // 16.16 fixed point: a raw value of 98304 reads as 1.5.
            scaleX = in.readSBits(n) / 65536.0;
            scaleY = in.readSBits(n) / 65536.0;
        }
        if (in.readUBits(1) == 1)
        {
            int n = (int) in.readUBits(5);
            skew0 = in.readSBits(n) / 65536.0;
            skew1 = in.readSBits(n) / 65536.0;
        }
        int n = (int) in.readUBits(5);
        // Translation is stored as plain twips, not fixed point.
        translateX = in.readSBits(n);
        translateY = in.readSBits(n);
    }

    public double getScaleX()
    {
        return scaleX;
    }

    public double getScaleY()
    {
        return scaleY;
    }

    public double getRotateSkew0()
    {
        return skew0;
    }

    public double getRotateSkew1()
    {
        return skew1;
    }

    public double getTranslateX()
    {
        return translateX;
    }

    public double getTranslateY()
    {
        return translateY;
    }

    public void write(DataOutput out) throws IOException
    {
        out.flushBits();
        out.writeUBits(1, scaleX != 1.0 || scaleY != 1.0 ? 1 : 0);
        if (scaleX != 1.0 || scaleY != 1.0)
        {
            // Converts back to 16.16, truncating toward zero; any part finer than 1/65536 is lost.
            writeFields(out, (int) (scaleX * 65536), (int) (scaleY * 65536));
        }
        out.writeUBits(1, skew0 != 0 || skew1 != 0 ? 1 : 0);
        if (skew0 != 0 || skew1 != 0)
        {
            writeFields(out, (int) (skew0 * 65536), (int) (skew1 * 65536));
        }
        writeFields(out, (int) translateX, (int) translateY);
        out.flushBits();
    }

    // A 5-bit field width, then the two signed values.
    static void writeFields(DataOutput out, int a, int b) throws IOException
    {
        // Both values share one width, whichever of the two needs more bits.
        int n = Math.max(DataOutput.signedBitSize(a), DataOutput.signedBitSize(b));
        out.writeUBits(5, n);
        out.writeSBits(n, a);
        out.writeSBits(n, b);
    }

    public String toString()
    {
        return "Matrix(" + scaleX + "," + scaleY + "," + skew0 + "," + skew1 + "," + translateX + "," + translateY + ")";
    }
}
