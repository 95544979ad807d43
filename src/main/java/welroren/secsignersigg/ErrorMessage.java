package welroren.secsignersigg;

/**
 * A message that a portal page shows: its number in the message catalogue, which is not part of
 * this code, so the number with its parameters stands for the text.
 */
public class ErrorMessage {

    private final String text;

    public ErrorMessage(String text) {
        // The text is fixed at construction, and there is no setter.
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
