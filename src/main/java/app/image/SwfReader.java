/*
 * Reads a SWF stream and passes its parts to a DataSink: first the header via writeHeader, then
 * each tag's code, long-length flag and body via write. parse runs readHeader and readAllTags in
 * order, because decompression and the frame data start only after the header bytes. stopOnError
 * and recoverErrors decide whether a damaged tag ends the loop quietly, sends an empty end tag, or
 * throws.
 */
package app.image;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class SwfReader
{
    protected DataSink handler;
    protected StreamConnection connection;
    protected DataInput bits;
    protected InputStream input;
    protected boolean compressed;
    protected String fileName;
    public boolean stopOnError;
    public boolean recoverErrors;

    public SwfReader(DataSink datasink, String s)
        throws IOException
    {
        connection = (StreamConnection)Connector.open((new StringBuffer()).append("file:///").append(s).toString());
        stopOnError = false;
        recoverErrors = false;
        handler = datasink;
        input = connection.openInputStream();
        bits = new DataInput(input);
        fileName = s;
    }

    public SwfReader(DataSink datasink, InputStream inputstream)
    {
        stopOnError = false;
        recoverErrors = false;
        handler = datasink;
        input = inputstream;
        bits = new DataInput(inputstream);
    }

    public SwfReader(DataSink datasink, DataInput bitreader)
    {
        stopOnError = false;
        recoverErrors = false;
        handler = datasink;
        bits = bitreader;
    }

    public void parse()
        throws IOException
    {
        try
        {
            readHeader();
            readAllTags();
        }
        finally
        {
            if(fileName != null)
                input.close();
            if(connection != null)
                connection.close();
        }
    }

    /**
     * Stops when readTag returns 0 for an end tag or -1 for a stopped error.
     */
    public void readAllTags()
        throws IOException
    {
        while(readTag() > 0) ;
    }

    public int readTag()
        throws IOException
    {
        boolean flag = false;
        // tag header: upper bits hold the tag code, lower 6 bits the length (63 = long length follows)
        int i = bits.readUnsignedShort();
        int j = i >> 6;
        int k = i & 0x3f;
        // Example: a header of 579 gives code 9 and length 3. A low part of 63 means a 32-bit
        // length follows; values above Integer.MAX_VALUE become negative and are rejected.
        boolean flag1 = k == 63;

        if(flag1)
            k = (int)bits.readUnsignedInt();
        try
        {
            try
            {
                if(k < 0)
                    throw new IOException();
                byte abyte0[] = bits.readBytes(k);
                // flag turns true only after the body is read, so an exception thrown by
                // handler.write is never replaced by a recovery tag.
                flag = true;
                handler.write(j, flag1, abyte0);
                return j;
            }
            catch(IOException ioexception)
            {
                // With stopOnError, the -1 returned here ends readAllTags, and the outer catch is
                // not reached.
                if(stopOnError)
                    return -1;
                throw new IOException();
            }
        }
        catch(IOException ioexception1)
        {
            if(recoverErrors && !flag)
            {
                // With recoverErrors, a failed read sends the handler an empty code-0 tag and
                // returns 0, which also ends readAllTags.
                handler.write(0, false, new byte[0]);
                return 0;
            }
            throw new IOException();
        }
    }

    public void readSignature()
        throws IOException
    {
        int ai[] = {
            bits.readUnsignedByte(), bits.readUnsignedByte(), bits.readUnsignedByte()
        };

        if((ai[0] != 70 && ai[0] != 67) || ai[1] != 87 || ai[2] != 83)
            throw new IOException("Invalid SWF File Signature");
        // Only a TitleListener handler is told the signature.
        compressed = ai[0] == 67;
        if(handler instanceof TitleListener)
            ((TitleListener)handler).setSignature(compressed ? "CWS" : "FWS");
    }

    public void readHeader()
        throws IOException
    {
        readSignature();
        readMovieHeader();
    }

    public void readMovieHeader()
        throws IOException
    {
        // The version byte and the 32-bit length are read before decompression starts; everything
        // after them goes through bits after startDecompression.
        int i = bits.readUnsignedByte();
        long l = bits.readUnsignedInt();

        if(compressed)
            bits.startDecompression();
        FrameSizeReader framesizereader = new FrameSizeReader(bits);
        // FrameSizeReader is built on bits at this point in the stream, before these two 16-bit
        // reads; the first keeps only its upper 8 bits.
        int j = bits.readUnsignedShort() >> 8;
        int k = bits.readUnsignedShort();

        handler.writeHeader(i, l, framesizereader.getMaxX(), framesizereader.getMaxY(), j, k);
    }
}
