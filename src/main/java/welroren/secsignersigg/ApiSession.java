package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

/**
 * A session of the AJAX portal: the SecSign ID that logged in, the messages that the next page
 * shows, and the navigation history of the portal page.
 */
public class ApiSession extends BaseSession {

    private final List<String> history = new ArrayList<>();

    public ApiSession(String secSignId) {
        super(secSignId);
    }

    /**
     * @return the home folder of the session: none, so the portal service takes the user's home folder.
     */
    public Long getHomeFolderId() {
        return null;
    }

    /**
     * Sets the navigation entry at the position; later entries are dropped.
     */
    public synchronized void setHistoryEntry(int position, String entry) {
        // Clamps the position to the range 0 to size. For example, position 7 with 3 entries
        // appends at index 3, and position -1 acts like 0.
        int index = Math.max(0, Math.min(position, history.size()));
        // Drops the entry at the index and all later ones, so the new entry takes that place and
        // becomes the last one.
        history.subList(index, history.size()).clear();
        history.add(entry);
    }

    public synchronized List<String> getHistory() {
        // A copy, so callers cannot change the history and do not see later changes.
        return new ArrayList<>(history);
    }

    /**
     * Goes one step back in the navigation history.
     */
    public synchronized void goBack() {
        // An empty history is left as it is.
        if (!history.isEmpty()) history.remove(history.size() - 1);
    }
}
