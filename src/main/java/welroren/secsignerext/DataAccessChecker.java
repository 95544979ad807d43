package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST )
public class DataAccessChecker
{
  @Inject
  private UserRepository userStore;
  @Inject 
  private Connection connection;
  @Inject
  private SessionManager sessionManager;
  @Inject
  private RoleAccessChecker roleChecker;
  
  public DataAccessChecker()
  {
  }
  
  /**
   * @return OrgId of current user
   */
  @NotNull
  private final Long getOrgId()
  {
    return sessionManager.getOrgId();
  }
  
  /**
   * @return UserId of current user
   */
  @NotNull
  private final Long getUserId()
  {
    return sessionManager.getUserId();
  }
  
  /**
   * This method returns true if the user has the right, otherwise it throws a ServiceException.
   * 
   * @param rightName
   * @return
   */
  public boolean checkDataAccessRight( String rightName ) throws ServiceException
  {
    // On failure the prefixes are removed from the right name in the message, so the 403 shows
    // only the short name.
    if( !this.sessionManager.hasRight( rightName, userStore, connection ) )
    {
      String shortName = StringUtil.stripPrefixes( rightName, new String[]{ "welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1." } );
      throw new ServiceException( "User '" + this.sessionManager.getUserName() + "' has not the data access right '" + shortName + "'", 403 );
    }

    return true;
  }
  /**
   * This method checks dataprocess right and if session user has at least one of the actual user roles. 
   * @param rightName
   * @param userRoles
   * @return true if user has dataprocess right or if any given user role is equal to one of the current roles of the session user
   */
  public boolean checkDataProcessRight( String rightName, List<TenantRole> userRoles ) throws ServiceException, SQLException, JobException
  {
    Objects.requireNonNull( rightName, "Cannot check dataprocess right and secsign id user roles. Data processright name is null." );
    Objects.requireNonNull( userRoles, "Cannot check dataprocess right and secsign id user roles. List of user roles is null." );
    
    // This checks that the session is valid, which checkDataAccessRight does not do.
    if( this.sessionManager == null || !this.sessionManager.isValid() )
    {
      throw new ServiceException( "Session is null or expired.", 401 );
    }
    
    // Verify dataprocess right first
    if( this.sessionManager.hasRight( rightName, userStore, connection ) )
    {
      return true;
    }
    else
    {
      // At least one role has to match
      for( TenantRole requiredUserRole : userRoles )
      {
        Long orgId = this.getOrgId();
        Long userId = this.getUserId();
        if( roleChecker.hasRole( orgId, requiredUserRole.getRole(), userId, sessionManager, null ) )
        {
          return true;
        }
      }

      // An empty role list returns false when the right is missing.
      return false;
    }
  }
}
