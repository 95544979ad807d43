package welroren.secsignerext;

/**
 * A group found in an outside directory.
 */
public class FoundGroup {

    /**
     * Only the name is kept; members are not.
     */
    private final String name;

    public FoundGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
