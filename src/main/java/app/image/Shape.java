package app.image;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A shape character (DefineShape, DefineShape2, DefineShape3): its fill and line styles and its
 * edges in twips. paint draws the fills into a raster; write puts the shape back into a movie.
 */
public class Shape extends Resource {

    /** The tag type it was read from: 2, 22 or 32 (colours with alpha). */
    protected int type;
    /** minX, minY, maxX, maxY in twips */
    protected int[] bounds;
    /** Fill styles (ColorFill, ImageFill, GradientFill) and LineStyles; style n is element n - 1. */
    protected Vector fills = new Vector(), lines = new Vector();
    /** Edges as int[] {fill0, fill1, line, x0, y0, x1, y1} or, for a curve, with cx, cy appended. */
    protected Vector edges = new Vector();

    /**
     * Reads a DefineShape 1-3 tag body (id included); bitmap fills take their bitmaps from entries.
     */
    public Shape(int type, byte[] body, Hashtable entries) throws IOException {
        DataInput in = new DataInput(body);
        this.type = type;
        // The body starts with the character id, which stays the file id (see Resource).
        id = in.readUnsignedShort();
        FrameSizeReader r = new FrameSizeReader(in);
        bounds = new int[] {r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY()};
        readStyles(in, entries);
        // These are the bit widths of the style numbers in shape records; a new style block
        // replaces them.
        int fillBits = (int) in.readUBits(4), lineBits = (int) in.readUBits(4);
        int fill0 = 0, fill1 = 0, line = 0, x = 0, y = 0, fillBase = 0, lineBase = 0;
        while (true) {
            // Type bit 0 marks a style-change record; all five flags clear ends the shape.
            if (in.readUBits(1) == 0) {
                int flags = (int) in.readUBits(5);
                if (flags == 0) {
                    break;
                }
                // A move sets the pen to absolute coordinates, n bits each.
                if ((flags & 1) != 0) {
                    int n = (int) in.readUBits(5);
                    x = in.readSBits(n);
                    y = in.readSBits(n);
                }
                // style numbers count in the style arrays read last (a record's own new arrays included)
                int f0 = (flags & 2) != 0 ? (int) in.readUBits(fillBits) : -1;
                int f1 = (flags & 4) != 0 ? (int) in.readUBits(fillBits) : -1;
                int l = (flags & 8) != 0 ? (int) in.readUBits(lineBits) : -1;
                // New arrays are appended after the old ones, so edges read earlier keep their
                // numbers; readStyles also byte-aligns first.
                if ((flags & 16) != 0) {
                    fillBase = fills.size();
                    lineBase = lines.size();
                    readStyles(in, entries);
                    fillBits = (int) in.readUBits(4);
                    lineBits = (int) in.readUBits(4);
                }
                // -1 keeps the current style and 0 means none; for example, with 3 fills already
                // read, fill 2 of a new array becomes 5.
                fill0 = f0 < 0 ? fill0 : f0 == 0 ? 0 : fillBase + f0;
                fill1 = f1 < 0 ? fill1 : f1 == 0 ? 0 : fillBase + f1;
                line = l < 0 ? line : l == 0 ? 0 : lineBase + l;
            } else if (in.readUBits(1) == 1) {
                // Each delta has the 4-bit count plus 2 bits.
                int n = (int) in.readUBits(4) + 2, dx = 0, dy = 0;
                // A general line has both deltas; otherwise one bit picks vertical (1) or
                // horizontal (0).
                if (in.readUBits(1) == 1) {
                    dx = in.readSBits(n);
                    dy = in.readSBits(n);
                } else if (in.readUBits(1) == 1) {
                    dy = in.readSBits(n);
                } else {
                    dx = in.readSBits(n);
                }
                // Array elements are evaluated left to right, so the start x, y are stored before
                // += moves them to the end point.
                edges.addElement(new int[] {fill0, fill1, line, x, y, x += dx, y += dy});
            } else {
                int n = (int) in.readUBits(4) + 2;
                // Deltas are relative: the control point from the current point, the end point
                // from the control point.
                int cx = x + in.readSBits(n), cy = y + in.readSBits(n);
                edges.addElement(new int[] {fill0, fill1, line, x, y, x = cx + in.readSBits(n), y = cy + in.readSBits(n), cx, cy});
            }
        }
    }

