/*
 * A web server for the setup wizard's connection test. It passes its server-filter flag to
 * WebServer, reports its service name, and wraps each accepted socket in a
 * SetupWizardConnectionTestConnection. It caps connections at the maximum found in the given
 * properties.
 */
package welroren.secsignerext;

import java.net.Socket;

public class SetupWizardConnectionTestWebServer extends WebServer
{
    public SetupWizardConnectionTestWebServer(final boolean filterServers) throws JobException
    {
        super(filterServers);
    }

    @Override
    public String getServiceName()
    {
        return "SetupWizardConnectionTest";
    }

    @Override
    protected WebConnection createConnection(Socket socket)
    {
        Log.debug("Create new InstallerConnectionTestWebServer-connection-object (current active connections: " + getActiveConnectionCount() + ")");
        return new SetupWizardConnectionTestConnection(this, socket);
    }

    @Override
    protected int getMaxConnections(final SmsProperties smsProperties)
    {
        return smsProperties.getMaxConnections();
    }
}
