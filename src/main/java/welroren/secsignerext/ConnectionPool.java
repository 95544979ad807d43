package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * A pool of connections to one database. The settings name the database by
 * {@code database.<name>.url}, {@code database.user} and {@code database.password}.
 */
public class ConnectionPool {

    private final JdbcConnectionPool pool;

    private ConnectionPool(JdbcConnectionPool pool) {
        this.pool = pool;
    }

    /**
     * Opens the database of the given name and creates its schema from the class path resource
     * where its tables do not exist yet.
     */
    public static ConnectionPool open(Properties settings, String name, String schemaResource) throws SQLException {
        // Without a URL no pool is created, and the open fails with an exception that names the
        // missing key.
        String url = settings.getProperty("database." + name + ".url");
        if (url == null) throw new SQLException("The settings name no URL for database " + name + " (database." + name + ".url)");
        // The user falls back to "sa", and the password to the empty string, when the settings
        // leave them out.
        ConnectionPool db = new ConnectionPool(JdbcConnectionPool.create(url,
                settings.getProperty("database.user", "sa"), settings.getProperty("database.password", "")));
        // The schema connection goes back to the pool when the try ends, even if the script fails.
        try (Connection con = db.getConnection(); Statement stmt = con.createStatement()) {
            // The script runs on every open, so it must also run cleanly when its tables already
            // exist.
            stmt.execute("RUNSCRIPT FROM 'classpath:" + schemaResource + "'");
        }
        Log.info("Database " + name + " open at " + url);
        return db;
    }

    public Connection getConnection() throws SQLException {
        return pool.getConnection();
    }

    /**
     * Rolls back the connection's transaction after the failure that is given.
     */
    public void rollback(Connection con, Exception cause) throws SQLException {
        Log.debug("Rolling back a transaction after: " + cause);
        // A null connection is allowed, so a caller whose getConnection failed can still call
        // this.
        if (con != null) con.rollback();
    }

    /**
     * Returns the connection to the pool.
     */
    public void release(Connection con) {
        try {
            // Closing a pooled connection hands it back to the pool. Errors are logged and not
            // thrown, so finally blocks can call this.
            con.close();
        } catch (SQLException e) {
            Log.error(e, "Could not return a database connection to the pool");
        }
    }

    /**
     * Returns the connection, if any, to the pool.
     */
    public void releaseConnection(Connection con) {
        if (con != null) release(con);
    }

    /**
     * Closes all connections of the pool.
     */
    public void close() {
        // After this call the pool hands out no more connections.
        pool.dispose();
    }
}
