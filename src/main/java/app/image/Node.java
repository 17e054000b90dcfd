package app.image;

import java.io.IOException;

/**
 * A button record of DefineButton2: a placement with its colour transform.
 */
public class Node extends PlacedObject2 {

    protected Props props;

    public Node(int id, int layer, Style matrix, Props props, int flags) {
        super(id, layer, matrix, flags);
        this.props = props;
    }

    /**
     * The placement is written first and its colour transform second; a reader takes them in that
     * order.
     */
    protected void write(DataOutput out) throws IOException {
        super.write(out);
        props.write(out);
    }
}
