/*
 * Abstract base for QR-code portfolio views. It holds an id, a portfolio id, type, version and a
 * free-form details map, and offers typed detail lookups and the QR URL. Subclasses supply the
 * view data, the download data and the availability checks. Equality and hash code depend only on
 * the details map.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public abstract class PortfolioViewBase {

  protected PortfolioViewId viewId;
  protected Long portfolioId;
  protected PortfolioViewType type;
  protected ApiVersion version;
  protected Map<String, Object> details;

  public PortfolioViewType getType() {
    return type;
  }

  public Map<String, Object> getDetails() {
    return details;
  }

  public Long getPortfolioId() {
    return portfolioId;
  }

  /**
   * Returns the value only when it is present and a String; an absent value and a value of another
   * type both raise the same DetailsMissingException.
   */
  public String getStringDetail(String key) throws DetailsMissingException {
    return
        Optional.ofNullable(details.get(key))
            .filter(String.class::isInstance)
            .map(String.class::cast)
            .orElseThrow(() -> new DetailsMissingException("Details for key " + key + " is missing."));
  }

  /**
   * Accepts only a Long: a detail holding the Integer 5 fails the isInstance filter and is
   * reported as missing, just like an absent key.
   */
  public Long getLongDetail(String key) throws DetailsMissingException {
    return
        Optional.ofNullable(details.get(key))
            .filter(Long.class::isInstance)
            .map(Long.class::cast)
            .orElseThrow(() -> new DetailsMissingException("Details for key " + key + " is missing."));
  }

  public PortfolioViewId getViewId() {
    return viewId;
  }

  public PortfolioViewType getTypeValue() {
    return type;
  }

  /**
   * The version segment comes from ApiVersion.current(), not from this view's stored version; for
   * example, domain D, current V1 and id abc give "D/rest/signatureportal/v1/QR/V1/abc".
   */
  public String buildQrUrl(String domainName) {
    return String.format("%s/rest/signatureportal/v1/QR/%s/%s", domainName, ApiVersion.current().name(), viewId.toString());
  }

  public ApiVersion getVersion() {
    return version;
  }

  public abstract Map<String, Object> buildViewData(Translator translator,
                                                    Locale locale, Long portfolioId, ServerContext serverContext,
                                                    RepositoryAccess repositoryAccess, Connection connection);

  public abstract Map<String, Object> buildDownloadData(Translator translator,
                                                        Locale locale, Long portfolioId, ServerContext serverContext,
                                                        RepositoryAccess repositoryAccess, Connection connection);

  /**
   * The class must match exactly, then only the details maps are compared; viewId, portfolioId,
   * type and version are ignored, so two views with different ids but equal details are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    else if (o == null || getClass() != o.getClass())
      return false;
    else {
      PortfolioViewBase that = (PortfolioViewBase) o;
      return this.getDetails().equals(that.getDetails());
    }
  }

  /**
   * Matches equals by hashing only the details, and Objects.hashCode gives 0 for a null map.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(this.getDetails());
  }

  public abstract boolean isAvailable(boolean isInternal, Connection connection);

  public abstract boolean isUnavailable(Connection connection);

  /**
   * The default gives an empty mutable map; PortfolioView overrides this with the file payload.
   */
  public Map<String, Object> getDownloadPayload(boolean isInternal,
                                                Connection connection,
                                                ServerContext serverContext)
          throws JobException, ServiceException {
    return new HashMap<>();
  }
}
