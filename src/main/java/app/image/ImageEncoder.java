/*
 * Turns an LCDUI Image into encoded image bytes in three ways: lossless SWF bitmap data (palette
 * or 32-bit, zlib level 9), JPEG through JpegEncoder, or an uncompressed bitmap written to a
 * stream. Each path starts from the pixels copied out with getRGB as packed 0xAARRGGBB ints. The
 * bitmap path picks 24-bit or 8-bit by the bitsPerPixel set at construction. The 8-bit path
 * dithers to a 256-entry palette with ColorQuantizer; both paths write a BmpHeader and then the
 * rows bottom-up.
 */
package app.image;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.DeflaterOutputStream;

public class ImageEncoder
{
    int bitsPerPixel;
    /**
     * The header built by the most recent write24 or write8 call.
     */
    BmpHeader header;


    public ImageEncoder()
    {
        bitsPerPixel = 24;
    }
    /**
     * Any value other than 24 selects the 8-bit palette path in write.
     */
    public ImageEncoder(int bitsPerPixel)
    {
        this.bitsPerPixel = bitsPerPixel;
    }
    /**
     * DefineBitsLossless data of the image: a colour table when it has 256 colours or fewer (and
     * palette is true), else 32 bits per pixel; zlib-compressed.
     */
    static PaintSource.LosslessImage toLossless(Image image, boolean palette)
    throws Exception
    {
        int w = image.getWidth();
        int h = image.getHeight();
        int pixels[] = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        byte indexes[] = new byte[w * h];
        int colors[] = new int[256];
        // When palette is true, the first value returned by ColorQuantizer.indexColors is used as
        // the bit depth, and indexes and colors are used as filled there. Otherwise depth 24
        // forces the 32-bit path.
        int depth = palette ? ColorQuantizer.indexColors(pixels, indexes, colors)[0] : 24;
        // Palette rows are padded to a multiple of 4 bytes, so w = 5 gives (5 + 3) & ~3 = 8.
        // 32-bit rows take 4 bytes per pixel and need no padding. Padding bytes in row are never
        // written and stay zero.
        int rowSize = depth <= 8 ? (w + 3) & ~3 : w * 4;
        byte row[] = new byte[rowSize];
        Deflater deflater = new Deflater(9);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(buffer, deflater);
        // The colour table has 1 << depth entries of three bytes each: red, green, blue.
        // write(int) keeps only the low byte. The table goes ahead of the pixel data in the same
        // compressed stream and is skipped for the 32-bit path.
        for(int i = 0; depth <= 8 && i < 1 << depth; i++)
        {
            out.write(colors[i] >> 16);
            out.write(colors[i] >> 8);
            out.write(colors[i]);
        }
        for(int y = 0; y < h; y++)
        {
            for(int x = 0; x < w; x++)
            {
                int p = pixels[y * w + x];
                if(depth <= 8)
                    row[x] = indexes[y * w + x];
                else
                {
                    // Each 32-bit pixel is written as alpha 0xFF, then red, green and blue; the
                    // image's own alpha is not used.
                    row[x * 4] = -1;
                    row[x * 4 + 1] = (byte)(p >> 16);
                    row[x * 4 + 2] = (byte)(p >> 8);
                    row[x * 4 + 3] = (byte)p;
                }
            }
            out.write(row, 0, rowSize);
        }
        // Closing finishes the compressed data in buffer before it is read; end then releases the
        // deflater.
        out.close();
        deflater.end();
        // Palette data uses format 3 with the table size minus one (depth 4 gives 15); 32-bit data
        // uses format 5 with 0.
        return new PaintSource.LosslessImage(depth <= 8 ? 3 : 5, w, h, depth <= 8 ? (1 << depth) - 1 : 0, false, buffer.toByteArray());
    }

    /**
     * A baseline JPEG of the image; quality 1 to 100.
     */
    static byte[] toJpeg(Image image, int quality)
    {
        return JpegEncoder.encode(image, quality);
    }

