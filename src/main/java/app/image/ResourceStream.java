package app.image;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream of a jar resource (a name without a leading slash is looked up in this package), or,
 * when there is no such resource, of the file of that name under AppMain.FILE_URL.
 */
class ResourceStream extends InputStream
{
    protected InputStream in;


    protected ResourceStream(String name) throws IOException
    {
        in = ResourceStream.class.getResourceAsStream(name);
        if(in == null)
            in = new FileInput(name);
    }
    /**
     * Leaves in null; every method reads through in, so a subclass sets it before use.
     */
    protected ResourceStream()
    {
    }
    public int read()
    throws IOException
    {
        return in.read();
    }
    public int read(byte b[], int off, int len)
    throws IOException
    {
        return in.read(b, off, len);
    }
    public long skip(long n)
    throws IOException
    {
        return in.skip(n);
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
