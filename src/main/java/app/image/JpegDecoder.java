/*
 * Decodes a Huffman-coded JPEG stream and hands each in-bounds pixel, as opaque RGB, to a
 * PixelSink. decode walks the marker segments. It stores quantization tables through
 * readQuantTables and Huffman lookup tables through readHuffmanTables and buildHuffmanTable, then
 * reads the frame header. For each scan it repeatedly calls decodeScan, which Huffman-decodes,
 * dequantizes and inverse-transforms one MCU into coefficients, and then emitMcu, which converts
 * that MCU to RGB at the current x, y. All byte reads share the data buffer and bufferPos,
 * refilled by fillBuffer, while markerPending and markerCode carry a marker found inside
 * entropy-coded data back up to decode.
 */
package app.image;

import java.io.InputStream;

public class JpegDecoder
{

    /**
     * Source stream; only fillBuffer reads from it, in chunks of data.length bytes.
     */
    private InputStream in;
    /**
     * Read buffer of 0xc800 bytes, refilled whole by fillBuffer; bufferPos is the next byte to
     * read from it.
     */
    public byte data[];
    /**
     * Holds 0xffff, so wordMask >> (16 - n) masks the low n bits and is used to drop consumed bits
     * from the bit buffer; n = 3 gives 0b111.
     */
    private int wordMask;
    private int bufferPos;
    private int lowByte;
    /**
     * Last Huffman table entry looked up by decodeSymbol: the symbol is in the low 8 bits and the
     * code length sits above it, with bit 15 set for a pointer to a second-level block.
     */
    private int code;
    /**
     * Zigzag position of each natural-order coefficient.
     */
    private int zigzagOrder[] = { 0, 1, 5, 6, 14, 15, 27, 28, 2, 4, 7, 13, 16, 26, 29, 42, 3, 8, 12, 17, 25, 30, 41, 43, 9, 11,
        18, 24, 31, 40, 44, 53, 10, 19, 23, 32, 39, 45, 52, 54, 20, 22, 33, 38, 46, 51, 55, 60, 21, 34, 37, 47, 50, 56, 59, 61,
        35, 36, 48, 49, 57, 58, 62, 63 };
    /**
     * Block position of each zigzag-order coefficient.
     */
    private int inverseZigzag[] = { 0, 5, 40, 16, 45, 2, 7, 42, 21, 56, 8, 61, 18, 47, 1, 4, 41, 23, 58, 13, 32, 24, 37, 10, 63,
        17, 44, 3, 6, 43, 20, 57, 15, 34, 29, 48, 53, 26, 39, 9, 60, 19, 46, 22, 59, 12, 33, 31, 50, 55, 25, 36, 11, 62, 14, 35,
        28, 49, 52, 27, 38, 30, 51, 54 };
    /**
     * Tested against a table entry already masked to 16 bits, so only bit 15, the second-level
     * flag, can match.
     */
    private int highBitMask;
    /**
     * Dequantized coefficients of the block being decoded; decodeScan fills it and idct reads this
     * field directly rather than taking it as a parameter.
     */
    private int mcuBlock[] = new int[64];
    private int width;
    private int height;
    private int result;
    private int value;
    /**
     * Frame components indexed directly by component id, so an id must be below the component
     * count plus one; emitMcu takes its sampling factors from id 1.
     */
    private ComponentInfo components[];
    /**
     * idct output per scan component (0..2) and per block within the MCU (0..3); emitMcu reads
     * component 0 as luma and the first block of components 1 and 2 as chroma.
     */
    private int coefficients[][][] = new int[3][4][64];
    /**
     * This array and the two table arrays below are indexed by scan order and hold references into
     * quantTables and huffmanTables, set when an SOS segment is read.
     */
    private int componentQuant[][] = new int[3][];
    private int quantTables[][] = new int[4][64];
    private int dcTables[][] = new int[3][];
    private int acTables[][] = new int[3][];
    /**
     * Blocks per MCU for each scan component, horizontal times vertical sampling.
     */
    private int blocksPerMcu[] = new int[3];
    /**
     * Lookup tables by destination id (0..3) and class (0 DC, 1 AC); each is a 256-entry first
     * level followed by 256-entry second-level blocks.
     */
    private int huffmanTables[][][] = new int[4][2][0x3200];
    /**
     * Component count of the current scan; the frame header's count is a local in decode.
     */
    private int componentCount;
    private int index = 0;
    /**
     * Set to 9 by fillBits when 0xFF is followed by a nonzero byte, that is, a marker inside
     * entropy data; 0 otherwise.
     */
    private int markerPending = 0;
    /**
     * Second byte of that marker; the full marker value is rebuilt as 0xff00 | markerCode.
     */
    private int markerCode;
    private int nextByte;
    /**
     * MCUs between restart markers, from the DRI segment; 0 means the scan has none.
     */
    private int restartInterval = 0;
    /**
     * Between emitMcu calls, y and x give the top-left of the next MCU; inside it they give the
     * current pixel.
     */
    private int y = 0;
    private int x = 0;
    /**
     * Scratch shared by readShort, for the assembled value, and by emitMcu, for a block's starting
     * chroma column; emitMcu reads no bytes, so the two uses never interleave.
     */
    private int tempWord = 0;
    private PixelSink sink;

