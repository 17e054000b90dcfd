package app.image;

/**
 * Canonical Huffman decoder built from the code length of each symbol (0 = unused).
 */
class HuffmanTable
{
    private int counts[] = new int[16];
    private int symbols[];


    public HuffmanTable(byte lengths[])
    throws InflateException
    {
        symbols = new int[lengths.length];
        // Lengths must be 0..15. counts[0] tallies unused symbols and is never read.
        for(int i = 0; i < lengths.length; i++)
            counts[lengths[i]]++;

        int offsets[] = new int[16];
        int left = 1;
        for(int len = 1; len < 16; len++)
        {
            // left is how many codes of this length are still free. Example: with one 1-bit code,
            // two 2-bit codes remain. An incomplete code (left > 0) is accepted.
            left = (left << 1) - counts[len];
            // more codes of this length than the code space holds
            if(left < 0)
                throw new InflateException();
            if(len < 15)
                offsets[len + 1] = offsets[len] + counts[len];
        }
        for(int i = 0; i < lengths.length; i++)
            if(lengths[i] != 0)
                symbols[offsets[lengths[i]]++] = i;
    }
    /**
     * Decodes one symbol. Bits are only peeked until a code matches, then dropped, so -1 (input ran
     * out) leaves the reader where it was.
     */
    public int decodeSymbol(BitReader2 in)
    throws InflateException
    {
        int code = 0;
        int first = 0;
        int index = 0;
        for(int len = 1; len < 16; len++)
        {
            int bits = in.peekBits(len);
            if(bits < 0)
                return -1;
            // Appends the len-th bit read, which sits at the top of the peeked value.
            code |= (bits >> (len - 1)) & 1;
            int count = counts[len];
            if(code - first < count)
            {
                in.dropBits(len);
                return symbols[index + code - first];
            }
            index += count;
            first = (first + count) << 1;
            code <<= 1;
        }
        // Only reached when the code is incomplete and no 15-bit code matched.
        throw new InflateException();
    }
}
