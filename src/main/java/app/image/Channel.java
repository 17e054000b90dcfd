package app.image;

import java.io.IOException;

/**
 * Receives the movie header. A length or frame count of -1 means not known yet.
 */
public interface Channel
{
    /**
     * Twip sizes are pixels times 20; a caller passes -1 where length or frame count is not known
     * yet.
     */
    public void writeHeader(int version, long length, int twipsWidth, int twipsHeight, int frameRate, int frameCount) throws IOException;
}
