package app.image;

/**
 * A character put on a depth of a timeline; placements refer to it.
 */
public class Instance {

    protected Resource character;
    protected int depth;

    /**
     * Neither argument is checked; a null character is stored as given.
     */
    public Instance(Resource character, int depth) {
        this.character = character;
        this.depth = depth;
    }

    public Resource getCharacter() {
        return character;
    }

    public int getDepth() {
        return depth;
    }
}
