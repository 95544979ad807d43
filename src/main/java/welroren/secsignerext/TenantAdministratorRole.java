/*
 * Defines the tenant administrator role as one long list of REST operations over a tenant's users
 * and settings. The list covers SecSignID user data and credentials, user groups, contingent
 * history, sign-up, soft sign units, profile and user configuration, SMS provider settings, remote
 * signature providers, signature annotations and signature-portal workflow settings. There is no
 * isApplicable override, so when the role applies is left to AbstractRoleDefinition. The entries
 * mix the rest.v1, rest.v2 and rest.signatureportal.v1 packages, so each one must keep the exact
 * version segment of the endpoint it names.
 */
package welroren.secsignerext;

/**
 * Role "Tenant Administrator".
 */
public class TenantAdministratorRole extends AbstractRoleDefinition
{
	/**
	 * The list has no SPSignatureImage entries, although UserAdminRole and
	 * UserSignatureImageEditorRole both carry them. It does include
	 * SoftSignUnit.deleteSoftSignUnit, which RegistrationAuthoritySoftKeyAdminRole lacks, while it
	 * lacks that role's private key and certificate export entries.
	 */
	public TenantAdministratorRole()
	{
		// The arguments are the role name, two numeric string identifiers and the operation names.
		// Each operation is a plain string of package, class and method, so the compiler does not
		// check it. A renamed or moved REST method is therefore not flagged here and must be
		// changed by hand, both here and in the other roles that repeat it, such as UserAdminRole,
		// which shares most of the SecSignId entries.
		super("Tenant Administrator", "69002004", "69002005",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetails",
			"welroren.secsignid.rest.v1.SecSignId.getUserList",
			"welroren.secsignid.rest.v1.SecSignId.deleteSecSignId",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups",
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
			"welroren.secsignid.rest.v1.UserGroup.getGroupList",
			"welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails",
			"welroren.secsignid.rest.v1.UserGroup.createUserGroup",
			"welroren.secsignid.rest.v1.UserGroup.updateUserGroup",
			"welroren.secsignid.rest.v1.UserGroup.deleteUserGroup",
			"welroren.secsignid.rest.v1.UserGroup.updateUserGroupUsers",
			"welroren.secsignid.rest.v2.UserContingentHistory.getUserContingentHistory",
			"welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration",
			"welroren.secsignid.rest.v1.SignUp.getSignUpInviteList",
			"welroren.secsignid.rest.v1.SignUp.getSignUpRequestList",
			"welroren.secsignid.rest.v1.SignUp.sendSignUpInvite",
			"welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration",
			"welroren.secsignid.rest.v1.SignUp.deleteSignUpConfiguration",
			"welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList",
			"welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails",
			"welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit",
			"welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit",
			"welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit",
			"welroren.secsignid.rest.v1.SoftSignUnit.deleteSoftSignUnit",
			"welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration",
			"welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration",
			"welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration",
			"welroren.secsignid.rest.v1.UserConfiguration.updateUserConfiguration",
			"welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings",
			"welroren.secsignid.rest.v2.SmsProviderConfiguration.updateSettings",
			"welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration",
			"welroren.secsignid.rest.v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration",
			"welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList",
			"welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails",
			"welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider",
			"welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider",
			"welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider",
			"welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
			"welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails",
			"welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation",
			"welroren.secsignid.rest.v1.SignatureAnnotation.deleteSignatureAnnotation",
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList",
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails",
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.createSignaturePortalWorkflowPreset",
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset",
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.deleteSignaturePortalWorkflowPreset",
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration",
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.updateSignaturePortalWorkflowConfiguration",
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration",
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.updateSignaturePortalWorkflowProtocolConfiguration"
		);
	}
}
