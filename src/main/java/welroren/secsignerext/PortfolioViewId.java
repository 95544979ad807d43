package welroren.secsignerext;

import java.util.UUID;

/**
 * The id of a portfolio view, which its link names.
 */
public class PortfolioViewId {

    private final String id;

    public PortfolioViewId(String id) {
        this.id = id;
    }

    /**
     * @return a new random id.
     */
    public static PortfolioViewId create() {
        // A random UUID in its 36-character text form, for example
        // "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx".
        return new PortfolioViewId(UUID.randomUUID().toString());
    }

    @Override
    public String toString() {
        return id;
    }
}
