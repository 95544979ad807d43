package welroren.secsignersigg;

/**
 * The portal handler of the extended portal pages, which are served to every device like a desktop.
 */
public class ExtendedPortalHandler extends SecSignIdPortalHandler {

    public ExtendedPortalHandler(RequestContext context) {
        // Adds no behaviour of its own; everything comes from SecSignIdPortalHandler.
        super(context);
    }
}
