/*
 * Renders a titled page of text as an SWF movie written to the given stream. write collects every
 * character it may draw, embeds a font holding only the glyphs the font has for those characters,
 * then wraps the text into pages with TextWrapper. It defines a page background shape, a header
 * name text and one text sprite per page. For more than one page it also adds a page counter, an
 * arrow shape, a key button and one stopped frame per page. The width, height and fontSize fields
 * are scaled by 20 in the constructor, and every helper works in those scaled units.
 */
package app.image;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each instance renders one page set; the inherited name is used as the header title and is
 * replaced by its truncated form inside write.
 */
class PageRenderer extends FileWriteThread {
    /**
     * Width and height are the constructor's size values multiplied by 20.
     */
    private int width;
    private int height;
    private String path;
    /**
     * Also multiplied by 20; this value serves as the line height, the header height and the glyph
     * scale input.
     */
    private int fontSize;
    private Item2 backgroundColor;
    private Item2 headerTextColor;
    private Item2 headerColor;
    private Item2 textColor;
    private Item2 pageColor;
    private String text;

    /**
     * size needs at least two entries and each RGB array at least three, because the constructor
     * reads those indices directly.
     */
    protected PageRenderer(int[] size, String path, int fontSize, int[] backgroundRgb, String name,
                           int[] headerTextRgb, int[] headerRgb, int[] textRgb, int[] pageRgb, String text) {
        super(null, name, new String(FileBrowser.SWF_EXT), null);
        width = size[0] * 20;
        height = size[1] * 20;
        this.path = path;
        this.fontSize = fontSize * 20;
        backgroundColor = new Item2(backgroundRgb[0], backgroundRgb[1], backgroundRgb[2]);
        headerTextColor = new Item2(headerTextRgb[0], headerTextRgb[1], headerTextRgb[2]);
        headerColor = new Item2(headerRgb[0], headerRgb[1], headerRgb[2]);
        textColor = new Item2(textRgb[0], textRgb[1], textRgb[2]);
        pageColor = new Item2(pageRgb[0], pageRgb[1], pageRgb[2]);
        this.text = text;
    }

