/*
 * Defines a role limited to listing SecSignID users and to reading, updating and deleting their
 * signature annotation images, including fixed ones.
 */
package welroren.secsignerext;

/**
 * Role "User Signature Image Editor".
 */
public class UserSignatureImageEditorRole extends AbstractRoleWithExtraOperations
{
	public UserSignatureImageEditorRole()
	{
		// The operations go straight to the superclass, without the baseOperations concatenation
		// that UserAdminRole performs, and this class does not override isApplicable.
		super("User Signature Image Editor", "70004782", "70004521",
			"welroren.secsignid.rest.v1.SecSignId.getUserList",
			"welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages",
			"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList",
			"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getSignatureAnnotImageDetails",
			"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage",
			"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage",
			"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage",
			"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage");
	}
}
