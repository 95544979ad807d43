package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;

/**
 * Handles the reading, writing and inheritance of one config type of an org.
 *
 * Access is controlled by two sets of permissions for reading and writing. Each permission is
 * the full java class and method name of a call that needs the matching right.
 */
public abstract class OrgConfigProvider<T extends BusinessObject, U extends BusinessLogic<T>>
    implements ConfigSource<T> {

  /**
   * Names of the fields of {@link #getEntityClass()} that hold the org id.
   */
  @NotNull
  protected List<String> orgIdFieldNames = Arrays.asList("orgid");

  /**
   * Names of the audit fields of {@link #getEntityClass()}.
   */
  @NotNull
  protected List<String> auditFieldNames = Arrays.asList("modifiedby", "createdby");

  /**
   * @return the type of config handled by this provider
   */
  @NotNull
  public abstract ConfigType getConfigType();

  /**
   * The class type of the config entity.
   * @return class type of entity.
   */
  @NotNull
  public abstract Class<T> getEntityClass();

  /**
   * The class type of the repository that manages the entity.
   * @return class type of the repository
   */
  @NotNull
  public abstract Class<U> getRepositoryClass();

  /**
   * Creates the default inheritance config for the given org.
   *
   * @param orgId the org to create the config for
   * @return the created OrgInheritConfig
   */
  public OrgInheritConfig createDefaultConfig(@NotNull Long orgId) {
    // The base default sets inherit mode 1 with page scheme and dev flag off; subclasses may
    // override single fields after calling this.
    var config = new OrgInheritConfig();
    config.setOrgId(orgId);
    // The config name is the label of the config type, so it ties the inherit config to exactly
    // one provider type.
    config.setConfigName(getConfigLabel());
    config.setInheritMode(ConfigRights.INHERITED);
    config.setPageScheme(false);
    config.setDevFlag(false);
    return config;
  }

  private final String getConfigLabel() {
    return getConfigType()
        .getLabel();
  }

  /**
   * Equality is by config label and runtime class, so two instances of the same provider class
   * compare equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OrgConfigProvider<?, ?> that = (OrgConfigProvider<?, ?>) o;
    return getConfigLabel().equals(that.getConfigLabel());
  }

  @Override
  public int hashCode() {
    // Consistent with equals, which compares only the config label.
    return getConfigLabel().hashCode();
  }

  private final boolean isInSet(@NotNull String permissionString, @NotNull Set<String> permissions) {
    return permissions.contains(permissionString);
  }
  /**
   * Checks if a permission can be read with the given configRights.
   *
   * @param permission   the full class and method name to check
   * @param configRights the rights of the caller
   * @return true if the permission is not part of the readPermissions, else whether the rights
   * allow reading.
   */
  public boolean canRead(@NotNull ConfigRights configRights, @NotNull String permission) {
    // need to check if is readable at all
    if (!isInSet(permission, readPermissions())) {
      // A name that is not listed needs no right, so anything unlisted is readable by every
      // caller.
      return true;
    }
    return configRights.hasReadRight();
  }

  @NotNull
  public abstract Set<String> readPermissions();

  /**
   * Checks if a permission can be written with the given configRights.
   *
   * @param permission   the full class and method name to check
   * @param configRights the rights of the caller
   * @return true if the permission is not part of the writePermissions, else whether the rights
   * allow writing.
   */
  public boolean canWrite(@NotNull ConfigRights configRights, @NotNull String permission) {
    // need to check if is writable at all
    if (!isInSet(permission, writePermissions())) {
      // A name that is not listed needs no right, so anything unlisted is writable by every
      // caller.
      return true;
    }
    return configRights.hasWriteRight();
  }

  @NotNull
  public abstract Set<String> writePermissions();

  public abstract T findById(@NotNull Long orgId);

  /**
   * Creates a new empty config entity.
   * @return the newly instantiated config object
   */
  @NotNull
  public abstract T newEntity();

  /**
   * Lists the entities of the given org. Empty by default.
   *
   * @param orgId the org to list the entities for
   * @return a list of {@link T} of the given org
   */
  @NotNull
  public List<T> listByOrgId(@NotNull Long orgId) {
    // Subclasses that hold several entities per org must override this, or callers see an empty
    // list.
    return Collections.emptyList();
  }

  /**
   * This could be extended by editing the {@link #orgIdFieldNames}
   *
   * @return the names of the fields that hold the org id
   */
  @NotNull
  public List<String> getOrgIdFieldNames() {
    // Returns the mutable field itself, so changes by a caller affect this provider.
    return orgIdFieldNames;
  }

  /**
   * By default, no fields hold a user group of the org.
   *
   * @return the names of the fields that hold the org's parent user group
   */
  @NotNull
  public List<String> getGroupFieldNames() {
    return Collections.emptyList();
  }

  /**
   * By default, no fields refer to user groups.
   *
   * @return the names of the fields that refer to a user group of the org
   */
  @NotNull
  public List<String> getOrgRefFieldNames() {
    return Collections.emptyList();
  }

  /**
   * By default, no fields refer to generic user groups.
   *
   * @return the names of the fields that refer to a generic user group of the org
   */
  @NotNull
  public List<String> getGroupRefFieldNames() {
    return Collections.emptyList();
  }

  /**
   * Prepares the tenant before the configs of its parent org are copied to it. Nothing by default.
   *
   * @param tenantId the tenant that gets the copies
   * @param conn the db connection
   */
  public void prepareTenantCopy(@NotNull Long tenantId, Connection conn) throws SQLException, JobException, ServiceException {
  }

  /**
   * @return the names of the audit fields
   */
  @NotNull
  public List<String> getAuditFieldNames() {
    return auditFieldNames;
  }

  /**
   * By default, no field names are excluded.
   *
   * @return list of excluded field names
   */
  @NotNull
  public List<String> getExcludedFields() {
    return Collections.emptyList();
  }

  /**
   * By default, there are no secret fields.
   *
   * @return list of secret field names
   */
  @NotNull
  public List<String> getSecretFields() {
    return Collections.emptyList();
  }

  /**
   * Keys are field names; each updater takes the org id and the current value and returns the new
   * value.
   */
  @NotNull
  public <V> Map<String, BiFunction<Long, V, V>> getFieldUpdaters() {
    return Collections.emptyMap();
  }

  /**
   * Identity by default; overrides may change the entity in place before returning it.
   */
  public T normalize(T entity) {
    return entity;
  }

  @NotNull
  public <B extends BusinessObject> List<NamedValue<B>> loadChildren(@NotNull Long orgId, Connection conn) {
    return Collections.emptyList();
  }

  public <B extends BusinessObject> void saveChildren(B entity, Connection conn) {

  }

  public void deleteChildren(@NotNull Long orgId, Connection conn) {
  }

  /**
   * Pairs a child entity with a name, reusing the key as the name and the value as the entity.
   */
  public static class NamedValue<B extends BusinessObject> extends KeyValue<String, B> {

    public NamedValue(String key, B value) {
      super(key, value);
    }

    public String getName() {
      return getKey();
    }

    public B getEntity() {
      return getValue();
    }
  }

  /**
   * @return true if ConfigProvider should be cached
   */
  public boolean isCacheable() {
    // Providers return false to keep their config out of any cache.
    return true;
  }
}