    /**
     * Receives the image: setSize is called after the frame header, then putPixel for each pixel
     * inside width by height, with rgb packed as 0xAARRGGBB and alpha 0xff.
     */
    public interface PixelSink
    {

        public void setSize(int width, int height);

        public void putPixel(int x, int y, int rgb);

    }

    /**
     * Only stores the stream and sink; nothing is read until decode.
     */
    public JpegDecoder(InputStream in, PixelSink sink)
    {
        data = new byte[0xc800];
        wordMask = 0xffff;
        highBitMask = 0xffff8000;
        this.in = in;
        this.sink = sink;
    }

    /**
     * Fills the buffer until it is full or the stream returns no more, swallowing read exceptions,
     * and restarts bufferPos at 0.
     */
    public void fillBuffer()
    {
        int n = 0, r;
        try
        {
            // read may return fewer bytes than asked, so this loops; a return of 0 or -1 ends the
            // fill.
            while (n < data.length && (r = in.read(data, n, data.length - n)) > 0)
            {
                n += r;
            }
        }
        catch (Exception e)
        {
        }
        // past the end of the stream (or a read error) the buffer holds an EOI marker, then zeros
        for (int i = n; i < data.length; i++)
            data[i] = (byte) (i == n ? 0xff : i == n + 1 ? 0xd9 : 0);
        bufferPos = 0;
    }

