/*
 * Searches for signers and groups across an organization's address book, its SecSignID users, its
 * external users, its user groups and an LDAP or Azure directory. Each hit is shaped into an
 * attribute map carrying a type string and a numeric typeid. The methods read the organization and
 * user from the injected session on every call, and the DAO queries use the injected connection.
 * Results are LinkedHashMaps, so entries keep the order in which the sources were queried.
 * sortUsers then reorders the combined values by where the search text first occurs, using
 * UserEntryComparator.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;

@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST)
public class UserSearchImpl implements UserSearch {

    /**
     * Supplies the organization and user IDs through orgId() and userId(). Its concrete type also
     * decides whether searchLdapUsers asks Azure or an LDAP server.
     */
    @Inject
    private SessionManager   session;
    @Inject
    private Connection    connection;
    @Inject
    private ConnectorTypeChecker connectorCheck;
    @Inject
    private ContingentService          contingentCheck;
    @Inject
    private ContactDirectoryService addressBookSearch;
    @Inject
    private SecSignIdProvider secSignIdLookup;

    private final Long orgId() {
        return this.session.getOrgId();
    }

    private final Long userId() {
        return this.session.getUserId();
    }

    /**
     * Queries the address book first and the tenant's SecSignID users second, keyed by SecSignID
     * and by username. On a repeated key the merge lays the earlier map's values over the later
     * one's. Address book values therefore win, and keys that only the tenant entry has are added.
     * For example, address book {emailaddress:X} and tenant {emailaddress:Y, username:u} merge to
     * {emailaddress:X, username:u}. Failures outside the per-entry lookups become a JobException.
     */
    @Override
    public Map<String, Map<String, Object>> searchSecSignIds(String pStartsWith,
                                                             String pSortBy,
                                                             List<SearchCategory> pCategories)
            throws JobException, ServiceException {
        Map<String, Map<String, Object>> foundSigners = new LinkedHashMap<>();
        try {
            // Search in address book first.
            if (pCategories.contains(SearchCategory.ADDRESSBOOK)) {
                final Long maxResults = 150L;
                List<? extends SignerEntry> foundAddressBookSigners = this.addressBookSearch
                        .searchForUser(this.orgId(),
                                       this.userId(),
                                       pStartsWith,
                                       ADDRESS_BOOK_SEARCH_FIELDS,
                                       pSortBy,
                                       true,
                                       maxResults);
                for (SignerEntry aAbsr : foundAddressBookSigners) {
                    // Look up an existing SecSignID for the address book entry.
                    if (aAbsr.getSecSignId() == null) {
                        continue;
                    }
                    try {
                        // The lookup result supplies the map key. A failed lookup drops only this
                        // entry and is logged at debug level.
                        SecSignID secSignID      = this.secSignIdLookup.getSecSignIdByUsername(aAbsr.getSecSignId(), this.orgId(), true);
                        Map<String, Object> foundUserMap = buildSignerEntry(aAbsr);
                        foundSigners.merge(secSignID.getSecSignId(), foundUserMap, (existingVal, newVal) -> {
                            newVal.putAll(existingVal);
                            return newVal;
                        });
                        Log.debug("Found matching user in address book '"
                                          + secSignID.getSecSignId() + "', '"
                                          + aAbsr.getFirstName() + "', '" + aAbsr.getLastName() + "', '"
                                          + aAbsr.getEmailAddress() + "' in SecPKI's database.");
                    }
                    catch (Exception ex) {
                        Log.debug("Could not find a secSignID for " + aAbsr.getSecSignId() + ". Will skip this address book entry.");
                    }
                }
            }
            // Search in this organization then.
            if (pCategories.contains(SearchCategory.TENANT)
                || pCategories.contains(SearchCategory.CONTINGENT)) {
                final Long maxResults = 150L;
                final AllSecSignIDUseDao  auDao      = DaoFactory.getDao(AllSecSignIDUseDao.class);
                List<AllSecSignIDUse>        foundTenantUsers = auDao.search(
                    pStartsWith,
                    true,
                    TENANT_SEARCH_FIELDS,
                    pSortBy,
                        true,
                    maxResults,
                    this.userId(),
                        connection);
                // CONTINGENT without TENANT narrows the hits to the organization's contingent
                // users, but only when the current user has a contingent; otherwise the unfiltered
                // tenant hits are kept. A null or empty contingent list filters out every hit.
                if (pCategories.contains(SearchCategory.CONTINGENT)
                    && !pCategories.contains(SearchCategory.TENANT)) {
                    if (this.contingentCheck.hasContingent(this.userId())
                            && foundTenantUsers.isEmpty() == false) {
                        // Only include contingent users into the result.
                        final ContingentDao cDao = DaoFactory.getDao(ContingentDao.class);
                        List<Long> userIds = cDao.findContingentUserIds(this.orgId(), this.connection);
                        if (CollectionUtil.isEmpty(userIds)) {
                            userIds = new ArrayList<>();
                        }
                        // A HashSet keeps each membership test in the stream filter constant-time.
                        Set<Long> contingentUserIds = new HashSet<>(userIds);
                        foundTenantUsers = foundTenantUsers.stream()
                                .filter(asid -> contingentUserIds.contains(asid.getUserIdId()))
                                .collect(Collectors.toList());
                    }
                }
                final IdProfileDao profileDao = DaoFactory.getDao(IdProfileDao.class);
                for (AllSecSignIDUse iUser : foundTenantUsers) {
                    final String    userName    = iUser.getUserName();
                    IdProfile profileData = profileDao.loadProfile(iUser.getUserIdId(), this.connection);
                    // A user without a stored profile gets an empty IdProfile, so an entry can
                    // still be built from the username.
                    if (profileData == null) {
                        profileData = new IdProfile();
                    }
                    final Map<String, Object> foundUserMap = buildUserEntry(false,
                                                                            userName,
                                                                            profileData.getFirstName() + " " + profileData.getLastName(),
                                                                            profileData);
                    // Same merge rule as above: values already stored, such as those from the
                    // address book, override this entry's.
                    foundSigners.merge(iUser.getUserName(), foundUserMap, (existingVal, newVal) -> {
                        newVal.putAll(existingVal);
                        return newVal;
                    });
                    Log.debug("Found matching user '"
                                      + userName + "', '"
                                      + profileData.getFirstName() + "', '" + profileData.getLastName() + "', '"
                                      + iUser.getEmailAddress() + "' in SecPKI's database.");
                }
            }
            return foundSigners;
        }
        catch (Exception ex) {
            throw new JobException("Cannot search for SecSign ID in database table AllSecSignIDUse",
                                   ex);
        }
    }

    @Override
    public Map<String, Map<String, Object>> searchLocalUserGroups(String pStartsWith, String pSortBy) throws JobException {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        // Search in local database.
        try {
            // A null term throws here and is rethrown as a JobException, as is any DAO failure.
            // The term is lowercased and wrapped in '%' on both sides before the filter gets it.
            final String startsWithLC = pStartsWith.toLowerCase();
            final UserGroup filter = new UserGroup();
            filter.addWhereFunctionPattern("name", 23);
            filter.addPatternCondition("name",
                                       5,
                                       '%' + startsWithLC + '%');
            filter.setTableNameForNestedSelect("UserGroup");
            filter.setOrgId(this.orgId());
            // Sorting is requested only when pSortBy is non-empty, in the form "<column> ASC".
            if (StringUtil.isEmpty(pSortBy) == false) {
                filter.setSortOrder(pSortBy + " ASC");
            }
            final UserGroupDao groupDao = DaoFactory.getDao(UserGroupDao.class);
            List<UserGroup>    groups   = groupDao.search(filter, this.connection);
            for (UserGroup uGroup : groups) {
                // Groups are keyed by name, so a later group with the same name replaces an
                // earlier one.
                result.put(uGroup.getName(), buildGroupEntry(false, uGroup.getName()));
            }
            return result;
        }
        catch (Exception ex) {
            throw new JobException("Cannot search for local usergroups in database table UserGroup",
                                   ex);
        }
    }

    /**
     * Collects directory groups first, typed extgroup (1000), then ExtUserGroup rows typed group
     * (2). A failure in either source is only logged, so the other source's hits are still
     * returned. A row whose name equals a directory group replaces that entry's map but keeps its
     * position in the LinkedHashMap.
     */
    @Override
    public Map<String, Map<String, Object>> searchExtUserGroups(String pStartsWith, String pSortBy) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        // Search in the LDAP and Azure group sources first.
        try {
            for (FoundGroup userGr : GroupSearch.forSession(this.session, this.userId())
                .include(DirectoryType.LDAP, 14)
                .include(DirectoryType.AZUREAD)
                .search(pStartsWith, this.connection, false)) {
                result.put(userGr.getName(), buildGroupEntry(true, userGr.getName()));
            }
        }
        catch (Exception ex) {
            Log.error(ex);
        }
        // Then search in database table ExtUserGroup.
        try {
            final String startsWithLC = pStartsWith.toLowerCase();
            final ExtUserGroup filter = new ExtUserGroup();
            filter.addWhereFunctionPattern("name", 23);
            filter.addPatternCondition("name",
                                 5,
                                 '%' + startsWithLC + '%');
            filter.setTableNameForNestedSelect("ExtUserGroup");
            filter.setOrgId(this.orgId());
            if (StringUtil.isEmpty(pSortBy) == false) {
                filter.setSortOrder(pSortBy + " ASC");
            }
            final ExtUserGroupKeyBuilder groupDao = DaoFactory.getDao(ExtUserGroupKeyBuilder.class);
            List<ExtUserGroup>      groups   = groupDao.search(filter, this.connection);
            for (ExtUserGroup uGroup : groups) {
                result.put(uGroup.getName(), buildGroupEntry(false, uGroup.getName()));
            }
        }
        catch (Exception ex) {
            Log.error(ex);
        }
        return result;
    }

    /**
     * Chooses Azure or LDAP by the session's type, and a null session yields an empty map. Errors
     * are logged, not thrown, and hits gathered before a failure are still returned.
     */
    @Override
    public Map<String, Map<String, Object>> searchLdapUsers(String pStartsWith, String pSortBy) {
        // Search the user in the LDAP server or Azure.
        final Map<String, Map<String, Object>> result       = new LinkedHashMap<>();
        if (this.session instanceof AzureSession) {
            try {
                final AzureSession         sess = (AzureSession)this.session;
                final AzureUserDirectory userDirectory = sess.getUserDirectory();
                Log.info("Looking for e-mail addresses of users starting with '" + pStartsWith + "' in Azure.");
                final String[]          emailAddresses = userDirectory.findEmailAddresses(pStartsWith);
                Log.info("E-mail addresses of users starting with '" + pStartsWith + "': " + Arrays.toString(emailAddresses));
                if (emailAddresses != null)  {
                    for (String aUserName : emailAddresses) {
                        // Skips empty addresses and repeats that differ only in case. Entries are
                        // keyed by the lowercased address and carry a null common name.
                        if (StringUtil.isEmpty(aUserName) == false
                            && result.containsKey(aUserName.toLowerCase()) == false) {
                            final IdProfile profileData = new IdProfile();
                            profileData.setEmailAddress(aUserName);
                            final Map<String, Object> foundUserMap = buildUserEntry(true,
                                                                                    aUserName,
                                                                                    null,
                                                                                    profileData);
                            result.put(aUserName.toLowerCase(), foundUserMap);
                        }
                    }
                }
            }
            catch (Exception ex){
                Log.error(ex);
            }
        }
        else if (this.session != null) {
            ExtLdapDir ldapDir = null;
            try {
                ldapDir = this.session.getLdapDir();
                if (null == ldapDir) {
                    Log.debug("This session has no LDAP connection. Hence, cannot look up users at an LDAP server.");
                }
                else {
                    // See if the LDAP server is configured to search the user.
                    LdapConnector dirConnector;
                    try {
                        // Only connectors of type 14 or 3 are searched. Any other type, or a
                        // failed lookup, leaves dirConnector null, and the search is skipped.
                        dirConnector = DaoFactory.getDao(LdapConnectorDao.class).findConnector(ldapDir.getConnectorId(),
                                                                                                        this.userId(),
                                                                                                        true,
                                                                                                        this.connection);
                        if (this.connectorCheck.isType(dirConnector.getType(), 14)
                            || this.connectorCheck.isType(dirConnector.getType(), 3)) {
                            // OK, we can search in this server.
                        } else {
                            dirConnector = null;
                        }
                    }
                    catch (Exception ex) {
                        dirConnector = null;
                        Log.error(ex,
                              "Could not get LDAP connectors to look up a user starting with '" + pStartsWith + "'");
                    }
                    if (dirConnector == null) {
                        Log.debug("This session's LDAP server is not configured to look up users.");
                    } else {
                        // Search the user in the LDAP server.
                        Log.info("Looking for users whose username, first name, last name or e-mail address starts with '" +
                              pStartsWith + "' at the LDAP server at " + dirConnector.getUrl());
                        // The directory's key attribute supplies the username; when it is unset,
                        // the Active Directory attribute sAMAccountName is used.
                        String         keyAttribute = ldapDir.getKeyAttribute();
                        if (StringUtil.isEmpty(keyAttribute)) {
                            keyAttribute = "sAMAccountName";
                        }
                        final boolean checkExternal = true;
                        // A ';'-separated list runs one search per attribute. For example,
                        // "mail;cn" gives two searches, whose hits share this result map.
                        final String searchAttributeNames = ldapDir.getAttributeNames(14);
                        if (StringUtil.isNotEmpty(searchAttributeNames)) {
                            // Search attribute names are given. Do search using each of these separately.
                            final String[] searchAttNameArray = searchAttributeNames.split(";");
                            for (int i = 0; i < searchAttNameArray.length; i++) {
                                for (final LdapEntry ldapEntry : dirConnector.searchUsers(pStartsWith, searchAttNameArray[i], checkExternal, false)) {
                                    final IdProfile profile    = ldapEntry.getProfile();
                                    final Map<String, ?> attributes = ldapEntry.getAttributes();
                                    // Takes the first value of the key attribute as the username
                                    // and the first cn value as the common name.
                                    final String    userName   = LdapConnector.firstValue((List)attributes.get(keyAttribute), keyAttribute);
                                    Map<String, Object> foundUserMap =
                                            buildUserEntry(true,
                                                           userName,
                                                           LdapConnector.firstValue((List)attributes.get("cn"), "cn"),
                                                           profile);
                                    // When the entry already stored under the lowercased username
                                    // has the same adobjectguid, it is removed. The new entry is
                                    // then stored under the username exactly as the directory
                                    // returned it.
                                    final Map<String,Object>  sameUser = result.get(userName.toLowerCase());
                                    if (sameUser != null
                                        && AccessChecker.isEqual(sameUser.get("adobjectguid"), profile.getAdObjectGUID())) {
                                        result.remove(userName.toLowerCase());
                                    }
                                    result.put(userName, foundUserMap);
                                    Log.info("Found matching user '"
                                                  + userName + "', '"
                                                  + profile.getFirstName() + "', '" + profile.getLastName() + "', '"
                                                  + profile.getEmailAddress() + "' at the LDAP server.");
                                }
                            }
                        }
                        else {
                            // No search attribute names are given. Do one search.
                            for (final LdapEntry ldapEntry : dirConnector.searchUsers(pStartsWith, checkExternal, false)) {
                                final IdProfile profile    = ldapEntry.getProfile();
                                final Map<String, ?> attributes = ldapEntry.getAttributes();
                                final String    userName   = LdapConnector.firstValue((List)attributes.get(keyAttribute), keyAttribute);
                                final Map<String, Object> foundUserMap =
                                        buildUserEntry(true,
                                                       userName,
                                                       LdapConnector.firstValue((List)attributes.get("cn"), "cn"),
                                                       profile);
                                // Same replacement rule as in the per-attribute loop.
                                final Map<String,Object>  sameUser = result.get(userName.toLowerCase());
                                if (sameUser != null
                                    && AccessChecker.isEqual(sameUser.get("adobjectguid"), profile.getAdObjectGUID())) {
                                    result.remove(userName.toLowerCase());
                                }
                                result.put(userName, foundUserMap);
                                Log.info("Found matching user '"
                                              + userName + "', '"
                                              + profile.getFirstName() + "', '" + profile.getLastName() + "', '"
                                              + profile.getEmailAddress() + "' at the LDAP server.");
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                Log.error(ex);
            }
        }
        return result;
    }

    /**
     * Gathers address book externals first, then the tenant's external users, and merges them by
     * e-mail address. buildExternalEntry stores every key even when its value is null. On a
     * repeated address, the earlier entry's values therefore replace the later one's, nulls
     * included. Any failure becomes a JobException.
     */
    @Override
    public Map<String, Map<String, Object>> searchExternalUsers(String pStartsWith,
                                                                String pSortBy,
                                                                List<SearchCategory> pCategories)
            throws JobException {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        // Search in the address book and in the external users of this organization.
        try {
            final List<SignerEntry> foundExternalSigners = new ArrayList<>();
            if (pCategories.contains(SearchCategory.ADDRESSBOOK)) {
                final Long maxResults = 150L;
                foundExternalSigners.addAll(this.addressBookSearch
                        .searchForExternal(this.orgId(),
                                           this.userId(),
                                           pStartsWith,
                                           ADDRESS_BOOK_SEARCH_FIELDS,
                                           pSortBy,
                                           true,
                                           maxResults));
            }
            if (pCategories.contains(SearchCategory.TENANT)
                || pCategories.contains(SearchCategory.CONTINGENT)) {
                final Long maxResults = 150L;
                final ExternalUserDataCleaner externalUserDao = DaoFactory.getDao(ExternalUserDataCleaner.class);
                List<ExternalUser> foundExternalUsers = externalUserDao.search(
                    pStartsWith,
                    EXTERNAL_SEARCH_FIELDS,
                                                                pSortBy,
                                                                true,
                    maxResults,
                    this.userId(),
                        connection);
                for (ExternalUser iUser : foundExternalUsers) {
                    // Converts each external user into a SignerEntry, so both sources go through
                    // buildExternalEntry the same way.
                    foundExternalSigners.add((SignerEntry) DtoMapper.copy(iUser, new SignerEntry()));
                }
            }
            for (SignerEntry iUser : foundExternalSigners) {
                final Map<String, Object> foundUserMap = buildExternalEntry(iUser);
                result.merge(iUser.getEmailAddress(), foundUserMap, (existingVal, newVal) -> {
                    newVal.putAll(existingVal);
                    return newVal;
                });
                Log.debug("Found matching external signer '"
                                  + iUser.getEmailAddress() + "', '"
                                  + iUser.getFirstName() + "', '" + iUser.getLastName() + "', '"
                                  + iUser.getEmailAddress() + "' in SecPKI's database.");
            }
            return result;
        }
        catch (Exception ex) {
            throw new JobException("Cannot search for external user in database", ex);
        }
    }

    /**
     * Orders all entries with UserEntryComparator, then rekeys them. If building the comparator or
     * sorting throws, for instance on a null pStartsWith, the error is logged and the list is
     * rekeyed as it stands.
     */
    @Override
    public Map<String, Object> sortUsers(String pStartsWith, Map<String, Map<String, Object>> pFoundUsers) {
        // Sort the users by the position of the search pattern.

        final Map<String, Object> result  = new LinkedHashMap<>();
        final List<Map<String, Object>> users = new ArrayList<>(pFoundUsers.values());
        try {
            users.sort(new UserEntryComparator(pStartsWith));
        }
        catch (Exception ex) {
            Log.error(ex);
        }

        for (Map<String, Object> aMap : users) {

            // Groups are keyed by name, then others by username, secsignid and finally
            // emailaddress. Entries that produce the same key overwrite each other's value but
            // keep the first entry's position.
            if(aMap.get("name") != null)
            {
                result.put((String)aMap.get("name"), aMap);
            }
            else if(aMap.get("username") != null)
            {
                result.put((String)aMap.get("username"), aMap);
            }
            else if (aMap.get("secsignid") != null)
            {
                result.put((String)aMap.get("secsignid"), aMap);
            }
            else
            {
                result.put((String)aMap.get("emailaddress"), aMap);
            }
        }

        return result;
    }

    @Override
    public Map<String, Object> buildUserEntry(boolean pExternal, String pUserName, String pCommonName, IdProfile pIdProfile) {
        // Starts from the profile's own map, then overwrites cn, username, emailaddress, type and
        // typeid, so these five come from the arguments rather than the profile. pCommonName may
        // be null, as for Azure hits, and is then stored as null.
        final Map<String, Object> result = IdProfileDao.toMap(pIdProfile);
        result.put("cn", pCommonName);
        result.put("username", pUserName);
        result.put("emailaddress", pIdProfile.getEmailAddress());
        // extuser (1001) marks directory hits and user (1) marks tenant users; UserEntryComparator
        // branches on these type IDs.
        if (pExternal) {
            result.put("type", "extuser");
            result.put("typeid", 1001);
        } else {
            result.put("type", "user");
            result.put("typeid", 1);
        }
        return result;
    }


    /**
     * Copies only the non-null fields of an address book entry and joins first and last name with
     * a space for cn. For example, first A and last B give "A B", and a last name alone gives "B".
     * The company name is stored under both companyName and company. Every entry is typed user
     * (1).
     */
    @NotNull
    private static Map<String,Object> buildSignerEntry(@NotNull SignerEntry pAbsr) {
        Map<String, Object> map = new HashMap<>();
        final StringBuilder cn = new StringBuilder();
        if (pAbsr.getSecSignId() != null) {
            map.put("secsignid", pAbsr.getSecSignId());
        }
        if (pAbsr.getEmailAddress() != null) {
            map.put("emailaddress", pAbsr.getEmailAddress());
        }
        if (pAbsr.getTitle() != null) {
            map.put("title", pAbsr.getTitle());
        }
        if (pAbsr.getFirstName() != null) {
            cn.append(pAbsr.getFirstName());
            map.put("firstname", pAbsr.getFirstName());
        }
        if (pAbsr.getLastName() != null) {
            if (cn.length() > 0) {
                cn.append(" ");
            }
            cn.append(pAbsr.getLastName());
            map.put("lastname", pAbsr.getLastName());
        }
        if (pAbsr.getDepartment() != null) {
            map.put("department", pAbsr.getDepartment());
        }
        if (pAbsr.getCompanyName() != null) {
            map.put("companyName", pAbsr.getCompanyName());
            map.put("company", pAbsr.getCompanyName());
        }
        if (cn.length() > 0) {
            map.put("cn", cn);
        }

        if (pAbsr.getMobilePhoneNr() != null) {
            map.put("mobilephonenr", pAbsr.getMobilePhoneNr());
        }
            map.put("type", "user");
            map.put("typeid", 1);

        addOrigin(pAbsr, map);

        return map;
    }

    /**
     * Adds a nested origin map of type addressbook, naming the source, only when the entry has an
     * origin.
     */
    private static void addOrigin(SignerEntry pAbsr, Map<String, Object> map) {
        String origin = pAbsr.getOrigin();
        if (origin != null) {
            Map<String, Object> originMap = new HashMap<>();
            originMap.put("type", "addressbook");
            originMap.put("name", origin);
            map.put("origin", originMap);
        }
    }

    /**
     * Uses the e-mail address as the username and stores each field even when it is null, typed
     * extemailaddress (3). Between two type-3 entries the comparator returns 0, so their relative
     * order comes only from the stable sort.
     */
    private static Map<String, Object> buildExternalEntry(SignerEntry pAbsr)
    {
        Map<String, Object> map = new HashMap<>();
        map.put("username", pAbsr.getEmailAddress());
        map.put("firstname", pAbsr.getFirstName());
        map.put("lastname", pAbsr.getLastName());
        map.put("emailaddress", pAbsr.getEmailAddress());
        map.put("mobilephonenr", pAbsr.getMobilePhoneNr());
        map.put("companyname", pAbsr.getCompanyName());
        map.put("type", "extemailaddress");
        map.put("typeid", 3);
        addOrigin(pAbsr, map);
        return map;
    }

    /**
     * Directory groups are typed extgroup (1000) and the rest group (2); the comparator compares
     * both types by name.
     */
    private static Map<String, Object> buildGroupEntry(boolean pLdapGroup, String pCommonName) {
        Map<String, Object> result = new HashMap<>();
        result.put("name", pCommonName);
        if (pLdapGroup) {
            result.put("type", "extgroup");
            result.put("typeid", 1000);
        } else {
            result.put("type", "group");
            result.put("typeid", 2);
        }
        return result;
    }

    /**
     * Ranks entry maps by where the search text first occurs in a field chosen by type, matching
     * literally and case-insensitively.
     */
    private static class UserEntryComparator implements Comparator<Map<String, Object>> {
        /**
         * The search text is quoted, so characters such as '.' or '*' match themselves.
         */
        private Pattern                 pattern;
        /**
         * BEFORE places the first argument earlier, and AFTER places it later.
         */
        @NotNull
        private static final   Integer BEFORE     = -1;
        @NotNull
        private static final   Integer AFTER      = 1;

        /**
         * Priority order for comparing two users of the same type; the first key both maps can be
         * compared by decides.
         */
        @NotNull
        private static final   String[] UM_SORT_KEYS = new String[] {"username",
                                                                                            "emailaddress",
                                                                                            "lastname",
                                                                                            "firstname"};

        public UserEntryComparator(String pStartsWith) {
            this.pattern = Pattern.compile(Pattern.quote(pStartsWith), Pattern.CASE_INSENSITIVE);
        }

        /**
         * Orders entries by the position at which the search text occurs in them.
         * Entries without a type ID are considered equal.
         */
        @Override
        public int compare(Map<String, Object> o1, Map<String, Object> o2) {

            // With different type IDs, groups (2, 1000) are compared by name and all others by
            // username, so a group can sort before or after a user purely by match position. With
            // the same type 1 or 1001, the first UM_SORT_KEYS entry accepted by MapUtil decides.
            // With the same type 2 or 1000, name decides. Any other pair, or a missing type ID,
            // counts as equal.
            final Integer t1 = (Integer)o1.get("typeid");
            final Integer t2 = (Integer)o2.get("typeid");
            if (t1 == null || t2 == null) {
                return 0;
            } else if (t1.intValue() != t2.intValue()) {
                final String k1 = (t1.intValue() == 2 || t1.intValue() == 1000 ? "name" : "username");
                final String k2 = (t2.intValue() == 2 || t2.intValue() == 1000 ? "name" : "username");
                return this.comparePatterns((String)o1.get(k1),
                                            (String)o2.get(k2));
            } else if (t1.intValue() == 1
                       || t1.intValue() == 1001) {
                // Compare by strings representing users.
                for (String key : UM_SORT_KEYS) {
                    if (MapUtil.canCompareBy(o1, o2, key)) {
                        return this.comparePatterns((String) o1.get(key), (String) o2.get(key));
                    }
                }
                return 0;
            } else if (t1.intValue() == 2 || t1.intValue() == 1000) {
                return this.comparePatterns((String)o1.get("name"), (String)o2.get("name"));
            }
            return 0;
        }

        /**
         * Null sorts after non-null, and a string containing the text sorts before one that does
         * not. When both contain it, the earlier match wins. For example, with "li", "Lina" (start
         * 0) comes before "Olivia" (start 1), since Integer.compare(0, 1) is negative.
         */
        @NotNull
        private final Integer comparePatterns(String pString1, String pString2) {
            // Reference equality catches two nulls or the same string object; equal but distinct
            // strings go on to the match test.
            if (pString1 == pString2) {
                return 0;
            } else if (pString1 == null && pString2 != null) {
                return AFTER;
            } else if (pString1 != null && pString2 == null) {
                return BEFORE;
            }
            // Look for the pattern anywhere in the strings, not only at their beginning.
            final Matcher m1 = this.pattern.matcher(pString1);
            final Matcher m2 = this.pattern.matcher(pString2);
            final boolean found1 = m1.find();
            final boolean found2 = m2.find();
            if (!(found1 && found2)) {
                return (found1 == found2 ? 0 : (found1 ? BEFORE : AFTER));
            }
            try {
                return Integer.compare(m1.start(), m2.start());
            }
            catch (Exception ex) {
                Log.error(ex);
                return 0;
            }
        }
    }

}
