package welroren.secsignerext;

/**
 * Part 5 of a signing request.
 */
public class Part5Field extends PartField {

    /**
     * Fixed key "part5"; this subclass adds no other state.
     */
    public Part5Field() {
        super("part5");
    }
}