    /**
     * Parses the stream in one pass. Malformed or unsupported input ends decoding by returning,
     * and any pixels already sent to the sink are kept.
     */
    public void decode()
    {
        fillBuffer();
        int processedScans = 0;
        // DC predictions per scan component; they are passed to decodeScan and cleared at the
        // start of each restart interval.
        int restartCounters[] = new int[10];
        if (data == null)
        {
            return;
        }
        x = 0;
        y = 0;
        // The stream must start with SOI (0xFFD8).
        if (readShort(data) != 65496)
        {
            return;
        }
        int marker;
        // Stops at the first SOFn marker (0xFFC0..0xFFCF), excluding 0xFFC4 and 0xFFCC, which
        // share that high nibble but are DHT and DAC.
        for (marker = readShort(data); marker == 65476 || marker == 65484 || marker >> 4 != 4092; marker = readShort(data))
            switch (marker)
            {
            case 65476: // DHT
                readHuffmanTables(data);
                break;

            case 65484: // DAC, arithmetic coding is not supported
                return;

            case 65499: // DQT
                readQuantTables(data);
                break;

            case 65501: // DRI
                restartInterval = readRestartInterval(data);
                break;

            case 65504: // APPn
            case 65505:
            case 65506:
            case 65507:
            case 65508:
            case 65509:
            case 65510:
            case 65511:
            case 65512:
            case 65513:
            case 65514:
            case 65515:
            case 65516:
            case 65517:
            case 65518:
            case 65519:
            case 65534: // COM
                skipSegment(data);
                break;

            default:
                // An unlisted marker is passed over without skipping its payload, while a value
                // whose high byte is not 0xFF means the parser has lost its place.
                if (marker >> 8 != 255)
                {
                    return;
                }
                break;
            }

        // Only SOF0..SOF7 go on to decoding; for any other frame type decode simply ends.
        if (marker >= 65472 && marker <= 65479)
        {
            // Skips the segment length, then the sample precision byte.
            skipBytes(data, 2);
            skipBytes(data, 1);
            height = readShort(data);
            width = readShort(data);
            int componentCount = readByte(data);
            if (componentCount < 1)
            {
                return;
            }
            // Has one extra slot so that ids 1..n index directly; for n = 3, the ids 0..3 are
            // accepted.
            components = new ComponentInfo[componentCount + 1];
            for (int i = 0; i <= componentCount; i++)
            {
                components[i] = new ComponentInfo();
            }

            for (int i = 1; i <= componentCount; i++)
            {
                int componentId = readByte(data);
                if (componentId < 0 || componentId >= components.length)
                {
                    return;
                }
                components[componentId].componentId = componentId;
                int componentParams = readByte(data);
                // The high nibble is horizontal sampling and the low nibble vertical, so 0x22
                // gives 2 by 2.
                components[componentId].horizontalSampling = componentParams >> 4;
                components[componentId].verticalSampling = componentParams & 0xf;
                components[componentId].quantTableId = readByte(data);
                if (components[componentId].quantTableId < 0 || components[componentId].quantTableId >= quantTables.length)
                {
                    return;
                }
            }

            int nextMarker = readShort(data);
            // setSize is called before any scan is seen, even if none follows.
            sink.setSize(width, height);
            // Handles one segment per pass until EOI or an error return. After a scan, nextMarker
            // already holds the marker that ended it, so that path reads no new marker.
            do
            {
                if (nextMarker == 65498)
                {
                    readShort(data);
                    // From here on, scan components are numbered in scan order, independent of
                    // their ids.
                    this.componentCount = readByte(data);
                    if (this.componentCount > componentQuant.length)
                    {
                        return;
                    }
                    for (int i = 0; i < this.componentCount; i++)
                    {
                        int componentId = readByte(data);
                        if (componentId < 0 || componentId >= components.length)
                        {
                            return;
                        }
                        componentQuant[i] = quantTables[components[componentId].quantTableId];
                        blocksPerMcu[i] = components[componentId].verticalSampling * components[componentId].horizontalSampling;
                        int componentParams = readByte(data);
                        // The high nibble selects the DC table and the low nibble the AC table;
                        // both must be below 4.
                        if (componentParams < 0 || (componentParams >> 4) >= huffmanTables.length
                            || (componentParams & 0xf) >= huffmanTables.length)
                        {
                            return;
                        }
                        dcTables[i] = huffmanTables[componentParams >> 4][0];
                        acTables[i] = huffmanTables[componentParams & 0xf][1];
                    }

                    // Skips the spectral selection start and end and the successive approximation
                    // byte, none of which are used.
                    skipBytes(data, 3);
                    processedScans++;
                    int mcuCount = 0;
                    int bitBuffer[] = new int[1];
                    int bitCount[] = new int[1];
                    int currentRestartIndex = 0;
                    // Runs one pass per restart interval, or one pass for the whole scan when
                    // there is no interval; the bit buffer and DC predictions restart on each
                    // pass.
                    do
                    {
                        bitBuffer[0] = 0;
                        bitCount[0] = 0;
                        for (int i = 0; i < 10; i++)
                        {
                            restartCounters[i] = 0;
                        }

                        if (restartInterval == 0)
                        {
                            // decodeScan returns 0 after a full MCU and returns the marker, or -1
                            // on error, when entropy data ends, so this loop decodes MCUs up to
                            // the first marker.
                            for (nextMarker = decodeScan(data, restartCounters, bitBuffer, bitCount); nextMarker == 0; nextMarker = decodeScan(
                                data, restartCounters, bitBuffer, bitCount))
                            {
                                mcuCount++;
                                emitMcu();
                            }

                            break;
                        }
                        // Decodes up to restartInterval MCUs and stops early on a marker.
                        for (int k = 0; k < restartInterval; k++)
                        {
                            nextMarker = decodeScan(data, restartCounters, bitBuffer, bitCount);
                            emitMcu();
                            if (nextMarker != 0)
                            {
                                break;
                            }
                        }

                        // After a full interval, the restart marker was either already consumed by
                        // fillBits (markerPending) or is the next two bytes of the stream.
                        if (nextMarker == 0)
                        {
                            if (markerPending != 0)
                            {
                                nextMarker = 0xff00 | markerCode;
                                markerPending = 0;
                            } else
                            {
                                nextMarker = readShort(data);
                            }
                        }
                        // Only RST0..RST7 (0xFFD0..0xFFD7) continue the scan; any other marker
                        // ends it.
                        if (nextMarker < 65488 || nextMarker > 65495)
                        {
                            break;
                        }
                        currentRestartIndex++;
                    } while (true);
                    // A DRI segment right after the first scan is read, but its value is
                    // discarded.
                    if (nextMarker == 65500 && processedScans == 1)
                    {
                        readRestartInterval(data);
                        nextMarker = readShort(data);
                    }
                    if (nextMarker == 65497)
                    {
                        return;
                    }
                } else
                {
                    // Segments between scans are handled as they were before the frame header.
                    switch (nextMarker)
                    {
                    case 65476: // DHT
                        readHuffmanTables(data);
                        break;

                    case 65484: // DAC, arithmetic coding is not supported
                        return;

                    case 65499: // DQT
                        readQuantTables(data);
                        break;

                    case 65501: // DRI
                        restartInterval = readRestartInterval(data);
                        break;

                    case 65504: // APPn
                    case 65505:
                    case 65506:
                    case 65507:
                    case 65508:
                    case 65509:
                    case 65510:
                    case 65511:
                    case 65512:
                    case 65513:
                    case 65514:
                    case 65515:
                    case 65516:
                    case 65517:
                    case 65518:
                    case 65519:
                    case 65534: // COM
                        skipSegment(data);
                        break;

                    default:
                        if (nextMarker >> 8 != 255)
                        {
                            return;
                        }
                        break;
                    }
                    nextMarker = readShort(data);
                }
            } while (true);
        }
    }

