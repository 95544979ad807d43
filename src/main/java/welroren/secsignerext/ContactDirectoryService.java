/*
 * Manages each user's contact directories and their entries: listing, searching, collecting
 * contacts, reading, updating and deleting. Nearly every query is scoped by org id and user id,
 * either on the directory pattern itself or through a nested directory filter that entry queries
 * match against. Searches first gather the user's directory ids, then add one alternative pattern
 * per search field, and toContacts attaches directory names through a per-call cache. Adding an
 * entry resolves an IdProfile through getIdProfileForEntry, which can write the found SecSignID
 * into the contact, and then either updates a single match or inserts a new entry merged with
 * public profile fields.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirectory;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflowConf;

/**
 * This is a service that manages contact directories and the entries in them
 *
 */

@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST)
public class ContactDirectoryService
{

  /**
   * Directories and entries are read and written through these two repositories, mostly by passing
   * a pattern object whose set fields narrow which rows match.
   */
  @Inject
  private ContactDirectoryRepository directoryStore;
  @Inject
  private ContactDirEntryRepository entryStore;
  /**
   * Profile and SecSignID lookups used by getIdProfileForEntry to tie a contact to a registered
   * identity.
   */
  @Inject
  private IdProfileService profileService;
  @Inject
  private SecSignIdProvider secSignIdService;
  /**
   * Read only by getSearchScopes for the per-user contact suggestion setting.
   */
  @Inject
  private UserSettingsService settingsService;
  
  
  /**
   * returns all ContactDirectory for a given userId
   * 
   * @param orgId
   * @param userId
   * @return
   * @throws ServiceException
   */
  @NotNull
  public List<ContactDirectoryDto> getAllContactDirectoriesForUser( @NotNull Long orgId, @NotNull Long userId ) throws ServiceException
  {
    Objects.requireNonNull(orgId, "Can not getAllAddressbooksForUser: orgId is null");
    Objects.requireNonNull(userId, "Can not getAllAddressbooksForUser: userIdId is null");
    
    // Only orgId and userId are set on the pattern, so every directory owned by that user in that
    // organization is returned.
    ContactDirectory filter = new ContactDirectory(); //put filter for query e.g. the user
    filter.setOrgId(orgId);
    filter.setUserId(userId);
    try
    {
      // DtoMapper maps each found row into a fresh ContactDirectoryDto created through the
      // constructor reference.
      return DtoMapper.mapList(directoryStore.find(filter), new ArrayList<ContactDirectoryDto>(), ContactDirectoryDto::new);      
    }
    catch( DbException ex )
    {
      // Database failures are rethrown as ServiceException with the user id and the original
      // message, and the cause stays attached.
      throw new ServiceException( "Error while getting all contact directories for userIdId " + userId + " Reason: " + ex.getLocalizedMessage(), ex );
    }
  }
  
  
  /**
   * Searches the entries of all the user's own directories, matching searchText against any of
   * searchFields, with an extra constraint on the secSignId field (operator 2). searchForExternal
   * runs the same steps with emailAddress in that role.
   */
  @NotNull
  public List<ContactSearchResult> searchForUser(@NotNull Long orgId, @NotNull Long userId, String searchText, String[] searchFields, String sortFields, boolean sortOrderAsc, Long maxHits ) throws ScheduleException, DbException, ServiceException
  {
    Objects.requireNonNull( orgId, "Can not searchForUser: orgId is null");
    Objects.requireNonNull(userId, "Can not searchForUser: userIdId is null");

    // An empty search text or an empty searchFields array returns an empty list before any
    // database access.
    if( StringUtil.isEmpty(searchText) || searchFields == null || searchFields.length < 1 )
    {
      return Collections.emptyList();
    }    
    
    // The user's directory ids are collected first so the entry query can be limited to them; this
    // reuses the org and user scoping of getAllContactDirectoriesForUser.
    List<Long> contactDirectoryIds = this.getAllContactDirectoriesForUser( orgId, userId).stream().map( ContactDirectoryDto::getId ).collect( Collectors.toList());    
    // Without any directory there is nothing to search, and returning here also keeps an empty id
    // list out of the condition below.
    if( contactDirectoryIds.isEmpty() )
    {
      Log.info( "Skip looking for address book entries whose first name, last name or e-mail address starts with '" + searchText + ": no address books exist for user " + userId + '.' );
      return Collections.emptyList();
    }

    Log.info( "Looking for address book entries whose first name, last name or e-mail address starts with '" + searchText + "' in SecPKI's database." );
    
    // The outer filter carries no field conditions of its own. Each search field adds one
    // alternative, so an entry matches when any single field matches; for example, fields
    // {lastName, emailAddress} give two alternatives.
    ContactDirEntry filter = new ContactDirEntry();
    for( String searchField : searchFields )
    {
      // Field names are used as column names rather than as values, so they are checked first. One
      // bad name fails the whole search with status 400, even if the earlier fields were valid.
      if( !isFieldName( searchField ) )
      {
        throw new ServiceException( "Can not searchForUser: invalid search field", 400 );
      }
      // Each alternative repeats the directory restriction, so the ownership limit holds inside
      // every branch and not only once.
      ContactDirEntry pattern = new ContactDirEntry();
      pattern.addCondition( "contactDirectoryId", 12, contactDirectoryIds);    //filter for contactDirectoryId in the list of current user
      pattern.addFieldCondition( "secSignId", 2 ); //filter for secSignId is null
      pattern.requireField( searchField, 23 ); //check that field is not null
      // The lowercased text is wrapped in wildcards on both sides, so "Ann" becomes "%ann%" and
      // can match anywhere in the field value.
      pattern.addCondition( searchField, 5, '%' + searchText.toLowerCase() + '%' ); //like search for field
      pattern.setFetchScope( "ContactDirEntry"); //no sub objects
      filter.addAlternative( pattern );
    }
    
    // Sorting is optional. The field list is checked the same way as the search fields because it
    // is placed into the order clause as text.
    if( !StringUtil.isEmpty( sortFields ))
    {
      if( !isFieldList( sortFields ) )
      {
        throw new ServiceException( "Can not searchForUser: invalid sort fields", 400 );
      }
      // The direction is appended once after the trimmed list, so " lastName, firstName " with
      // sortOrderAsc true gives "lastName, firstName ASC".
      filter.setOrderBy( sortFields.trim() + ' ' + ( sortOrderAsc ? "ASC" : "DESC" ));
    }
    // A null maxHits sets no result limit here.
    if( maxHits != null )
    {
      filter.setMaxResults( maxHits.longValue());    
    }
    
    // toContacts turns the raw entries into search results and attaches directory names, using the
    // same org and user for the directory lookups.
    return toContacts(this.entryStore.find(filter), orgId, userId);
  }
  
  
  /**
   * Accepts a Java identifier that may contain dots, such as "lastName" or "profile.lastName". It
   * rejects null, empty, a leading digit as in "1name", or a space or other punctuation as in
   * "last name".
   */
  private static boolean isFieldName( String name )
  {
    if( name == null || name.isEmpty() || !Character.isJavaIdentifierStart( name.charAt( 0 ) ) )
    {
      return false;
    }
    for( int i = 1; i < name.length(); i++ )
    {
      char c = name.charAt( i );
      // A dot is allowed only after the first character, so a dotted path passes but ".name"
      // already fails the start check.
      if( !Character.isJavaIdentifierPart( c ) && c != '.' )
      {
        return false;
      }
    }
    return true;
  }


