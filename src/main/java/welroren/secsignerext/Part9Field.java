package welroren.secsignerext;

/**
 * Part 9 of a signing request.
 */
public class Part9Field extends PartField {

    /**
     * Fixed key "part9"; this subclass adds no other state.
     */
    public Part9Field() {
        super("part9");
    }
}
