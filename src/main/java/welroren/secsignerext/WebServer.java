package welroren.secsignerext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on a {@link ServerSocket}: a thread, named after the service, that accepts the
 * connections and hands each one to its own {@link WebConnection} thread, which the subclass
 * creates. It serves at most {@link #getMaxConnections(SmsProperties)} connections at once; a
 * socket beyond that limit is closed right away.
 */
public abstract class WebServer extends Thread
{
    /**
     * The connections being served.
     */
    private final Set<WebConnection> connections = ConcurrentHashMap.newKeySet();

    private ServerSocket serverSocket;

    /**
     * Written in listen before start(), so run sees it. A limit of 0 refuses every connection.
     */
    private int maxConnections;

    /**
     * @param filterServers handed on by the subclasses; no code of the project gives it a meaning,
     *                      so this server does not read it.
     */
    public WebServer(boolean filterServers) throws JobException
    {
        // getServiceName runs before the subclass's fields are set. It must not depend on them.
        setName(getServiceName());
        // The accept thread does not keep the JVM running.
        setDaemon(true);
    }

    /**
     * @return the name of the service, which is also the name of the server's thread.
     */
    public abstract String getServiceName();

    /**
     * @return the connection that serves the accepted socket; it is started by the server.
     */
    protected abstract WebConnection createConnection(Socket socket);

    /**
     * @return how many connections the server serves at once.
     */
    protected abstract int getMaxConnections(SmsProperties smsProperties);

    /**
     * Binds the server to the address and port and starts accepting connections. The connection
     * limit is read from the settings of the server hub ({@link ServerContext#getProperties()}).
     *
     * @param port the port, 0 for any free one (see {@link #getLocalPort()}).
     */
    public void listen(String host, int port) throws IOException
    {
        maxConnections = getMaxConnections(ServerContext.current().getProperties());
        // Up to 50 connections waiting to be accepted are queued. A bind failure throws before the
        // thread starts.
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
        // Started only after the bind, so run never sees a null socket.
        start();
    }

    /**
     * @return the port that the server listens on.
     */
    public int getLocalPort()
    {
        // Valid only after listen; serverSocket is null until then.
        return serverSocket.getLocalPort();
    }

    public int getActiveConnectionCount()
    {
        return connections.size();
    }

    @Override
    public void run()
    {
        // close() ends this loop: the blocked accept then throws and the socket reports closed.
        while (!serverSocket.isClosed())
        {
            try
            {
                Socket socket = serverSocket.accept();
                // Only this thread adds, while connection threads remove, so the count can only
                // fall before the add. The limit holds.
                if (connections.size() >= maxConnections)
                {
                    Log.warn(getName() + ": " + maxConnections + " connections are open, closing the one from " + socket.getInetAddress().getHostAddress());
                    socket.close();
                    continue;
                }
                WebConnection connection = createConnection(socket);
                // Added before start, so the thread's connectionClosed cannot run before the add.
                connections.add(connection);
                connection.start();
            }
            catch (IOException e)
            {
                // An exception after close() is the expected end of accept and is not logged.
                if (!serverSocket.isClosed())
                {
                    Log.error(e, getName() + ": accepting a connection failed");
                }
            }
        }
    }

    /**
     * Called by a connection when it has ended.
     */
    void connectionClosed(WebConnection connection)
    {
        connections.remove(connection);
    }

    /**
     * Stops accepting connections and closes those being served.
     */
    public void close()
    {
        try
        {
            serverSocket.close();
            // The concurrent set may be iterated while connections remove themselves.
            for (WebConnection connection : connections)
            {
                connection.close();
            }
            // Waits at most 5 seconds, and only for the accept thread. Connection threads are not
            // joined.
            join(5000);
        }
        catch (IOException e)
        {
            Log.error(e, getName() + ": closing the server socket failed");
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
        Log.info(getName() + " stopped");
    }
}
