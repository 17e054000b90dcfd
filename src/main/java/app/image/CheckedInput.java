/*
 * Wraps another input stream and feeds every byte actually read through a Checksum, so the
 * checksum reflects exactly the bytes consumed. Single reads, array reads and skips all update it.
 * mark, reset, available and close are forwarded untouched, so bytes read again after a reset are
 * counted a second time.
 */
package app.image;

import java.io.IOException;
import java.io.InputStream;

public class CheckedInput extends InputStream
{
    protected InputStream in;
    private Checksum checksum;


    public CheckedInput(InputStream in, Checksum sum)
    {
        this.in = in;
        checksum = sum;
    }
    public Checksum getChecksum()
    {
        return checksum;
    }
    public int read()
    throws IOException
    {
        int ret = in.read();

        // -1 marks end of stream and is not a data byte, so it is kept out of the checksum.
        if(ret != -1)
            checksum.update(ret);

        return ret;
    }
    public int read(byte b[])
    throws IOException
    {
        return read(b, 0, b.length);
    }
    public int read(byte b[], int off, int len)
    throws IOException
    {
        int ret = in.read(b, off, len);

        // Only the ret bytes actually filled, starting at off, are added: a request for 10 bytes
        // that returns 3 updates the checksum with 3.
        if(ret != -1)
            checksum.update(b, off, ret);

        return ret;
    }
    public long skip(long n)
    throws IOException
    {
        if(n == 0L)
            return 0L;

        // skipped bytes are read so that they still count towards the checksum
        int bufSize = (int)Math.min(n, 1024L);
        byte buf[] = new byte[bufSize];
        long ret = 0L;

        // The loop stops early at end of stream, so the result can be less than n. Each chunk is
        // at most 1024 bytes and the last one is trimmed: with full reads, n = 2500 reads 1024,
        // then 1024, then 452.
        while(n > 0L)
        {
            int r = in.read(buf, 0, bufSize);

            if(r == -1)
                break;

            n -= r;
            ret += r;
            bufSize = (int)Math.min(n, 1024L);
            checksum.update(buf, 0, r);
        }

        return ret;
    }
    public void mark(int limit)
    {
        in.mark(limit);
    }
    public boolean markSupported()
    {
        return in.markSupported();
    }
    public void reset()
    throws IOException
    {
        in.reset();
    }
    public int available()
    throws IOException
    {
        return in.available();
    }
    public void close()
    throws IOException
    {
        in.close();
    }
}