    protected void write(OutputStream os) throws Throwable {
        // SwfWriter wraps the raw stream, and all tags go through the DeflateOutput session
        // layered on it.
        SwfWriter outSwf = new SwfWriter(os);
        RemoteSession renderSess = new DeflateOutput(outSwf);
        outSwf.setCompressed(AppMain.compress);
        renderSess.writeHeader(4, -1L, width, height, 12, -1);
        renderSess.setBackgroundColor(backgroundColor);

        Hashtable table = new Hashtable();
        // Registration order fixes each character's table index, but only the size of this table
        // is used later; the indices that runs use come from buildGlyphTable.
        registerChars(table, name);
        // A fixed character set is registered alongside the name and text, so the counter,
        // ellipsis and fallback glyphs always get an index.
        registerChars(table, new String(new byte[]{95, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57}));
        registerChars(table, text);
        // Both arrays are sized to the registered count, and buildGlyphTable fills one slot per
        // font glyph whose code was registered, in font order.
        int[] glyphCodes = new int[table.size()];
        int[] glyphWidths = new int[table.size()];
        // fontTable maps a character code to its position in the embedded font, and glyphWidths is
        // indexed by that same position. Every later measurement and run depends on this pairing.
        Hashtable fontTable = buildGlyphTable(FontData.loadFont(new ResourceStream(path)), 1, fontSize, table,
                glyphCodes, glyphWidths, renderSess);
        Vector uTextRows = wrapLines(text, fontTable, glyphWidths);
        int gridwidth = 0;

        drawPage(renderSess);
        int nameSpriteId;
        // Character IDs differ by case: with several pages, 3 is the arrow shape, 4 the key
        // button, 5 the name and 6 onward the pages; with one page, 3 is the name and 4 the only
        // page.
        if (uTextRows.size() > 1) {
            drawDivider(renderSess);
            definePageKeys(renderSess);
            // gridwidth stays 0 for a single page, so the name may then use the full width.
            gridwidth = measureCounter(uTextRows.size(), fontTable, glyphWidths);
            nameSpriteId = 5;
        } else {
            nameSpriteId = 3;
        }

        // Baseline example: a font size of 12 gives fontSize 240 and a baseline of 240 -
        // 38400/1024 = 240 - 37 = 203.
        int baseline = fontSize - fontSize * 160 / 1024;

        name = truncateToFit(name, gridwidth, fontTable, glyphWidths);

        GlyphRun nameRun = new GlyphRun(headerTextColor, 20, baseline);
        nameRun.addText(name, fontTable, glyphWidths);
        // The name text bounds are exactly the run's summed glyph widths by one line height.
        Cursor nameStreamBuilder = renderSess.defineText(nameSpriteId, new FrameSizeReader(
                0, 0, nameRun.getWidth(), fontSize), new Matrix());
        writeRun(nameRun, nameStreamBuilder, 1, fontSize);
        nameStreamBuilder.done();

        int spriteId = 4;
        if (uTextRows.size() > 1)
            spriteId = 6;

        for (int i1 = 0; i1 < uTextRows.size(); i1++) {
            TextRow row = (TextRow) uTextRows.elementAt(i1);

            if (uTextRows.size() > 1) {
                // Page counter in the header, zero-padded to the width of the page count
                GlyphRun counterRun = new GlyphRun(headerTextColor, width - gridwidth + fontSize - 20,
                        baseline);
                // Padding example with 12 pages on page 3: zeros is "00", the first 0 characters
                // of it are kept, giving "03", and the counter reads "03/12".
                String pageNumber = new StringBuffer().append("").append(i1 + 1).toString();
                String zeros = new String();
                for (int j1 = 0; j1
                        < new String(new StringBuffer().append("").append(uTextRows.size()).toString()).length(); j1++) {
                    zeros = new StringBuffer().append(zeros).append('0').toString();
                }
                String padded = new StringBuffer().append(zeros.substring(0, zeros.length() - pageNumber.length()))
                        .append(pageNumber).toString();
                counterRun.addText(new StringBuffer().append("").append(padded).append("/").append(uTextRows.size()).toString(),
                        fontTable, glyphWidths);
                // The counter run becomes part of each page's row, so it is counted in row.size()
                // and drawn inside that page's sprite.
                row.addRun(counterRun);
            }

            // Sprite height allows fontSize + 20 for each run, including the counter run.
            Cursor textSpriteBuilder = renderSess.defineText(
                    spriteId,
                    new FrameSizeReader(0, 0, width - 40, row.size()
                            * (fontSize + 20)), new Matrix());

            for (int j1 = 0; j1 < row.size(); j1++) {
                writeRun(row.getRun(j1), textSpriteBuilder, 1, fontSize);
            }
            textSpriteBuilder.done();
            // Page i therefore gets ID 6 + i when there are several pages, or 4 when there is one.
            spriteId++;
        }

        // The background shape (ID 2) always sits at depth 1.
        renderSess.placeObject(false, -1, 1, 2, new Matrix(0, 0), null,
                -1, null, 0);
        if (uTextRows.size() > 1) {
            // The arrow shape is fontSize wide, so this x centres it horizontally, and this y puts
            // it just above the bottom edge.
            renderSess.placeObject(false, -1, 2, 3,
                    new Matrix((width - fontSize) / 2, height - fontSize
                            - 20), null, -1, null, 0);
            renderSess.placeObject(false, -1, 3, 4, new Matrix(0,
                    0), null, -1, null, 0);
            renderSess.placeObject(false, -1, 4, 5,
                    new Matrix(0, 0), null, -1, null, 0);
            renderSess.placeObject(false, -1, 5, 6,
                    new Matrix(0, 0), null, -1, null, 0);
            // The first frame shows everything with page one at depth 5; the next frame repeats it
            // and adds a stop action.
            renderSess.showFrame();

            Layer layer = renderSess.doAction();
            ActionHandler effect = layer.newBlock(0);
            effect.stop();
            effect.end();
            layer.done();
            renderSess.showFrame();
            // n starts at 7 because page one already used sprite 6, so each further page's sprite
            // follows in order.
            int n = 7;
            // One frame per further page, swapping the page sprite at depth 5
            for (int i1 = 1; i1 < uTextRows.size(); i1++) {
                // Depth 5 is cleared first so the new page sprite replaces the previous one
                // instead of being placed over an occupied depth.
                renderSess.clearDepth(5);
                renderSess.placeObject(false, -1, 5, n,
                        new Matrix(0, 0), null, -1, null, 0);
                layer = renderSess.doAction();
                effect = layer.newBlock(0);
                effect.stop();
                effect.end();
                layer.done();

                renderSess.showFrame();
                n++;
            }
            // A closing frame follows all page frames; its action steps back one frame and plays.
            layer = renderSess.doAction();
            effect = layer.newBlock(0);
            effect.prevFrame();
            effect.play();
            effect.end();
            layer.done();

            renderSess.showFrame();
        } else {
            renderSess.placeObject(false, -1, 2, 3, new Matrix(0, 0), null, -1, null, 0);
            renderSess.placeObject(false, -1, 3, 4, new Matrix(0, 0), null, -1, null, 0);
            renderSess.showFrame();
        }

        // Only after finish does the session complete the movie on the stream.
        renderSess.finish();
    }

