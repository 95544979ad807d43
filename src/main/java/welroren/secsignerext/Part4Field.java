package welroren.secsignerext;

/**
 * Part 4 of a signing request.
 */
public class Part4Field extends PartField {

    /**
     * Fixed key "part4"; this subclass adds no other state.
     */
    public Part4Field() {
        super("part4");
    }
}
