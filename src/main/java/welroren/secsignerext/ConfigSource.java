package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The source of the default config values of an org.
 *
 * @param <T> the config entity.
 */
public interface ConfigSource<T extends BusinessObject> {

    /**
     * @return the default config of the org, or null when the type has none.
     */
    T findById(@NotNull Long orgId);

    /**
     * @return the default configs of the org.
     */
    @NotNull
    List<T> listByOrgId(@NotNull Long orgId);
}
