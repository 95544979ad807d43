package welroren.secsignerext;

/**
 * Stand-in for a card reader behind a health-telematics connector.
 */
public class ConnectorCardReader {

    private final VirtualCard card;

    public ConnectorCardReader(Connector connector) throws RecordNotFoundException {
        if (!(connector instanceof VirtualConnector)) {
            throw new RecordNotFoundException("The connector offers no card reader.");
        }
        card = ((VirtualConnector) connector).getCard();
    }

    VirtualCard getCard() {
        return card;
    }
}
