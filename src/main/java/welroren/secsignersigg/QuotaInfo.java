package welroren.secsignersigg;

/**
 * The storage of a SecSign ID in the portal: what he uses, what he may use, and the largest upload
 * and download. Every account is a basic one: there is no billing, so none is premium.
 */
public class QuotaInfo {

    private final long used;

    private final long allowed;

    private final long uploadLimit;

    private final long downloadLimit;

    public QuotaInfo(long used, long allowed, long uploadLimit, long downloadLimit) {
        this.used = used;
        this.allowed = allowed;
        this.uploadLimit = uploadLimit;
        this.downloadLimit = downloadLimit;
    }

    /**
     * @return whether that many more bytes fit into the quota.
     */
    public boolean canStore(long bytes) {
        // Filling the quota exactly is allowed. For example, used 90, allowed 100 and bytes 10
        // gives true, and bytes 11 gives false.
        return used + bytes <= allowed;
    }

    public long getUsed() {
        return used;
    }

    public long getAllowed() {
        return allowed;
    }

    public long getAvailable() {
        // Clamped at zero, so an account already over its quota reports 0 rather than a negative
        // amount. For example, used 120 and allowed 100 gives 0.
        return Math.max(0, allowed - used);
    }

    public long getUploadLimit() {
        return uploadLimit;
    }

    public long getDownloadLimit() {
        return downloadLimit;
    }

    public boolean isPremium() {
        return false;
    }
}
