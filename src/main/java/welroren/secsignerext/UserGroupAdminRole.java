/*
 * Defines the user-group administrator role. Its operations list, read, create and delete groups
 * and update their data processes, IP ranges, data items, attributes and members, and isApplicable
 * answers false for every context.
 */
package welroren.secsignerext;

/**
 * Role "UserGroupAdmin". Not applicable to any context.
 */
public class UserGroupAdminRole extends AbstractRoleDefinition
{
	public UserGroupAdminRole()
	{
		// These identifier strings equal those in UserAdminRole.
		super("UserGroupAdmin", "50012561", "50012562",
				"welroren.secsignid.rest.v1.UserGroup.getGroupList",
				"welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails",
				"welroren.secsignid.rest.v1.UserGroup.createUserGroup",
				"welroren.secsignid.rest.v1.UserGroup.deleteUserGroup",
				"welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataProcesses",
				"welroren.secsignid.rest.v1.UserGroup.updateIpRanges",
				"welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataItems",
				"welroren.secsignid.rest.v1.UserGroup.updateUserGroupAttributes",
				"welroren.secsignid.rest.v1.UserGroup.updateUserGroupUsers");
	}

	@Override
	protected boolean isApplicable(ServerContext context)
	{
		return false;
	}
}
