/*
 * A web connection for the setup wizard's connection-test server. It builds its name from its
 * connection id, and its thread-style name from the parent's name and the peer address. It creates
 * a SetupWizardConnectionTestHandler as its handler.
 */
package welroren.secsignerext;

import java.net.Socket;

public class SetupWizardConnectionTestConnection extends WebConnection
{
    public SetupWizardConnectionTestConnection(SetupWizardConnectionTestWebServer parent, Socket socket)
    {
        super(parent, socket);

        this.connectionName = "SetupWizardConnectionTest-Conn-" + this.connectionId;
        setName(parent.getName() + ">" + getPeerAddress());
    }

    @Override
    protected ConnectionHandler createHandler()
    {
        return new SetupWizardConnectionTestHandler(this);
    }
}
