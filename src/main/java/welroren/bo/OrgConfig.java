package welroren.bo;

/**
 * The configuration of an organization that template values are resolved from; the values
 * themselves are in the configuration map that goes with it.
 */
public class OrgConfig {
}
