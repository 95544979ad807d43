package welroren.secsignersigg;

/**
 * A claim about a user that the UserInfo endpoint gives.
 */
public class Claim {

    private final String name;

    /**
     * Any type is accepted, null included; the constructor checks nothing.
     */
    private final Object value;

    public Claim(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
