package welroren.secsignerext;

import java.util.Date;

/**
 * A business object that records when it was written.
 */
public abstract class PersistentObject extends BusinessObject {

    /**
     * Only read here; nothing in this class sets it.
     */
    private Date timestamp;

    public Date getTimestamp() {
        return timestamp;
    }
}
