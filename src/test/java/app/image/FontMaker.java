/*
 * Writes one SWF file for each font named after the first argument. Each file holds a single
 * DefineFont2 tag with 159 glyphs: for every character, the Java2D outline at size 1024 is turned
 * into SWF shape records, and the advance, the bounds and the font's line metrics are added as
 * layout. bits, flush and rect append to the shared stream out through the bit buffer acc/nacc,
 * while u16 writes whole bytes to it. out is replaced for each glyph shape, for the tag and for
 * the file, so flush must run before bytes are written directly or out is swapped.
 */
package app.image;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.PathIterator;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Generator of the font resources (run once, not a test):
 * java src/test/java/app/image/FontMaker.java src/main/resources/app/image/ DejaVuSans.ttf DejaVuSerif.ttf
 * writes 0.swf, 1.swf, ...: an FWS file holding one DefineFont2 (1024 units a em, advances rounded to
 * 20) of the glyphs the text needs: ASCII 32-126 and the Cyrillic letters U+0410-U+044F.
 */
public class FontMaker {
    /**
     * out is where bits, flush and rect write; acc holds the pending bits (most significant first)
     * and nacc counts them, 0 to 7.
     */
    static ByteArrayOutputStream out;
    static int acc, nacc;

    /**
     * Writes the low n bits of v, highest first; a negative v gives its two's-complement low bits,
     * which is how signed SWF fields are stored.
     */
    static void bits(int n, int v) {
        for (int i = n - 1; i >= 0; i--) {
            acc = acc << 1 | (v >>> i) & 1;
            if (++nacc == 8) { out.write(acc); acc = 0; nacc = 0; }
        }
    }

    /**
     * Pads with zero bits up to the next byte boundary.
     */
    static void flush() { if (nacc > 0) bits(8 - nacc, 0); }

    /**
     * Returns the fewest signed bits, at least 2, that hold every value: 3 needs 3 bits (-4..3),
     * while 4 or -8 need 4 bits (-8..7).
     */
    static int size(int... vs) {
        int n = 2;
        for (int v : vs) while (v >= (1 << (n - 1)) || v < -(1 << (n - 1))) n++;
        return n;
    }

    /**
     * Little-endian; OutputStream.write keeps only the low 8 bits of each argument.
     */
    static void u16(ByteArrayOutputStream o, int v) { o.write(v); o.write(v >> 8); }

    /**
     * SWF RECT: a 5-bit field width, then xmin, xmax, ymin and ymax, padded to a byte.
     */
    static void rect(Rectangle r) {
        int n = size(r.x, r.x + r.width, r.y, r.y + r.height);
        bits(5, n); bits(n, r.x); bits(n, r.x + r.width); bits(n, r.y); bits(n, r.y + r.height); flush();
    }

