package welroren.secsignerext;

/**
 * Part 10 of a signing request.
 */
public class Part10Field extends PartField {

    /**
     * Fixed key "part10"; this subclass adds no other state.
     */
    public Part10Field() {
        super("part10");
    }
}
