package welroren.secsignerext;

/**
 * The job "Delete old workflow logs". Only its name (its class name) is in this code, not its
 * work, so it is offered nowhere.
 */
public class DeleteOldWorkflowLogsJob extends AbstractSecSignerTask {

	public DeleteOldWorkflowLogsJob() {
		// The first argument follows the class name; renaming the class changes it.
		super(DeleteOldWorkflowLogsJob.class.getName(), "Delete old workflow logs");
	}
}
