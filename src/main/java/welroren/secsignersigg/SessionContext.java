package welroren.secsignersigg;

import welroren.user.bo.UserId;

/**
 * The user who is logged in for the request that the current thread serves.
 */
public final class SessionContext {

    private static final ThreadLocal<UserId> LOGGED_IN = new ThreadLocal<>();

    private SessionContext() {
    }

    /**
     * @return the logged-in user with his organization, or null.
     */
    public static UserId getLoggedInUserId() {
        return LOGGED_IN.get();
    }

    /**
     * Sets the user of the thread's request (null when it ends).
     */
    static void setLoggedInUserId(UserId userId) {
        // Null removes the thread's value instead of storing null, so a pooled thread keeps no
        // user from an earlier request.
        if (userId == null) LOGGED_IN.remove(); else LOGGED_IN.set(userId);
    }
}
