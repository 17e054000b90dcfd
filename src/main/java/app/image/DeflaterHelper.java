package app.image;

import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.GZIPException;

/**
 * A zlib deflater (jzlib) at the given level, 0 to 9.
 */
public class DeflaterHelper
{
    protected Deflater deflater;

    public DeflaterHelper(int level) throws GZIPException
    {
        deflater = new Deflater(level);
    }

    /**
     * Frees the deflater once its stream is closed.
     */
    public void finish()
    {
        deflater.end();
    }
}
