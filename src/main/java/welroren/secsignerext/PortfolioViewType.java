/*
 * Lists the view kinds, each paired with a handler class and a template path; the only kind is
 * PORTFOLIO_VIEW, handled by PortfolioView and rendered from a pattern HTML file.
 */
package welroren.secsignerext;

public enum PortfolioViewType {

  PORTFOLIO_VIEW(PortfolioView.class, "pattern/pattern_document_link.html");

  private final Class<? extends PortfolioViewBase> handlerClass;
  private final String templatePath;

  PortfolioViewType(Class<? extends PortfolioViewBase> handlerClass, String templatePath) {
    this.handlerClass = handlerClass;
    this.templatePath = templatePath;
  }

  public String getTemplatePath() {
    return templatePath;
  }

}
