/*
 * Declares the signer, user and group searches, whose results map a display key to an attribute
 * map per entry, together with the field lists the searches pass to their queries.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Map;

import welroren.user.bo.IdProfile;

public interface UserSearch {

    String[] USERNAME_FIELDS = {"Username"};

    /**
     * Columns searched over the tenant's SecSignID users.
     */
    String[] TENANT_SEARCH_FIELDS = {"Username", "Firstname", "LastName", "EmailAddress", "mobilPhoneNr"};

    /**
     * Columns searched over the organization's external users.
     */
    String[] EXTERNAL_SEARCH_FIELDS = {"FirstName", "LastName", "EmailAddress", "MobilePhoneNr"};

    /**
     * Columns for address book searches of both SecSignID and external entries.
     */
    String[] ADDRESS_BOOK_SEARCH_FIELDS = {"secSignId", "title", "firstName", "lastName", "emailAddress",
                                           "department","companyName"};

    Map<String, Map<String, Object>> searchSecSignIds(String pStartsWith,
                                                      String pSortBy,
                                                      List<SearchCategory> pCategories)
            throws JobException, ServiceException;

    Map<String, Map<String, Object>> searchLocalUserGroups(String pStartsWith, String pSortBy) throws JobException;

    Map<String, Map<String, Object>> searchExtUserGroups(String pStartsWith, String pSortBy);

    Map<String, Map<String, Object>> searchLdapUsers(String pStartsWith, String pSortBy);

    Map<String, Map<String, Object>> searchExternalUsers(String pStartsWith,
                                                         String pSortBy,
                                                         List<SearchCategory> pCategories)
            throws JobException;

    Map<String, Object> buildUserEntry(boolean    pExternal,
                                       String     pUserName,
                                       String     pCommonName,
                                       IdProfile pIdProfile);

    /**
     * Returns one map, ordered by match position and keyed by each entry's name, username,
     * secsignid or e-mail address.
     */
    Map<String, Object> sortUsers(String pStartsWith, Map<String, Map<String, Object>> pFoundUsers);
}
