package app.image;

import java.io.IOException;
import java.io.OutputStream;

import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.DeflaterOutputStream;

/**
 * Output of SWF data: little-endian values, bit fields (high bit first) and strings. The
 * pending bits of a bit field are flushed before any byte value.
 */
public class DataOutput extends OutputStream
{
    protected OutputStream out;
    protected long bytesWritten;
    protected int bitBuffer;
    protected int bitCount;

    public DataOutput(OutputStream out)
    {
        this.out = out;
    }

    public long getBytesWritten()
    {
        return bytesWritten;
    }

    public void write(int b) throws IOException
    {
        // Pending bits go out first, so every byte value starts on a byte boundary.
        flushBits();
        out.write(b);
        bytesWritten++;
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        flushBits();
        out.write(b, off, len);
        bytesWritten += len;
    }

    public void writeUI8(int value) throws IOException
    {
        write(value & 0xff);
    }

    public void writeUI16(int value) throws IOException
    {
        write(value & 0xff);
        write((value >> 8) & 0xff);
    }

    public void writeUI32(long value) throws IOException
    {
        // Only the low 32 bits are written, low half first; writeSI32 passes a negative int
        // through as its two's complement bits.
        writeUI16((int) value);
        writeUI16((int) (value >> 16));
    }

    public void writeSI32(int value) throws IOException
    {
        writeUI32(value);
    }

    public void writeNumber(int value) throws IOException
    {
        writeUI16(value);
    }

    public void writeCount(int value) throws IOException
    {
        writeUI32(value);
    }

    public void writeFloat(float value) throws IOException
    {
        writeSI32(Float.floatToIntBits(value));
    }

    /**
     * SWF stores a double as two 32-bit halves, the high one first.
     */
    public void writeDouble(double value) throws IOException
    {
        long bits = Double.doubleToLongBits(value);
        // High half first, so this is not a plain little-endian 64-bit value.
        writeUI32(bits >>> 32);
        writeUI32(bits);
    }

    /**
     * Writes the string and a terminating zero.
     */
    public void writeString(String s, String encoding) throws IOException
    {
        // OutputStream.write(byte[]) calls write(b, 0, len), so pending bits are flushed and the
        // length counted.
        write(s.getBytes(encoding));
        write(0);
    }

    public void writeUBits(int nbits, long value) throws IOException
    {
        for (int i = nbits - 1; i >= 0; i--)
        {
            // Bits collect high bit first; a full byte goes straight to out, not through write(),
            // which would count it a second time.
            bitBuffer = (bitBuffer << 1) | (int) ((value >> i) & 1);
            if (++bitCount == 8)
            {
                bitCount = 0;
                out.write(bitBuffer);
                bitBuffer = 0;
                bytesWritten++;
            }
        }
    }

    public void writeSBits(int nbits, int value) throws IOException
    {
        // Writes the low nbits of the sign-extended value; nbits from signedBitSize keeps the sign
        // bit.
        writeUBits(nbits, value);
    }

    /**
     * Pads the pending bits with zeros to a whole byte.
     */
    public void flushBits() throws IOException
    {
        if (bitCount > 0)
        {
            int n = bitCount;
            bitCount = 0;
            // Pads with zeros on the right: three pending bits 101 go out as 0xA0.
            out.write(bitBuffer << (8 - n));
            bitBuffer = 0;
            bytesWritten++;
        }
    }

    public static int unsignedBitSize(long value)
    {
        int n = 0;
        // The position just past the highest set bit: 0 gives 0, 5 gives 3.
        while (value >> n != 0)
        {
            n++;
        }
        return n;
    }

    /**
     * Bits needed for the value as a signed field, sign bit included.
     */
    public static int signedBitSize(int value)
    {
        // The complement of a negative value gives its magnitude bits: -4 becomes 3, 2 bits, so 3
        // in all; 0 and -1 need 1.
        return unsignedBitSize(value < 0 ? ~value : value) + 1;
    }

    /**
     * Everything written from here on is zlib-compressed.
     */
    public void startCompression() throws IOException
    {
        // Bits pending before this belong to the uncompressed part; getBytesWritten counts
        // uncompressed bytes from here on.
        flushBits();
        out = new DeflaterOutputStream(out, new Deflater(9));
    }

    public void flush() throws IOException
    {
        // Pending bits are padded out first, here and in close().
        flushBits();
        out.flush();
    }

    public void close() throws IOException
    {
        flushBits();
        out.close();
    }
}
