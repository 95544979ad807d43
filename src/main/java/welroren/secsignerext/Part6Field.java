package welroren.secsignerext;

/**
 * Part 6 of a signing request.
 */
public class Part6Field extends PartField {

    /**
     * Fixed key "part6"; this subclass adds no other state.
     */
    public Part6Field() {
        super("part6");
    }
}
