package app.image;

import java.io.IOException;
import java.io.OutputStream;

import com.jcraft.jzlib.DeflaterOutputStream;

/**
 * Writes a zlib stream through the deflater given; close() finishes the stream and closes out.
 */
public class DeflaterStream extends DeflaterOutputStream
{
    public DeflaterStream(OutputStream out, DeflaterHelper deflater) throws IOException
    {
        super(out, deflater.deflater);
    }
}