  /**
   * Splits on commas and checks every trimmed part, so "lastName, firstName" passes and
   * "lastName;firstName" fails. String.split drops trailing empty parts, so "lastName," still
   * passes, but ",lastName" fails on its empty first part.
   */
  private static boolean isFieldList( String fields )
  {
    for( String field : fields.split( "," ) )
    {
      if( !isFieldName( field.trim() ) )
      {
        return false;
      }
    }
    return true;
  }


  /**
   * Maps each entry to a ContactSearchResult, keeping the order in which the repository returned
   * them, and sets the name of the entry's directory.
   */
  private final List<ContactSearchResult> toContacts( @NotNull List<ContactDirEntry> entries, @NotNull Long orgId, @NotNull Long userId )
  {
    Objects.requireNonNull( entries );
    Objects.requireNonNull(orgId);
    Objects.requireNonNull(userId);
    // With the cache, a directory shared by many entries is fetched once per call instead of once
    // per entry.
    Map<Long, ContactDirectoryDto> directoryDtoCache = new HashMap<>(); //for caching ContactDirectories
    List<ContactSearchResult> contactResults = new ArrayList<>();
    for( ContactDirEntry entry : entries )
    {
      ContactSearchResult result = DtoMapper.map( entry, new ContactSearchResult());
      //handle contact directory
      ContactDirectoryDto contactDirectory = directoryDtoCache.computeIfAbsent( entry.getContactDirectoryId(), key -> 
      {
        ContactDirectoryDto directoryDto = null;
        try
        {
          // The lookup uses the caller's org and user, so the pattern does not match a directory
          // owned by someone else.
          directoryDto = this.getContactDirectory( key, orgId, userId);
        }
        catch( ServiceException ex )
        {
          // A failed lookup is only logged; the entry is still returned, just without a directory
          // name.
          Log.error( "Error while getting contact directory "+ key +" for user "+ userId +" in org "+ orgId );
        }
        // When computeIfAbsent gets null it stores no mapping, so a failed directory is looked up
        // again for the next entry that references it.
        return directoryDto;
      });
      
      if( contactDirectory != null )
      {
        result.setContactDirectoryName( contactDirectory.getName());
      }
      contactResults.add( result);
    }
    
    return contactResults;
  }

  
  /**
   * Same steps as searchForUser, except that the extra field constraint targets emailAddress
   * (operator 2) instead of secSignId; the search, sort and limit parameters behave identically.
   */
  @NotNull
  public List<ContactSearchResult> searchForExternal(@NotNull Long orgId, @NotNull Long userId, String searchText, String[] searchFields, String sortFields, boolean sortOrderAsc, Long maxHits ) throws ScheduleException, DbException, ServiceException
  {
    // query only for the available contact directories to the user in his organization    
    Objects.requireNonNull(orgId, "Can not searchForExternal: orgId is null");
    Objects.requireNonNull(userId, "Can not searchForExternal: userIdId is null");

    if( StringUtil.isEmpty(searchText) || searchFields == null || searchFields.length < 1 )
    {
      return Collections.emptyList();
    }    
    
    // Directory ids are resolved first, exactly as in searchForUser, so every alternative stays
    // within the user's own directories.
    List<Long> contactDirectoryIds = this.getAllContactDirectoriesForUser( orgId, userId).stream().map( ContactDirectoryDto::getId ).collect( Collectors.toList());    
    if( contactDirectoryIds.isEmpty() )
    {
      Log.info( "Skip looking for address book entries whose first name, last name or e-mail address starts with '" + searchText + ": no address books exist for user " + userId + '.' );
      return Collections.emptyList();
    }

    Log.info( "Looking for address book entries whose first name, last name or e-mail address starts with '" + searchText + "' in SecPKI's database." );
    
    ContactDirEntry filter = new ContactDirEntry();
    for( String searchField : searchFields )
    {
      // Same name check as searchForUser; one invalid field rejects the whole request with status
      // 400.
      if( !isFieldName( searchField ) )
      {
        throw new ServiceException( "Can not searchForExternal: invalid search field", 400 );
      }
      ContactDirEntry pattern = new ContactDirEntry();
      pattern.addCondition( "contactDirectoryId", 12, contactDirectoryIds);    //filter for contactDirectoryId in the list of current user
      pattern.addFieldCondition( "emailAddress", 2 ); //filter for emailAddress is null
      pattern.requireField( searchField, 23 ); //check that field is not null
      pattern.addCondition( searchField, 5, '%' + searchText.toLowerCase() + '%' ); //like search for field
      pattern.setFetchScope( "ContactDirEntry"); //no sub objects
      filter.addAlternative( pattern );
    }
    
    if( !StringUtil.isEmpty( sortFields ))
    {
      if( !isFieldList( sortFields ) )
      {
        throw new ServiceException( "Can not searchForExternal: invalid sort fields", 400 );
      }
      // Formatted as in searchForUser, so "lastName" with sortOrderAsc false gives "lastName
      // DESC".
      filter.setOrderBy( sortFields.trim() + ' ' + ( sortOrderAsc ? "ASC" : "DESC" ));
    }
    if( maxHits != null )
    {
      filter.setMaxResults( maxHits.longValue());    
    }
    
    return toContacts(this.entryStore.find(filter), orgId, userId);
  }

  
  /**
   * This method can only be used by the SecSignIDServer to store automatically added entries, the user itself MUST NOT BE ABLE TO create new entries. 
   * This method behaves as updateEntry if entry with same secsignid/email is already in addressbook
   * @param orgId
   * @param userId
   * @param addressbook
   * @param contact
   * @throws DbException
   * @throws JobException
   */
  public void addEntryToAddressbook(@NotNull Long orgId, @NotNull Long userId, @NotNull ContactDirectory addressbook, @NotNull Contact contact) throws DbException, JobException, ServiceException
  {
    Objects.requireNonNull(orgId, "Can not addEntryToAddressbook: orgId is null");
    Objects.requireNonNull(userId, "Can not addEntryToAddressbook: userIdId is null");
    Objects.requireNonNull(addressbook, "Can not addEntryToAddressbook: addressbook is null");
    Objects.requireNonNull(contact, "Can not addEntryToAddressbook: entry is null");
    
    //read emailAddress or secsignid from entry
    IdProfile profile = this.getIdProfileForEntry( orgId, contact);
    // A contact whose profile belongs to an external LDAP directory is skipped entirely, with no
    // log and no database change.
    if( profile != null && profile.getExtLdapDirId() != null )
    {
      //silently skip this entry, as this will be contained as extldap address book automatically
      return;
    }
    ContactDirEntry filter = new ContactDirEntry();
    // The match key is chosen by priority: first the contact's SecSignID (which
    // getIdProfileForEntry may have just set), then the profile's SecSignID when the profile came
    // from the e-mail lookup, then the raw e-mail address. Only one of them goes on the filter.
    if( contact.getSecSignId() != null )
    {
      filter.setSecSignId( contact.getSecSignId() );
    }
    else if( profile != null && profile.getSecSignId() != null )
    {
      filter.setSecSignId( profile.getSecSignId().getValue() );
    }
    else if( contact.getEmailAddress() != null )
    {
      filter.setEmailAddress( contact.getEmailAddress() );
    }
    else
    {
      // Without any key there is no way to detect duplicates, so nothing is stored.
      Log.warn("Could not create addressbook entry: No emailaddress or secsignid provided");
      return;
    }
    // Only entries of this address book are counted.
    filter.setContactDirectoryId( addressbook.getId() );
    List<ContactDirEntry> existingEntries = entryStore.find(filter);
    // Exactly one match is refreshed in place, no match leads to an insert, and two or more
    // matches (for example the same e-mail stored twice in this directory) are left untouched with
    // only a warning.
    if( existingEntries.size() == 1 )
    {
      //update entry with fresh data
      ContactDirEntry pattern = new ContactDirEntry();
      // The update targets the existing row by id alone and writes the contact's own fields;
      // unlike the insert path, it does not merge public profile fields in first.
      pattern.setId( existingEntries.get( 0 ).getId());
      ContactDirEntry update = this.toDirEntry( contact, addressbook );
      entryStore.update( pattern, update );
    }
    else if( existingEntries.isEmpty())
    {
      // Public profile fields overwrite the contact's values before conversion, so the new entry
      // carries the registered SecSignID and the published details.
      this.fillContactFromProfile( profile, orgId, contact );
      ContactDirEntry entry = this.toDirEntry( contact, addressbook );

      entryStore.insert(entry);
    }
    else
    {
      Log.warn( "Error while creating addressbook entry. Reason: found multiple matching entries, no automatic update" );
    }
    
  }

  
  /**
   * Copies the directory id and eight contact fields into a new entry; the account name is not
   * copied. The same object serves as the row to insert and as the update values, so a null
   * contact field is carried over as null.
   */
  private final ContactDirEntry toDirEntry( @NotNull Contact contact, @NotNull ContactDirectory addressbook )
  {
    Objects.requireNonNull( contact );
    Objects.requireNonNull( addressbook );

    ContactDirEntry entry = new ContactDirEntry();
    entry.setContactDirectoryId( addressbook.getId() );
    entry.setSecSignId( contact.getSecSignId() );
    entry.setTitle( contact.getTitle() );
    entry.setFirstName( contact.getFirstName() );
    entry.setLastName( contact.getLastName() );
    entry.setEmailAddress( contact.getEmailAddress() );
    entry.setDepartment( contact.getDepartment() );
    entry.setCompanyName( contact.getCompanyName() );
    entry.setAdditionalInfo( contact.getAdditionalInfo() );

    return entry;
  }


