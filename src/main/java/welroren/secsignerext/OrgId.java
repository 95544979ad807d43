/*
 * Wraps a non-null org id. forOrgId asks a shared InstanceCache for the wrapper and passes a
 * factory that builds a new one for that id.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class OrgId {

  private static final InstanceCache<OrgId> instances = new InstanceCache<>();

  @NotNull
  private final Long orgId;

  public static OrgId forOrgId(@NotNull Long orgId) {
    return instances.get(orgId, theOrgId -> new OrgId(orgId));
  }

  private OrgId(@NotNull Long orgId) {
    // A null id fails here with a NullPointerException that carries the message.
    this.orgId = Objects.requireNonNull(orgId, "Cannot create org id wrapper. OrgId is null.");
  }

  @NotNull
  public Long getOrgId() {
    return orgId;
  }

  @Override
  public int hashCode() {
    // Mixing in the "OrgId" tag makes this hash generally differ from the plain Long hash of the
    // same id.
    return Objects.hash("OrgId", orgId);
  }

  @Override
  public String toString() {
    return orgId.toString();
  }

}
