/*
 * Defines the user administrator role by extending the inherited baseOperations with user,
 * SecSignID, user-group membership, signature-image and read-only configuration operations. The
 * combined array is built once when the class is initialized, and every instance hands that same
 * array to the superclass constructor.
 */
package welroren.secsignerext;

import java.util.Arrays;
import java.util.stream.Stream;

/**
 * Role "UserAdmin".
 */
public class UserAdminRole extends AbstractRoleWithExtraOperations
{
	/**
	 * Stream.concat puts the baseOperations entries first and the listed strings after them, and
	 * toArray collects the result into a new String array. No duplicates are removed, so a string
	 * present in both parts appears twice in the result.
	 */
	private static final String[] extraOperations = Stream.concat(
		Arrays.stream(baseOperations),
		Arrays.stream(
			new String[]
			{
				"welroren.secsignid.rest.v1.User.getUserList",
				"welroren.secsignid.rest.v1.User.getUserDetails",
				"welroren.secsignid.rest.v1.User.updateUserStatus",
				"welroren.secsignid.rest.v1.User.updateUserRole",
				"welroren.secsignid.rest.v1.User.deleteUser",
				"welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus",
				"welroren.secsignid.rest.v1.SecSignId.deleteSecSignId",
				"welroren.secsignid.rest.v1.SecSignId.updateUserRole",
				"welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
				"welroren.secsignid.rest.v1.SecSignId.updateUserPersonData",
				"welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData",
				"welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber",
				"welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID",
				"welroren.secsignid.rest.v1.SecSignId.updateUserPassword",
				"welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified",
				"welroren.secsignid.rest.v1.SecSignId.updateLoginType",
				"welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData",
				"welroren.secsignid.rest.v1.SecSignId.updateBBSAndResetPwd",
				"welroren.secsignid.rest.v1.SecSignId.enableRestoration",
				"welroren.secsignid.rest.v1.SecSignId.updateMobileDevices",
				"welroren.secsignid.rest.v1.SecSignId.updateExtLoginName",
				"welroren.secsignid.rest.v1.SecSignId.updateExtGUID",
				"welroren.secsignid.rest.v1.SecSignId.updateExtPersonId",
				"welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId",
				"welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth",
				"welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber",
				"welroren.secsignid.rest.v1.SecSignId.updateExtData",
				"welroren.secsignid.rest.v1.SecSignId.updateTotpSecret",
				"welroren.secsignid.rest.v1.UserGroup.updateUserGroupUsers",
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList",
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getSignatureAnnotImageDetails",
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage",
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage",
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage",
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage",
				"welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration",
				"welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration"
			}
		)).toArray(String[]::new);

	public UserAdminRole()
	{
		// The two identifier strings are the same ones UserGroupAdminRole passes, so the two roles
		// share identifiers while granting different operations.
		super("UserAdmin", "50012561", "50012562", extraOperations);
	}
}
