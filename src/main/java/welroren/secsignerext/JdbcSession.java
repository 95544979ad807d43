package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

/**
 * A session that opens JDBC connections for one user, through the driver of its driver id, and
 * holds at most {@link #connectionLimit} of them open at once.
 * <p>
 * Driver ids: 1 is H2, whose URL is {@code jdbc:h2:<database>}.
 */
public abstract class JdbcSession
{
    /**
     * The JDBC URL prefix of each driver id.
     */
    private static final Map<Long, String> DRIVERS = Map.of(1L, "jdbc:h2:");

    /**
     * How many connections the session holds open at once; set by the subclass.
     */
    protected int connectionLimit;

    private final String serverType;

    private final String user;

    private final InetAddress clientAddress;

    private final String password;

    private final Long driverId;

    private int openConnections;

    /**
     * @param serverType    the kind of server that runs the session, for the log.
     * @param clientAddress the client for whom the session runs, for the log.
     */
    public JdbcSession(String serverType, String user, InetAddress clientAddress, String password, Long driverId)
    {
        this.serverType = serverType;
        this.user = user;
        this.clientAddress = clientAddress;
        this.password = password;
        this.driverId = driverId;
    }

    public abstract int getProtocolId();

    protected abstract String getServerName();

    /**
     * Called on each new connection before it is handed out.
     */
    protected abstract void prepareConnection(Connection connection) throws SQLException;

    /**
     * Opens a connection to the database as the session's user.
     *
     * @param database the database as the driver's URL names it after its prefix.
     * @throws SQLException the database's error, or: the driver id is unknown, the limit is reached.
     */
    public Connection getConnection(String database) throws SQLException
    {
        // An unknown driver is refused before a connection slot is counted.
        String prefix = DRIVERS.get(driverId);
        if (prefix == null)
        {
            throw new SQLException("Unknown JDBC driver id " + driverId);
        }
        synchronized (this)
        {
            // The check and the increment share one lock, so concurrent callers cannot together
            // pass the limit.
            if (openConnections >= connectionLimit)
            {
                throw new SQLException("The connection limit of " + connectionLimit + " is reached");
            }
            // The slot is reserved before connecting, so the limit also counts connections that
            // are still opening.
            openConnections++;
        }
        try
        {
            Connection connection = DriverManager.getConnection(prefix + database, user, password);
            // If the preparation throws, the catch frees the slot, but the opened connection
            // itself is not closed here.
            prepareConnection(connection);
            Log.debug(serverType + " session (protocol " + getProtocolId() + ", server " + getServerName() + ") of " + user
                    + " from " + clientAddress + " connected to " + prefix + database);
            return connection;
        }
        catch (SQLException | RuntimeException e)
        {
            synchronized (this)
            {
                // Gives back the slot reserved above for a connection that was never handed out.
                openConnections--;
            }
            throw e;
        }
    }

    /**
     * Closes a connection of this session.
     */
    public void release(Connection connection)
    {
        try
        {
            // Each handed-out connection must be released exactly once, or the count drifts.
            connection.close();
        }
        catch (SQLException e)
        {
            Log.error(e, "Could not close a connection of the " + serverType + " session");
        }
        synchronized (this)
        {
            // The slot is freed even when closing failed.
            openConnections--;
        }
    }
}
