package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import welroren.user.bo.IdProfile;

/**
 * A connector to an LDAP server (table LdapConnector): its kind (3 and 14 are searched for users),
 * its URL {@code ldap://host:port/<base DN>} and the DN and password that it binds with (none:
 * anonymous).
 */
public class LdapConnector extends BusinessObject {

    /**
     * The attributes that a search without named attributes compares.
     */
    private static final String[] USER_ATTRIBUTES = {"uid", "sAMAccountName", "cn", "givenName", "sn", "mail"};

    /**
     * The profile fields by the LDAP attributes that give them.
     */
    private static final Map<String, String> PROFILE_FIELDS = Map.of("givenName", "firstName", "sn", "lastName", "mail", "emailAddress",
            "title", "title", "department", "department", "company", "companyName", "objectGUID", "adObjectGUID");

    private Long orgId;

    private Integer type;

    private String url;

    private String bindDn;

    private String bindPassword;

    public Integer getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return the users whose attribute starts with the text.
     */
    public List<LdapEntry> searchUsers(String startsWith, String attribute, boolean checkExternal, boolean withGroups) throws LDAPException {
        // The attribute name is trimmed and the text is the initial substring, giving
        // (&(objectClass=person)(attribute=text*)).
        return search(Filter.createANDFilter(Filter.createEqualityFilter("objectClass", "person"),
                Filter.createSubstringFilter(attribute.trim(), startsWith, null, null)));
    }

    /**
     * @return the users whose name, first or last name or e-mail address starts with the text.
     */
    public List<LdapEntry> searchUsers(String startsWith, boolean checkExternal, boolean withGroups) throws LDAPException {
        List<Filter> any = new ArrayList<>();
        // Matches when any of the six attributes starts with the text, as in
        // (|(uid=text*)(sAMAccountName=text*)...).
        for (String attribute : USER_ATTRIBUTES) any.add(Filter.createSubstringFilter(attribute, startsWith, null, null));
        return search(Filter.createANDFilter(Filter.createEqualityFilter("objectClass", "person"), Filter.createORFilter(any)));
    }

    /**
     * @return the names of the groups whose name starts with the text.
     */
    public List<String> searchGroups(String startsWith) throws LDAPException {
        List<String> names = new ArrayList<>();
        // Covers the group class of Active Directory and the two group classes of standard LDAP
        // schemas.
        Filter groups = Filter.createORFilter(Filter.createEqualityFilter("objectClass", "group"),
                Filter.createEqualityFilter("objectClass", "groupOfNames"), Filter.createEqualityFilter("objectClass", "groupOfUniqueNames"));
        for (LdapEntry entry : search(Filter.createANDFilter(groups, Filter.createSubstringFilter("cn", startsWith, null, null)))) {
            // One name per group: its first cn value, or null when the entry has none.
            names.add(firstValue(entry.getAttributes().get("cn"), "cn"));
        }
        return names;
    }

    private List<LdapEntry> search(Filter filter) throws LDAPException {
        // Host, port and base DN all come from the URL; a malformed URL throws LDAPException.
        LDAPURL ldapUrl = new LDAPURL(url);
        List<LdapEntry> found = new ArrayList<>();
        // A new connection per search, closed by try-with-resources even when the bind or search
        // fails.
        try (LDAPConnection connection = new LDAPConnection(ldapUrl.getHost(), ldapUrl.getPort())) {
            // Without a bind DN the search runs anonymously.
            if (bindDn != null && !bindDn.isEmpty()) connection.bind(bindDn, bindPassword);
            // Searches the whole subtree below the base DN; all entries are read into memory
            // before this returns.
            for (SearchResultEntry result : connection.search(ldapUrl.getBaseDN().toString(), SearchScope.SUB, filter).getSearchEntries()) {
                // Attribute names are looked up in any case, as LDAP names are case-insensitive.
                Map<String, List<String>> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                Map<String, String> profile = new HashMap<>();
                for (Attribute attribute : result.getAttributes()) {
                    attributes.put(attribute.getName(), Arrays.asList(attribute.getValues()));
                    // Case-insensitive scan of the mappings, so "GIVENNAME" still gives firstName.
                    String field = PROFILE_FIELDS.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(attribute.getName()))
                            .map(Map.Entry::getValue).findFirst().orElse(null);
                    // Only the first value of a multi-valued attribute goes into the profile.
                    if (field != null) profile.put(field, attribute.getValue());
                }
                found.add(new LdapEntry(attributes, DtoMapper.populate(profile, new IdProfile(), null)));
            }
        }
        return found;
    }

    /**
     * @return the first of the values of the attribute, or null.
     */
    public static String firstValue(List<String> values, String attributeName) {
        // Gives null for a missing or empty attribute.
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