  /**
   * Changes and returns the same contact object; a null profile leaves it unchanged.
   */
  private final Contact fillContactFromProfile( IdProfile profile, Long orgId, @NotNull Contact contact )
  {
    Objects.requireNonNull( orgId );
    Objects.requireNonNull( contact );

    if( profile != null )
    {
      // The SecSignID is taken whenever it is present. Every other field is copied only when
      // AccessChecker.isTrue reports its public flag, so a private last name keeps the contact's
      // own value.
      if( profile.getSecSignId() != null )
      {
        contact.setSecSignId( profile.getSecSignId().getValue() );
      }
      if( AccessChecker.isTrue( profile.getEmailAddressPublic() ))
      {
        contact.setEmailAddress( profile.getEmailAddress());
      }
      if( AccessChecker.isTrue( profile.getTitlePublic() ))
      {
        contact.setTitle( profile.getTitle());
      }
      if( AccessChecker.isTrue( profile.getFirstNamePublic() ))
      {
        contact.setFirstName( profile.getFirstName());
      }
      if( AccessChecker.isTrue( profile.getLastNamePublic() ))
      {
        contact.setLastName( profile.getLastName());
      }
      if( AccessChecker.isTrue( profile.getDepartmentPublic() ))
      {
        contact.setDepartment( profile.getDepartment());
      }
      if( AccessChecker.isTrue(profile.getCompanyNamePublic()) )
      {
        contact.setCompanyName( profile.getCompanyName());
      }
    }

    return contact;
  }


