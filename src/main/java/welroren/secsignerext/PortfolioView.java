/*
 * Implements the one portfolio view reached through a QR code: a details map holds the ids of a
 * signing portfolio, and these become render data, a download payload and availability answers.
 * Settings for the public or the internal QR view are loaded from PortfolioViewSettingsDao and
 * decide which items go into the "items" list and whether a download is allowed. Detail values are
 * read through getLongDetail and getStringDetail of the base class, so a missing or wrongly typed
 * entry raises DetailsMissingException. The public methods wrap that exception or turn it into an
 * availability answer. Two ids are in play: the portfolioId field selects view settings and
 * workflow configuration, while the "portfolio_id" detail selects the workflow portfolio, its
 * steps, signers and history.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

public class PortfolioView extends PortfolioViewBase {

  /**
   * Sets only type and version; viewId, portfolioId and details stay null.
   */
  public PortfolioView() {
    this.type = PortfolioViewType.PORTFOLIO_VIEW;
    this.version = ApiVersion.V1;
  }

  /**
   * Rebuilds a stored view; QRCodeViewMapper.fromQRCodeView calls this with the details parsed
   * from JSON.
   */
  public PortfolioView(PortfolioViewId viewId, Long portfolioId, ApiVersion version, Map<String, Object> details) {
    this.viewId = viewId;
    this.portfolioId = portfolioId;
    this.type = PortfolioViewType.PORTFOLIO_VIEW;
    this.version = version;
    this.details = details;
  }

  /**
   * Creates a new view with a freshly generated id and stores the given values under the detail
   * keys that the getters below and getDownloadPayload read back.
   */
  public PortfolioView(Long portfolioId, Long detailPortfolioId, String transactionId, Long workstepId,
                       Long workstepSignerId, String externalSecret) {
    this.viewId = PortfolioViewId.create();
    this.type = PortfolioViewType.PORTFOLIO_VIEW;
    this.portfolioId = portfolioId;
    this.version = ApiVersion.V1;
    Map<String, Object> details = new HashMap<String, Object>();
    details.put("portfolio_id", detailPortfolioId );
    details.put("portfolio_transaction_id", transactionId);
    details.put("workstep_id", workstepId);
    details.put("workstep_signer_id", workstepSignerId);
    details.put("external_secret", externalSecret);
    this.details = details;
  }

  /**
   * getLongDetail already returns a Long, so longValue() followed by autoboxing yields the same
   * value.
   */
  private final Long getDetailPortfolioId() throws DetailsMissingException {
    return this.getLongDetail("portfolio_id").longValue();
  }

  private final String getDetailTransactionId() throws DetailsMissingException {
    return this.getStringDetail("portfolio_transaction_id");
  }

  /**
   * The public-view data comes from the shared builder with isInternal false, which selects the QR
   * public settings.
   */
  @Override
  public Map<String, Object> buildViewData(Translator translator, Locale locale,
                                           Long portfolioId,
                                           ServerContext srvCtx, RepositoryAccess repositoryAccess, Connection connection) {
    return this.buildPortfolioViewData(translator, locale, portfolioId, srvCtx, repositoryAccess, connection, false);
  }

  /**
   * The download data uses the same builder with isInternal true, so it is governed by the
   * internal QR view settings.
   */
  @Override
  public Map<String, Object> buildDownloadData(Translator translator, Locale locale,
                                               Long portfolioId,
                                               ServerContext srvCtx, RepositoryAccess repositoryAccess, Connection connection) {
    return this.buildPortfolioViewData(translator, locale, portfolioId, srvCtx, repositoryAccess, connection, true);
  }

  /**
   * Reports whether the chosen QR view is enabled for this view's portfolioId; any failure while
   * loading is logged and answered with false.
   */
  @Override
  public boolean isAvailable(boolean isInternal, Connection con) {
    ViewSettingType portfolioViewSettingType =
      isInternal ? ViewSettingType.QRCODE_INTERNAL_VIEW : ViewSettingType.QRCODE_PUBLIC_VIEW;
    PortfolioViewSettingsDao portfolioViewSettingsDao = DaoFactory.get(PortfolioViewSettingsDao.class);
    try {
      PortfolioViewSettings portfolioViewSettings = portfolioViewSettingsDao.load(portfolioViewSettingType, portfolioId, con);
      return portfolioViewSettings.isEnabled();
    }
    catch (Exception e) {
      Log.error(e, "Retrieving ViewSettingConfig failed.");
      return false;
    }
  }

  private final Map<String, Object> buildPortfolioViewData(Translator translator, Locale locale,
                                                           Long portfolioId,
                                                           ServerContext srvCtx,
                                                           RepositoryAccess repositoryAccess,
                                                           Connection connection, boolean isInternal) {

    WorkflPortfolioDao workflPortfolioDao = new WorkflPortfolioDao(srvCtx, repositoryAccess);
    WorkflPortfolioHistoryDao workflPortfolioHistoryDao = new WorkflPortfolioHistoryDao(srvCtx, repositoryAccess);
    PortfolioViewSettingsDao portfolioViewSettingsDao = new PortfolioViewSettingsDao(srvCtx, repositoryAccess);
    new PortfolioViewSettingsHelper(srvCtx, repositoryAccess);
    try {
      ViewSettingType portfolioViewSettingType =
              isInternal ? ViewSettingType.QRCODE_INTERNAL_VIEW : ViewSettingType.QRCODE_PUBLIC_VIEW;

      PortfolioViewSettings portfolioViewSettings =
              portfolioViewSettingsDao.load(portfolioViewSettingType, portfolioId, connection);

      // The portfolio is looked up by the "portfolio_id" detail, not by the portfolioId argument
      // that selected the settings.
      WorkflPortfolio portfolio = workflPortfolioDao.findById(this.getDetailPortfolioId(), connection);
      // renderModel items is a map -> [String: Object] this content has different keys, with different types. List for Signers, e.g.
      Map<String, Object> renderModel = new HashMap<>();
      // Items are appended in a fixed order: title, note, general info, signatories, actions, then
      // login action. Each item is a map with a "type" key naming its kind plus keys specific to
      // that kind.
      List<Map<String, Object>> portfolioViewItems = new ArrayList<>();

      // generate items for each type, that are required
      addTitleItem(portfolioViewItems, portfolio);
      // The note item carries the configured details text; the configured title is not used here.
      if (portfolioViewSettings.getDetails().isPresent()) {
        addNoteItem(portfolioViewItems, portfolioViewSettings.getDetails().get());
      }
      if (portfolioViewSettings.isGeneralInfoShown()) {
        addGeneralInfoItem(portfolioViewItems, portfolio, workflPortfolioHistoryDao, connection, translator, locale);
      }
      if (portfolioViewSettings.isSignatoriesShown()) {
        portfolioViewItems.add(buildSignatoriesItem(connection, srvCtx, repositoryAccess, translator, locale));
      }
      if (portfolioViewSettings.isActionsShown()) {
        addActionItems(portfolioViewItems, portfolioViewSettings);
      }
      // On the public view a login action is added only when the internal QR view is enabled for
      // the same portfolio.
      if (!isInternal) {
        PortfolioViewSettings portfolioViewSettingsForInternal =
                portfolioViewSettingsDao.load(ViewSettingType.QRCODE_INTERNAL_VIEW, portfolioId, connection);

        if (portfolioViewSettingsForInternal.isEnabled()) {
          addLoginActionItem(portfolioViewItems);
        }
      }
      renderModel.put("items", portfolioViewItems);

      return renderModel;
    } catch (Exception e) {
      throw new RuntimeException("Error retrieving data for portfolio", e);
    }
  }

  private final void addNoteItem(List<Map<String, Object>> portfolioViewItems, String note) {
    Map<String, Object> noteItem = new HashMap<>();
    noteItem.put("type", "note");
    noteItem.put("note", note);
    portfolioViewItems.add(noteItem);
  }

  private final void addLoginActionItem(List<Map<String, Object>> portfolioViewItems) {
    Map<String, Object> loginActionItem = new HashMap<>();
    loginActionItem.put("type", "login_action");
    portfolioViewItems.add(loginActionItem);
  }

  /**
   * The title item holds only the portfolio name and is added no matter what the settings say.
   */
  private final void addTitleItem(List<Map<String, Object>> portfolioViewItems, WorkflPortfolio portfolio) {
    Map<String, Object> generalInfo = new HashMap<>();
    generalInfo.put("type", "title");
    generalInfo.put("title", portfolio.getName());
    portfolioViewItems.add(generalInfo);
  }

  /**
   * Both dates are formatted for the given locale, and "finished_date" appears only when a
   * matching history entry exists.
   */
  private final void addGeneralInfoItem(List<Map<String, Object>> portfolioViewItems, WorkflPortfolio portfolio,
                                        WorkflPortfolioHistoryDao workflPortfolioHistoryDao,
                                        Connection connection,
                                        Translator translator, Locale locale)
          throws SQLException, DetailsMissingException, JobException {
    Map<String, Object> generalInfo = new HashMap<>();
    generalInfo.put("type", "general_info");
    generalInfo.put("title", portfolio.getName());
    generalInfo.put("started_date", DateFormats.format(portfolio.getStartedDate(), locale));
    // The raw status maps to one of four WorkflowStatus constants; the constant name goes to
    // "status" and its translation code to "status_translated".
    WorkflowStatus status = WorkflowStatus.fromStatusValue(portfolio.getStatus());
    generalInfo.put("status", status.name());
    generalInfo.put("status_translated", translator.translate(status.getCode(), locale));
    Optional<String> finishedDate = getFinishedDate(workflPortfolioHistoryDao, connection, locale);
    finishedDate.ifPresent(d -> generalInfo.put("finished_date", d));
    portfolioViewItems.add(generalInfo);
  }

  /**
   * Takes the first history entry with action type 3, in the order the DAO returns them. A null
   * action type is replaced by -1 so it can never match, and no matching entry gives an empty
   * Optional.
   */
  private final Optional<String> getFinishedDate(WorkflPortfolioHistoryDao workflPortfolioHistoryDao, Connection connection, Locale locale) throws SQLException, DetailsMissingException, JobException {
    return workflPortfolioHistoryDao.findByPortfolioId(this.getDetailPortfolioId(), connection).stream()
            .filter(h -> 3L == (h.getActionType() != null ? h.getActionType() : -1L))
            .map(PersistentObject::getTimestamp)
            .map(d -> DateFormats.format(d, locale))
            .findFirst();
  }

  /**
   * The "actions" item is added only when download or share is enabled, so with actionsShown on
   * and both of those off no actions item appears.
   */
  private final void addActionItems(List<Map<String, Object>> portfolioViewItems, PortfolioViewSettings portfolioViewSettings) throws DetailsMissingException {
    List<Map<String, Object>> actionItems = new ArrayList<>();

    if (portfolioViewSettings.isDownloadShown()) {
      // The download action keeps its URL under the key "link".
      actionItems.add(createActionItem("download_portfolio", "link", getDownloadUrl()));
    }

    if (portfolioViewSettings.isShareShown()) {
      // The share action gets no extra entry, because createActionItem skips the entry when the
      // key or the value is null.
      actionItems.add(createActionItem("share_link", null, null));
    }

    if (!actionItems.isEmpty()) {
      Map<String, Object> actionsDocument = new HashMap<>();
      actionsDocument.put("type", "actions");
      actionsDocument.put("actions", actionItems);
      portfolioViewItems.add(actionsDocument);
    }
  }

  private final Map<String, Object> createActionItem(String type, String key, Object value) {
    Map<String, Object> actionItem = new HashMap<>();
    actionItem.put("type", type);
    // The extra entry is stored only when both key and value are non-null.
    if (key != null && value != null) {
      actionItem.put(key, value);
    }
    return actionItem;
  }

  private final String getDownloadUrl() {
    // The path has a fixed "V1" version segment and this view's id; for example, id abc gives
    // "/rest/signatureportal/v1/QR/V1/abc/Download".
    return "/rest/signatureportal/v1/QR/V1/" + this.viewId.toString() + "/Download";
  }

  /**
   * Loads all steps of the detail portfolio and expands each step into one SignerItem per signer.
   * It then converts every item to a translated map under "signatories", keeping step order and
   * then signer order.
   */
  private final Map<String, Object> buildSignatoriesItem(Connection connection, ServerContext srvCtx, RepositoryAccess repositoryAccess, Translator translator, Locale locale) throws DetailsMissingException, SQLException, JobException {
    WflPfStepDao wflPfStepDao = new WflPfStepDao(srvCtx, repositoryAccess);
    ListHelper listHelper = new ListHelper(srvCtx, repositoryAccess);
    WflPfStepSignerDao wflPfStepSignerDao = new WflPfStepSignerDao(srvCtx, repositoryAccess);
    List<WorkflPfStep> pfSteps = wflPfStepDao.findByPortfolioId(this.getDetailPortfolioId(), connection);

    List<SignerItem> signerItems = new ArrayList<>();
    for (WorkflPfStep pfStep : pfSteps) {
      signerItems.addAll(buildSignerItems(pfStep, listHelper, wflPfStepSignerDao,
              connection));
    }

    Map<String, Object> signatories = new HashMap<>();
    signatories.put("signatories", signerItems.stream()
            .map(item -> item.toTemplateMap(translator, locale))
            .collect(Collectors.toList()));
    signatories.put("type", "signatories");
    return signatories;
  }

  /**
   * Checked exceptions for a single step become a RuntimeException that names the step id;
   * buildPortfolioViewData then wraps it once more.
   */
  private final List<SignerItem> buildSignerItems(WorkflPfStep step, ListHelper listHelper, WflPfStepSignerDao wflPfStepSignerDao, Connection connection) {
    try {
      return SignerItem.buildSignerItems(step,
              listHelper.loadActionOptions(step.getActionListId(), connection),
              wflPfStepSignerDao.findByStep(this.getDetailPortfolioId(), step.getId(), connection));
    } catch (SQLException | DetailsMissingException | JobException e) {
      throw new RuntimeException("Error processing workflow step: " + step.getId(), e);
    }
  }

  /**
   * The download is blocked when the chosen view's download flag is off; a load failure becomes a
   * JobException, so the caller stops instead of assuming either answer.
   */
  private final boolean isDownloadBlocked(boolean isInternal, Connection connection) throws JobException {
    PortfolioViewSettingsDao portfolioViewSettingsDao = DaoFactory.get(PortfolioViewSettingsDao.class);

    ViewSettingType portfolioViewSettingType = isInternal ? ViewSettingType.QRCODE_INTERNAL_VIEW : ViewSettingType.QRCODE_PUBLIC_VIEW;
    try {
      PortfolioViewSettings portfolioViewSettings =
          portfolioViewSettingsDao.load(portfolioViewSettingType, portfolioId, connection);
      return !portfolioViewSettings.isDownloadShown();
    }
    catch (Exception e) {
      Log.error(e, "Loading potfolio view settings config failed.");
      throw new JobException("Loading portfolio view settings config failed: " + e.getMessage(), e);
    }
  }

  /**
   * Steps run in order: blocking check, access check for internal callers, configuration flags,
   * then building the file. Each failure surfaces as a JobException.
   */
  @Override
  public Map<String, Object> getDownloadPayload(boolean isInternal,
                                                Connection connection, ServerContext srvCtx)
          throws JobException, ServiceException {

    if (this.isDownloadBlocked(isInternal, connection)) {
      throw new JobException("Download not allowed.");
    }
    if (isInternal) {
      // Internal downloads also require the caller to pass the access check for the named
      // portfolio-download permission; public downloads skip this check.
      srvCtx.getAccessChecker().checkAccess("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolio");
    }

    // The workflow configuration is keyed by the portfolioId field, not by a detail value.
    WorkflowConf workflowConf = srvCtx.getWorkflowConfCache().get(this.portfolioId);
    // singleDocWrapInZip is the negation of the stored flag, so a stored true yields false.
    boolean singleDocWrapInZip =
            !workflowConf.getBooleanValue(isInternal ? "genzipforsingledoc_qr_code_internal" : "genzipforsingledoc_qr_code_public");
    boolean addVerifyReport = workflowConf.getBooleanValue(isInternal ? "addvrfyreportinzip_qr_code_internal" : "addvrfyreportinzip_qr_code_public");
    boolean addProtocol = workflowConf.getBooleanValue(isInternal ? "addprotocolinzip_qr_code_internal" : "addprotocolinzip_qr_code_public");
    boolean addSignatures = workflowConf.getBooleanValue(isInternal ? "addsignaturesinzip_qr_code_internal" : "addsignaturesinzip_qr_code_public");
    boolean addDocuments = workflowConf.getBooleanValue(isInternal ? "adddocumentsinzip_qr_code_internal" : "adddocumentsinzip_qr_code_public");

    DownloadOptions downloadOptions = new DownloadOptions();
    downloadOptions.setAddDocuments(addDocuments);
    downloadOptions.setAddSignatures(addSignatures);
    downloadOptions.setAddVerifyReport(addVerifyReport);
    downloadOptions.setAddProtocol(addProtocol);
    // Attachments and the audit log are excluded whatever the configuration says.
    downloadOptions.setAddAttachments(false);
    downloadOptions.setAddAuditLog(false);

    try {
      WflPfStepSignerDao wflPfStepSignerDao = DaoFactory.get(WflPfStepSignerDao.class);
      // Reads the portfolio_id, workstep_id and workstep_signer_id details; a missing one raises
      // DetailsMissingException, which the catch below handles.
      HttpFile download = PortfolioDownloader.createDownload(
          this.getLongDetail("portfolio_id"), this.getLongDetail("workstep_id"),
          wflPfStepSignerDao.findById(this.getLongDetail("workstep_signer_id"), connection),
          downloadOptions, true, singleDocWrapInZip, new HashSet<>(), true, false,
          false, srvCtx, connection);
      // The JobException for a null download is thrown inside the try, so the catch rewraps it as
      // "Download Portfolio failed: No documents to download."
      if (download != null) {
        Map<String, Object> model = new HashMap();
        model.put("download-portfolio", download);
        return model;
      } else {
        throw new JobException("No documents to download.");
      }
    } catch (Exception ex) {
      Log.error(ex, "Retrieving Portfolio Download data failed.");
      throw new JobException("Download Portfolio failed: " + ex.getMessage(), ex);
    }
  }

  /**
   * Answers false only when the portfolio exists and its transaction id equals the
   * "portfolio_transaction_id" recorded in details. Once the portfolio's transaction id differs,
   * the view reports itself unavailable.
   */
  @Override
  public boolean isUnavailable(Connection con) {
    try {
      WorkflPortfolioDao workflPortfolioDao = DaoFactory.get(WorkflPortfolioDao.class);
      WorkflPortfolio portfolio = workflPortfolioDao.findById(this.getDetailPortfolioId(), con);
      if (portfolio == null) {
        Log.warn("Portfolio not found for ID: " + this.getDetailPortfolioId());
        return true;
      }

      // A null transaction id on the portfolio throws here, and through the catch the method also
      // returns true.
      if (portfolio.getTransactionId().equals(this.getDetailTransactionId())) {
        return false;
      } else {
        Log.warn("Transaction ID mismatch for portfolio ID: " + this.getDetailPortfolioId());
        return true;
      }
    } catch (Exception ex) {
      Log.error(ex, "Error while determining if PortfolioView is unavailable.");
      return true;
    }
  }
}
