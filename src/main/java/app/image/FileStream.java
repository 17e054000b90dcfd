/*
 * Opens a file connection, prepares an output stream on it and forwards every write and flush to
 * that stream. close releases the stream first and then the connection.
 */
package app.image;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Output stream onto a file under AppMain.FILE_URL. An existing file of that name is deleted
 * and recreated, so writing always starts on an empty file.
 */
class FileStream extends OutputStream
{
    private FileConnection connection;
    private OutputStream out;


    protected FileStream(String fileName) throws IOException
    {
        // The name is appended directly to AppMain.FILE_URL with no separator added, so fileName
        // must carry any path it needs.
        connection = (FileConnection)Connector.open(new String(AppMain.FILE_URL) + fileName);

        try
        {
            if(connection.exists())
                connection.delete();

            connection.create();
            out = connection.openOutputStream();
        }
        catch(IOException e)
        {
            // If exists, delete, create or opening the stream fails, the connection is closed
            // before the exception is rethrown.
            connection.close();
            throw e;
        }
    }
    public void write(int param)
    throws IOException
    {
        out.write(param);
    }
    public void write(byte b[])
    throws IOException
    {
        write(b, 0, b.length);
    }
    public void write(byte b[], int off, int len)
    throws IOException
    {
        out.write(b, off, len);
    }
    public void flush()
    throws IOException
    {
        out.flush();
    }
    /**
     * Writes made through the returned stream bypass this wrapper.
     */
    protected OutputStream getOutputStream()
    {
        return out;
    }
    public void close()
    throws IOException
    {
        // Each field is set to null after it is closed, so a second close does nothing.
        if(out != null)
        {
            out.close();
            out = null;
        }
        if(connection != null)
        {
            connection.close();
            connection = null;
        }
    }
}