  /**
   * Resolves the registered profile behind a contact, or returns null when none is found.
   */
  @Nullable
  public IdProfile getIdProfileForEntry( @NotNull Long orgId, @NotNull Contact contact )
  {
    Objects.requireNonNull( orgId, "Can not getIdProfileForEntry: orgId is null");
    Objects.requireNonNull( contact, "Can not getIdProfileForEntry: contact is null");

    IdProfile profile = null;
    // The lookup name falls back from SecSignID to account name to e-mail address, so a contact
    // with only an e-mail is first tried with that e-mail as a user name.
    String secSignId = contact.getSecSignId();
    if( secSignId == null )
    {
      secSignId = contact.getAccountName();
    }
    if( secSignId == null )
    {
      secSignId = contact.getEmailAddress();
    }
    try
    {
      SecSignID id = secSignIdService.getSecSignIdByUsername( secSignId, orgId, false );
      if( id != null )
      {
        // The resolved SecSignID value is written into the contact, and addEntryToAddressbook then
        // uses it as its match key.
        contact.setSecSignId( id.getValue() );
        profile = profileService.getProfile( id );
      }
    }
    catch( ServiceException ex )
    {
      //ignore
    }
    // A ServiceException from the SecSignID lookup is swallowed, so a failed lookup and an unknown
    // name both fall through to the profile search by e-mail.
    if( profile == null && contact.getEmailAddress() != null )
    {
      profile = profileService.getProfileByEmailAddress( contact.getEmailAddress(), orgId );
    }
    return profile;
  }


