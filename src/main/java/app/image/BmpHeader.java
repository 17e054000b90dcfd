/*
 * Holds the 54-byte BMP file header and info header as plain fields and converts them to and from
 * a stream. read fills every field from exactly 54 little-endian bytes. write emits 54 bytes from
 * the fields, but writes the signature, both reserved words, the info header size and the plane
 * count as fixed values, so those fields never affect output. To build a header from scratch, pass
 * true to the constructor, then set width, height, bit depth and the size fields before calling
 * write.
 */
package app.image;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class BmpHeader
{
    short fileType;
    int fileSize;
    short reserved1;
    short reserved2;
    int pixelDataOffset;
    int infoHeaderSize;
    int imageWidth;
    int imageHeight;
    short planes;
    short bitsPerPixel;
    int compression;
    int imageSize;
    int xPixelsPerMeter;
    int yPixelsPerMeter;
    int colorsUsed;
    int colorsImportant;

    /**
     * With true, presets a header-only file with no pixel data: file size and pixel data offset
     * both 54, info header size 40, one plane. Width, height, bit depth and the rest stay zero.
     * With false every field stays zero until read runs.
     */
    public BmpHeader(boolean flag)
    {
        if(flag)
        {
            fileSize = 54;
            reserved1 = 0;
            reserved2 = 0;
            pixelDataOffset = 54;
            infoHeaderSize = 40;
            planes = 1;
            xPixelsPerMeter = 0;
            yPixelsPerMeter = 0;
        }
    }

    void read(InputStream inputstream)
        throws Exception
    {
        int i = 0;
        byte abyte0[] = new byte[54];
        // readFully blocks until all 54 bytes arrive and throws EOFException if the stream ends
        // first, so a short stream never leaves a half-filled header.
        new DataInputStream(inputstream).readFully(abyte0, 0, 54);

        // Each field is rebuilt low byte first. Java evaluates operands left to right, so the i++
        // reads happen in stream order. Four-byte values with the top bit set come out negative,
        // and short fields keep only 16 bits.
        fileType = (short)((abyte0[i++] & 0xff) | ((abyte0[i++] & 0xff) << 8));
        fileSize = (int)(abyte0[i++] & 0xff) | ((abyte0[i++] & 0xff) << 8) | ((abyte0[i++] & 0xff) << 16) | ((abyte0[i++] & 0xff) << 24);
        reserved1 = (short)((abyte0[i++] & 0xff) | ((abyte0[i++] & 0xff) << 8));
        reserved2 = (short)((abyte0[i++] & 0xff) | ((abyte0[i++] & 0xff) << 8));
        pixelDataOffset = (int)(abyte0[i++] & 0xff) | ((abyte0[i++] & 0xff) << 8) | ((abyte0[i++] & 0xff) << 16) | ((abyte0[i++] & 0xff) << 24);
        infoHeaderSize = (int)(abyte0[i++] & 0xff) | ((abyte0[i++] & 0xff) << 8) | ((abyte0[i++] & 0xff) << 16) | ((abyte0[i++] & 0xff) << 24);
        // Example: bytes 0x80 0x02 0x00 0x00 give 0x80 | (0x02 << 8) = 640.
        imageWidth = (int)(abyte0[i++] & 0xff) | ((abyte0[i++] & 0xff) << 8) | ((abyte0[i++] & 0xff) << 16) | ((abyte0[i++] & 0xff) << 24);
        imageHeight = (int)(abyte0[i++] & 0xff) | ((abyte0[i++] & 0xff) << 8) | ((abyte0[i++] & 0xff) << 16) | ((abyte0[i++] & 0xff) << 24);
        planes = (short)((abyte0[i++] & 0xff) | ((abyte0[i++] & 0xff) << 8));
        bitsPerPixel = (short)((abyte0[i++] & 0xff) | ((abyte0[i++] & 0xff) << 8));
        compression = (int)(abyte0[i++] & 0xff) | ((abyte0[i++] & 0xff) << 8) | ((abyte0[i++] & 0xff) << 16) | ((abyte0[i++] & 0xff) << 24);
        imageSize = (int)(abyte0[i++] & 0xff) | ((abyte0[i++] & 0xff) << 8) | ((abyte0[i++] & 0xff) << 16) | ((abyte0[i++] & 0xff) << 24);
        xPixelsPerMeter = (int)(abyte0[i++] & 0xff) | ((abyte0[i++] & 0xff) << 8) | ((abyte0[i++] & 0xff) << 16) | ((abyte0[i++] & 0xff) << 24);
        yPixelsPerMeter = (int)(abyte0[i++] & 0xff) | ((abyte0[i++] & 0xff) << 8) | ((abyte0[i++] & 0xff) << 16) | ((abyte0[i++] & 0xff) << 24);
        colorsUsed = (int)(abyte0[i++] & 0xff) | ((abyte0[i++] & 0xff) << 8) | ((abyte0[i++] & 0xff) << 16) | ((abyte0[i++] & 0xff) << 24);
        colorsImportant = (int)(abyte0[i++] & 0xff) | ((abyte0[i++] & 0xff) << 8) | ((abyte0[i++] & 0xff) << 16) | ((abyte0[i++] & 0xff) << 24);
    }

    /**
     * Builds the whole header in a buffer and writes it with one call; the stream is neither
     * flushed nor closed here. Multi-byte fields are split low byte first, the reverse of read.
     */
    void write(OutputStream outputstream)
        throws Exception
    {
        byte abyte0[] = new byte[54];
        byte abyte1[] = {
            66, 77
        };

        // The signature comes from abyte1, not from fileType, so a header that was read and then
        // written always gets these two bytes.
        abyte0[0] = abyte1[0];
        abyte0[1] = abyte1[1];
        // Example: the constructor's fileSize of 54 becomes the bytes 54, 0, 0, 0.
        abyte0[2] = (byte)(fileSize & 0xff);
        abyte0[3] = (byte)(fileSize >> 8 & 0xff);
        abyte0[4] = (byte)(fileSize >> 16 & 0xff);
        abyte0[5] = (byte)(fileSize >> 24 & 0xff);
        abyte0[6] = 0;
        abyte0[7] = 0;
        abyte0[8] = 0;
        abyte0[9] = 0;
        abyte0[10] = (byte)(pixelDataOffset & 0xff);
        abyte0[11] = (byte)(pixelDataOffset >> 8 & 0xff);
        abyte0[12] = (byte)(pixelDataOffset >> 16 & 0xff);
        abyte0[13] = (byte)(pixelDataOffset >> 24 & 0xff);
        // The info header size here and the plane count further down are written as constants, so
        // infoHeaderSize and planes are ignored.
        abyte0[14] = 40;
        abyte0[15] = 0;
        abyte0[16] = 0;
        abyte0[17] = 0;
        abyte0[18] = (byte)(imageWidth & 0xff);
        abyte0[19] = (byte)(imageWidth >> 8 & 0xff);
        abyte0[20] = (byte)(imageWidth >> 16 & 0xff);
        abyte0[21] = (byte)(imageWidth >> 24 & 0xff);
        abyte0[22] = (byte)(imageHeight & 0xff);
        abyte0[23] = (byte)(imageHeight >> 8 & 0xff);
        abyte0[24] = (byte)(imageHeight >> 16 & 0xff);
        abyte0[25] = (byte)(imageHeight >> 24 & 0xff);
        abyte0[26] = 1;
        abyte0[27] = 0;
        abyte0[28] = (byte)(bitsPerPixel & 0xff);
        abyte0[29] = (byte)(bitsPerPixel >> 8 & 0xff);
        abyte0[30] = (byte)(compression & 0xff);
        abyte0[31] = (byte)(compression >> 8 & 0xff);
        abyte0[32] = (byte)(compression >> 16 & 0xff);
        abyte0[33] = (byte)(compression >> 24 & 0xff);
        abyte0[34] = (byte)(imageSize & 0xff);
        abyte0[35] = (byte)(imageSize >> 8 & 0xff);
        abyte0[36] = (byte)(imageSize >> 16 & 0xff);
        abyte0[37] = (byte)(imageSize >> 24 & 0xff);
        abyte0[38] = (byte)(xPixelsPerMeter & 0xff);
        abyte0[39] = (byte)(xPixelsPerMeter >> 8 & 0xff);
        abyte0[40] = (byte)(xPixelsPerMeter >> 16 & 0xff);
        abyte0[41] = (byte)(xPixelsPerMeter >> 24 & 0xff);
        abyte0[42] = (byte)(yPixelsPerMeter & 0xff);
        abyte0[43] = (byte)(yPixelsPerMeter >> 8 & 0xff);
        abyte0[44] = (byte)(yPixelsPerMeter >> 16 & 0xff);
        abyte0[45] = (byte)(yPixelsPerMeter >> 24 & 0xff);
        abyte0[46] = (byte)(colorsUsed & 0xff);
        abyte0[47] = (byte)(colorsUsed >> 8 & 0xff);
        abyte0[48] = (byte)(colorsUsed >> 16 & 0xff);
        abyte0[49] = (byte)(colorsUsed >> 24 & 0xff);
        abyte0[50] = (byte)(colorsImportant & 0xff);
        abyte0[51] = (byte)(colorsImportant >> 8 & 0xff);
        abyte0[52] = (byte)(colorsImportant >> 16 & 0xff);
        abyte0[53] = (byte)(colorsImportant >> 24 & 0xff);
        outputstream.write(abyte0, 0, 54);
    }
}
