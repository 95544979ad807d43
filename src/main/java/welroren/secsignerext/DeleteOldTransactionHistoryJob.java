package welroren.secsignerext;

/**
 * The job "Delete old transaction history". Only its name (its class name) is in this code, not its
 * work, so it is offered nowhere.
 */
public class DeleteOldTransactionHistoryJob extends AbstractSecSignerTask {

	public DeleteOldTransactionHistoryJob() {
		// The first argument follows the class name, so renaming the class changes it.
		super(DeleteOldTransactionHistoryJob.class.getName(), "Delete old transaction history");
	}
}
