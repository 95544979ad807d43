package welroren.secsignerext;

/**
 * The job "Delete old workflow entries". Only its name (its class name) is in this code, not its
 * work, so it is offered nowhere.
 */
public class DeleteOldWorkflowEntriesJob extends AbstractSecSignerTask {

	public DeleteOldWorkflowEntriesJob() {
		// The first argument follows the class name; renaming the class changes it.
		super(DeleteOldWorkflowEntriesJob.class.getName(), "Delete old workflow entries");
	}
}
