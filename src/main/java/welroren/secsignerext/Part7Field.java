package welroren.secsignerext;

/**
 * Part 7 of a signing request.
 */
public class Part7Field extends PartField {

    /**
     * Fixed key "part7"; this subclass adds no other state.
     */
    public Part7Field() {
        super("part7");
    }
}
