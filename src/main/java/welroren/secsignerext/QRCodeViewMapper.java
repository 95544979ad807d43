/*
 * Converts a portfolio view to and from the QRCodeView persistence object, storing type and
 * version by enum name and the details map as JSON text.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.QRCodeView;

public class QRCodeViewMapper {
  public static QRCodeView toQRCodeView(@NotNull PortfolioViewBase portfolioViewBase) {
    QRCodeView bo = new QRCodeView();
    bo.setPortfolioId(portfolioViewBase.getPortfolioId());
    bo.setViewId(portfolioViewBase.getViewId().toString());
    bo.setType(portfolioViewBase.getTypeValue().name());
    bo.setVersion(portfolioViewBase.getVersion().name());
    bo.setDetails(JsonWriter.write(portfolioViewBase.getDetails()));
    return bo;
  }

  /**
   * Always rebuilds a PortfolioView whatever type is stored. The stored version must equal an
   * ApiVersion constant name, or valueOf throws IllegalArgumentException.
   */
  public static PortfolioViewBase fromQRCodeView(@NotNull QRCodeView bo) throws JsonParseException {
    return new PortfolioView(
        new PortfolioViewId(bo.getViewId()),
        bo.getPortfolioId(),
        ApiVersion.valueOf(bo.getVersion()),
        JsonParser.parse(bo.getDetails()).asMap());
  }
}
