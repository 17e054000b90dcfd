package app.image;

import java.io.IOException;

/**
 * A list of action blocks: the body of DoAction, the condition actions of a button or the clip
 * actions of a placement. Each block is started with its conditions (event flags) and ends with
 * its end(); done() closes the list.
 */
public interface Layer
{
    /**
     * Returns the handler for this block's actions. It must end before the next block or done().
     */
    public ActionHandler newBlock(int conditions) throws IOException;

    public void done() throws IOException;
}
