package app.image;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.DeflaterOutputStream;

/**
 * Class generates a PNG format byte array from a MIDP image.
 * This object can be reused for consecutive encoding.
 */

public class PngEncoder {

    /**
     * Constant specifying that alpha channel should be encoded.
     */
    public static final boolean ALPHA_ON = true;
    /**
     * Constant specifying that alpha channel should not be encoded.
     */
    public static final boolean ALPHA_OFF = false;
    /**
     * Constants for filters
     */
    public static final int FILTER_NONE = 0;
    public static final int FILTER_SUB = 1;
    public static final int FILTER_UP = 2;
    public static final int FILTER_AVERAGE = 3;
    protected static final byte[] headerChunkPrefix = {73, 72, 68, 82};
    protected static final byte[] dataChunkPrefix = {73, 68, 65, 84};
    protected static final byte[] endChunkPrefix = {73, 69, 78, 68};
    protected byte[] buffer;
    protected byte[] priorRow;
    protected byte[] leftBytes;
    protected Image image;
    protected int width, height;
    protected int outputPos;
    protected int dataLength;
    protected Checksum crc = new Checksum();
    protected long crcValue;
    protected boolean hasAlpha;
    protected int filterType;
    protected int bytesPerPixel;
    protected int compressionLevel;

    /**
     * Class constructor.
     */
    public PngEncoder() {
        this(null, false, FILTER_NONE, 0);
    }

    /**
     * Class constructor specifying Image to encode.
     *
     * @param image Image to encode.
     */
    public PngEncoder(Image image) {
        this(image, false, FILTER_NONE, 0);
    }

    /**
     * Class constructor specifying Image source to encode, and
     * whether alpha should be encoded.
     *
     * @param image Image to encode.
     * @param hasAlpha Encode alpha.
     */
    public PngEncoder(Image image, boolean hasAlpha) {
        this(image, hasAlpha, FILTER_NONE, 0);
    }

    /**
     * Class constructor specifying Image source to encode, whether
     * alpha should be encoded, and filter used.
     *
     * @param image Image to encode.
     * @param hasAlpha Encode alpha.
     * @param filterType Filter type.
     */
    public PngEncoder(Image image,
            boolean hasAlpha,
            int filterType) {
        this(image, hasAlpha, filterType, 0);
    }

    /**
     * Class constructor specifying Image source to encode, whether
     * alpha should be encoded, and filter and compression level used.
     *
     * @param image Image to encode.
     * @param hasAlpha Encode alpha.
     * @param filterType Filter type.
     * @param compressionLevel Compression level.
     */
    public PngEncoder(Image image,
            boolean hasAlpha,
            int filterType,
            int compressionLevel) {
        this.image = image;
        this.hasAlpha = hasAlpha;
        setFilterType(filterType);
        if (compressionLevel >= 0 && compressionLevel <= 9) {
            this.compressionLevel = compressionLevel;
        }
    }

    /**
     * Set the image to encode and drop the previous output.
     *
     * @param image Image to encode.
     */
    public void setImage(Image image) {
        this.image = image;
        buffer = null;
    }

    /**
     * Encodes the current image.
     *
     * @return the PNG bytes, or null if there is no image
     */
    public byte[] encode(boolean alpha) {
        byte[] outputdata = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        if (image == null) {
            return null;
        }
        boolean stored = hasAlpha;
        hasAlpha = alpha;
        width = image.getWidth();
        height = image.getHeight();
        // size of image data is: (width + 1 for filter byte)
        // * height * 3 colors * 1 byte each + PNG overhead
        buffer = new byte[(width + 1) * height * 3 + 200];
        dataLength = 0;
        outputPos = writeData(outputdata, 0);
        writeHeader();
        if (writeImageData()) {
            writeTrailer();
            //trim the array
            buffer = resizeBytes(buffer, dataLength);
        } else {
            buffer = null;
        }
        hasAlpha = stored;
        return buffer;
    }

    /**
     * Creates an array of bytes that is the PNG equivalent of the current image, using the current alpha setting.
     *
     * @return an array of bytes, or null if there is no image
     */
    public byte[] toByteArray() {
        return encode(hasAlpha);
    }

    /**
     * Set whether alpha should be encoded.
     *
     * @param hasAlpha Encode alpha.
     */
    public void setAlpha(boolean hasAlpha) {
        this.hasAlpha = hasAlpha;
    }