    // Shortens the text until it fits beside the page counter, ending it with an ellipsis if cut
    private String truncateToFit(String name, int gridwidth, Hashtable fontTable, int[] glyphWidths) {
        boolean truncated = false;
        while (measureText(name, fontTable, glyphWidths) >= width - gridwidth && name.length() > 1) {
            name = name.substring(0, name.length() - 1);
            truncated = true;
        }
        if (truncated) {
            int dot = 46;
            int ellipsisWidth = measureText(new StringBuffer().append("").append((char) dot).append((char) dot)
                    .append((char) dot).toString(), fontTable, glyphWidths);
            boolean fits = false;
            while (true) {
                int textWidth = measureText(name, fontTable, glyphWidths);
                if (textWidth + ellipsisWidth < width - gridwidth) {
                    fits = true;
                    break;
                }
                if (name.length() <= 1) {
                    break;
                }
                name = name.substring(0, name.length() - 1);
            }
            if (fits) {
                name = new StringBuffer().append(name).append((char) dot).append((char) dot).append((char) dot).toString();
                return name;
            }
            name = new StringBuffer().append("").append((char) dot).append((char) dot).append((char) dot).toString();
            return name;
        }
        return name;
    }

    /**
     * Measures zeros, a slash and zeros again, one zero per digit of the page count, then adds
     * fontSize as spacing. Example: 12 pages measures "00/00" + fontSize.
     */
    private int measureCounter(int totalinfo, Hashtable fontTable, int[] glyphWidths) {
        String zeros = new String();
        for (int digit = 0; digit < new String(new StringBuffer().append("").append(totalinfo).toString()).length(); digit++) {
            zeros = new StringBuffer().append(zeros).append('0').toString();
        }
        return measureText(new StringBuffer().append(zeros).append('/').append(zeros).toString(), fontTable, glyphWidths)
                + fontSize;
    }

    // Handlers that step to the previous or next frame
    private void definePageKeys(RemoteSession rs) throws Exception {
        Layer layer = rs.defineButton2(4, false, new Vector());
        ActionHandler effect = layer.newBlock(0x1c00);
        effect.prevFrame();
        effect.play();
        effect.end();
        effect = layer.newBlock(0x1e00);
        effect.nextFrame();
        effect.play();
        effect.end();
        effect = layer.newBlock(0x6400);
        effect.prevFrame();
        effect.play();
        effect.end();
        effect = layer.newBlock(0x7000);
        effect.nextFrame();
        effect.play();
        effect.end();
        layer.done();
    }

    /**
     * Defines shape ID 2 over the full page, with a header band one fontSize tall drawn over the
     * page rectangle. Coordinates are divided by 20, which returns them to the units the
     * constructor received.
     */
    private void drawPage(RemoteSession uDefinePageRemoteSession) throws Exception {
        Handle ushapedef = uDefinePageRemoteSession.defineShape2(2, new FrameSizeReader(0,
                0, width, height));
        ShapeBuilder ushapebuilder = new ShapeBuilder();
        drawRect(ushapebuilder, pageColor, 0, 0,
                width / 20, height / 20);
        drawRect(ushapebuilder, headerColor, 0, 0,
                width / 20, fontSize / 20);

        ushapebuilder.writeTo(ushapedef);
    }

