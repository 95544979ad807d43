/*
 * A connection-test handler for the setup wizard. It disables keep-alive and names its session at
 * initialization. Its other hooks return nothing: no state, settings, password or connection-test
 * session, and checkLogin returns false for every user.
 */
package welroren.secsignerext;

import java.sql.Connection;

public class SetupWizardConnectionTestHandler extends ConnectionTestHandler
{
    public SetupWizardConnectionTestHandler(WebConnection connection)
    {
        super(connection);
    }

    @Override
    protected boolean isKeepAlive()
    {
        return false; // no keepalive required
    }

    @Override
    protected void initialize()
    {
        setSessionName("SECSIGNCONNECTIONTEST");
    }

    @Override
    protected ConnectionState createState(Connection connection)
    {
        return null;
    }

    @Override
    protected SessionSettings createSettings()
    {
        return null;
    }

    @Override
    protected String getPassword()
    {
        return null;
    }

    @Override
    protected boolean checkLogin(String user, Connection connection)
    {
        return false;
    }

    @Override
    public JdbcSession getConnectionTest()
    {
        return null;
    }
}
