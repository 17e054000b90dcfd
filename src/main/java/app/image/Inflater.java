/*
 * Inflates deflate data lazily, one byte per read() call. Each call first drains a pending
 * back-reference copy, then any pending stored bytes, then decodes the next Huffman symbol of the
 * current block. Only when none of these is active does it read a new block header. The 32 KiB
 * window is a ring indexed by position & 32767; it keeps every output byte so that back references
 * can reach it. Fixed-code tables are built once and shared by all instances, while dynamic ones
 * come from InflateBlock for each block; inflate() drains a whole zlib byte array through one
 * instance.
 */
package app.image;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that inflates a raw deflate stream (zlib false) or a zlib stream (zlib true; its
 * 2-byte header is skipped, its Adler-32 trailer is not read). Stored, fixed and dynamic blocks,
 * 32 KiB window.
 */
class Inflater extends InputStream
{
    /**
     * Indexed by literal/length symbol minus 257 and by distance symbol: the base value plus that
     * many extra bits read after the symbol. Example: symbol 265 is index 8, base 11 with 1 extra
     * bit, so it covers lengths 11-12.
     */
    private static final int LENGTH_BASE[] = new int[29];
    private static final int LENGTH_EXTRA[] = new int[29];
    private static final int DISTANCE_BASE[] = new int[30];
    private static final int DISTANCE_EXTRA[] = new int[30];
    /**
     * Built on the first fixed block and then kept for all later streams and instances.
     */
    private static HuffmanTable fixedLiterals;
    private static HuffmanTable fixedDistances;

    private BitReader2 in;
    /**
     * Ring of the last 32768 output bytes. position counts every byte written and is masked on
     * each access, so it may grow past the window size.
     */
    private byte window[] = new byte[32768];
    private int position;
    /**
     * Bytes still owed by the current back reference or stored block; read() serves these before
     * decoding anything else.
     */
    private int copyLength;
    private int copyDistance;
    private int storedLength;
    /**
     * Set from the block header's final bit; once that block ends, read() returns -1.
     */
    private boolean last;
    /**
     * Null between blocks; non-null means a Huffman block is in progress.
     */
    private HuffmanTable literals;
    private HuffmanTable distances;

    static
    {
        // lengths 3..258 and distances 1..32768: the extra bits grow by one every four (two) codes
        for(int i = 0, length = 3, distance = 1; i < 30; i++)
        {
            // There are only 29 length codes against 30 distance codes, so the last pass fills
            // distances alone.
            if(i < 29)
            {
                LENGTH_EXTRA[i] = i < 8 || i == 28 ? 0 : (i - 4) >> 2;
                // The running sum would give code 28 a base of 259; it is fixed at 258 with no
                // extra bits instead.
                LENGTH_BASE[i] = i == 28 ? 258 : length;
                length += 1 << LENGTH_EXTRA[i];
            }
            DISTANCE_EXTRA[i] = i < 4 ? 0 : (i - 2) >> 1;
            DISTANCE_BASE[i] = distance;
            distance += 1 << DISTANCE_EXTRA[i];
        }
    }

    public Inflater(InputStream stream, boolean zlib)
    throws IOException
    {
        in = new BitReader2(stream);
        // Skips the two zlib header bytes without checking them.
        if(zlib)
            bits(16);
    }
    public static byte[] inflate(byte zlibData[])
    throws IOException
    {
        Inflater inflater = new Inflater(new ByteArrayInputStream(zlibData), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int r;
        // Only -1 ends the loop here, because a non-empty request never returns 0.
        while((r = inflater.read(buf, 0, 1024)) > 0)
            out.write(buf, 0, r);
        return out.toByteArray();
    }
    private int bits(int n)
    throws InflateException
    {
        // Peeking first means a short input throws before anything is consumed.
        int v = in.peekBits(n);
        if(v < 0)
            throw new InflateException();
        in.dropBits(n);
        return v;
    }
    private int symbol(HuffmanTable table)
    throws InflateException
    {
        int v = table.decodeSymbol(in);
        if(v < 0)
            throw new InflateException();
        return v;
    }
    private int put(int b)
    {
        // Every output byte, whether literal, stored or copied, enters the window so later
        // references can reach it. The mask returns it as 0..255, as InputStream requires.
        window[position++ & 32767] = (byte)b;
        return b & 0xff;
    }
    public int read()
    throws IOException
    {
        while(true)
        {
            if(copyLength > 0)
            {
                copyLength--;
                // The copy moves one byte per call, so a distance shorter than the length repeats
                // bytes written by this same copy. For example, distance 1 with length 4 repeats
                // the last byte four times.
                return put(window[(position - copyDistance) & 32767]);
            }
            if(storedLength > 0)
            {
                storedLength--;
                return put(bits(8));
            }
            if(literals != null)
            {
                int s = symbol(literals);
                if(s < 256)
                    return put(s);
                // End of block: the next pass reads a new header or ends the stream.
                if(s == 256)
                    literals = null;
                else
                {
                    // Length symbols 257..285 map to indexes 0..28. The distance symbol and its
                    // extra bits follow the length's extra bits in the stream.
                    s -= 257;
                    copyLength = LENGTH_BASE[s] + bits(LENGTH_EXTRA[s]);
                    s = symbol(distances);
                    copyDistance = DISTANCE_BASE[s] + bits(DISTANCE_EXTRA[s]);
                }
                continue;
            }
            if(last)
                return -1;
            // Block header: the final-block bit, then the 2-bit block type.
            last = bits(1) == 1;
            int type = bits(2);
            if(type == 0)
            {
                // stored: skip to the byte boundary, LEN, then NLEN (not checked)
                in.alignToByte();
                storedLength = bits(16);
                bits(16);
            }
            else if(type == 1)
            {
                if(fixedLiterals == null)
                {
                    // Fixed code lengths: symbols 0-143 take 8 bits, 144-255 take 9, 256-279 take
                    // 7 and 280-287 take 8; all 30 distance codes take 5 bits.
                    byte lengths[] = new byte[288];
                    for(int i = 0; i < 288; i++)
                        lengths[i] = (byte)(i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
                    fixedLiterals = new HuffmanTable(lengths);
                    lengths = new byte[30];
                    for(int i = 0; i < 30; i++)
                        lengths[i] = 5;
                    fixedDistances = new HuffmanTable(lengths);
                }
                literals = fixedLiterals;
                distances = fixedDistances;
            }
            else if(type == 2)
            {
                InflateBlock block = new InflateBlock();
                if(!block.decodeLengths(in))
                    throw new InflateException();
                literals = block.getLiteralTable();
                distances = block.getDistanceTable();
            }
            else
                throw new InflateException();
        }
    }
    public int read(byte b[], int off, int len)
    throws IOException
    {
        int n = 0;
        int c;
        while(n < len && (c = read()) >= 0)
            b[off + n++] = (byte)c;
        // Returns -1 only when nothing was read for a non-zero request; a request of length 0
        // yields 0.
        return n == 0 && len > 0 ? -1 : n;
    }
}
