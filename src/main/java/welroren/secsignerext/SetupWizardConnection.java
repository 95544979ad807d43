/*
 * A web connection for the setup wizard server. It names itself from its connection id and peer
 * address, and uses a SetupWizardHandler as its handler.
 */
package welroren.secsignerext;

import java.net.Socket;

public class SetupWizardConnection extends WebConnection
{
    public SetupWizardConnection(SetupWizardWebServer parent, Socket socket)
    {
        super(parent, socket);

        this.connectionName = "SetupWizard-Conn-" + this.connectionId;
        setName(parent.getName() + ">" + getPeerAddress());
    }

    @Override
    protected ConnectionHandler createHandler()
    {
        return new SetupWizardHandler(this);
    }
}
