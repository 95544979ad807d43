package welroren.secsignerext;

/**
 * Takes the documents that the user drops on it.
 */
public class DragAndDropDialog extends Dialog {
}