    /**
     * Reads a fill style array and a line style array and appends them to fills and lines.
     */
    private void readStyles(DataInput in, Hashtable entries) throws IOException {
        in.alignBits();
        int n = in.readUnsignedByte();
        // The 0xff extended count applies to fills only from DefineShape2 on.
        if (n == 255 && type > 2) {
            n = in.readUnsignedShort();
        }
        for (; n > 0; n--) {
            int kind = in.readUnsignedByte();
            if (kind == 0) {
                fills.addElement(new ColorFill(readColor(in)));
            } else if (kind < 0x40) {
                // 0x10 linear, 0x12 radial gradient
                Style matrix = new Style(in);
                // Only the low 4 bits of this byte count the gradient records.
                int count = in.readUnsignedByte() & 15;
                int[] ratios = new int[count];
                Item2[] colors = new Item2[count];
                for (int i = 0; i < count; i++) {
                    ratios[i] = in.readUnsignedByte();
                    colors[i] = readColor(in);
                }
                // Any kind below 0x40 other than 0x12 is taken as linear.
                fills.addElement(new GradientFill(new PaintSource.GradientSource(colors, ratios, kind == 0x12), matrix));
            } else {
                // 0x40..0x43 bitmap, odd kinds clipped
                Object bitmap = entries.get(new Integer(in.readUnsignedShort()));
                // An id that names no bitmap in entries gives a null image; paint skips that fill,
                // and write gives it bitmap id 65535.
                fills.addElement(new ImageFill(bitmap instanceof PaintSource ? (PaintSource) bitmap : null, new Style(in), (kind & 1) != 0));
            }
        }
        n = in.readUnsignedByte();
        if (n == 255) {
            n = in.readUnsignedShort();
        }
        for (; n > 0; n--) {
            lines.addElement(new LineStyle(in.readUnsignedShort(), readColor(in)));
        }
    }

    private Item2 readColor(DataInput in) throws IOException {
        // Only DefineShape3 colours carry alpha.
        return type == 32 ? new AlphaColor(in) : new Item2(in);
    }

    /**
     * minX, minY, maxX, maxY in pixels.
     */
    public double[] getBounds() {
        // There are 20 twips to a pixel; for example, 200 twips gives 10.0.
        return new double[] {bounds[0] / 20.0, bounds[1] / 20.0, bounds[2] / 20.0, bounds[3] / 20.0};
    }

    /**
     * Draws the fills into target (width x height, row-major ARGB) through device (twips to
     * pixels). Each fill style is filled by the even-odd rule over the edges that have it on one
     * side only; curves are cut into 8 straight pieces. Lines are drawn 1 pixel wide on top.
     */
    void paint(int[] target, int width, int height, AffineTransform device) {
        // Passes 1 to fills.size() each fill one style; the extra last pass draws the lines, so
        // they end up on top.
        for (int f = 1; f <= fills.size() + 1; f++) {
            Vector segments = new Vector();
            Vector colors = new Vector();
            for (int i = 0; i < edges.size(); i++) {
                int[] e = (int[]) edges.elementAt(i);
                // An edge with the same fill on both sides cancels out of that fill's boundary, so
                // it is left out.
                if (f <= fills.size() ? (e[0] == f) != (e[1] == f) : e[2] != 0) {
                    addSegments(segments, e, device);
                    // There is one colour entry per segment: null for fills, and the edge's line
                    // style for lines.
                    while (colors.size() < segments.size()) {
                        colors.addElement(f <= fills.size() ? null : lines.elementAt(e[2] - 1));
                    }
                }
            }
            if (f > fills.size()) {
                drawLines(segments, colors, target, width, height);
            } else if (!(fills.elementAt(f - 1) instanceof ImageFill) || ((ImageFill) fills.elementAt(f - 1)).image != null) {
                Object style = fills.elementAt(f - 1);
                // app.image.GradientFill is the package's filler class, not the nested
                // GradientFill; gradient fills take this branch too, since they extend ImageFill.
                Filler filler = style instanceof ImageFill ? (Filler) new app.image.GradientFill((ImageFill) style) : new SolidLineFiller((ColorFill) style);
                filler.applyTransform(device);
                fillEvenOdd(segments, filler, target, width, height);
            }
        }
    }

