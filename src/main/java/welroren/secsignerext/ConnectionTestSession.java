/*
 * A JDBC session for connection tests, reporting a fixed protocol id and no server name. It takes
 * its connection limit from the current server context's configuration, leaves each new connection
 * unprepared, and carries a name that callers set and read.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;

public class ConnectionTestSession extends JdbcSession
{
	private String connectionName;
	
    public ConnectionTestSession(String serverType, String user, InetAddress clientAddress, String password, Long driverId)
    {
        super(serverType, user, clientAddress, password, driverId);
        // The limit is read once, when the session is built, from the configuration of the server
        // context current at that moment.
        this.connectionLimit = ServerContext.current().getConfig().getConnectionLimit();
    }

    @Override
    public int getProtocolId()
    {
        return 17;
    }

    @Override
    protected String getServerName()
    {
        return null;
    }

    @Override
    protected void prepareConnection(Connection connection)
    {
    }

	public String getConnectionName()
	{
		return connectionName;
	}

	public void setConnectionName(String connectionName)
	{
		this.connectionName = connectionName;
	}
}
