package welroren.secsignersigg;

import java.sql.Connection;
import java.util.function.Supplier;

import welroren.bo.OrgConfig;

/**
 * Resolves the values of template placeholders for an organization (domain) from its
 * configuration; a subclass says where the values are found.
 */
public class TemplateValueResolver {

    /**
     * The configuration of the organization, or null.
     */
    protected OrgConfig orgConfig;

    private final Long domain;

    public TemplateValueResolver(Long domain) {
        this.domain = domain;
    }

    /**
     * @return the value of the placeholder, else what the fallback supplies.
     */
    protected String resolveValue(Long domain, String value, Connection db, Supplier<String> fallbackFn) {
        // This base class ignores domain, value and db and always returns what the fallback
        // supplies. A subclass overrides it to look values up.
        return fallbackFn.get();
    }

    /**
     * @return the value of the label inherited along the path, else its default.
     */
    protected String resolveFallback(String inherit, String constant, String label) {
        // The inherit path is not used here, so the label always gets its default.
        return resolveDefault(constant, label);
    }

    /**
     * @return the default value of the label: the texts are not part of this code, so the
     *         constant (its key) stands for it.
     */
    protected String resolveDefault(String constant, String label) {
        return constant;
    }
}
