/*
 * Defines the support-account role. Its operations block and unblock SecSignIDs and mobile devices
 * and fetch a user's restoration QR code, and its isApplicable answers false whatever the context
 * holds.
 */
package welroren.secsignerext;

/**
 * Role "SupportAccount". Not applicable to any context.
 */
public class SupportAccountRole extends AbstractRoleDefinition
{
	public SupportAccountRole()
	{
		super("SupportAccount", "50012575", "50012576",
				"welroren.secsignid.rest.v1.SecSignId.blockSecSignID",
				"welroren.secsignid.rest.v1.SecSignId.blockMobileDevices",
				"welroren.secsignid.rest.v1.SecSignId.unblockSecSignID",
				"welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices",
				"welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestorationQrCode");
	}

	@Override
	protected boolean isApplicable(ServerContext context)
	{
		return false;
	}
}
