package welroren.secsignerext;

/**
 * The job "Deactivate fixed signature images". Only its name (its class name) is in this code, not its
 * work, so it is offered nowhere.
 */
public class DeactivateFixedSignatureImagesJob extends AbstractSecSignerTask {

	public DeactivateFixedSignatureImagesJob() {
		// The first argument follows the class name, so renaming the class changes it.
		super(DeactivateFixedSignatureImagesJob.class.getName(), "Deactivate fixed signature images");
	}
}
