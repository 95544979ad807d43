package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * This is a service that handles inbox entries
 * e.g. get existing entries, delete an entry or update an entry.
 *
 */
public interface InboxEntryService
{
  
  /**
   * Returns an inbox entry from user's Inbox.
   *
   * @param inboxEntryId     The inbox entry id
   * @return The inbox entry
   */
  InboxEntry getById(@NotNull Long inboxEntryId )
          throws JobException, DbException;

  /**
   * Returns all inbox entries from known user (user who is logged in)
   *
   * @return A list of all inbox entries
   */
  @NotNull
  List<InboxEntry> getAll()
          throws JobException, DbException;

  /**
   * Deletes an inbox entry.
   *
   * @param inboxEntryId     The inbox entry id
   */
  void deleteById(@NotNull Long inboxEntryId )
          throws DbException;

  /**
   * Updates an inbox entry.
   *
   * @param entry            - updated inbox entry.
   * @param inboxEntryId     Inbox entry id
   */
  void update(@NotNull InboxEntry entry, @NotNull Long inboxEntryId )
          throws InboxException, SQLException, DbException, JobException;

}
