package app.image;

import java.io.IOException;

/**
 * Channel that sends typed blocks of data, tagged with the side they come from.
 */
public interface DataSink extends Channel
{
    /**
     * Sends a block of data.
     */
    public void write(int type, boolean clientSide, byte[] b) throws IOException;
    
}
