package welroren.secsignerext;

/**
 * A role whose operations are added to the base operations; the subclass joins the two lists.
 */
public abstract class AbstractRoleWithExtraOperations extends AbstractRoleDefinition
{
	/**
	 * The operations that such roles share. The code names none.
	 */
	protected static String[] baseOperations = {};

	protected AbstractRoleWithExtraOperations(String name, String nameId, String descriptionId, String... extraOperations)
	{
		// The role grants exactly the operations passed here. The base operations count only when
		// the subclass has joined them in first.
		super(name, nameId, descriptionId, extraOperations);
	}
}
