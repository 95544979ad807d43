package welroren.secsignerext;

/**
 * What a connection test asks for: the JDBC driver id, the database and the user.
 */
public class SessionSettings
{
    /**
     * The fields are final and package private, set once by the constructor.
     */
    final Long driverId;

    final String database;

    final String user;

    public SessionSettings(Long driverId, String database, String user)
    {
        this.driverId = driverId;
        this.database = database;
        this.user = user;
    }
}
