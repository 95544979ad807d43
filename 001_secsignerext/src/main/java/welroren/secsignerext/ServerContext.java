package welroren.secsignerext;

import java.util.Map;
import java.util.Properties;

/**
 * The server hub: the settings and what the server shares between requests. The start creates
 * the one instance; {@code MailSender} is the same hub seen from the portal part.
 */
public class ServerContext {

    private static volatile ServerContext instance;

    /**
     * The server's settings.
     */
    private final ServerConfig config;

    /**
     * The database pools by name ("main", "portaldb").
     */
    private final Map<String, ConnectionPool> databases;

    /**
     * Creates the hub and makes it the current one.
     */
    public ServerContext(Properties settings, Map<String, ConnectionPool> databases) {
        this.config = new ServerConfig(settings);
        this.databases = databases;
        instance = this;
    }

    public static ServerContext current() {
        return instance;
    }

    public static ServerContext getInstance() {
        return instance;
    }

    public ServerConfig getConfig() {
        return config;
    }

    /**
     * @return the pool of the database of that name.
     */
    public ConnectionPool getDatabase(String name) {
        return databases.get(name);
    }
}
