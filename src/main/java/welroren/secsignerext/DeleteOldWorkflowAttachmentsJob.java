package welroren.secsignerext;

/**
 * The job "Delete old workflow attachments". Only its name (its class name) is in this code, not its
 * work, so it is offered nowhere.
 */
public class DeleteOldWorkflowAttachmentsJob extends AbstractSecSignerTask {

	public DeleteOldWorkflowAttachmentsJob() {
		// The first argument follows the class name, so renaming the class changes it.
		super(DeleteOldWorkflowAttachmentsJob.class.getName(), "Delete old workflow attachments");
	}
}