    /**
     * Sends the MCU last decoded to the sink and moves x, y to the next MCU. It walks the luma
     * blocks of components[1]'s vertical by horizontal grid row by row, each block as 8 by 8
     * pixels in row order, and takes one chroma sample per pixel from the first Cb and Cr blocks.
     */
    private void emitMcu()
    {
        int currentBlock = 0;
        for (int mcuRow = 0; mcuRow < components[1].verticalSampling; mcuRow++)
        {
            for (int mcuCol = 0; mcuCol < components[1].horizontalSampling; mcuCol++)
            {
                // Chroma offset of this luma block: 32 means 4 chroma rows down per block row and
                // 4 columns right per block column, so with 2 by 2 sampling block 3 starts at
                // chroma sample 36.
                int subBlock = mcuRow * 32;
                int subCol = tempWord = mcuCol * 4;
                for (int pixel = 0; pixel < 64; pixel++)
                {
                    // Pixels past the image edge are still stepped over but not sent.
                    if (x < width && y < height)
                    {
                        // Luma gets its 128 back, while chroma stays centred on 0 as ycbcrToRgb
                        // expects; with one component and no other scan, the chroma blocks keep
                        // their initial zeros and the image comes out grey.
                        sink.putPixel(
                            x,
                            y,
                            ycbcrToRgb(coefficients[0][currentBlock][pixel] + 128,
                                coefficients[1][0][subBlock + subCol], coefficients[2][0][subBlock
                                + subCol]));
                    }
                    x++;
                    // x starts each block at a multiple of 8, so with horizontal sampling 2 the
                    // chroma column advances every second pixel, and with 1 it advances every
                    // pixel.
                    if (x % components[1].horizontalSampling == 0)
                    {
                        subCol++;
                    }
                    // End of a pixel row in the block: back to its left edge, one line down, with
                    // the chroma column reset to the block's start.
                    if (x % 8 == 0)
                    {
                        y++;
                        x -= 8;
                        subCol = tempWord;
                        if (y % components[1].verticalSampling == 0)
                        {
                            subBlock += 8;
                        }
                    }
                }

                currentBlock++;
                // Moves to the next block to the right, back at the block's top line.
                x += 8;
                y -= 8;
            }

            // Next row of blocks: back to the MCU's left edge, 8 lines down.
            x -= components[1].horizontalSampling * 8;
            y += 8;
        }

        // Steps to the next MCU and wraps to x 0, one MCU height lower, once x reaches the width.
        // Example: with 2 by 2 sampling and width 40, MCUs start at x 0, 16 and 32, and 48 wraps.
        x += components[1].horizontalSampling * 8;
        y -= components[1].verticalSampling * 8;
        if (x >= width)
        {
            y += components[1].verticalSampling * 8;
            x = 0;
        }
    }

    /**
     * Skips the segment length and returns the 16-bit interval.
     */
    private int readRestartInterval(byte data[])
    {
        try
        {
            skipBytes(data, 2);
            return readShort(data);
        }
        catch (Exception e)
        {
        }
        return -1;
    }

    /**
     * Returns the next byte as 0..255 and refills the buffer at its end; fillBuffer pads with EOI
     * and zeros, so reads past the stream end keep returning data rather than -1.
     */
    private int readByte(byte data[])
    {
        try
        {
            if (bufferPos == this.data.length)
            {
                fillBuffer();
            }
            return data[bufferPos++] & 0xff;
        }
        catch (Exception e)
        {
        }
        return -1;
    }

    /**
     * Big-endian: the bytes 0xFF 0xD8 give 65496.
     */
    private int readShort(byte data[])
    {
        try
        {
            tempWord = readByte(data);
            tempWord <<= 8;
            lowByte = readByte(data);
            tempWord |= lowByte;
            return tempWord;
        }
        catch (Exception e)
        {
        }
        return -1;
    }

    /**
     * The length field counts its own two bytes, hence the - 2.
     */
    private void skipSegment(byte data[])
    {
        skipBytes(data, readShort(data) - 2);
    }

