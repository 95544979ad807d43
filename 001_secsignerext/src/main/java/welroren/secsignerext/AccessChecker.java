package welroren.secsignerext;

/**
 * Checks what the user of the current request may do.
 */
public class AccessChecker {

    private final ServerContext context;

    public AccessChecker(ServerContext context) {
        this.context = context;
    }

    public static boolean isTrue(Boolean value) {
        return Boolean.TRUE.equals(value);
    }

    /**
     * @throws ServiceException 403 unless the roles of the request's user grant the right.
     */
    public void checkAccess(String right) throws ServiceException {
        try {
            context.getService(DataAccessChecker.class).checkDataAccessRight(right);
        } catch (DependencyException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }
}
