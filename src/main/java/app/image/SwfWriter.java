/*
 * Writes SWF output as a header followed by tag records. When writeHeader gets a known file length
 * and frame count and streaming is off, the header goes straight to the output and tags follow it.
 * Otherwise tags collect in a memory buffer and id 1 tags are counted as frames. An id 0 tag then
 * calls finish, which writes the header with the computed length, followed by the buffer. The
 * first signature set, FWS or CWS, decides whether the header starts compression.
 */
package app.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A writer for SWF files.
 */
public class SwfWriter implements TitleListener, DataSink
{
    protected ByteArrayOutputStream buffer;
    protected String signature = null;
    protected boolean streaming = false;
    protected int frameCount;
    protected int version;
    protected int height;
    protected int frameRate;
    protected FrameSizeReader frameRect;
    protected DataOutput swfOut;
    protected OutputStream rawOut;

    public SwfWriter(String signature)
        throws IOException
    {

    }

    public SwfWriter(OutputStream out)
    {
        this.rawOut = out;
        swfOut = new DataOutput(out);
    }

    public SwfWriter(DataOutput out)
    {
        this.rawOut = out;
        this.swfOut = out;
    }

    public void setStreaming()
    {
        this.streaming = true;
    }

    /**
     * Only the first signature set is kept, so setCompressed after an earlier choice has no
     * effect.
     */
    public void setSignature(String signature)
    {
        if (this.signature != null)
        {
            return;
        }
        this.signature = signature;
    }

    @Override
    public void setCompressed(boolean value)
    {
        setSignature(value ? "CWS" : "FWS");
    }

    public void writeHeader(int version, long filelen, int width, int height, int frameRate, int frameCount)
        throws IOException
    {
        this.frameRect = new FrameSizeReader(0, 0, width, height);
        if (streaming)
        {
            filelen = -1;
            frameCount = -1;
        }
        if (filelen >= 0 && frameCount >= 0)
        {
            writeFileHeader(version, filelen, frameRate, frameCount);
        } else
        {
            // header is written in finish() once length and frame count are known
            this.version = version;
            this.frameRate = frameRate;
            this.frameCount = 0;
            if (buffer == null)
            {
                buffer = new ByteArrayOutputStream(20000);
                swfOut = new DataOutput(buffer);
            }
        }
    }

    public void write(int id, boolean forceLongFormat, byte data[])
        throws IOException
    {
        int length = data == null ? 0 : data.length;
        // The short form packs the length into the low 6 bits, where 63 means a UI32 length
        // follows; id 9 with 3 bytes gives (9 << 6) + 3 = 579.
        boolean withLength = !(length <= 62 && !forceLongFormat);
        swfOut.writeUI16((id << 6) + (withLength ? 63 : length));
        if (withLength)
        {
            swfOut.writeUI32((long) length);
        }
        if (data != null)
        {
            swfOut.write(data);
        }
        if (id == 1)
        {
            frameCount++;
        }
        if (id == 0)
        {
            finish();
        }
    }

    protected void writeFileHeader(int version, long filelen, int frameRate, int frameCount)
        throws IOException
    {
        writeSignature();
        // Compressed output requires version 6 or higher.
        if (signature.equals("CWS") && version < 6)
        {
            version = 6;
        }
        swfOut.writeUI8(version);
        swfOut.writeUI32(filelen);
        if (signature.equals("CWS"))
        {
            // Everything after the signature, version and length fields goes through compression.
            swfOut.startCompression();
        }
        frameRect.writeTo(swfOut);
        // Frame rate is 8.8 fixed point with no fraction, so 24 becomes 6144.
        swfOut.writeUI16(frameRate << 8);
        swfOut.writeUI16(frameCount);
    }

    private void writeSignature()
        throws IOException
    {
        if (signature == null)
        {
            setSignature("FWS");
        }
        swfOut.write(signature.getBytes("US-ASCII"));
    }

    protected void finish()
        throws IOException
    {
        if (buffer != null)
        {
            byte[] temp = buffer.toByteArray();
            // 12 is 3 signature, 1 version, 4 length, 2 rate and 2 count bytes, to which the frame
            // rectangle and buffered tags are added.
            long filelen = 12L + frameRect.getLength() + temp.length;
            // The header and buffer go to the original output, not back into the buffer.
            swfOut = new DataOutput(rawOut);
            writeFileHeader(version, filelen, frameRate, frameCount);
            swfOut.write(temp);
        }
        swfOut.close();
        swfOut = null;
    }

    public void close()
    {
        if (swfOut != null)
        {
            try
            {
                swfOut.close();
            }
            catch (IOException ioe)
            {
                // we tried, ignore
            }
        }
        if (rawOut != null)
        {
            try
            {
                rawOut.close();
            }
            catch (IOException ioe)
            {
                // we tried, ignore
            }
        }
    }

}
