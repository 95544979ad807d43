package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.UserSetting;

/**
 * Reads the settings that the users made.
 */
@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST)
public class UserSettingsService {

    /**
     * The settings a user can make.
     */
    public enum Setting {
        suggest_contacts_from_contact_directories
    }

    private static final BusinessLogic<UserSetting> settings = new BusinessLogic<>(UserSetting.class);

    @Inject
    private Connection connection;

    /**
     * @return the user's value of the setting, or the default when he has made none.
     */
    public Boolean getBoolean(Setting setting, Long userId, Boolean defaultValue) throws ServiceException {
        UserSetting pattern = new UserSetting();
        pattern.setUserId(userId);
        pattern.setName(setting.name());
        try {
            // Only the first match is read.
            List<UserSetting> found = settings.findByPattern(pattern, connection);
            // A stored value other than "true" (in any case) gives false; only a missing row or a
            // null value gives the default.
            return found.isEmpty() || found.get(0).getValue() == null ? defaultValue : Boolean.valueOf(found.get(0).getValue());
        } catch (SQLException e) {
            // The setting, the user and the driver's message go into the text, and the cause is
            // kept.
            throw new ServiceException("Cannot read setting " + setting + " of user " + userId + ": " + e.getMessage(), e);
        }
    }
}
