/*
 * Tests the project's own Inflater, Checksum and ZipExtractor directly, with no emulator. Inputs
 * are either fixed zlib streams or ones made with java.util.zip.Deflater. Together they cover
 * stored, fixed-Huffman and dynamic-Huffman blocks, matches near the far end of the 32 KiB window,
 * reserved block types and cut-off input. The CRC is checked against the standard check value and
 * against java.util.zip.CRC32, and the archive cases check entry order and a failing CRC.
 */
package app.image;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.junit.Test;

/** Rules of the project's inflater, CRC-32 and in-memory unzip (pure classes, no emulator). */
public class InflaterTest {

    /**
     * Produces a zlib stream (header and Adler-32 included) by draining the deflater 4096 bytes at
     * a time until it reports finished.
     */
    static byte[] deflate(byte[] data, int level, int strategy) {
        Deflater d = new Deflater(level);
        d.setStrategy(strategy);
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            out.write(buf, 0, d.deflate(buf));
        }
        return out.toByteArray();
    }

    @Test
    public void storedBlock() throws Exception {
        // python3: zlib.compressobj(0) of "stored!"
        byte[] z = {120, 1, 1, 7, 0, -8, -1, 115, 116, 111, 114, 101, 100, 33, 11, -17, 2, -77};
        // After the two-byte zlib header, byte 1 means final block, type 0 (stored). Then LEN 7
        // and its ones' complement NLEN, the seven raw bytes, and the Adler-32.
        assertEquals("stored!", new String(Inflater.inflate(z)));
    }

    @Test
    public void fixedBlockWithBackReference() throws Exception {
        // python3: zlib.compress(b"abcabcabcabcabc", 9): one fixed-Huffman block, a literal run and a match
        byte[] z = {120, -38, 75, 76, 74, 78, 68, 66, 0, 45, -11, 5, -65};
        // Bits 1 and 2 of the first block byte are BTYPE: 75 >> 1 = 37, and 37 & 3 = 1, which is
        // fixed Huffman.
        assertEquals(1, (z[2] >> 1) & 3);
        assertEquals("abcabcabcabcabc", new String(Inflater.inflate(z)));
    }

    @Test
    public void dynamicBlocksAndFarMatchesInTheWindow() throws Exception {
        // 30000 random bytes twice: the second half is matches 30000 back, near the end of the 32 KiB window
        byte[] data = new byte[60000];
        new Random(7).nextBytes(data);
        System.arraycopy(data, 0, data, 30000, 30000);
        // Text-like bytes at the start skew the symbol frequencies, so the encoder picks a dynamic
        // Huffman block (type 2).
        for (int i = 0; i < 3000; i++) {
            data[i] = (byte) "skewed text ".charAt(i % 12);
        }
        byte[] z = deflate(data, 9, Deflater.DEFAULT_STRATEGY);
        assertEquals(2, (z[2] >> 1) & 3);
        assertArrayEquals(data, Inflater.inflate(z));
        // HUFFMAN_ONLY emits literals only, which tests dynamic codes without any back-references.
        byte[] huffmanOnly = deflate(data, 9, Deflater.HUFFMAN_ONLY);
        assertArrayEquals(data, Inflater.inflate(huffmanOnly));
    }

    @Test(expected = InflateException.class)
    public void reservedBlockTypeIsAnError() throws Exception {
        // Byte 7 sets the final bit and BTYPE 11, the reserved block type.
        Inflater.inflate(new byte[] {120, 1, 7, 0});
    }

    @Test(expected = InflateException.class)
    public void truncatedInputIsAnError() throws Exception {
        byte[] z = deflate("truncated truncated truncated".getBytes(), 9, Deflater.DEFAULT_STRATEGY);
        // Dropping the last 8 bytes removes the Adler-32 and part of the compressed data, so the
        // stream ends before its end-of-block.
        byte[] cut = new byte[z.length - 8];
        System.arraycopy(z, 0, cut, 0, cut.length);
        Inflater.inflate(cut);
    }

    @Test
    public void checksumIsCrc32() {
        // "123456789" is the standard CRC check input, whose CRC-32 is 0xCBF43926.
        byte[] data = "123456789".getBytes();
        Checksum c = new Checksum();
        c.update(data);
        assertEquals(0xCBF43926L, c.getValue());
        // After reset, an offset-and-length update must match the JDK's CRC32 over the same 4
        // bytes.
        c.reset();
        c.update(data, 0, 4);
        CRC32 jdk = new CRC32();
        jdk.update(data, 0, 4);
        assertEquals(jdk.getValue(), c.getValue());
    }

    @Test
    public void extractStoredAndDeflatedEntriesInOrder() throws Exception {
        Vector v = ZipExtractor.extract(FilesJobTest.zip(false));
        assertEquals(2, v.size());
        // Entries come back in archive order: the deflated entry first, then the stored one.
        assertEquals("deflated deflated deflated", new String((byte[]) v.elementAt(0)));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) v.elementAt(1));
    }

    @Test(expected = InflateException.class)
    public void extractChecksTheCrc() throws Exception {
        ZipExtractor.extract(FilesJobTest.zip(true));
    }
}