  /**
   * Builds the enabled search scopes in the fixed order TENANT, CONTINGENT, ADDRESSBOOK; a null
   * workflowConf yields an empty list.
   */
  @NotNull
  public List<SearchScope> getSearchScopes( @NotNull Long orgId, Long userId, @Nullable WorkflowConf workflowConf ) throws ServiceException
  {
    Objects.requireNonNull( orgId, "Can not getSearchScopes: orgId is null" );
    Objects.requireNonNull( userId, "Can not getSearchScopes: userIdId is null" );

    List<SearchScope> scopes = new ArrayList<>();
    //read user setting: suggest_contacts_from_contact_directories (e.g. do not suggest because access to other address books blocked
    Boolean suggestContacts = settingsService.getBoolean( UserSettingsService.Setting.suggest_contacts_from_contact_directories, userId, Boolean.TRUE);
    //read workflowconf: which scopes are enabled
    if( workflowConf != null )
    {
      if( workflowConf.isTenantSearchEnabled() )
      {
        scopes.add( SearchScope.TENANT );
      }
      if( workflowConf.isContingentSearchEnabled() )
      {
        scopes.add( SearchScope.CONTINGENT );
      }
      if( workflowConf.isAddressbookSearchEnabled() )
      {
        scopes.add( SearchScope.ADDRESSBOOK );
      }
    }

    // The setting is read with Boolean.TRUE as its default. When it is false, ADDRESSBOOK is
    // removed whatever the workflow configuration says, so all three scopes enabled with the
    // setting off gives [TENANT, CONTINGENT].
    if( !suggestContacts.booleanValue() )
    {
      scopes.removeIf( t -> t == SearchScope.ADDRESSBOOK );
    }

    return scopes;
  }