    // Two triangles pointing up and down
    private void drawDivider(RemoteSession uDefinePageRemoteSession) throws Exception {
        Handle div = uDefinePageRemoteSession.defineShape2(3, new FrameSizeReader(0,
                0, fontSize, fontSize));
        ShapeBuilder sb = new ShapeBuilder();
        int hlf = fontSize / 20;
        int sz = 1;

        drawTriangle(sb, textColor, hlf / 2, 0, 0, hlf / 2 - sz, hlf, hlf / 2 - sz, false);
        drawTriangle(sb, textColor, hlf / 2, hlf, 0, hlf / 2 + sz, hlf, hlf / 2 + sz, true);

        sb.writeTo(div);
    }

    /**
     * The path is closed by returning to the first point. The flag only chooses lineStyle or
     * fillStyle for the current style.
     */
    protected static void drawTriangle(ShapeBuilder shapebuilder,
                                       Item2 item2, int x1, int y1, int x2, int y2, int x3, int y3, boolean stroke) {
        shapebuilder.setStyle(item2);

        if (stroke) {
            shapebuilder.lineStyle(1);
        } else {
            shapebuilder.fillStyle(1);
        }

        shapebuilder.moveTo(x1, y1);
        shapebuilder.lineTo(x2, y2);
        shapebuilder.lineTo(x3, y3);
        shapebuilder.lineTo(x1, y1);
    }

    /**
     * Traces the four edges and closes back at the start, using lineStyle(1) for the given colour.
     */
    protected static void drawRect(ShapeBuilder shapebuilder, Item2 item2,
                                   int x, int y, int width, int height) {
        shapebuilder.setStyle(item2);
        shapebuilder.lineStyle(1);

        shapebuilder.moveTo(x, y);
        shapebuilder.lineTo(x + width, y);
        shapebuilder.lineTo(x + width, y + height);
        shapebuilder.lineTo(x, y + height);
        shapebuilder.lineTo(x, y);
    }

    // Splits the text into pages of glyph runs, scrolling the wrapper until it stops changing
    private Vector wrapLines(String content, Hashtable fontTable, int[] glyphWidths) {
        // TextWrapper keeps the full line list; each loop pass takes the currently visible slice
        // as one page, then scrolls. The height leaves room for the header, the first line offset
        // and the bottom arrow.
        Vector uInstance = new Vector();
        TextWrapper uWrapper = new TextWrapper(width, height - fontSize * 3 - 20,
                fontSize, content, fontTable, glyphWidths);
        AppMain.runGc(5);
        Vector uLines = uWrapper.visibleLines();
        Vector previousLines;
        do {
            previousLines = uLines;
            TextRow uNewRow = new TextRow();
            // The first line sits two line heights down, below the header, and each later line is
            // one fontSize lower.
            int uGlyphRunY = fontSize * 2;
            for (int i2 = 0; i2 < uLines.size(); i2++) {
                String uLine = (String) uLines.elementAt(i2);
                GlyphRun uGlyphRun = new GlyphRun(textColor, 20,
                        uGlyphRunY);
                uGlyphRun.addText(uLine, fontTable, glyphWidths);
                uNewRow.addRun(uGlyphRun);
                uGlyphRunY += fontSize;
            }

            uInstance.addElement(uNewRow);

            uWrapper.scroll();
            uLines = uWrapper.visibleLines();
        } while (!uWrapper.isStable(uWrapper, uLines, previousLines));

        return uInstance;
    }

    /**
     * Returns the sum of per-character widths and 0 for an empty string.
     */
    private int measureText(String content, Hashtable charTable, int[] glyphWidths) {
        int measuredLength = 0;
        for (int j1 = 0; j1 < content.length(); j1++) {
            measuredLength += charWidth(content.charAt(j1), charTable, glyphWidths);
        }
        return measuredLength;
    }