    public static void main(String[] args) throws Exception {
        StringBuffer chars = new StringBuffer();
        // 95 ASCII characters plus 64 Cyrillic letters give n = 159.
        for (char c = 32; c < 127; c++) chars.append(c);
        for (char c = 0x410; c < 0x450; c++) chars.append(c);
        int n = chars.length();
        // args[0] is the output prefix, and the fonts are read from a fixed DejaVu folder; file f
        // is named by f - 1, so the first font becomes 0.swf.
        for (int f = 1; f < args.length; f++) {
            Font font = Font.createFont(Font.TRUETYPE_FONT,
                    new File("/usr/share/fonts/truetype/dejavu/" + args[f])).deriveFont(1024f);
            FontRenderContext frc = new FontRenderContext(null, false, false);
            byte[][] shapes = new byte[n][];
            int[] adv = new int[n];
            Rectangle[] bounds = new Rectangle[n];
            for (int g = 0; g < n; g++) {
                GlyphVector gv = font.createGlyphVector(frc, chars.substring(g, g + 1));
                // Rounds to the nearest multiple of 20: an advance of 633.4 gives 31.67, then 32,
                // then 640.
                adv[g] = Math.round(gv.getGlyphMetrics(0).getAdvance() / 20) * 20;
                bounds[g] = gv.getOutline().getBounds();
                out = new ByteArrayOutputStream();
                // Shape header: one fill-style index bit and no line-style bits.
                bits(4, 1); bits(4, 0);
                double[] p = new double[6];
                int x = 0, y = 0, sx = 0, sy = 0;
                boolean first = true;
                for (PathIterator it = gv.getOutline().getPathIterator(null); !it.isDone(); it.next()) {
                    int type = it.currentSegment(p);
                    int ax = (int) Math.round(p[0]), ay = (int) Math.round(p[1]);
                    // A close becomes a straight edge back to the start of the subpath; if the pen
                    // is already there, it is dropped by the zero-length check below.
                    if (type == PathIterator.SEG_CLOSE) { ax = sx; ay = sy; type = PathIterator.SEG_LINETO; }
                    if (type == PathIterator.SEG_MOVETO) {
                        int m = size(ax, ay);
                        // StyleChangeRecord flags: 3 sets FillStyle0 and MoveTo for the first
                        // subpath, 1 only moves. The move is absolute and carries its own width.
                        bits(6, first ? 3 : 1); bits(5, m); bits(m, ax); bits(m, ay);
                        // The FillStyle0 index, one bit wide, is set to fill style 1.
                        if (first) bits(1, 1);
                        first = false; sx = ax; sy = ay;
                    } else if (type == PathIterator.SEG_LINETO) {
                        if (ax == x && ay == y) continue;
                        int m = size(ax - x, ay - y);
                        // Straight edge: type bits 11, width minus 2, the general-line flag, then
                        // dx and dy from the current point.
                        bits(2, 3); bits(4, m - 2); bits(1, 1); bits(m, ax - x); bits(m, ay - y);
                    } else if (type == PathIterator.SEG_QUADTO) {
                        int bx = (int) Math.round(p[2]), by = (int) Math.round(p[3]);
                        // Curved edge: type bits 10, then the control point relative to the pen
                        // and the anchor relative to the control point.
                        int m = size(ax - x, ay - y, bx - ax, by - ay);
                        bits(2, 2); bits(4, m - 2);
                        bits(m, ax - x); bits(m, ay - y); bits(m, bx - ax); bits(m, by - ay);
                        ax = bx; ay = by;
                    } else throw new Exception("cubic outline");
                    x = ax; y = ay;
                }
                // Six zero bits make the EndShapeRecord.
                bits(6, 0); flush();
                shapes[g] = out.toByteArray();
            }
            // Offset table size with 16-bit entries plus all shapes: 159 glyphs need (159 + 1) * 2
            // = 320 bytes of table; more than 0xffff in total switches to 32-bit offsets.
            int total = (n + 1) * 2;
            for (int g = 0; g < n; g++) total += shapes[g].length;
            boolean wide = total > 0xffff;
            out = new ByteArrayOutputStream();
            String name = font.getFamily();
            // Font id 1.
            u16(out, 1);
            // 0x80 marks layout and 0x04 wide codes; 0x08 adds wide offsets.
            out.write(0x84 | (wide ? 8 : 0));
            out.write(0);
            out.write(name.length());
            out.write(name.getBytes("UTF-8"));
            u16(out, n);
            // Offsets count from the start of the offset table; its n + 1 entries end with the
            // offset of the code table.
            int offset = (n + 1) * (wide ? 4 : 2);
            for (int g = 0; g <= n; g++) {
                u16(out, offset);
                if (wide) u16(out, offset >> 16);
                if (g < n) offset += shapes[g].length;
            }
            for (int g = 0; g < n; g++) out.write(shapes[g]);
            for (int g = 0; g < n; g++) u16(out, chars.charAt(g));
            java.awt.font.LineMetrics lm = font.getLineMetrics(chars.toString(), frc);
            // Layout: ascent, descent and leading, then the advances, then the bounds, then a
            // kerning count of zero.
            u16(out, Math.round(lm.getAscent()));
            u16(out, Math.round(lm.getDescent()));
            u16(out, Math.round(lm.getLeading()));
            for (int g = 0; g < n; g++) u16(out, adv[g]);
            for (int g = 0; g < n; g++) rect(bounds[g]);
            u16(out, 0);
            byte[] tag = out.toByteArray();
            out = new ByteArrayOutputStream();
            out.write(new byte[]{'F', 'W', 'S', 6});
            // Header 8, frame-size RECT 1 (Nbits 0), frame rate and count 4, long tag header 6,
            // the tag itself, and the End tag 2.
            int length = 8 + 1 + 4 + 6 + tag.length + 2;
            u16(out, length); u16(out, length >> 16);
            bits(5, 0); flush();
            // Frame rate 12 in 8.8 fixed point, and one frame.
            u16(out, 12 << 8); u16(out, 1);
            // Long tag header: code 48 shifted by 6, with the length field 0x3f followed by a
            // 32-bit length.
            u16(out, 48 << 6 | 0x3f); u16(out, tag.length); u16(out, tag.length >> 16);
            out.write(tag);
            u16(out, 0);
            FileOutputStream fos = new FileOutputStream(args[0] + (f - 1) + ".swf");
            out.writeTo(fos);
            fos.close();
        }
    }
}