    public void write(Image image, OutputStream out)
    throws Exception
    {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int pixels[] = new int[imageWidth * imageHeight];
        image.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        System.gc();

        // Any bitsPerPixel other than 24 goes to the 8-bit path.
        if(bitsPerPixel == 24)
            write24(pixels, imageWidth, imageHeight, out);
        else
            write8(pixels, imageWidth, imageHeight, out);
    }
    private void write24(int pixels[], int imageWidth, int imageHeight, OutputStream out)
    throws Exception
    {
        int height = 0;
        int lineCount = 0;

        // rows are padded to a multiple of 4 bytes
        int padding = 4 - (imageWidth * 3) % 4;

        // Width 4 gives 12 bytes, already aligned, so the raw padding of 4 becomes 0. Width 5
        // gives 15 bytes and padding 1, so rowSize is 16.
        if(padding == 4)
            padding = 0;

        int rowSize = imageWidth * 3 + padding;
        byte row[] = new byte[rowSize];
        System.out.println("Saving as 24 bits bitmap color image!");

        header = new BmpHeader(true);
        header.imageWidth = imageWidth;
        header.imageHeight = imageHeight;
        header.bitsPerPixel = 24;
        header.compression = 0;
        // The pixel data size counts the padded rows and is added to the file size the header
        // starts with.
        header.imageSize = rowSize * imageHeight;
        header.fileSize += header.imageSize;
        header.colorsUsed = 0;
        header.colorsImportant = 0;
        header.write(out);

        // bitmap rows are stored bottom-up in BGR order
        for(lineCount = 1; lineCount <= imageHeight; lineCount++)
        {
            int count = 0;
            // lineCount 1 maps to the last image row at offset w * (h - 1), and lineCount h maps
            // to row 0.
            int position = imageWidth * (imageHeight - lineCount);

            for(height = 0; height < imageWidth; height++)
            {
                row[count++] = (byte)(pixels[position] & 0xff);
                row[count++] = (byte)((pixels[position] >> 8) & 0xff);
                row[count++] = (byte)((pixels[position++] >> 16) & 0xff);
            }

            out.write(row, 0, rowSize);
        }
    }
    private void write8(int pixels[], int imageWidth, int imageHeight, OutputStream out)
    throws Exception
    {
        int index = 0;
        int height = 0;
        int lineCount = 0;

        // Here each pixel is one byte, so width 6 gives padding 2 and rowSize 8.
        int padding = 4 - imageWidth % 4;

        if(padding == 4)
            padding = 0;

        int rowSize = imageWidth + padding;
        byte palette[] = new byte[1024];
        System.out.println("Saving as 256 bits bitmap color image!");

        header = new BmpHeader(true);
        header.imageWidth = imageWidth;
        header.imageHeight = imageHeight;
        header.bitsPerPixel = 8;
        header.compression = 0;
        header.imageSize = rowSize * imageHeight;
        header.fileSize += header.imageSize;
        // The 1024-byte palette sits between the header and the pixels, so both the pixel offset
        // and the file size grow by it.
        header.pixelDataOffset += 1024;
        header.fileSize += 1024;
        header.colorsUsed = 256;
        header.colorsImportant = 256;
        header.write(out);

        byte indexes[] = new byte[imageWidth * imageHeight];
        int colors[] = new int[256];
        // Dithers the pixels into per-pixel indexes and the 256-slot colors table used as the
        // palette.
        ColorQuantizer.quantizeDithered(pixels, imageWidth, imageHeight, 8, indexes, colors);

        // Each of the 256 entries is written as blue, green, red and a fourth byte of 0xFF, giving
        // 1024 bytes in all.
        for(height = 0; height < colors.length; height++)
        {
            palette[index++] = (byte)(colors[height] & 0xff);
            palette[index++] = (byte)((colors[height] >> 8) & 0xff);
            palette[index++] = (byte)((colors[height] >> 16) & 0xff);
            palette[index++] = -1;
        }

        out.write(palette, 0, 1024);
        byte row[] = new byte[rowSize];

        for(lineCount = 1; lineCount <= imageHeight; lineCount++)
        {
            int count = 0;
            int position = imageWidth * (imageHeight - lineCount);

            for(height = 0; height < imageWidth; height++)
            {
                row[count++] = indexes[position++];
            }

            // Padding bytes at the end of row are never set and stay zero.
            out.write(row, 0, rowSize);
        }
    }
}
