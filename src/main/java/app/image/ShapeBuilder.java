package app.image;

import java.io.IOException;
import java.util.Vector;

/**
 * In-memory path builder in pixels. lineStyle and fillStyle start a path stroked or filled in the
 * colour set last; writeTo writes every path in twips with its own style and ends the shape.
 */
class ShapeBuilder {
    /**
     * Items in call order: Object[]{colour, width or null} starts a path, int[]{x, y, 1 for move
     * or 0 for line} is a point in twips.
     */
    private Vector items = new Vector();
    private Item2 color;

    void setStyle(Item2 color) {
        this.color = color;
    }

    void lineStyle(int width) {
        items.addElement(new Object[]{color, new Integer(width)});
    }

    void fillStyle(int fill) {
        items.addElement(new Object[]{color, null});
    }

    void moveTo(int x, int y) {
        // 20 twips per pixel, so (3, 4) is stored as (60, 80).
        items.addElement(new int[]{x * 20, y * 20, 1});
    }

    void lineTo(int x, int y) {
        items.addElement(new int[]{x * 20, y * 20, 0});
    }

    void writeTo(Handle shape) throws IOException {
        int x = 0;
        int y = 0;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            if (item instanceof int[]) {
                int[] point = (int[]) item;
                if (point[2] == 1) {
                    shape.moveTo(point[0], point[1]);
                } else {
                    // Edges are written relative to the last point, so going from (60, 80) to
                    // (100, 80) writes (40, 0).
                    shape.lineTo(point[0] - x, point[1] - y);
                }
                x = point[0];
                y = point[1];
                continue;
            }
            Object[] style = (Object[]) item;
            if (style[1] != null) {
                // The width is also scaled to twips, and a stroked path clears both fill styles.
                shape.selectLineStyle(shape.defineLineStyle(((Integer) style[1]).intValue() * 20, (Item2) style[0]));
                shape.selectFillStyle0(0);
                shape.selectFillStyle1(0);
                continue;
            }
            // The fill goes on the inner side: the right of the edges (fill style 1) when the path
            // runs clockwise on the screen, else the left (fill style 0).
            long area = 0;
            // Twice the signed area from the cross products of consecutive points, up to the next
            // style item; long keeps large twip products from overflowing.
            for (int j = i + 2; j < items.size() && items.elementAt(j) instanceof int[]; j++) {
                int[] a = (int[]) items.elementAt(j - 1);
                int[] b = (int[]) items.elementAt(j);
                area += (long) a[0] * b[1] - (long) b[0] * a[1];
            }
            int index = shape.defineFillStyle((Item2) style[0]);
            shape.selectFillStyle0(area < 0 ? index : 0);
            shape.selectFillStyle1(area < 0 ? 0 : index);
            // A filled path has no stroke.
            shape.selectLineStyle(0);
        }
        // done runs once, after every path is written.
        shape.done();
    }
}
