package welroren.secsignerext;

/**
 * Failure of a scheduled job or of its schedule.
 */
public class ScheduleException extends Exception {

    /**
     * A fixed serial version keeps serialized instances readable across builds.
     */
    private static final long serialVersionUID = 20250221005L;

    public ScheduleException(String message) {
        super(message);
    }

}