    /**
     * Adds the edge to segments as double[] {x0, y0, x1, y1} pieces in device pixels; a curve
     * gives 8 pieces, a straight edge one. Each piece is added with the edge's line count.
     */
    private static void addSegments(Vector segments, int[] e, AffineTransform device) {
        boolean curve = e.length > 7;
        // A straight edge is passed as a curve whose control point is its start.
        PathIterator it = new QuadPathIterator(new QuadCurve(e[3], e[4], curve ? e[7] : e[3], curve ? e[8] : e[4], e[5], e[6]), device);
        double[] p = new double[4];
        // The first segment gives the start in device pixels; the second gives the transformed
        // control point and end point.
        it.currentSegment(p);
        double x0 = p[0], y0 = p[1], x = x0, y = y0;
        it.next();
        it.currentSegment(p);
        int n = curve ? 8 : 1;
        // Points come from the quadratic Bernstein form at t = 1/n to 1; for a straight edge, n =
        // 1 and t = 1 gives just the end point.
        for (int k = 1; k <= n; k++) {
            double t = (double) k / n, s = 1 - t;
            double[] segment = {x, y, s * s * x0 + 2 * s * t * p[0] + t * t * p[2], s * s * y0 + 2 * s * t * p[1] + t * t * p[3]};
            segments.addElement(segment);
            x = segment[2];
            y = segment[3];
        }
    }

    /**
     * Fills, row by row at the pixel centres, the spans between the 1st and 2nd, 3rd and 4th, ...
     * crossings of the segments.
     */
    static void fillEvenOdd(Vector segments, Filler filler, int[] target, int width, int height) {
        double[] xs = new double[segments.size()];
        for (int y = 0; y < height; y++) {
            // Rows are sampled at pixel centres.
            double c = y + 0.5;
            int n = 0;
            for (int i = 0; i < segments.size(); i++) {
                double[] s = (double[]) segments.elementAt(i);
                // This half-open test counts a shared vertex once, and it never counts a
                // horizontal segment, so the division below never divides by zero.
                if ((s[1] <= c) != (s[3] <= c)) {
                    double x = s[0] + (c - s[1]) * (s[2] - s[0]) / (s[3] - s[1]);
                    int j = n++;
                    // Insertion sort keeps the crossings in ascending order.
                    for (; j > 0 && xs[j - 1] > x; j--) {
                        xs[j] = xs[j - 1];
                    }
                    xs[j] = x;
                }
            }
            // An unpaired last crossing is ignored.
            for (int i = 0; i + 1 < n; i += 2) {
                // Pixel x is filled when its centre x + 0.5 lies between the two crossings; for
                // example, 2.3 and 5.7 fill pixels 2 to 5.
                int a = Math.max(0, (int) Math.ceil(xs[i] - 0.5)), b = Math.min(width, (int) Math.ceil(xs[i + 1] - 0.5));
                if (a < b) {
                    filler.fillSpan(y * width, a, y, b - a, target);
                }
            }
        }
    }

    /**
     * Draws each segment 1 pixel wide in the colour of its line style.
     */
    private static void drawLines(Vector segments, Vector styles, int[] target, int width, int height) {
        for (int i = 0; i < segments.size(); i++) {
            double[] s = (double[]) segments.elementAt(i);
            int color = ColorUtil.toArgb(((LineStyle) styles.elementAt(i)).getColor(), null);
            // One step per pixel along the longer axis; for example, from (0,0) to (10,3), n is 11
            // and 12 points are plotted.
            int n = (int) Math.max(Math.abs(s[2] - s[0]), Math.abs(s[3] - s[1])) + 1;
            for (int k = 0; k <= n; k++) {
                int x = (int) (s[0] + (s[2] - s[0]) * k / n), y = (int) (s[1] + (s[3] - s[1]) * k / n);
                if (x >= 0 && y >= 0 && x < width && y < height) {
                    target[y * width + x] = color;
                }
            }
        }
    }

