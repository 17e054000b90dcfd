/*
 * Reads back what DataOutput writes: little-endian integers and floats, zero-terminated strings
 * and bit fields taken high bit first. Byte reads and bit reads share one stream and one bit
 * buffer, and every byte-level read drops the bits still unread, so a byte value after a bit field
 * always starts on a byte boundary. After startDecompression the stream is replaced, so earlier
 * bytes come raw and all later ones through the wrapping stream.
 */
package app.image;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input of SWF data, the reverse of DataOutput. Throws IOException at the end of the input.
 */
public class DataInput
{
    /**
     * Replaced by startDecompression, so the reads always use the outermost stream.
     */
    protected InputStream in;
    /**
     * Counted on the current stream, so after startDecompression it counts inflated bytes.
     */
    protected long bytesRead;
    /**
     * The last byte fetched for bit fields; bitCount is how many of its bits, from the high end,
     * are still unread.
     */
    protected int bitBuffer;
    protected int bitCount;

    public DataInput(InputStream in)
    {
        this.in = in;
    }

    public DataInput(byte[] data)
    {
        this(new ByteArrayInputStream(data));
    }

    public long getBytesRead()
    {
        return bytesRead;
    }

    /**
     * Everything read from here on is inflated from a zlib stream.
     */
    public void startDecompression() throws IOException
    {
        in = new Inflater(in, true);
    }

    public int readUnsignedByte() throws IOException
    {
        // Dropping leftover bits here makes every byte read start on a byte boundary.
        bitCount = 0;
        int b = in.read();
        if (b < 0)
        {
            throw new IOException();
        }
        bytesRead++;
        return b;
    }

    public int readUnsignedShort() throws IOException
    {
        // Java evaluates the left read first, so the low byte comes first: 0x34 then 0x12 give
        // 0x1234.
        return readUnsignedByte() | (readUnsignedByte() << 8);
    }

    public int readShort() throws IOException
    {
        // The cast sign-extends: 0xFFFE becomes -2.
        return (short) readUnsignedShort();
    }

    public long readUnsignedInt() throws IOException
    {
        // The mask keeps the 32 bits as unsigned: -1 becomes 4294967295.
        return readInt() & 0xffffffffL;
    }

    public int readInt() throws IOException
    {
        return readUnsignedShort() | (readUnsignedShort() << 16);
    }

    public float readFloat() throws IOException
    {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException
    {
        // The high half is read first, the order DataOutput.writeDouble uses.
        long high = readUnsignedInt();
        return Double.longBitsToDouble((high << 32) | readUnsignedInt());
    }

    public byte[] readBytes(int n) throws IOException
    {
        byte[] b = new byte[n];
        bitCount = 0;
        // Loops because one read may return fewer bytes than asked.
        for (int off = 0, r; off < n; off += r)
        {
            if ((r = in.read(b, off, n - off)) < 0)
            {
                throw new IOException();
            }
            bytesRead += r;
        }
        return b;
    }

    /**
     * Reads up to a terminating zero, which is not part of the string.
     */
    public String readString(String encoding) throws IOException
    {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        int c;
        // Uses readUnsignedByte, so input that ends before the zero throws.
        while ((c = readUnsignedByte()) != 0)
        {
            b.write(c);
        }
        return new String(b.toByteArray(), encoding);
    }

    public void alignBits()
    {
        bitCount = 0;
    }

    public long readUBits(int n) throws IOException
    {
        long value = 0;
        for (int i = 0; i < n; i++)
        {
            if (bitCount == 0)
            {
                bitBuffer = readUnsignedByte();
                bitCount = 8;
            }
            // Bits come most significant first: n = 3 on a byte 101xxxxx gives 5.
            value = (value << 1) | ((bitBuffer >> --bitCount) & 1);
        }
        return value;
    }

    public int readSBits(int n) throws IOException
    {
        int value = (int) readUBits(n);
        // Shifting up and back sign-extends: n = 4, raw 1101 (13) gives -3; widths of 0 or 32 need
        // no extension.
        return n > 0 && n < 32 ? (value << (32 - n)) >> (32 - n) : value;
    }
}
