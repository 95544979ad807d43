/*
 * The setup wizard's web server, built on BaseWebServer with both constructor flags false. It logs
 * the active connection count, then wraps each socket it receives in a SetupWizardConnection.
 */
package welroren.secsignerext;

import java.net.Socket;

public class SetupWizardWebServer extends BaseWebServer
{
    public SetupWizardWebServer() throws JobException
    {
        super(false,false);
    }

    @Override
    public String getServiceName()
    {
        return "SetupWizard";
    }

    @Override
    protected WebConnection createConnection(Socket socket)
    {
        Log.debug("Create new SetupWizardWebServer-connection-object (current active connections: " + getActiveConnectionCount() + ")");
        return new SetupWizardConnection(this, socket);
    }
}
