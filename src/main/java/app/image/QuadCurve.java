package app.image;

/**
 * A quadratic curve from (x1, y1) to (x2, y2) with one control point.
 */
class QuadCurve {

    private double x1, y1, ctrlX, ctrlY, x2, y2;

    /**
     * Values are kept as given, in the caller's units; Shape passes twips.
     */
    QuadCurve(double x1, double y1, double ctrlX, double ctrlY, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.ctrlX = ctrlX;
        this.ctrlY = ctrlY;
        this.x2 = x2;
        this.y2 = y2;
    }

    double getX1() {
        return x1;
    }

    double getY1() {
        return y1;
    }

    double getCtrlX() {
        return ctrlX;
    }

    double getCtrlY() {
        return ctrlY;
    }

    double getX2() {
        return x2;
    }

    double getY2() {
        return y2;
    }
}
