package app.image;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bit input of the inflater: bits come least significant first, and bytes are read from the
 * stream only when a peek needs them.
 */
class BitReader2
{
    private InputStream in;
    private int buffer;
    private int count;


    public BitReader2(InputStream in)
    {
        this.in = in;
    }
    /**
     * Returns the next n bits (n at most 16) without consuming them, or -1 when the input ends first.
     */
    public int peekBits(int n)
    {
        // With n at most 16 and fewer than 8 bits left over, the buffer holds at most 24 bits.
        while(count < n)
        {
            int b;
            try
            {
                b = in.read();
            }
            catch(IOException e)
            {
                // A read error counts as end of input.
                b = -1;
            }
            if(b < 0)
                return -1;
            // Each new byte goes above the bits already held, keeping least-significant-first
            // order.
            buffer |= b << count;
            count += 8;
        }
        return buffer & ((1 << n) - 1);
    }
    public void dropBits(int n)
    {
        // n must not exceed the number of bits held.
        buffer >>>= n;
        count -= n;
    }
    public void alignToByte()
    {
        // Bytes arrive whole, so count modulo 8 is what remains of the current byte.
        dropBits(count & 7);
    }
}
