package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import welroren.user.bo.GroupTemplate;

/**
 * The group templates of the orgs; the members of a template are the rows of GroupTemplateMember.
 */
public class GroupTemplateDao extends BusinessLogic<GroupTemplate> {

    /**
     * @return the template of the id in the org, with its groups, or null.
     */
    public GroupTemplate findForTenant(Long templateId, Long orgId, Connection con) throws SQLException {
        GroupTemplate pattern = new GroupTemplate();
        pattern.setId(templateId);
        pattern.setOrgId(orgId);
        // Matching on both id and org keeps a template of another org from being returned.
        GroupTemplate template = CollectionUtil.firstOrNull(findByPattern(pattern, con));
        if (template != null) refreshUserGroups(template, con);
        return template;
    }

    /**
     * Loads the ids of the template's user groups into it.
     */
    public void refreshUserGroups(GroupTemplate template, Connection con) throws SQLException {
        // A set, so a group listed twice in GroupTemplateMember counts once; row order is not
        // kept.
        Set<Long> ids = new HashSet<>();
        try (PreparedStatement stmt = con.prepareStatement("SELECT userGroupId FROM GroupTemplateMember WHERE templateId = ?")) {
            stmt.setLong(1, template.getId());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) ids.add(rs.getLong(1));
            }
        }
        // Replaces the ids, so a template with no member rows gets an empty set, not null.
        template.setUserGroupIdsList(ids);
    }
}