  /**
   * Stores a contact in the user's collected-contacts directory and creates that directory on
   * first use.
   */
  public void collectContact(Contact contact, Long userId, Long orgId) throws ServiceException
  {
    Objects.requireNonNull(contact);
    Objects.requireNonNull(userId);
    Objects.requireNonNull(orgId);
    
    try
    {
      // DbException and JobException from either step are wrapped into ServiceException; a
      // ServiceException from addEntryToAddressbook passes through unchanged.
      ContactDirectory addressbook = getOrCreateCollectedDirectory("Gesammelte Kontakte", userId, orgId);
      this.addEntryToAddressbook(orgId, userId, addressbook, contact);
    }
    catch( DbException | JobException ex )
    {
      throw new ServiceException( "Error while collecting contact for userIdId " + userId + " Reason: " + ex.getLocalizedMessage(), ex );
    }
  }

  /**
   * Looks up the directory by the name set on the pattern together with org and user, and takes
   * the first hit if several exist.
   */
  private final ContactDirectory getOrCreateCollectedDirectory(String name, Long userId, Long orgId) throws DbException
  {
    ContactDirectory pattern = new ContactDirectory();
    //get collected contacts address book or if it does not exist, create new
    pattern.setName( "Gesammelte Adressen");
    pattern.setOrgId( orgId );
    pattern.setUserId( userId );
    List<ContactDirectory> dirs = this.directoryStore.find( pattern);
    //if one exists, take the first, else create new
    ContactDirectory dir = pattern;
    if( !dirs.isEmpty() )
    {
      dir = dirs.get( 0 );
    }
    else
    {
      this.directoryStore.insert( dir );
    }
    return dir;
  }
  /**
   * The id, org and user are all set on the pattern, so a directory id that belongs to another
   * user does not match.
   */
  public ContactDirectoryDto getContactDirectory(@NotNull Long contactDirectoryId, @NotNull Long orgId, @NotNull Long userId ) throws ServiceException
  {
    Objects.requireNonNull(contactDirectoryId);
    Objects.requireNonNull(orgId);
    Objects.requireNonNull(userId);
    
    ContactDirectory pattern = new ContactDirectory();
    pattern.setId(contactDirectoryId);
    pattern.setOrgId( orgId );
    pattern.setUserId( userId );
    try
    {
      return DtoMapper.map(directoryStore.findOne(pattern), new ContactDirectoryDto());
    }
    catch( DbException ex )
    {
      throw new ServiceException("Error while getting contact directory with id "+ contactDirectoryId + " Reason: " + ex.getLocalizedMessage(), ex );
    }
  }

  /**
   * Returns all entries in a contact directory belonging to a given user, that is identified by the user's organization and the user's id
   * If there's no contact directory owned by the user with the given id an exception is thrown
   *
   * @param contactDirectoryId
   * @param organizationId
   * @param userId
   * @return
   * @throws ServiceException
   */
  public List<ContactDirEntryDto> getContactDirectoryEntries(@NotNull Long contactDirectoryId, @NotNull Long organizationId, @NotNull Long userId ) throws ServiceException
  {
    Objects.requireNonNull(contactDirectoryId);
    Objects.requireNonNull(organizationId);
    Objects.requireNonNull(userId);

    // the getContactDirectory() method performs a security check
    getContactDirectory(contactDirectoryId, organizationId, userId);

    // The entry filter carries no org or user, so the getContactDirectory call just before is the
    // only ownership step; its returned value is not used.
    ContactDirEntry filter = new ContactDirEntry();
    filter.setContactDirectoryId(contactDirectoryId);
    try
    {
      return DtoMapper.mapList(entryStore.find(filter), new ArrayList<>(), ContactDirEntryDto::new);
    }
    catch( DbException ex )
    {
      throw new ServiceException("Error while getting contact directory entries with id "+ contactDirectoryId + " Reason: " + ex.getLocalizedMessage(), ex );
    }
  }