    /**
     * Retrieve alpha encoding status.
     *
     * @return boolean indicating encoding status.
     */
    public boolean isAlpha() {
        return hasAlpha;
    }

    /**
     * Set encoding filter type. Use one of:<bl><li>FILTER_NONE</li><li>
     * FILTER_SUB</li><li>FILTER_UP</li></bl>. FILTER_AVERAGE, which is not written, selects
     * FILTER_NONE.
     *
     * @param filterType Encoding filter type.
     */
    public void setFilterType(int filterType) {
        this.filterType = FILTER_NONE;
        if (filterType <= FILTER_UP) {
            this.filterType = filterType;
        }
    }

    /**
     * Retrieve filter encoding type.
     *
     * @return int representing filter type.
     */
    public int getFilterType() {
        return filterType;
    }

    /** Set compression level.
     * Value should be 0 to 9.
     *
     * @param compressionLevel Compression level.
     */
    public void setCompressionLevel(int compressionLevel) {
        if (compressionLevel >= 0 && compressionLevel <= 9) {
            this.compressionLevel = compressionLevel;
        }
    }

    /**
     * Retrieve compression level.
     *
     * @return int representing compression level.
     */
    public int getCompressionLevel() {
        return compressionLevel;
    }

    /**
     * Copies the data into a new array of the given size.
     */
    protected byte[] resizeBytes(byte[] data, int size) {
        byte[] results = new byte[size];
        System.arraycopy(data, 0, results, 0, Math.min(data.length, size));
        return results;
    }

    /**
     * Copies the data into the output buffer at the given position, growing the buffer as needed.
     */
    protected int writeData(byte[] data, int pos) {
        dataLength = Math.max(dataLength, pos + data.length);
        if (data.length + pos > buffer.length) {
            buffer = resizeBytes(buffer, buffer.length + Math.max(1000, data.length));
        }
        System.arraycopy(data, 0, buffer, pos, data.length);
        pos += data.length;
        return pos;
    }

    protected int writeBytes(byte[] data, int length, int pos) {
        dataLength = Math.max(dataLength, pos + length);
        if (length + pos > buffer.length) {
            buffer = resizeBytes(buffer, buffer.length + Math.max(1000, length));
        }
        System.arraycopy(data, 0, buffer, pos, length);
        pos += length;
        return pos;
    }

    protected int writeEmpty(int value, int pos) {
        byte[] writeBuffer = new byte[]{
        };
        return writeData(writeBuffer, pos);
    }

