/*
 * Collects a factory and a context through its setters; build then copies both into a new
 * DialogOptions, so later setter calls leave options already built unchanged.
 */
package welroren.secsignerext;

/**
 * Builds the options of a dialog.
 */
public class DialogOptionsBuilder extends DialogOptions {

    public void setFactory(DialogFactory factory) {
        this.factory = factory;
    }

    public void setContext(DialogContext context) {
        this.context = context;
    }

    public DialogOptions build() {
        DialogOptions options = new DialogOptions();
        options.factory = factory;
        options.context = context;
        return options;
    }
}
