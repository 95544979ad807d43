package welroren.secsignersigg;

import welroren.mobile.portal.bo.SdeMessage;

/**
 * Response 2046 of the binary portal protocol: the status, message.
 */
public class MessageResponse extends PortalMessage {

    public MessageResponse(int status, SdeMessage message) {
        super(2046, 1);
        setStatusValue(status);
        // The status is set before the message is added, in wire order.
        add(message);
    }
}
