package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;

import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.*;

/**
 * Checks SecSign ID accounts and ends their authentication sessions.
 */
public class AccountChecker {

    /**
     * @param accountTypes the user types that count, or null for all.
     * @return whether the SecSign ID has an account of one of the types.
     * @throws AccountNotFoundException when it has none at all.
     */
    public boolean isRegistered(String secSignId, int[] accountTypes, Connection con) throws AccountNotFoundException, JobException, java.sql.SQLException {
        // mustExist is false, so a missing account comes back as null and is turned into the
        // exception below.
        SecSignID account = DaoFactory.get(SecSignIdDao.class).findByUsername(secSignId, null, false, con);
        if (account == null) throw new AccountNotFoundException("SecSign ID '" + secSignId + "' does not exist.");
        // Null means any type counts. An empty array means none does.
        if (accountTypes == null) return true;
        for (int type : accountTypes) {
            // A null user type matches no listed type. The null check runs before unboxing, so no
            // NullPointerException.
            if (account.getUserTypeId() != null && account.getUserTypeId() == type) return true;
        }
        return false;
    }

    /**
     * Cancels the open authentication session (state 4).
     *
     * @throws ProcessingException when no such session is open.
     */
    public void cancelAuthSession(long sessionId, InetAddress clientAddress, String service, String secSignId, Connection con) throws ProcessingException {
        // remove takes the session out of the open ones before it is marked, so a second cancel of
        // the same ID fails.
        AuthSessionInfo info = AuthSessionInfo.OPEN.remove(sessionId);
        if (info == null) throw new ProcessingException("No open authentication session " + sessionId);
        // The session is marked with state 4, cancelled. The connection is not used.
        info.setState(4);
        Log.info("Authentication session " + sessionId + " of '" + secSignId + "' cancelled by " + clientAddress + " (" + service + ")");
    }
}