    // Falls back to the width of '_' and then to the font size for unknown characters
    private int charWidth(char theChar, Hashtable charTable, int[] glyphWidths) {
        try {
            // A character missing from the table makes get return null, and intValue then throws;
            // the catch turns that into the fallbacks.
            return glyphWidths[((Integer) charTable.get(new Integer(theChar))).intValue()];
        } catch (Exception e) {
            try {
                return glyphWidths[((Integer) charTable.get(new Integer(95))).intValue()];
            } catch (Exception e2) {
                // The final fallback is the scaled fontSize field.
                return fontSize;
            }
        }
    }

    protected static void writeRun(GlyphRun gr, Cursor spriteBuilder,
                                   int fontId, int height) throws Exception {
        // The font ID and height are set before the colour, position and glyphs for every run, so
        // each run carries its own complete text record.
        spriteBuilder.setFont(fontId, height);

        Item2 item2 = gr.getStyle();
        if (item2 != null) {
            spriteBuilder.setFill(item2);
        }

        spriteBuilder.setX(gr.getX());
        spriteBuilder.setY(gr.getY());
        spriteBuilder.setGlyphs(gr.getGlyphIndices(), gr.getGlyphWidths());
    }

    /**
     * Only glyphs whose code was registered are kept, in the font's own order, so the returned map
     * gives each code its position in the defined font. Widths use advance * fontSize * 20 / 1024,
     * truncated to int; with fontSize 240 an advance of 512 gives 2400.
     */
    protected static Hashtable buildGlyphTable(FontData fontData, int fontId,
                                               int fontSize, Hashtable charTable, int[] glyphCodes, int[] glyphWidths,
                                               RemoteSession uRs) throws Exception {
        Vector allGlyphs = fontData.getEntries();
        Vector usedGlyphs = new Vector();
        for (int i = 0; i < allGlyphs.size(); i++) {
            if (charTable.containsKey(new Integer(((FontData.Glyph) allGlyphs.elementAt(i)).getCode()))) {
                usedGlyphs.addElement(allGlyphs.elementAt(i));
            }
        }
        Hashtable result = new Hashtable();
        Frames glyphSink = uRs.defineFont(fontId, usedGlyphs.size());
        for (int i = 0; i < usedGlyphs.size(); i++) {
            FontData.Glyph glyph = (FontData.Glyph) usedGlyphs.elementAt(i);
            int glyphCode = glyph.getCode();
            glyph.addTo(glyphSink);
            result.put(new Integer(glyphCode), new Integer(i));
            glyphCodes[i] = glyphCode;
            // The division uses a double literal so the scale factor keeps its fraction before the
            // final cast.
            glyphWidths[i] = (int) (glyph.getAdvance() * (fontSize * 20 / 1024.0));
        }
        uRs.defineFontInfo(fontId, fontData.getName(), 0, glyphCodes);
        return result;
    }

    // Assigns the next free index to every printable character not yet in the table
    protected static void registerChars(Hashtable hashtable, String chars) throws Exception {
        // New indices continue from the current size, so repeated calls on one table never reuse
        // an index. Example: on an empty table, "aba" maps a to 0 and b to 1.
        int i = hashtable.size();
        for (int j = 0; j < chars.length(); j++) {
            char charCode = chars.charAt(j);
            // Characters below space are skipped, so control characters never get a table entry.
            if (charCode > '\u001f' && !hashtable.containsKey(new Integer(charCode))) {
                hashtable.put(new Integer(charCode), new Integer(i));
                i++;
            }
        }
    }

    /**
     * Static bridge that lets the inner wrapper call the private measureText of a given renderer.
     */
    static int measureTextOf(PageRenderer renderer, String s, Hashtable hashtable, int[] ai) {
        return renderer.measureText(s, hashtable, ai);
    }

    /**
     * Splits content into lines no wider than maxWidth at construction, then pages through them by
     * moving scrollY upward in steps of maxHeight.
     */
    class TextWrapper {
        private int maxWidth;
        private int maxHeight;
        private int lineHeight;
        private int scrollY;
        private int totalHeight;
        private Vector lines;
        private final PageRenderer owner;

