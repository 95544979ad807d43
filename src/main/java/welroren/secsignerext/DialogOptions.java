package welroren.secsignerext;

/**
 * What a dialog may reach: the factory that made it and the verifier's context.
 */
public class DialogOptions {

    /**
     * Protected with no setters here, so that DialogOptionsBuilder can fill these fields.
     */
    protected DialogFactory factory;

    protected DialogContext context;
}
