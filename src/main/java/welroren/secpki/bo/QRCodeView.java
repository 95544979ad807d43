/*
 * Holds the data of one portfolio view reached through a QR code as a BusinessObject with plain
 * getters and setters; each setter stores its argument unchanged and each getter returns the
 * stored field, so nothing here validates or copies a value.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A portfolio view that a QR code links to: its id, kind, API version and details (JSON).
 */
public class QRCodeView extends BusinessObject {

    /**
     * A boxed Long, so it stays null until setPortfolioId is called.
     */
    private Long portfolioId;

    private String viewId;

    private String type;

    private String version;

    private String details;

    public Long getPortfolioId() {
        return portfolioId;
    }

    public void setPortfolioId(Long portfolioId) {
        this.portfolioId = portfolioId;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