        /**
         * Example with 30-unit characters and maxWidth 100: "aa bb" measures "aa" as 60 and fits,
         * but " bb" adds 90, so "aa" closes a line, the next line starts after the space and the
         * lines are "aa" and "bb".
         */
        TextWrapper(int maxWidth, int maxHeight, int lineHeight,
                    String content, Hashtable charTable, int[] glyphWidths) {
            owner = PageRenderer.this;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            lines = new Vector(1);

            int previousPos = 0;
            int currentWidth = 0;
            int currentPos = 0;
            int previousWidth = 0;
            int endIndex = content.length();
            this.lineHeight = lineHeight;

            boolean running = true;
            scrollY = 0;

            while (running) {
                // Searching from previousPos + 1 skips the space that begins the current chunk, so
                // each chunk is a leading space plus one word.
                int nextPos = content.indexOf(" ", previousPos + 1);
                // No later space (indexOf returns -1) means the rest of the text is the last
                // chunk, and the loop ends after it.
                if (nextPos <= previousPos) {
                    nextPos = endIndex;
                    running = false;
                }
                int positiveWidth = measureTextOf(PageRenderer.this, content.substring(previousPos, nextPos), charTable, glyphWidths);
                if (previousWidth + positiveWidth < this.maxWidth) {
                    previousWidth += positiveWidth;
                    previousPos = nextPos;
                    continue;
                }

                // The line closes at the last fitting space. The next line starts after that
                // space (at the text's start or after a cut piece there is none), and the
                // overflowing word becomes its initial width.
                lines.addElement(content.substring(currentPos, previousPos));
                currentPos = content.charAt(previousPos) == ' ' ? previousPos + 1 : previousPos;
                previousWidth = positiveWidth;

                if (positiveWidth > this.maxWidth) {
                    // A word wider than a line is broken into pieces
                    int k2 = previousPos;
                    while (previousWidth > this.maxWidth) {
                        // k2 grows one character at a time until the piece from currentPos reaches
                        // maxWidth.
                        for (int pieceWidth = 0; pieceWidth < this.maxWidth;
                             pieceWidth = measureTextOf(PageRenderer.this, content.substring(currentPos, k2), charTable, glyphWidths)) {
                            k2++;
                        }
                        // Stepping back one character leaves the last piece that measured under
                        // maxWidth.
                        k2--;
                        int cutWidth = measureTextOf(PageRenderer.this, content.substring(currentPos, k2), charTable, glyphWidths);
                        lines.addElement(content.substring(currentPos, k2));
                        previousWidth -= cutWidth;
                        previousPos = k2;
                        currentPos = k2;
                    }
                    // After the cut, the width is reset to zero so that later chunks are measured
                    // as if the current line began empty.
                    previousWidth = 0;
                    continue;
                }
                previousPos = nextPos;
            }
            // Whatever follows the last line break becomes the final line; empty text yields only
            // an empty line, which is then removed.
            lines.addElement(content.substring(currentPos, endIndex));

            for (int i = 0; i < lines.size(); i++) {
                String curLine = (String) lines.elementAt(i);
                // removeElement drops the first equal element, and since earlier empty lines are
                // already gone that is the one at i. The i-- then rechecks the line that shifts
                // into place.
                if (curLine.length() == 0) {
                    lines.removeElement(curLine);
                    i--;
                }
            }
            // totalHeight is what scroll compares against maxHeight.
            totalHeight = lines.size() * this.lineHeight;
        }

        private boolean equalLines(Vector first, Vector second) {
            if (first.size() != second.size()) {
                return false;
            }

            for (int i = 0; i < first.size(); i++) {
                if (!first.elementAt(i).equals(second.elementAt(i))) {
                    return false;
                }
            }

            return true;
        }

        /**
         * A line is kept when its bottom lies below the top edge. The walk stops once the running
         * position passes maxHeight, so the line that crosses the bottom edge is still included.
         */
        Vector visibleLines() {
            Vector v = new Vector();
            int t = scrollY;
            for (int j = 0; j < lines.size(); j++) {
                if (t + lineHeight > 0) {
                    v.addElement(lines.elementAt(j).toString());
                }

                t += lineHeight;

                if (t > maxHeight) {
                    break;
                }
            }

            return v;
        }

