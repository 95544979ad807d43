package welroren.secsignerext;

/**
 * Part 8 of a signing request.
 */
public class Part8Field extends PartField {

    /**
     * Fixed key "part8"; this subclass adds no other state.
     */
    public Part8Field() {
        super("part8");
    }
}
