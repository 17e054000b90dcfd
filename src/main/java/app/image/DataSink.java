package app.image;

import java.io.IOException;

/**
 * Channel that takes the tags of a SWF file; longTag asks for the long header at any size.
 */
public interface DataSink extends Channel
{
    /**
     * Sends a block of data.
     */
    public void write(int type, boolean longTag, byte[] b) throws IOException;
    
}