        void scroll() {
            // Text that fits never scrolls. Otherwise the view moves one page up, clamped so the
            // last line ends at maxHeight. Example: maxHeight 1000 and total 1500 give -1000,
            // clamped to -500.
            if (totalHeight > maxHeight) {
                scrollY -= maxHeight;

                if (maxHeight - scrollY > totalHeight) {
                    scrollY = maxHeight - totalHeight;
                }
            }
        }

        /**
         * Line lists are compared by string content and size.
         */
        boolean isStable(TextWrapper uWrapper, Vector aLines,
                                Vector bLines) {
            return uWrapper.equalLines(aLines, bLines);
        }
    }

    /**
     * Holds parallel vectors of glyph indices and widths plus a colour and origin; index i of one
     * always pairs with index i of the other.
     */
    static class GlyphRun {
        private Item2 style;
        private int x;
        private int y;
        Vector glyphIndices;
        Vector glyphWidths;

        protected GlyphRun(Item2 style, int x, int y) {
            this.style = style;
            this.x = x;
            this.y = y;
            glyphIndices = new Vector();
            glyphWidths = new Vector();
        }

        protected GlyphRun(Item2 style, int x, int y,
                           int[] indices, int[] widths) {
            this.style = style;
            this.x = x;
            this.y = y;
            glyphIndices = intsToVector(indices);
            glyphWidths = intsToVector(widths);
        }

        protected Vector intsToVector(int[] vals) {
            Vector newVecObj = new Vector();
            for (int i = 0; i < vals.length; i++) {
                newVecObj.addElement(new Integer(vals[i]));
            }
            return newVecObj;
        }

        protected int[] vectorToInts(Vector newVecObj) {
            int[] theData = new int[newVecObj.size()];
            for (int i = 0; i < newVecObj.size(); i++) {
                // Unboxing assumes every element is an Integer, which the add methods guarantee.
                theData[i] = (Integer) newVecObj.elementAt(i);
            }
            return theData;
        }

        protected void setStyle(Item2 item2) {
            style = item2;
        }

        protected Item2 getStyle() {
            return style;
        }

        protected void setX(int ix) {
            x = ix;
        }

        protected int getX() {
            return x;
        }

        protected void setY(int iy) {
            y = iy;
        }

        protected int getY() {
            return y;
        }

        protected void setGlyphIndices(int[] indices) {
            glyphIndices = intsToVector(indices);
        }

        protected int[] getGlyphIndices() {
            return vectorToInts(glyphIndices);
        }

        protected void setGlyphWidths(int[] ivec) {
            glyphWidths = intsToVector(ivec);
        }

        protected int[] getGlyphWidths() {
            return vectorToInts(glyphWidths);
        }

        // Control characters become spaces; characters without a glyph use '_'
        protected void addText(String content, Hashtable charTable, int[] widths) {
            for (int j = 0; j < content.length(); j++) {
                char ichar = content.charAt(j);
                if (ichar < ' ') {
                    ichar = ' ';
                }
                Object objIndex = charTable.get(new Integer(ichar));
                int index;
                if (objIndex == null) {
                    index = (Integer) charTable.get(new Integer(95));
                } else {
                    index = (Integer) objIndex;
                }
                glyphIndices.addElement(new Integer(index));
                glyphWidths.addElement(new Integer(widths[index]));
            }
        }

        /**
         * The sum is the run's advance width, used to size the name text bounds.
         */
        protected int getWidth() {
            int result = 0;
            for (int j = 0; j < glyphWidths.size(); j++) {
                result += ((Integer) glyphWidths.elementAt(j)).intValue();
            }
            return result;
        }
    }

    /**
     * One TextRow holds all runs for a single page sprite: its lines and, with several pages, the
     * counter.
     */
    class TextRow {
        Vector runs;
        private final PageRenderer owner;

        TextRow() {
            owner = PageRenderer.this;
            runs = new Vector();
        }

        void addRun(GlyphRun r) {
            runs.addElement(r);
        }

        GlyphRun getRun(int index) {
            return (GlyphRun) runs.elementAt(index);
        }

        Vector getRuns() {
            return runs;
        }

        int size() {
            return runs.size();
        }
    }
}
