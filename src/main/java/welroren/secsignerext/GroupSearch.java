package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.ExtLdapDir;

/**
 * Searches the groups of the outside directories of a session: those of the LDAP server of its
 * org. The Azure AD stand-in ({@link AzureSession}) has no groups.
 */
public class GroupSearch {

    private final SessionManager session;

    private final Long userIdId;

    private Integer ldapType;

    private GroupSearch(SessionManager session, Long userIdId) {
        this.session = session;
        this.userIdId = userIdId;
    }

    public static GroupSearch forSession(SessionManager session, Long userIdId) {
        return new GroupSearch(session, userIdId);
    }

    /**
     * Searches the LDAP server of the session's org, when its connector is of the kind.
     */
    public GroupSearch include(DirectoryType type, int connectorType) {
        // Only LDAP is kept, and search compares this type with that of the org's connector.
        // Calling this again replaces the type.
        if (type == DirectoryType.LDAP) ldapType = connectorType;
        return this;
    }

    public GroupSearch include(DirectoryType type) {
        // Does nothing, so an Azure AD directory adds no groups.
        return this;
    }

    /**
     * @return the groups whose name starts with the text.
     */
    public List<FoundGroup> search(String startsWith, Connection con, boolean withMembers) throws Exception {
        List<FoundGroup> groups = new ArrayList<>();
        // With no LDAP type included, or no session, nothing is searched and the list is empty.
        ExtLdapDir dir = ldapType != null && session != null ? session.getLdapDir() : null;
        if (dir != null) {
            LdapConnector connector = DaoFactory.get(LdapConnectorDao.class).findConnector(dir.getConnectorId(), userIdId, false, con);
            // A connector of another type is skipped rather than treated as an error.
            if (connector != null && ldapType.equals(connector.getType())) {
                for (String name : connector.searchGroups(startsWith)) groups.add(new FoundGroup(name));
            }
        }
        return groups;
    }
}
