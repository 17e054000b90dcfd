package app.image;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Input stream of a file under AppMain.FILE_URL. The file is only read.
 */
class FileInput extends InputStream
{
    private FileConnection connection;
    private InputStream in;


    protected FileInput(String fileName) throws IOException
    {
        connection = (FileConnection)Connector.open((new StringBuffer(String.valueOf(new String(AppMain.FILE_URL)))).append(fileName).toString(), Connector.READ);
        in = connection.openInputStream();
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
    protected long fileSize()
    throws IOException
    {
        return connection.fileSize();
    }
    public void close()
    throws IOException
    {
        in.close();
        connection.close();
    }
}