  /**
   * Finds one entry by id, but only when its directory belongs to the given org and user.
   */
  public ContactDirEntryDto getContactDirectoryEntry( Long contactDirectoryEntryId, Long orgId, Long userId ) throws ServiceException
  {
    Objects.requireNonNull( contactDirectoryEntryId );
    Objects.requireNonNull(orgId);
    Objects.requireNonNull(userId);
    
    try
    {
      // the filter is given by the addressbook
      ContactDirectory addressbookfilter = new ContactDirectory();
      addressbookfilter.setOrgId( orgId );
      addressbookfilter.setUserId( userId );
      addressbookfilter.setFetchScope( "ContactDirectory" ); //only get own information, no sub objects
      ContactDirectory addressbookPattern = new ContactDirectory();
      addressbookPattern.setPrimaryKey( Long.valueOf( 1 )); //just because here is != null
      addressbookfilter.setSelectPattern( addressbookPattern );
      
      // Passing addressbookfilter as the condition value matches contactDirectoryId against the
      // ids of the directories that filter selects, instead of against a fixed list.
      ContactDirEntry entryfilter = new ContactDirEntry();
      entryfilter.setId( contactDirectoryEntryId );
      entryfilter.addCondition( "contactDirectoryId", 12, addressbookfilter);
      return DtoMapper.map(entryStore.findOne(entryfilter), new ContactDirEntryDto());
    }
    catch( DbException | ScheduleException ex )
    {
      // DbException and ScheduleException are both rethrown as ServiceException, with the entry id
      // in the message.
      throw new ServiceException("Error while getting contact directory entry with id "+ contactDirectoryEntryId + " Reason: " + ex.getLocalizedMessage(), ex );
    }
  }

  /**
   * Overwrites an entry with the DTO's values. It uses the same nested directory filter as
   * getContactDirectoryEntry, so only an entry in one of the user's directories is targeted.
   */
  public void updateContactDirectoryEntry( ContactDirEntryDto dto, Long orgId, Long userId ) throws ServiceException
  {
    Objects.requireNonNull( dto );
    Objects.requireNonNull( dto.getId() );
    Objects.requireNonNull(orgId);
    Objects.requireNonNull(userId);
    
    try
    {
      // the filter is given by the addressbook
      ContactDirectory addressbookfilter = new ContactDirectory();
      addressbookfilter.setOrgId( orgId );
      addressbookfilter.setUserId( userId );
      addressbookfilter.setFetchScope( "ContactDirectory" ); //only get own information, no sub objects
      ContactDirectory addressbookPattern = new ContactDirectory();
      addressbookPattern.setPrimaryKey( Long.valueOf( 1 )); //just because here is != null
      addressbookfilter.setSelectPattern( addressbookPattern );
      
      ContactDirEntry entryfilter = new ContactDirEntry();
      entryfilter.setId( dto.getId() );
      entryfilter.addCondition( "contactDirectoryId", 12, addressbookfilter);
      // All mapped DTO fields become the update values, while the id and the ownership condition
      // stay on entryfilter.
      ContactDirEntry entry = DtoMapper.map( dto, new ContactDirEntry());
      entryStore.update(entryfilter, entry);
    }
    catch( DbException | ScheduleException ex )
    {
      throw new ServiceException("Error while updating contact directory entry with id "+ dto.getId() + " Reason: " + ex.getLocalizedMessage(), ex );
    }
  }
  
  /**
   * Updates the directory matched by id, org and user together, taking the new values from the
   * DTO.
   */
  public void updateContactDirectory( ContactDirectoryDto dto, Long orgId, Long userId ) throws ServiceException
  {
    Objects.requireNonNull( dto );
    Objects.requireNonNull( dto.getId() );
    Objects.requireNonNull(orgId);
    Objects.requireNonNull(userId);

    try
    {
      ContactDirectory directory = new ContactDirectory();
      directory.setId( dto.getId() );
      directory.setOrgId( orgId );
      directory.setUserId( userId );

      ContactDirectory updatedDirectory = DtoMapper.map( dto, new ContactDirectory());
      this.directoryStore.update(directory, updatedDirectory);
    }
    catch( DbException ex )
    {
      throw new ServiceException("Error while updating contact directory entry with id "+ dto.getId() + " Reason: " + ex.getLocalizedMessage(), ex );
    }
  }

