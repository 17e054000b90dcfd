/*
 * Walks a quadratic curve as a two-segment path: a move-to at the start point, then a quad-to
 * holding the control and end points. Each point is optionally mapped through an affine transform.
 * index counts the segments, and isDone turns true after next has been called twice.
 */
package app.image;

import java.util.NoSuchElementException;

class QuadPathIterator implements PathIterator {
    QuadCurve curve;
    AffineTransform transform;
    int index;

    QuadPathIterator(QuadCurve q, AffineTransform at) {
      this.curve = q;
      this.transform = at;
    }

    public int getWindingRule() {
      // non-zero winding rule
      return 1;
    }

    public boolean isDone() {
      // Only indexes 0 and 1 are valid segments.
      return index > 1;
    }

    public void next() {
      index++;
    }

    /**
     * coords must hold at least four entries, because the quad-to segment fills indexes 0 to 3.
     */
    public int currentSegment(float[] coords) {
      if (isDone()) {
        throw new NoSuchElementException("quad iterator "+
                                         "iterator out of bounds");
      }
      int type;
      if (index == 0) {
        coords[0] = (float) curve.getX1();
        coords[1] = (float) curve.getY1();
        // move-to segment
        type = 0;
      } else {
        coords[0] = (float) curve.getCtrlX();
        coords[1] = (float) curve.getCtrlY();
        coords[2] = (float) curve.getX2();
        coords[3] = (float) curve.getY2();
        // quad-to segment
        type = 2;
      }
      if (transform != null) {
        // Transforms in place: one point for the move-to, two points (control and end) for the
        // quad-to.
        transform.transform(coords, 0, coords, 0, (index == 0 ? 1 : 2));
      }
      return type;
    }

    /**
     * Same as the float version, but without narrowing the curve's coordinates.
     */
    public int currentSegment(double[] coords) {
      if (isDone()) {
        throw new NoSuchElementException("quad iterator "+
                                         "iterator out of bounds");
      }
      int type;
      if (index == 0) {
        coords[0] = curve.getX1();
        coords[1] = curve.getY1();
        // move-to segment
        type = 0;
      } else {
        coords[0] = curve.getCtrlX();
        coords[1] = curve.getCtrlY();
        coords[2] = curve.getX2();
        coords[3] = curve.getY2();
        // quad-to segment
        type = 2;
      }
      if (transform != null) {
        transform.transform(coords, 0, coords, 0, (index == 0 ? 1 : 2));
      }
      return type;
    }
}
