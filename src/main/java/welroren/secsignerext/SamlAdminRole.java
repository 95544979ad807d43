package welroren.secsignerext;

/**
 * Role "SamlAdmin". Not applicable to any context.
 */
public class SamlAdminRole extends AbstractRoleDefinition
{
	public SamlAdminRole()
	{
		// This role grants no operations beyond the name and the two identifiers.
		super("SamlAdmin", "50012577", "50012578");
	}

	/**
	 * Returning false keeps this role out of every context.
	 */
	@Override
	protected boolean isApplicable(ServerContext context)
	{
		return false;
	}
}
