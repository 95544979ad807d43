package welroren.secsignerext;

import java.util.Properties;

/**
 * The server settings that the code reads, from the settings file.
 */
public class ServerConfig {

    private final Properties settings;

    public ServerConfig(Properties settings) {
        this.settings = settings;
    }

    /**
     * @return the value of the key, or the default when the settings do not name it.
     */
    protected int getInt(String key, int defaultValue) {
        String value = settings.getProperty(key);
        return value == null || value.isBlank() ? defaultValue : Integer.parseInt(value.trim());
    }

    protected boolean getBoolean(String key, boolean defaultValue) {
        String value = settings.getProperty(key);
        return value == null || value.isBlank() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * @return the name of the administrator that the start creates in an empty database.
     */
    public String getAdminName() {
        return settings.getProperty("admin.name", "admin");
    }

    public String getAdminPassword() {
        return settings.getProperty("admin.password");
    }

    /**
     * Soft keys are a licensed option; there is no licence, so they are off.
     */
    public boolean isSoftKeyEnabled() {
        return false;
    }

    /**
     * @return how many connections a JDBC session opens at once (key {@code jdbc.connectionLimit}, default 5).
     */
    public int getConnectionLimit() {
        return getInt("jdbc.connectionLimit", 5);
    }
}
