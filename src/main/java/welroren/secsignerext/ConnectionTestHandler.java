package welroren.secsignerext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Answers database connection tests over HTTP. A request names the JDBC driver id, the database
 * and the user (parameters {@code driverId}, {@code database}, {@code user}) and the password
 * (parameter {@code password}); the handler opens a connection through the session of
 * {@link #getConnectionTest()} and answers {@code connected: <product> <version>}, or
 * {@code not connected: <the database's error>}.
 * <p>
 * A subclass without a connection test ({@link #getConnectionTest()} null) answers each request
 * with its session name alone, so that a client learns which server it reached.
 */
public class ConnectionTestHandler extends ConnectionHandler
{
    /**
     * How long the login check waits for the database, in seconds.
     */
    private static final int LOGIN_TIMEOUT = 5;

    /**
     * The name of the session, at first the service name of the server.
     */
    private String sessionName;

    /**
     * What the request being answered asks for.
     */
    private SessionSettings settings;

    public ConnectionTestHandler(WebConnection connection)
    {
        super(connection);
        // Until setSessionName is called, the name-only answer is the server's service name.
        this.sessionName = connection.parent.getServiceName();
    }

    protected void setSessionName(String sessionName)
    {
        this.sessionName = sessionName;
    }

    /**
     * @return what the request asks to test.
     */
    protected SessionSettings createSettings() throws ServiceException
    {
        Request request = getRequest();
        String driverId = request.getParameter("driverId");
        String database = request.getParameter("database");
        // Only driverId and database are enforced here; user and password may be null.
        if (driverId == null || database == null)
        {
            throw new ServiceException("A connection test needs the parameters driverId, database, user and password", 400);
        }
        try
        {
            // Whitespace around the id is trimmed first, so " 7 " gives 7; anything else that is
            // not a long becomes a 400.
            return new SessionSettings(Long.valueOf(driverId.trim()), database, request.getParameter("user"));
        }
        catch (NumberFormatException e)
        {
            throw new ServiceException("driverId is no number: " + driverId, 400);
        }
    }

    /**
     * @return the password of the request.
     */
    protected String getPassword()
    {
        return getRequest().getParameter("password");
    }

    /**
     * @return the session that tests the connection that the request asks for, or null when this
     *         handler tests none.
     */
    public JdbcSession getConnectionTest()
    {
        // This is null until handle has set the settings. Each call builds a new session from the
        // current request.
        return settings == null ? null
                : new ConnectionTestSession(sessionName, settings.user, getRequest().getClientAddress(), getPassword(), settings.driverId);
    }

    /**
     * The database has accepted the user's login when it opened the connection; this checks that
     * the connection answers.
     */
    protected boolean checkLogin(String user, Connection connection) throws SQLException
    {
        // isValid returns false when the database does not answer within LOGIN_TIMEOUT seconds.
        return connection.isValid(LOGIN_TIMEOUT);
    }

    protected ConnectionState createState(Connection connection) throws SQLException
    {
        DatabaseMetaData meta = connection.getMetaData();
        return new ConnectionState(meta.getDatabaseProductName(), meta.getDatabaseProductVersion());
    }

    @Override
    protected Response handle(Request request) throws ServiceException
    {
        // The settings are kept on the handler, so getConnectionTest and the steps below read this
        // request's values.
        settings = createSettings();
        JdbcSession test = getConnectionTest();
        if (test == null)
        {
            return Response.text(200, sessionName);
        }
        Connection con = null;
        try
        {
            con = test.getConnection(settings.database);
            if (!checkLogin(settings.user, con))
            {
                // Every outcome is answered with status 200; only the text tells success from
                // failure.
                return Response.text(200, "not connected: the login of " + settings.user + " was refused");
            }
            return Response.text(200, "connected: " + createState(con));
        }
        catch (SQLException e)
        {
            // The database's message is passed through unchanged, and it may be null.
            return Response.text(200, "not connected: " + e.getMessage());
        }
        finally
        {
            // If getConnection threw, con is still null and there is nothing to release.
            if (con != null)
            {
                test.release(con);
            }
        }
    }
}
