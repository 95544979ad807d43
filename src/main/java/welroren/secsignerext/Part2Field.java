package welroren.secsignerext;

/**
 * Part 2 of a signing request.
 */
public class Part2Field extends PartField {

    /**
     * Fixed key "part2"; this subclass adds no other state.
     */
    public Part2Field() {
        super("part2");
    }
}
