package welroren.secsignerext;

/**
 * Stand-in for a health-telematics connector: it offers the one {@link VirtualCard}.
 */
public class VirtualConnector implements Connector {

    private final VirtualCard card;

    public VirtualConnector(VirtualCard card) {
        this.card = card;
    }

    VirtualCard getCard() {
        return card;
    }
}
