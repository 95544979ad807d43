package welroren.secsignerext;

/**
 * Part 3 of a signing request.
 */
public class Part3Field extends PartField {

    /**
     * Fixed key "part3"; this subclass adds no other state.
     */
    public Part3Field() {
        super("part3");
    }
}
