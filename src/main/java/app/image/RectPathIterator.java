/*
 * Walks a rectangle as a closed path. Index 0 is a move to (x, y); indices 1 to 3 are lines to
 * (x+w, y), (x+w, y+h) and (x, y+h); index 4 is a line back to (x, y); index 5 closes the path.
 * Each point goes through the optional transform before it is returned.
 */
package app.image;

import java.util.NoSuchElementException;

class RectPathIterator implements PathIterator {

    double x, y, width, height;
    AffineTransform transform;
    int index;

    RectPathIterator(final Rectangle2D r, final AffineTransform at) {
        x = r.getX();
        y = r.getY();
        width = r.getWidth();
        height = r.getHeight();
        transform = at;
        // A negative width or height starts the index at 6, so the iterator is done at once and
        // yields no segments.
        if (width < 0.0 || height<0.0) {
            index = 6;
        }
    }

    public int getWindingRule() {
        return PathIterator.WIND_NON_ZERO;
    }

    public boolean isDone() {
        return index > 5;
    }

    public void next() {
        index++;
    }

    public int currentSegment(final float[] coords) {
        if (isDone()) {
            throw new NoSuchElementException("rect iterator out of bounds");
        }
        if (index == 5) {
            return PathIterator.SEG_CLOSE;
        }
        coords[0] = (float) x;
        coords[1] = (float) y;
        if (index == 1 || index == 2) {
            coords[0] += (float) width;
        }
        if (index == 2 || index == 3) {
            coords[1] += (float) height;
        }
        if (transform != null) {
            // Transforms the one point in place within coords.
            transform.transform(coords, 0, coords, 0, 1);
        }
        return index == 0 ? SEG_MOVETO : SEG_LINETO;
    }

    public int currentSegment(final double[] coords) {
        if (isDone()) {
            throw new NoSuchElementException("rect iterator out of bounds");
        }
        if (index == 5) {
            return PathIterator.SEG_CLOSE;
        }
        coords[0] = x;
        coords[1] = y;
        if (index == 1 || index == 2) {
            coords[0] += width;
        }
        if (index == 2 || index == 3) {
            coords[1] += height;
        }
        if (transform != null) {
            transform.transform(coords, 0, coords, 0, 1);
        }
        return index == 0 ? SEG_MOVETO : SEG_LINETO;
    }
}
