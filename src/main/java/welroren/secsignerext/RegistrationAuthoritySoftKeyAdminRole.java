/*
 * Defines the role that lets a registration authority handle soft keys. It bundles certificate
 * profile, soft sign unit, user, trust center and signing-request operations, and offers itself
 * only when the server configuration enables soft keys.
 */
package welroren.secsignerext;

/**
 * Role "Registration Authority Manage Soft Keys".
 */
public class RegistrationAuthoritySoftKeyAdminRole extends AbstractRoleDefinition
{
	public RegistrationAuthoritySoftKeyAdminRole()
	{
		// The arguments are the role name, two numeric string identifiers and then the operation
		// strings, which the compiler does not check against the REST classes. One entry adds a
		// suffix to createCertificateAndSoftSignUnit, which makes it a string separate from the
		// plain method entry.
		super("Registration Authority Manage Soft Keys", "10000275", "10000276",
			"welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser",
			"welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit",
			"welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit-with-low-CSR-limits",
			"welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails",
			"welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivKey",
			"welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivCert",
			"welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList",
			"welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit",
			"welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit",
			"welroren.secsignid.rest.v1.SoftSignUnit.genSoftSignUnitReport",
			"welroren.secsignid.rest.v1.User.getUserListOfRegistAuth",
			"welroren.secsignid.rest.v1.User.getUserDetails",
			"welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList",
			"welroren.secsignid.rest.v1.CertSignReq.getCertSignReqList",
			"welroren.secsignid.rest.v1.CertSignReq.getCertSignReqDetails",
			"welroren.secsignid.rest.v1.CertSignReq.updateCertSignReq",
			"welroren.secsignid.rest.v1.CertSignReq.deleteCertSignReq",
			"welroren.secsignid.rest.v1.User.updateUserStatus"
		);
	}

	@Override
	protected boolean isApplicable(ServerContext context)
	{
		return context.getConfig().isSoftKeyEnabled();
	}
}