  /**
   * Passes org, user and the id list to deleteByIds in one call; a database failure is reported
   * with the whole id list.
   */
  public void deleteContactDirectoryEntries(@NotNull Long orgId, @NotNull Long userId, @NotNull List<Long> entriesIds) throws ServiceException
  {
    try
    {
      entryStore.deleteByIds( orgId, userId, entriesIds );
    }
    catch( DbException ex )
    {
      throw new ServiceException("Error while deleting contact directory entry with id "+ entriesIds + " Reason: " + ex.getLocalizedMessage(), ex );
    }
  }

  public void deleteContactDirectory( Long contactDirectoryId, Long orgId, Long userId ) throws ServiceException
  {
    Objects.requireNonNull( contactDirectoryId, "ContactDirectoryService: deleteContactDirectory contactDirectoryId can not be null");
    Objects.requireNonNull(orgId, "ContactDirectoryService: deleteContactDirectory orgId can not be null");
    Objects.requireNonNull(userId, "ContactDirectoryService: deleteContactDirectory userIdId can not be null");
    // A concrete id limits the shared delete to that one directory and its entries.
    this.deleteContactDirectories( orgId, userId, contactDirectoryId );
  }

  /**
   * Delete all contact directories (and all the belonging directory entries) of a given user, that is identified by organization and user id
   *
   * @param orgId
   * @param userId
   * @throws ServiceException
   */
  public void deleteAllContactDirectories(@NotNull Long orgId, @NotNull Long userId ) throws ServiceException
  {
    Objects.requireNonNull( orgId, "ContactDirectoryService: deleteAllContactDirectories orgId can not be null");
    Objects.requireNonNull( userId, "ContactDirectoryService: deleteAllContactDirectories userIdId can not be null");
    // A null directory id makes the shared delete cover every directory the user owns.
    this.deleteContactDirectories( orgId, userId, null );
  }

  /**
   * Method for deleting all the contact directories of a user. The user must be defined by its organization and user id
   * Optionally a specific directory can be given (identified by the contact directory id) to be deleted
   *
   * @param orgId
   * @param userId
   * @param contactDirectoryId Optional
   * @throws ServiceException
   */
  private final void deleteContactDirectories(@NotNull Long orgId, @NotNull Long userId, @Nullable Long contactDirectoryId ) throws ServiceException
  {
    Objects.requireNonNull( orgId, "ContactDirectoryService: deleteContactDirectories orgId can not be null");
    Objects.requireNonNull( userId, "ContactDirectoryService: deleteContactDirectories userIdId can not be null");
    try
    {
      // the filter is given by the addressbook
      ContactDirectory addressbookfilter = new ContactDirectory();

      // With an id, the filter narrows to that one directory; without one, only org and user
      // remain and all of the user's directories match.
      if ( contactDirectoryId != null ) {
        // check only for a specific contact directory
        addressbookfilter.setId( contactDirectoryId );
      }

      //add user restriction
      addressbookfilter.setOrgId( orgId );
      addressbookfilter.setUserId( userId );
      addressbookfilter.setFetchScope( "ContactDirectory" ); //only get own information, no sub objects
      ContactDirectory addressbookPattern = new ContactDirectory();
      addressbookPattern.setPrimaryKey( Long.valueOf( 1 )); //just because here is != null
      addressbookfilter.setSelectPattern( addressbookPattern );

      ContactDirEntry entryPattern = new ContactDirEntry();
      // Entries are selected through the directory filter, so they belong to exactly the
      // directories that are deleted next.
      entryPattern.addCondition("contactDirectoryId", 12, addressbookfilter);

      //delete entries
      long numberOfEntriesDeleted = entryStore.delete(entryPattern );
      // Entries go first because once the directories are gone, the nested filter would select no
      // ids and their entries would be left behind.
      Log.debug("Removed "+ numberOfEntriesDeleted +" entries from ContactDirEntry table for userIdId '" + userId + '\'');
      //delete directory
      long numberOfDirsDeleted = directoryStore.delete( addressbookfilter );
      Log.debug("Removed "+ numberOfDirsDeleted +" entries from ContactDirectory table for userIdId '" + userId + '\'');
    }
    catch( DbException | ScheduleException ex )
    {
      // The message names the directory id only for a single-directory delete.
      throw new ServiceException("Error while deleting contact directory " + ( contactDirectoryId != null ? " with id "+ contactDirectoryId : "" ) + " Reason: " + ex.getLocalizedMessage(), ex );
    }
  }

}