    private void skipBytes(byte data[], int bytes)
    {
        try
        {
            bufferPos += bytes;
            // A skip can cross refills: the overshoot past the end becomes the position in the
            // next buffer, so landing 100 bytes past the end gives position 100 after one refill.
            while (bufferPos >= this.data.length)
            {
                int newPos = bufferPos - this.data.length;
                fillBuffer();
                bufferPos = newPos;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reads each table in a DHT segment, counting bytes against the segment length, which includes
     * its own two bytes.
     */
    private void readHuffmanTables(byte data[])
    {
        int bytesRead = 0;
        int tablePresent[][] = new int[4][2];
        int tableDefined[] = new int[4];
        int segmentLength = readShort(data);
        bytesRead += 2;
        do
        {
            if (bytesRead >= segmentLength)
            {
                break;
            }
            int tableInfo = readByte(data);
            bytesRead++;
            // The low nibble is the destination id (0..3) and the high nibble the class (0 DC, 1
            // AC); any other value returns.
            int tableSlot = tableInfo & 0xf;
            int tableSelector = tableInfo >> 4;
            if (tableSlot >= tableDefined.length || tableSelector < 0 || tableSelector >= tablePresent[tableSlot].length)
            {
                return;
            }
            tableDefined[tableSlot] = 1;
            tablePresent[tableSlot][tableSelector] = 1;
            // numberOfCodes[i] symbols have codes of length i + 1, and huffmanCodes[i] lists them
            // in order.
            int numberOfCodes[] = new int[16];
            int huffmanCodes[][] = new int[16][200];
            for (int i = 0; i < 16; i++)
            {
                numberOfCodes[i] = readByte(data);
                bytesRead++;
                // More than 200 symbols of one length returns at once, leaving the rest of the
                // segment unread.
                if (numberOfCodes[i] > huffmanCodes[i].length)
                {
                    return;
                }
            }

            for (int i = 0; i < 16; i++)
            {
                for (int j = 0; j < numberOfCodes[i]; j++)
                {
                    huffmanCodes[i][j] = readByte(data);
                    bytesRead++;
                }

            }

            if (tablePresent[tableSlot][tableSelector] != 0)
            {
                buildHuffmanTable(huffmanTables[tableSlot][tableSelector], numberOfCodes, huffmanCodes);
            }
        } while (true);
    }

    /**
     * Builds a two-level lookup in which an 8-bit prefix indexes the first 256 entries. A code of
     * length L up to 8 fills 256 >> L consecutive entries with symbol | L << 8, so a 2-bit code
     * takes 64 entries; this relies on codes being assigned in increasing order. Longer codes go
     * into second-level 256-entry blocks indexed by the next 8 bits.
     */
    private void buildHuffmanTable(int tree[], int numberOfCodes[], int huffmanCodes[][])
    {
        int numberOfBits = 0x8000;
        int numberOfEntries = 256;
        int index = 0;
        for (int i = 0; i < 8; i++)
        {
            for (int j = 0; j < numberOfCodes[i]; j++)
            {
                for (int k = 0; k < numberOfEntries >> i + 1; k++)
                {
                    // More than 256 entries means the counts oversubscribe the first level, and
                    // the table is left only partly built.
                    if (index >= numberOfEntries)
                    {
                        return;
                    }
                    tree[index] = huffmanCodes[i][j] | (i + 1 << 8);
                    index++;
                }

            }

        }

        // remaining first-level entries point to the second-level tables
        int value = 1;
        for (; index < 256; index++)
        {
            // Each leftover prefix gets 0x8000 plus a block number, and block n starts at entry n
            // * 256, so the first leftover prefix points at entries 256..511.
            tree[index] = value | numberOfBits;
            value++;
        }

        index = 256;
        int offset = 0;
        for (int i = 8; i < 16; i++)
        {
            for (int j = 0; j < numberOfCodes[i]; j++)
            {
                // A code of length i + 1, from 9 to 16, covers 256 >> (i - 7) entries of its
                // block: 128 for 9 bits and 1 for 16.
                for (int k = 0; k < numberOfEntries >> i - 7; k++)
                {
                    if (index + offset >= tree.length)
                    {
                        return;
                    }
                    tree[index + offset] = huffmanCodes[i][j] | (i + 1 << 8);
                    offset++;
                }

                // Blocks fill in order, and a new block starts only once the current one holds
                // exactly 256 entries.
                if (offset < 256)
                {
                    continue;
                }
                if (offset > 256)
                {
                    return;
                }
                offset = 0;
                index += 256;
            }

        }

    }

    /**
     * Decodes one MCU: for each scan component and each of its blocks, it reads the DC difference
     * and the run-length coded AC values, dequantizes them into mcuBlock, then runs idct into
     * coefficients. It returns 0 on success, a marker value of 0xFF00 or more if a marker
     * interrupts the data, and -1 on an exception, such as a run carrying k past 63.
     */
    private int decodeScan(byte data[], int prevDc[], int bitBuffer[], int bitCount[])
    {
        try
        {
            for (int i = 0; i < componentCount; i++)
            {
                for (int j = 0; j < blocksPerMcu[i]; j++)
                {
                    for (int k = 0; k < mcuBlock.length; k++)
                    {
                        mcuBlock[k] = 0;
                    }

                    value = decodeSymbol(dcTables[i], bitBuffer, bitCount, data);
                    // Symbols are below 256, so a value of 65280 or more can only be a marker
                    // passed up from decodeSymbol.
                    if (value >= 65280)
                    {
                        return value;
                    }
                    int diff = receiveBits(data, value, bitBuffer, bitCount);
                    // The DC value is coded as a difference from the component's previous block.
                    prevDc[i] = mcuBlock[0] = prevDc[i] + diff;
                    mcuBlock[0] *= componentQuant[i][0];
                    for (int k = 1; k < 64; k++)
                    {
                        value = decodeSymbol(acTables[i], bitBuffer, bitCount, data);
                        if (value >= 65280)
                        {
                            return value;
                        }
                        // The high nibble is the count of zero coefficients skipped, and the low
                        // nibble the bit size of the next value.
                        k += value >> 4;
                        // Size 0 with run 0 ends the block; with run 15 it skips 16 zeros, 15 here
                        // and one more through the loop step.
                        if ((value & 0xf) == 0)
                        {
                            if (value >> 4 == 0)
                            {
                                break;
                            }
                            continue;
                        }
                        int coef = receiveBits(data, value & 0xf, bitBuffer, bitCount);
                        // Quantization entries are in zigzag order as read from DQT, so they are
                        // indexed by k, while the coefficient is placed through inverseZigzag.
                        mcuBlock[inverseZigzag[k]] = coef * componentQuant[i][k];
                    }

                    idct(coefficients[i][j]);
                }

            }

        }
        catch (Exception e)
        {
            return -1;
        }
        return 0;
    }

    /**
     * Decodes one Huffman symbol. bitCount is the number of unconsumed bits held in the low end of
     * bitBuffer. When fewer than 8 remain, a byte is added; the next 8 bits, bitBuffer >>
     * bitCount, index the table, and bitCount += 8 - length keeps only the unused bits. Example:
     * with bits 101 held and 0xC0 read, the index is 0xB8, and a 2-bit code leaves bitCount 9
     * holding 111000000.
     */
    private int decodeSymbol(int tree[], int bitBuffer[], int bitCount[], byte data[])
    {
        try
        {
            if (bitCount[0] < 8)
            {
                bitBuffer[0] <<= 8;
                fillBits(data);
                bitBuffer[0] |= nextByte;
            } else
            {
                bitCount[0] -= 8;
            }
            code = tree[bitBuffer[0] >> bitCount[0]] & 0xffff;
            // Bit 15 marks a code longer than 8 bits, and the low byte names the second-level
            // block to index with the next 8 bits.
            if ((code & highBitMask) != 0)
            {
                if (markerPending != 0)
                {
                    markerPending = 0;
                    return 0xff00 | markerCode;
                }
                // Drops the 8 bits already used for the first level before reading more.
                bitBuffer[0] &= wordMask >> 16 - bitCount[0];
                bitBuffer[0] <<= 8;
                fillBits(data);
                // markerPending is 9 right after a marker, so with fewer than 9 bits buffered the
                // marker is returned.
                if (bitCount[0] < markerPending)
                {
                    markerPending = 0;
                    return 0xff00 | markerCode;
                }
                bitBuffer[0] |= nextByte;
                code = tree[((code & 0xff) * 256) + (bitBuffer[0] >> bitCount[0])] & 0xffff;
                // bitCount now equals all the bits held, so the shared 8 - length step below
                // removes the code's length - 8 bits beyond the first level.
                bitCount[0] += 8;
            }
            bitCount[0] += 8 - (code >> 8);
            if (bitCount[0] < 0)
            {
                return 0;
            }
            bitBuffer[0] &= wordMask >> 16 - bitCount[0];
        }
        catch (Exception e)
        {
        }
        return code & 0xff;
    }

    /**
     * Fetches the next entropy byte into nextByte. 0xFF 0x00 is a stuffed 0xFF whose zero is
     * dropped; 0xFF followed by a nonzero byte is a marker, recorded in markerCode with
     * markerPending set, while nextByte stays 0xFF.
     */
    private void fillBits(byte data[])
    {
        nextByte = readByte(data);
        if (nextByte == 255)
        {
            markerCode = readByte(data);
            if (markerCode != 0)
            {
                markerPending = 9;
            }
        }
    }

    /**
     * Reads each table in a DQT segment into quantTables and scales it for idct.
     */
    private void readQuantTables(byte data[])
    {
        int numberOfBits[] = new int[4];
        int tableDefined[] = new int[4];
        int bytesRead = 0;
        int segmentLength = readShort(data);
        bytesRead += 2;
        do
        {
            if (bytesRead >= segmentLength)
            {
                break;
            }
            int tableInfo = readByte(data);
            bytesRead++;
            // The low nibble is the table id and the high nibble the precision: 0 for 8-bit
            // entries, 1 for 16-bit; any other value returns.
            int tableSlot = tableInfo & 0xf;
            if (tableSlot > 3)
            {
                return;
            }
            numberOfBits[tableSlot] = tableInfo >> 4;
            if (numberOfBits[tableSlot] == 0)
            {
                numberOfBits[tableSlot] = 8;
            } else
            {
                if (numberOfBits[tableSlot] != 1)
                {
                    return;
                }
                numberOfBits[tableSlot] = 16;
            }
            tableDefined[tableSlot] = 1;
            if (numberOfBits[tableSlot] == 8)
            {
                for (int i = 0; i < 64; i++)
                {
                    quantTables[tableSlot][i] = readByte(data);
                    bytesRead++;
                }

                scaleBlock(quantTables[tableSlot]);
                continue;
            }
            for (int i = 0; i < 64; i++)
            {
                quantTables[tableSlot][i] = readShort(data);
                bytesRead += 2;
            }

            scaleBlock(quantTables[tableSlot]);
        } while (true);
    }

    /**
     * Multiplies each entry, stored in zigzag order, by a factor for its natural row and one for
     * its natural column, both taken from the same eight-value list, then divides by 64. idct then
     * works on the products directly. Example: a DC entry of 16 becomes 16 * 90 * 90 >> 6 = 2025.
     */
    private void scaleBlock(int temp[])
    {
        for (int i = 0; i < 8; i++)
        {
            temp[zigzagOrder[0 + i]] *= 90;
            temp[zigzagOrder[8 + i]] *= 126;
            temp[zigzagOrder[16 + i]] *= 118;
            temp[zigzagOrder[24 + i]] *= 106;
            temp[zigzagOrder[32 + i]] *= 90;
            temp[zigzagOrder[40 + i]] *= 71;
            temp[zigzagOrder[48 + i]] *= 49;
            temp[zigzagOrder[56 + i]] *= 25;
        }

        for (int i = 0; i < 8; i++)
        {
            temp[zigzagOrder[0 + 8 * i]] *= 90;
            temp[zigzagOrder[1 + 8 * i]] *= 126;
            temp[zigzagOrder[2 + 8 * i]] *= 118;
            temp[zigzagOrder[3 + 8 * i]] *= 106;
            temp[zigzagOrder[4 + 8 * i]] *= 90;
            temp[zigzagOrder[5 + 8 * i]] *= 71;
            temp[zigzagOrder[6 + 8 * i]] *= 49;
            temp[zigzagOrder[7 + 8 * i]] *= 25;
        }

        for (int i = 0; i < 64; i++)
        {
            temp[i] >>= 6;
        }

    }

    /**
     * Reads a value bits wide and sign-extends it, where raw values below 1 << (bits - 1) are
     * negative. Example: with bits 3, raw 010 gives 2 - 8 + 1 = -5, while raw 101 gives 5; size 0
     * reads nothing and returns 0.
     */
    private int receiveBits(byte data[], int bits, int bitBuffer[], int bitCount[])
    {
        if (bits == 0)
        {
            return 0;
        }
        result = 0;
        nextByte = 0;
        bitCount[0] -= bits;
        // Adds whole bytes until enough bits are held.
        while (bitCount[0] < 0)
        {
            bitBuffer[0] <<= 8;
            fillBits(data);
            if (markerPending != 0)
            {
                markerPending = 0;
                return (0xff00 | markerCode) << 8;
            }
            bitBuffer[0] |= nextByte;
            bitCount[0] += 8;
        }
        result = bitBuffer[0] >> bitCount[0];
        bitBuffer[0] &= wordMask >> 16 - bitCount[0];
        if (result < 1 << bits - 1)
        {
            result += (-1 << bits) + 1;
        }
        return result;
    }

    /**
     * Adds the scaled chroma offsets to y, clamps each channel to 0..255 and packs the result with
     * alpha 0xff. Example: y 128, cb 0, cr 50 gives r 198, g 92, b 128, which is 0xFFC65C80.
     */
    private int ycbcrToRgb(int y, int cb, int cr)
    {
        // conversion factors are scaled by 100 to stay in integer arithmetic
        if (y < 0)
        {
            y = 0;
        }
        int r = (y * 100 + 140 * cr) / 100;
        if (r < 0)
        {
            r = 0;
        } else if (r > 255)
        {
            r = 255;
        }

        int g = (y * 100 - (34 * cb + 71 * cr)) / 100;
        if (g < 0)
        {
            g = 0;
        } else if (g > 255)
        {
            g = 255;
        }

        int b = (y * 100 + 177 * cb) / 100;
        if (b < 0)
        {
            b = 0;
        } else if (b > 255)
        {
            b = 255;
        }

        return 0xff000000 | (r << 16) + (g << 8) + b;
    }

    // fixed-point 8x8 inverse DCT: first pass into temp, second pass into block
    private void idct(int block[])
    {
        // The first pass reads entries row, row + 8, ..., row + 56 of mcuBlock and writes
        // temp[0..7][row]. The second pass reads temp[col][0..7] and writes eight consecutive
        // outputs. Each output adds 4096 and shifts right by 13, a rounded divide by 8192.
        // Example: a DC-only block with mcuBlock[0] = 20250, that is 10 times the scaled entry
        // 2025, gives 633 after the first pass and 20 for all 64 outputs.
        int temp[][] = new int[8][8];
        int outputOffset = 0;
        for (int row = 0; row < 8; row++)
        {
            int c0 = mcuBlock[0 + row];
            int c1 = mcuBlock[8 + row];
            int d23 = mcuBlock[16 + row] - mcuBlock[24 + row];
            int s23 = mcuBlock[24 + row] + mcuBlock[16 + row];
            int d47 = mcuBlock[32 + row] - mcuBlock[56 + row];
            int d56 = mcuBlock[40 + row] - mcuBlock[48 + row];
            int s56 = mcuBlock[40 + row] + mcuBlock[48 + row];
            int s47 = mcuBlock[32 + row] + mcuBlock[56 + row];
            int oddDiff = s56 - s47;
            int oddSum = s56 + s47;
            int o1 = -d47 * 480 - d56 * 192;
            int o2 = oddDiff * 384;
            int o3 = d56 * 480 - d47 * 192;
            int o4 = oddSum * 256;
            int e0 = c0 * 256;
            int e1 = c1 * 256;
            int e2 = d23 * 384;
            int e3 = s23 * 256;
            int sum01 = e0 + e1;
            int diff01 = e0 - e1;
            int diff23 = e2 - e3;
            int out0 = sum01 + e3;
            int out1 = diff01 + diff23;
            int out2 = diff01 - diff23;
            int out3 = sum01 - e3;
            int odd3 = o3 - o1 - o2 - o4;
            int odd2 = o2 - o3 + o4;
            int odd1 = o3 - o4;
            int odd0 = o4;
            temp[0][row] = out0 + odd0 + 4096 >> 13;
            temp[1][row] = out1 + odd1 + 4096 >> 13;
            temp[2][row] = out2 + odd2 + 4096 >> 13;
            temp[3][row] = out3 + odd3 + 4096 >> 13;
            temp[4][row] = out3 - odd3 + 4096 >> 13;
            temp[5][row] = out2 - odd2 + 4096 >> 13;
            temp[6][row] = out1 - odd1 + 4096 >> 13;
            temp[7][row] = out0 - odd0 + 4096 >> 13;
        }

        for (int col = 0; col < 8; col++)
        {
            int c0 = temp[col][0];
            int c1 = temp[col][1];
            int d23 = temp[col][2] - temp[col][3];
            int s23 = temp[col][3] + temp[col][2];
            int d47 = temp[col][4] - temp[col][7];
            int d56 = temp[col][5] - temp[col][6];
            int s56 = temp[col][5] + temp[col][6];
            int s47 = temp[col][4] + temp[col][7];
            int oddDiff = s56 - s47;
            int oddSum = s56 + s47;
            int o1 = -d47 * 480 - d56 * 192;
            int o2 = oddDiff * 384;
            int o3 = d56 * 480 - d47 * 192;
            int o4 = oddSum * 256;
            int e0 = c0 * 256;
            int e1 = c1 * 256;
            int e2 = d23 * 384;
            int e3 = s23 * 256;
            int sum01 = e0 + e1;
            int diff01 = e0 - e1;
            int diff23 = e2 - e3;
            int out0 = sum01 + e3;
            int out1 = diff01 + diff23;
            int out2 = diff01 - diff23;
            int out3 = sum01 - e3;
            int odd3 = o3 - o1 - o2 - o4;
            int odd2 = o2 - o3 + o4;
            int odd1 = o3 - o4;
            int odd0 = o4;
            block[outputOffset++] = out0 + odd0 + 4096 >> 13;
            block[outputOffset++] = out1 + odd1 + 4096 >> 13;
            block[outputOffset++] = out2 + odd2 + 4096 >> 13;
            block[outputOffset++] = out3 + odd3 + 4096 >> 13;
            block[outputOffset++] = out3 - odd3 + 4096 >> 13;
            block[outputOffset++] = out2 - odd2 + 4096 >> 13;
            block[outputOffset++] = out1 - odd1 + 4096 >> 13;
            block[outputOffset++] = out0 - odd0 + 4096 >> 13;
        }

    }

    /**
     * Frame-header fields of one component, stored in decode's components array at the index of
     * its id.
     */
    class ComponentInfo
    {

        public int componentId;
        public int horizontalSampling;
        public int verticalSampling;
        public int quantTableId;

        ComponentInfo()
        {
            super();
        }
    }

}
