/*
 * Updates a running CRC one byte at a time through a 256-entry table that is built on first
 * construction and then shared by every instance. The register starts at all ones, and getValue
 * returns its complement as an unsigned 32-bit value.
 */
package app.image;

/**
 * CRC-32 (polynomial 0xEDB88320) as ZIP, PNG and zlib use it.
 */
class Checksum
{
    private static int table[];
    private int crc = -1;


    public Checksum()
    {
        if(table == null)
        {
            int t[] = new int[256];
            for(int n = 0; n < 256; n++)
            {
                int c = n;
                for(int k = 0; k < 8; k++)
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                t[n] = c;
            }
            table = t;
        }
    }
    public void update(int b)
    {
        crc = table[(crc ^ b) & 0xff] ^ (crc >>> 8);
    }
    public void update(byte b[])
    {
        update(b, 0, b.length);
    }
    public void update(byte b[], int off, int len)
    {
        while(len-- > 0)
            update(b[off++]);
    }
    public long getValue()
    {
        return ~crc & 0xffffffffL;
    }
    public void reset()
    {
        crc = -1;
    }
}
