package welroren.secsignerext;

import java.sql.Connection;

/**
 * STAND-IN for a session of a user who signed in with Azure AD (a sign-in service that cannot be
 * had here): a user of an org with the directory of his Azure tenant. It grants no rights.
 */
public class AzureSession implements SessionManager {

    private final Long orgId;

    private final Long userId;

    private final String userName;

    private final AzureUserDirectory userDirectory;

    public AzureSession(Long orgId, Long userId, String userName, AzureUserDirectory userDirectory) {
        this.orgId = orgId;
        this.userId = userId;
        this.userName = userName;
        this.userDirectory = userDirectory;
    }

    @Override
    public Long getOrgId() {
        return orgId;
    }

    @Override
    public Long getUserId() {
        return userId;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public boolean hasRight(String right, UserRepository users, Connection con) {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public AzureUserDirectory getUserDirectory() {
        return userDirectory;
    }
}
