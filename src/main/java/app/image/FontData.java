/*
 * Loads a font SWF resource whole, walks its tags to the first DefineFont2, and records the font
 * name plus one Glyph per entry with its code, advance and outline byte offset. The constructor,
 * the readers and every Glyph share a single bit cursor, pos. addTo resets pos to its own offset
 * before walking the shape records, so two outlines must not be replayed at the same time.
 */
package app.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The font of a font SWF resource (an uncompressed SWF): name, glyph codes, advances and outlines of
 * its first DefineFont2 tag. Outlines are kept as the tag's bytes and replayed into a glyph sink.
 */
class FontData {
    private String name;
    private Vector entries = new Vector();
    private byte[] data;
    private int pos;

    protected static FontData loadFont(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer, 0, buffer.length)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new FontData(bytes.toByteArray());
    }

    private FontData(byte[] data) throws IOException {
        this.data = data;
        // Only an uncompressed SWF, whose signature starts with F, is accepted.
        if (data[0] != 'F') {
            throw new IOException();
        }
        // header: signature, version, length, then the frame RECT, rate and count
        pos = 64;
        // The RECT is a 5-bit size followed by four fields of that size, padded to a byte, and the
        // rate and count add 32 bits. With a size of 15: (64 + 5 + 60 + 7) / 8 * 8 + 32 = 168.
        pos = (pos + 5 + bits(5) * 4 + 7) / 8 * 8 + 32;
        int code;
        // The tag header holds the type in its top ten bits and the length in its low six, where
        // 0x3f means a 32-bit length follows. The loop stops at type 48 with pos just past the
        // short header.
        while ((code = number(16)) >> 6 != 48) {
            int length = code & 0x3f;
            if (length == 0x3f) {
                length = number(32);
            }
            // An End tag before any font means the resource has none, and it is rejected.
            if (code == 0) {
                throw new IOException();
            }
            pos += length * 8;
        }
        // The long length of the font tag itself was never read, so it is skipped here.
        if ((code & 0x3f) == 0x3f) {
            pos += 32;
        }
        // Skips the font id here, and the language byte after the flags.
        pos += 16;
        int flags = number(8);
        pos += 8;
        int length = number(8);
        name = new String(data, pos / 8, length);
        pos += length * 8;
        int count = number(16);
        int table = pos / 8;
        int offsetBits = (flags & 8) != 0 ? 32 : 16;
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            // Offsets count from the start of the offset table and are stored as absolute byte
            // positions.
            offsets[i] = table + number(offsetBits);
        }
        // The code-table offset follows the glyph offsets, and pos jumps there.
        pos = (table + number(offsetBits)) * 8;
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = number((flags & 4) != 0 ? 16 : 8);
        }
        // Skips ascent, descent and leading, 16 bits each, to reach the advance table.
        pos += 48;
        for (int i = 0; i < count; i++) {
            // Advances are read only when flag 0x80 is set, as signed 16-bit values divided by 20.
            // Otherwise they are 0 and nothing is read.
            entries.addElement(new Glyph(codes[i], (flags & 0x80) != 0 ? (short) number(16) / 20 : 0, offsets[i]));
        }
    }

    protected String getName() {
        return name;
    }

    protected Vector getEntries() {
        return entries;
    }

    // Reads a byte-aligned little-endian field of n bits
    private int number(int n) {
        int value = 0;
        for (int i = 0; i < n; i += 8, pos += 8) {
            value |= (data[pos / 8] & 0xff) << i;
        }
        return value;
    }

    // Reads n bits, most significant first
    private int bits(int n) {
        int value = 0;
        for (int i = 0; i < n; i++, pos++) {
            value = value << 1 | (data[pos / 8] >> (7 - pos % 8)) & 1;
        }
        return value;
    }

    private int signedBits(int n) {
        // Sign-extends the value: the five bits 11111 give 31, and shifting up 27 and back gives
        // -1.
        return bits(n) << (32 - n) >> (32 - n);
    }

    class Glyph {
        private int code;
        private int advance;
        private int offset;

        Glyph(int code, int advance, int offset) {
            this.code = code;
            this.advance = advance;
            this.offset = offset;
        }

        protected int getCode() {
            return code;
        }

        protected int getAdvance() {
            return advance;
        }

        // Replays the outline: moves are absolute, edges relative, in 1024 units a em.
        protected void addTo(Frames sink) throws IOException {
            pos = offset * 8;
            int fillBits = bits(4);
            int lineBits = bits(4);
            while (true) {
                if (bits(1) == 0) {
                    int flags = bits(5);
                    if (flags == 0) {
                        break;
                    }
                    if ((flags & 1) != 0) {
                        int n = bits(5);
                        int x = signedBits(n);
                        sink.moveTo(x, signedBits(n));
                    }
                    // Style indexes are skipped using the bit counts read at the start of the
                    // shape.
                    pos += ((flags >> 1 & 1) + (flags >> 2 & 1)) * fillBits + (flags >> 3 & 1) * lineBits;
                } else if (bits(1) == 1) {
                    // Edge deltas use the stored size plus 2 bits.
                    int n = bits(4) + 2;
                    int dx = 0;
                    int dy = 0;
                    if (bits(1) == 1) {
                        dx = signedBits(n);
                        dy = signedBits(n);
                    } else if (bits(1) == 1) {
                        dy = signedBits(n);
                    } else {
                        dx = signedBits(n);
                    }
                    sink.lineTo(dx, dy);
                } else {
                    int n = bits(4) + 2;
                    int cx = signedBits(n);
                    int cy = signedBits(n);
                    int ax = signedBits(n);
                    sink.curveTo(cx, cy, ax, signedBits(n));
                }
            }
            sink.done();
        }
    }
}
