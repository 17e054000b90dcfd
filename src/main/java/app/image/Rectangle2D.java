/*
 * Holds a rectangle's corner and size as doubles, fixed at construction with no setters.
 */
package app.image;

/**
 * A rectangle given by its corner and size.
 */
class Rectangle2D {

    /**
     * Stored as given; negative sizes are not checked.
     */
    private double x, y, width, height;

    Rectangle2D(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    double getX() {
        return x;
    }

    double getY() {
        return y;
    }

    double getWidth() {
        return width;
    }

    double getHeight() {
        return height;
    }
}
