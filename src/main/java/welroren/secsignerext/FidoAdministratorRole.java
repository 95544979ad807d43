package welroren.secsignerext;

/**
 * Role "FIDO Administrator": the operations of the FIDO admin pages (the password check of a
 * SecSign ID, the FIDO settings and the FIDO metadata), which no other role of this code grants.
 * The start gives it to the initial administrator.
 */
public class FidoAdministratorRole extends AbstractRoleDefinition
{
	public static final String NAME = "FIDO Administrator";

	/**
	 * Each string names an operation as class plus method, and the role grants exactly these four.
	 */
	public FidoAdministratorRole()
	{
		// The catalogue of role names and descriptions is not part of this code: no message numbers.
		super(NAME, null, null,
			"welroren.secsignid.rest.v2.Login.login",
			"welroren.secsignid.rest.v2.FIDOSettings.getFidoSettings",
			"welroren.secsignid.rest.v2.FIDOSettings.updateFidoSettings",
			"welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData");
	}
}
