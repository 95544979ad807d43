package welroren.secsignersigg;

import java.sql.Connection;

import welroren.secsignerext.*;

/**
 * The account checker of the portal: the SecSign IDs are those of the main database, whichever
 * database connection the portal's request holds.
 */
public class SecSignIdAccountChecker extends AccountChecker {

    @Override
    public boolean isRegistered(String secSignId, int[] accountTypes, Connection con) throws AccountNotFoundException {
        ConnectionPool db = MailSender.getInstance().getDatabase("main");
        Connection main = null;
        try {
            main = db.getConnection();
            return super.isRegistered(secSignId, accountTypes, main);
        } catch (AccountNotFoundException e) {
            // Rethrown unchanged so that the general catch below does not wrap it a second time.
            throw e;
        } catch (Exception e) {
            // Other failures, such as an error getting a pooled connection, become
            // AccountNotFoundException carrying the cause's message, so callers handle one
            // exception type.
            throw new AccountNotFoundException("Cannot look up the SecSign ID '" + secSignId + "': " + e.getMessage());
        } finally {
            if (main != null) db.release(main);
        }
    }
}
