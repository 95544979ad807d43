package welroren.secsignerext;

/**
 * The configuration of the inboxes: the server's settings.
 */
@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST)
public class InboxConfigRepository {

    public SmsProperties getProperties() {
        // The settings of the server bound to the current context, read again on each call.
        return ServerContext.current().getProperties();
    }
}
