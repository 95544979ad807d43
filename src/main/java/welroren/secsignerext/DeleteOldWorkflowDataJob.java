package welroren.secsignerext;

/**
 * The job "Delete old workflow data". Only its name (its class name) is in this code, not its
 * work, so it is offered nowhere.
 */
public class DeleteOldWorkflowDataJob extends AbstractSecSignerTask {

	public DeleteOldWorkflowDataJob() {
		// The first argument follows the class name; renaming the class changes it.
		super(DeleteOldWorkflowDataJob.class.getName(), "Delete old workflow data");
	}
}
