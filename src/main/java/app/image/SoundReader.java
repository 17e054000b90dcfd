/*
 * Reads a sound stream fully into memory and wraps the bytes in a SampleSource. The bytes pass
 * through PaddedInputStream, which zero-pads the last chunk to a whole chunkSize; the sample count
 * comes from the resulting byte count.
 */
package app.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SoundReader
{

    public static SampleSource readSoundData(InputStream in, int headerSize, int chunkSize, int rate, boolean stereo, boolean bits16)
        throws IOException
    {
        // 44000, 22000 and 11000 map to codes 3, 2 and 1; any other rate gives 0.
        int rateCode = 0;
        if (rate == 44000)
        {
            rateCode = 3;
        } else if (rate == 22000)
        {
            rateCode = 2;
        } else if (rate == 11000)
        {
            rateCode = 1;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PaddedInputStream padded = new PaddedInputStream(in, chunkSize);
        int n = 0;
        int i;
        while ((i = padded.read()) >= 0)
        {
            n++;
            out.write(i);
        }
        // Turns the byte count into a frame count, so 4000 bytes of 16-bit stereo give 1000.
        if (stereo)
        {
            n /= 2;
        }
        if (bits16)
        {
            n /= 2;
        }
        return new SampleSource(3, rateCode, bits16, stereo, n, out.toByteArray());
    }

    /**
     * Serves the wrapped stream in frames of frameSize bytes, zero-padding the last one; frameSize
     * 4 over 10 bytes yields 12.
     */
    public static class PaddedInputStream extends InputStream
    {

        protected InputStream in;
        protected byte buffer[];
        protected int bufferPos;
        protected int frameSize;
        protected boolean done = false;

        public PaddedInputStream(InputStream in, int frameSize)
        {
            this.in = in;
            this.frameSize = frameSize;
            buffer = new byte[frameSize];
            bufferPos = frameSize;
        }

        public int read()
            throws IOException
        {
            if (bufferPos < buffer.length)
            {
                // Java bytes are signed, so 256 is added to return 0..255 as InputStream.read
                // requires.
                int b = buffer[bufferPos++];
                if (b < 0)
                {
                    b += 256;
                }
                return b;
            }
            if (done)
            {
                return -1;
            }
            bufferPos = 0;
            // Keeps reading until a whole frame is in or the stream ends, since read may return
            // less.
            do
            {
                if (bufferPos >= frameSize)
                {
                    break;
                }
                int n = in.read(buffer, bufferPos, frameSize - bufferPos);
                if (n < 0)
                {
                    break;
                }
                bufferPos += n;
            } while (true);
            // With nothing left at all, the stream ends here and each later call returns -1 at
            // once.
            if (bufferPos == 0)
            {
                done = true;
                return -1;
            }
            // pad the last frame with zeros
            while (bufferPos < buffer.length)
            {
                buffer[bufferPos++] = 0;
            }
            bufferPos = 0;
            // The buffer is now full, so this call returns its first byte.
            return read();
        }
    }

}
