package welroren.secsignerext;

/**
 * The job "Lock inactive users". Only its name (its class name) is in this code, not its
 * work, so it is offered nowhere.
 */
public class LockInactiveUsersJob extends AbstractSecSignerTask {

	public LockInactiveUsersJob() {
		// The job's name is the fully qualified class name,
		// welroren.secsignerext.LockInactiveUsersJob.
		super(LockInactiveUsersJob.class.getName(), "Lock inactive users");
	}
}
