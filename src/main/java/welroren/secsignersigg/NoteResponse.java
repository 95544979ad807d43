package welroren.secsignersigg;

/**
 * Response 2088 of the binary portal protocol: the status, noteId.
 */
public class NoteResponse extends PortalMessage {

    public NoteResponse(int status, long noteId) {
        super(2088, 1);
        // The status is set before the note id so it comes first, as in the other responses.
        setStatusValue(status);
        add(noteId);
    }
}
