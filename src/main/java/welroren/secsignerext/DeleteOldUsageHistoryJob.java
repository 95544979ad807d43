package welroren.secsignerext;

/**
 * The job "Delete old usage history". Only its name (its class name) is in this code, not its
 * work, so it is offered nowhere.
 */
public class DeleteOldUsageHistoryJob extends AbstractSecSignerTask {

	public DeleteOldUsageHistoryJob() {
		// The first argument follows the class name; renaming the class changes it.
		super(DeleteOldUsageHistoryJob.class.getName(), "Delete old usage history");
	}
}
