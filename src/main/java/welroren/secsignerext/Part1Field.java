package welroren.secsignerext;

/**
 * Part 1 of a signing request.
 */
public class Part1Field extends PartField {

    /**
     * Fixed key "part1"; this subclass adds no other state.
     */
    public Part1Field() {
        super("part1");
    }
}