    /**
     * Writes the bitmaps its fills use, then the shape (same tag type) with all its styles in one
     * array, moving the pen only where an edge does not start where the last one ended.
     */
    protected int write(Context ctx, RemoteSession s1, RemoteSession s2) throws IOException {
        // Bitmaps are defined before the shape tag so the tag can refer to their new ids; the
        // array is indexed like fills.
        int[] bitmaps = new int[fills.size()];
        for (int i = 0; i < fills.size(); i++) {
            Object f = fills.elementAt(i);
            // Gradient fills are ImageFills too, but they have no bitmap to define.
            if (f instanceof ImageFill && !(f instanceof GradientFill)) {
                bitmaps[i] = ((ImageFill) f).image == null ? 65535 : ((ImageFill) f).image.define(ctx, s1, s2);
            }
        }
        int id = assignId(ctx);
        FrameSizeReader r = new FrameSizeReader(bounds[0], bounds[1], bounds[2], bounds[3]);
        // The tag type that was read is kept, so colours are written with alpha only for type 32.
        Handle h = type == 32 ? s2.defineShape3(id, r) : type == 22 ? s2.defineShape2(id, r) : s2.defineShape(id, r);
        // All styles go out in stored order as one array, so the edge style numbers, already
        // offset by fillBase and lineBase, still match.
        for (int i = 0; i < fills.size(); i++) {
            Object f = fills.elementAt(i);
            if (f instanceof GradientFill) {
                GradientFill g = (GradientFill) f;
                h.defineGradient(g.matrix, g.getRatios(), g.getColors(), g.isRadial());
            } else if (f instanceof ImageFill) {
                h.defineBitmapFill(bitmaps[i], ((ImageFill) f).matrix, ((ImageFill) f).clipped);
            } else {
                h.defineFillStyle(((ColorFill) f).getColor());
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            LineStyle l = (LineStyle) lines.elementAt(i);
            h.defineLineStyle(l.width, l.color);
        }
        // The pen starts at 0,0 with no styles selected, as the reader does.
        int fill0 = 0, fill1 = 0, line = 0, x = 0, y = 0;
        for (int i = 0; i < edges.size(); i++) {
            int[] e = (int[]) edges.elementAt(i);
            if (e[0] != fill0) {
                h.selectFillStyle0(fill0 = e[0]);
            }
            if (e[1] != fill1) {
                h.selectFillStyle1(fill1 = e[1]);
            }
            if (e[2] != line) {
                h.selectLineStyle(line = e[2]);
            }
            // A move is written only where this edge does not start at the last end point.
            if (e[3] != x || e[4] != y) {
                h.moveTo(e[3], e[4]);
            }
            if (e.length > 7) {
                // Curve deltas are the control point from the start and the end point from the
                // control point, matching how they are read.
                h.curveTo(e[7] - e[3], e[8] - e[4], e[5] - e[7], e[6] - e[8]);
            } else {
                h.lineTo(e[5] - e[3], e[6] - e[4]);
            }
            x = e[5];
            y = e[6];
        }
        h.done();
        return id;
    }

    /** A fill or line style. */
    public abstract static class ShapeElement {
    }

    public static class ColorFill extends ShapeElement {

        protected Item2 color;

        public ColorFill(Item2 color) {
            this.color = color;
        }

        public Item2 getColor() {
            return color;
        }
    }

    /**
     * A bitmap fill: the bitmap, the matrix from bitmap pixels to twips, clipped or repeated.
     */
    public static class ImageFill extends ShapeElement {

        protected PaintSource image;
        protected Style matrix;
        protected boolean clipped;

        public ImageFill(PaintSource image, Style matrix, boolean clipped) {
            this.image = image;
            this.matrix = matrix;
            this.clipped = clipped;
        }

        public Object getImage() {
            return image;
        }

        public PaintSource getPaintSource() {
            return image;
        }

        /** The matrix the renderer maps its raster with (see GradientFill). */
        public Style getRasterMatrix() {
            return matrix;
        }

        /** The matrix, as the shape writer's bitmap style takes it. */
        public Style getMatrix() {
            return matrix;
        }

        /** Clipped, as the shape writer's bitmap style takes it. */
        public boolean isClipped() {
            return clipped;
        }
    }

    /**
     * A linear or radial gradient fill: its colours and the matrix from the gradient square
     * (-16384..16384) to twips.
     */
    public static class GradientFill extends ImageFill {

        public GradientFill(PaintSource.GradientSource source, Style matrix) {
            super(source, matrix, false);
        }

        public boolean isRadial() {
            return ((PaintSource.GradientSource) image).radial;
        }

        public Item2[] getColors() {
            return ((PaintSource.GradientSource) image).colors;
        }

        public int[] getRatios() {
            return ((PaintSource.GradientSource) image).ratios;
        }

        public Style getMatrix() {
            return matrix;
        }

        /**
         * The matrix composed with the map from GradientRaster columns/rows (20 units each) to
         * gradient units: column 0 is -32768, column SIZE is 32768.
         */
        public Style getRasterMatrix() {
            // Raster point (u, v) maps where matrix maps (u*k - 32768, v*k - 32768); the
            // translation folds in the -32768 offsets.
            double k = 65536.0 / GradientRaster.SIZE, a = matrix.getScaleX(), b = matrix.getRotateSkew0();
            double c = matrix.getRotateSkew1(), d = matrix.getScaleY();
            return new Style(a * k, d * k, b * k, c * k, matrix.getTranslateX() - 32768 * (a + c), matrix.getTranslateY() - 32768 * (b + d));
        }
    }

    public static class LineStyle extends ShapeElement {

        protected int width;
        protected Item2 color;

        public LineStyle(int width, Item2 color) {
            this.width = width;
            this.color = color;
        }

        public int getWidth() {
            return width;
        }

        public Item2 getColor() {
            return color;
        }
    }
}
