package welroren.secsignerext;

/**
 * The job "Delete old workflows". Only its name (its class name) is in this code, not its
 * work, so it is offered nowhere.
 */
public class DeleteOldWorkflowsJob extends AbstractSecSignerTask {

	public DeleteOldWorkflowsJob() {
		// The first argument follows the class name; renaming the class changes it.
		super(DeleteOldWorkflowsJob.class.getName(), "Delete old workflows");
	}
}
