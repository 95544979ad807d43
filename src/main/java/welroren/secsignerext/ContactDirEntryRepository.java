package welroren.secsignerext;

import java.util.List;

import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirectory;

/**
 * The address book entries, on the request's connection.
 */
@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST)
public class ContactDirEntryRepository extends BusinessLogic<ContactDirEntry> {

    /**
     * Deletes the entries of the ids that lie in address books of the user.
     *
     * @return the number of entries deleted.
     */
    public long deleteByIds(Long orgId, Long userId, List<Long> ids) throws DbException {
        // The directory filter carries only the org and the user. An entry matches only if its
        // book belongs to both.
        ContactDirectory owned = new ContactDirectory();
        owned.setOrgId(orgId);
        owned.setUserId(userId);
        ContactDirEntry filter = new ContactDirEntry();
        try {
            // The id list and the owning directory are both conditions of the one filter.
            filter.addCondition("id", 12, ids);
            filter.addCondition("contactDirectoryId", 12, owned);
        } catch (ScheduleException e) {
            throw new DbException(e.getMessage(), e);
        }
        // The count is 0 when no id lies in the user's books.
        return delete(filter);
    }
}
