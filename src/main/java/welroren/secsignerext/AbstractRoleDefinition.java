package welroren.secsignerext;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A role: a name and the operations (REST operation names) that it grants. The start registers the
 * roles that apply to the server; the rights of a user are the operations of the registered roles
 * that are assigned to him.
 */
public abstract class AbstractRoleDefinition
{
	/**
	 * The registered roles by name.
	 */
	private static final Map<String, AbstractRoleDefinition> registered = new ConcurrentHashMap<>();

	private final String name;

	private final Set<String> operations;

	/**
	 * @param name the role's name
	 * @param nameId the message number of the role's name
	 * @param descriptionId the message number of the role's description
	 * @param operations the operations the role grants
	 */
	protected AbstractRoleDefinition(String name, String nameId, String descriptionId, String... operations)
	{
		this.name = name;
		// Copies the operations into a set, so duplicates collapse and later changes to the
		// caller's array do not reach the role.
		this.operations = new HashSet<>(Arrays.asList(operations));
	}

	/**
	 * @return whether the role exists on this server
	 */
	protected boolean isApplicable(ServerContext context)
	{
		// By default every role applies; a subclass narrows this per server.
		return true;
	}

	/**
	 * Registers those of the roles that apply, in place of the roles registered before.
	 */
	public static void register(ServerContext context, AbstractRoleDefinition... roles)
	{
		// Clears first, so a role left out of this call or no longer applicable loses its rights.
		// While the loop runs, grants may see fewer roles.
		registered.clear();
		for (AbstractRoleDefinition role : roles)
		{
			if (role.isApplicable(context))
			{
				// A later role of the same name replaces an earlier one.
				registered.put(role.name, role);
			}
		}
	}

	/**
	 * @return whether the role of that name is registered
	 */
	static boolean isRegistered(String roleName)
	{
		return registered.containsKey(roleName);
	}

	/**
	 * @return whether one of the named roles is registered and grants the operation
	 */
	static boolean grants(Collection<String> roleNames, String operation)
	{
		// An empty list, or only names of unregistered roles, grants nothing.
		for (String roleName : roleNames)
		{
			AbstractRoleDefinition role = registered.get(roleName);
			if (role != null && role.operations.contains(operation))
			{
				return true;
			}
		}
		return false;
	}
}
