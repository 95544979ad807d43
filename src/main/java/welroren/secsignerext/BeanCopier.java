package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The data access of a business object class whose subclass creates its fresh objects (the same
 * base as {@link BusinessLogic}, under the name that the copying code uses).
 *
 * @param <T> the business object class.
 */
public abstract class BeanCopier<T extends BusinessObject> extends BusinessLogic<T> {

    protected final ServerContext context;

    /**
     * The repository argument is not kept. The implicit base constructor reads T from the
     * subclass's type argument, so a subclass must name a concrete class there or construction
     * fails.
     */
    protected BeanCopier(ServerContext context, RepositoryAccess repository) {
        this.context = context;
    }

    /**
     * @return a fresh business object of the class.
     */
    protected abstract T newEntity();

    /**
     * Copies the attributes (all but the id) that both objects have, by name.
     */
    public static void copy(Object from, Object to) {
        try {
            // Only attributes take part, so query state such as conditions or the order is never
            // copied. For each target field, every source field is scanned.
            for (java.lang.reflect.Field target : BusinessObject.attributeFields(to.getClass())) {
                // The target keeps its own id.
                if (target.getName().equals("id")) continue;
                for (java.lang.reflect.Field source : BusinessObject.attributeFields(from.getClass())) {
                    // Names must match exactly, and the target's declared type must accept the
                    // source's. A Long source and a long target do not match, so that pair is
                    // skipped.
                    if (source.getName().equals(target.getName()) && target.getType().isAssignableFrom(source.getType())) {
                        target.set(to, source.get(from));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot copy " + from.getClass().getName() + ": " + e, e);
        }
    }

    // --- the settings import and export (SettingsImportExportHandler) ---

    public List<T> findMatching(T pattern, Connection con) throws SQLException {
        return findByPattern(pattern, con);
    }

    public List<T> loadAll(Connection con) throws SQLException {
        // A null example has no conditions, so this returns every row, ordered by id.
        return findByPattern(null, con);
    }

    /**
     * @throws JobException when there is no row of the id.
     */
    public T loadById(Long id, Connection con) throws SQLException, JobException {
        T bo = findById(id, con);
        if (bo == null) throw new JobException("No row " + id + " in " + getTableName());
        return bo;
    }

    /**
     * @return the table of the business object.
     */
    public String getTableName(BusinessObject bo) {
        return bo.getClass().getSimpleName();
    }

    /**
     * @return the HMAC-SHA256 (hex) of the text with the server's settings key ({@link ServerConfig#getSettingsHmacKey()}).
     */
    public static String computeHmac(String text) {
        String key = ServerContext.getInstance().getConfig().getSettingsHmacKey();
        // An unset or empty key fails here rather than yielding a MAC.
        if (StringUtil.isEmpty(key)) throw new IllegalStateException("No settings HMAC key (settings.hmacKey) is set");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // Lower-case hex: the 32-byte SHA-256 output gives 64 characters.
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot compute the HMAC: " + e, e);
        }
    }
}
