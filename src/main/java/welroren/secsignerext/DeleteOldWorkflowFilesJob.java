package welroren.secsignerext;

/**
 * The job "Delete old workflow files". Only its name (its class name) is in this code, not its
 * work, so it is offered nowhere.
 */
public class DeleteOldWorkflowFilesJob extends AbstractSecSignerTask {

	public DeleteOldWorkflowFilesJob() {
		// The first argument follows the class name; renaming the class changes it.
		super(DeleteOldWorkflowFilesJob.class.getName(), "Delete old workflow files");
	}
}
