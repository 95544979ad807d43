package welroren.secsignerext;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One accepted connection of a {@link WebServer}, served on its own thread by the
 * {@link ConnectionHandler} that the subclass creates. The socket is closed when the handler
 * returns.
 */
public abstract class WebConnection extends Thread
{
    /**
     * The first connection gets id 1.
     */
    private static final AtomicLong nextConnectionId = new AtomicLong();

    /**
     * The number of this connection, unique in the program; set before the subclass constructor runs.
     */
    protected final long connectionId;

    /**
     * The name of this connection in the log; the subclass sets it.
     */
    protected String connectionName;

    /**
     * The server that accepted the connection.
     */
    final WebServer parent;

    final Socket socket;

    protected WebConnection(WebServer parent, Socket socket)
    {
        this.parent = parent;
        this.socket = socket;
        // Set in the base constructor, so it is already there in the subclass constructor body.
        this.connectionId = nextConnectionId.incrementAndGet();
        // An open connection does not keep the JVM running.
        setDaemon(true);
    }

    /**
     * @return the IP address of the client.
     */
    public String getPeerAddress()
    {
        return socket.getInetAddress().getHostAddress();
    }

    /**
     * @return the handler that serves the requests of this connection.
     */
    protected abstract ConnectionHandler createHandler();

    @Override
    public void run()
    {
        // connectionName is null here if the subclass never set it.
        Log.debug(connectionName + " opened");
        try
        {
            createHandler().serve();
        }
        catch (IOException e)
        {
            // Only I/O errors are caught here. Others pass on, but finally still runs.
            Log.debug(connectionName + " ended: " + e);
        }
        finally
        {
            // Frees the server's slot first, even when the handler threw.
            parent.connectionClosed(this);
            close();
            Log.debug(connectionName + " closed");
        }
    }

    /**
     * Called both here and by WebServer.close. Closing the socket makes blocked reads in the
     * handler throw, which ends the thread.
     */
    void close()
    {
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            Log.debug(connectionName + ": closing the socket failed: " + e);
        }
    }
}
