/*
 * Opens a file under the app's file URL for reading and serves it as the inherited in stream.
 * fileSize asks the connection, and close shuts the stream before the connection.
 */
package app.image;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Input stream of a file under AppMain.FILE_URL. The file is only read.
 */
class FileInput extends ResourceStream
{
    private FileConnection connection;


    protected FileInput(String fileName) throws IOException
    {
        connection = (FileConnection)Connector.open(new String(AppMain.FILE_URL) + fileName, Connector.READ);
        try
        {
            in = connection.openInputStream();
        }
        catch(IOException e)
        {
            // If the stream cannot be opened, the connection is closed and the error is rethrown.
            connection.close();
            throw e;
        }
    }
    protected long fileSize()
    throws IOException
    {
        return connection.fileSize();
    }
    public void close()
    throws IOException
    {
        super.close();
        connection.close();
    }
}