    protected int writeInt(int value, int pos) {
        byte[] writeBuffer = new byte[]{
            (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value
        };
        return writeData(writeBuffer, pos);
    }

    protected int writeByte(int value, int pos) {
        byte[] writeBuffer = new byte[]{
            (byte) value
        };
        return writeData(writeBuffer, pos);
    }

    protected void writeHeader() {
        int startPos = outputPos = writeInt(13, outputPos);
        outputPos = writeData(headerChunkPrefix, outputPos);
        this.width = image.getWidth();
        this.height = image.getHeight();
        outputPos = writeInt(width, outputPos);
        outputPos = writeInt(height, outputPos);
        outputPos = writeByte(8, outputPos); // bit depth
        outputPos = writeByte(hasAlpha ? 6 : 2, outputPos); // color type
        outputPos = writeByte(0, outputPos); // compression method
        outputPos = writeByte(0, outputPos); // filter method
        outputPos = writeByte(0, outputPos); // no interlace
        crc.reset();
        crc.update(buffer, startPos, outputPos - startPos);
        crcValue = crc.getValue();
        outputPos = writeInt((int) crcValue, outputPos);
    }

    /**
     * Perform "sub" filtering on the given row.
     * Uses temporary array leftBytes to store the original values
     * of the previous pixels.  The array is 16 bytes long, which
     * will easily hold two-byte samples plus two-byte alpha.
     *
     * @param pngRow The row to perform filtering on.
     */
    protected void filterSub(byte[] pngRow, int pos, int rowlen) {
        int startpos = pos + bytesPerPixel;
        int stoppos = rowlen * bytesPerPixel;
        int posa = bytesPerPixel;
        int currentValue = 0;
        int prevValue = 0;
        int newValue = 0;
        System.arraycopy(pngRow, pos, leftBytes, 0, bytesPerPixel);
        for (int i = startpos; i < pos + stoppos; i++) {
            leftBytes[posa] = pngRow[i];
            newValue = pngRow[i];
            currentValue = (newValue - leftBytes[prevValue]) % 256;
            pngRow[i] = (byte) currentValue;
            posa = (posa + 1) % 15;
            prevValue = (prevValue + 1) % 15;
        }
    }

    /**
     * Perform "up" filtering on the given row.
     * Side effect: refills the prior row with current row
     *
     * @param pngRow The row to perform filtering on.
     */
    protected void filterUp(byte[] pngRow, int pos, int rowlen) {
        int currentValue = 0;
        int newValue = 0;
        int stoppos = rowlen * bytesPerPixel;
        for (int i = 0; i < stoppos; i++) {
            newValue = pngRow[pos + i];
            currentValue = (newValue - priorRow[i]) % 256;
            pngRow[pos + i] = (byte) currentValue;
            priorRow[i] = (byte) newValue;
        }
    }

    protected boolean writeImageData() {
        int remainingRows = height;
        int startRow = 0;
        int nRows;
        int filterpos = 0;
        int pixpos;
        this.bytesPerPixel = (hasAlpha ? 4 : 3);
        try {
            // Write each line of data, with filtering, chunk by chunk...
            Deflater deflater = new Deflater(compressionLevel);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
            DeflaterOutputStream out = new DeflaterOutputStream(buffer, deflater);
            while (remainingRows > 0) {
                // Number of rows to put in each chunk, keeping the raw chunk under 32K
                nRows = Math.max(Math.min((32767 / (width * (bytesPerPixel + 1))), remainingRows), 1);
                int[] pixels = new int[width * nRows];
                this.image.getRGB(pixels, 0, width, 0, startRow, width, nRows);
                byte[] rawData = new byte[width * nRows * bytesPerPixel + nRows];
                switch (filterType) {
                    case (FILTER_SUB):
                        this.leftBytes = new byte[16];
                        break;
                    case (FILTER_UP):
                        if (startRow == 0) this.priorRow = new byte[width * this.bytesPerPixel];
                        break;
                    default:
                        break;
                }
                int scanpos = 0;
                pixpos = 0;
                for (int j = 0; j < width * nRows; j++) {
                    if (j % width == 0) {
                        rawData[scanpos++] = (byte) filterType;
                        filterpos = scanpos;
                    }
                    rawData[scanpos++] = (byte) ((pixels[pixpos] >> 16) & 0xff);
                    rawData[scanpos++] = (byte) ((pixels[pixpos] >> 8) & 0xff);
                    rawData[scanpos++] = (byte) ((pixels[pixpos]) & 0xff);
                    if (this.hasAlpha) {
                        rawData[scanpos++] = (byte) ((pixels[pixpos] >> 24) & 0xff);
                    }
                    // Apply filter to this row
                    if (j % width == width - 1 && filterType != PngEncoder.FILTER_NONE) {
                        switch (filterType) {
                            case (FILTER_SUB):
                                filterSub(rawData, filterpos, width);
                                break;
                            case (FILTER_UP):
                                filterUp(rawData, filterpos, width);
                                break;
                            default:
                                break;
                        }
                    }
                    pixpos = pixpos + 1;
                }
                out.write(rawData, 0, scanpos);
                startRow += nRows;
                remainingRows -= nRows;
            } // Deflate data is complete now
            out.close();
            byte[] outputdata = buffer.toByteArray();
            int len = outputdata.length;
            crc.reset();
            outputPos = writeInt(len, outputPos);    // chunk length
            outputPos = writeData(dataChunkPrefix, outputPos); // png Data Chunk
            crc.update(dataChunkPrefix); // update crc
            outputPos = writeBytes(outputdata, len, outputPos); // Write
            crc.update(outputdata, 0, len);
            this.crcValue = this.crc.getValue();
            outputPos = writeInt((int) this.crcValue, outputPos);
            deflater.end();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Write the png trailer to the end of the byte buffer
     *
     */
    protected void writeTrailer() {
        outputPos = writeInt(0, outputPos);
        outputPos = writeData(endChunkPrefix, outputPos);
        crc.reset();
        crc.update(endChunkPrefix);
        crcValue = crc.getValue();
        outputPos = writeInt((int) crcValue, outputPos);
    }
}
