/*
 * Builds the dialogs of the signature verification flow from string ids. createDialog maps each id
 * to a creator and, for most dialogs, records the id in the inherited dialogId. Each creator
 * follows the same steps: it sets this factory and the shared context, calls init, then sets
 * title, options, text, next dialog id and result code. The next dialog ids chain the dialogs; for
 * example, evidence leads to signature detail, then to signature verification, then to PDF/A
 * verification only when that is enabled.
 */
package welroren.secsignerext;

final public class SecSignerDialogFactory extends DialogFactory
{
    /**
     * Shared by every dialog this factory builds. It is also queried when a signer is selected, to
     * decide whether the init verifier dialog follows.
     */
    private DialogContext dialogContext;
    /**
     * Used only when signing is switched on or off.
     */
    private Session session;
    private boolean pdfaEnabled;

    /**
     * @param pdfaEnabled whether PDF/A verification follows signature verification.
     */
    public SecSignerDialogFactory(DialogContext dialogContext, Session session, boolean pdfaEnabled)
    {
        this.dialogContext = dialogContext;
        this.session = session;
        this.pdfaEnabled = pdfaEnabled;
    }

    @Override
    public Dialog createDialog(String id)
    {
        // Stays null when id is null, so a null id returns null and leaves dialogId as it was.
        Dialog dlg = null;
        if (null != id)
        {
            // OCSP and info dialogs do not replace the current dialog id
            boolean setId = true;

            switch (id)
            {
                case "DlgVerifySignature":          dlg = createVerifySignatureDialog();       break;
                case "VerifySigDetail":             dlg = createVerifySigDetailDialog();       break;
                case "DlgEvidence":                 dlg = createEvidenceDialog();              break;
                case "DlgOCSP":                     setId = false; dlg = createOcspDialog();   break;
                case "DlgShowDocument":             dlg = createDocumentDialog(false);         break;
                case "ShowDocFromInit":             dlg = createDocumentDialog(true);          break;
                case "DlgInitVerifier":             dlg = createInitVerifierDialog();          break;
                case "DlgSelectCert":               dlg = createSelectCertDialog();            break;
                case "DlgShowDokumentSelectSigner": dlg = createSelectDocumentSignerDialog();  break;
                case "Info":                        setId = false; dlg = createInfoDialog();   break;
                case "DlgDragAndDrop":              dlg = createDragAndDropDialog();           break;
                case "DlgSelectSigner":             dlg = createSelectSignerDialog();          break;
                case "DlgPDFAVerification":         dlg = createPdfaVerificationDialog();      break;
                case "Decrypt":                     dlg = createDecryptDialog();               break;
                // Any id not listed throws, so a new dialog needs a case here as well as its
                // creator method.
                default: throw new NullPointerException("Dialog-ID '" + id + "' not defined in " + this);
            }

            // dialogId is only written once creation has returned, so if a creator throws, the
            // previous id is kept.
            if (setId)
            {
                dialogId = id;
            }
        }
        return dlg;
    }

    /**
     * Each call builds a fresh options object bound to this factory and the shared context. The
     * builder itself is returned as the DialogOptions, so no two dialogs share one.
     */
    private DialogOptions createDialogOptions()
    {
        DialogOptionsBuilder builder = new DialogOptionsBuilder();
        builder.setFactory(this);
        builder.setContext(dialogContext);
        builder.build();
        return builder;
    }

    /**
     * The last dialog in the PDF/A chain: it has no next dialog, result code 0 and empty text
     * rather than null.
     */
    private Dialog createPdfaVerificationDialog()
    {
        PdfaVerificationDialog dialog = new PdfaVerificationDialog();
        dialog.setFactory(this);
        dialog.setContext(dialogContext);
        // Every creator calls init only after setFactory and setContext, and before title and
        // options are set.
        dialog.init();
        dialog.setTitle(getMessageText(10000015));
        dialog.setOptions(createDialogOptions());
        dialog.setText("");
        dialog.setNextDialogId(null);
        dialog.setResultCode(0);
        return dialog;
    }

    private Dialog createDecryptDialog()
    {
        DecryptDialog dialog = new DecryptDialog();
        dialog.setFactory(this);
        dialog.setContext(dialogContext);
        dialog.init();
        dialog.setOptions(createDialogOptions());
        dialog.setText(null);
        dialog.setNextDialogId(null);
        dialog.setResultCode(0);
        return dialog;
    }

    /**
     * Like the init verifier dialog, it carries "DlgVerifySignature" as its text, not as its next
     * dialog id, which stays null.
     */
    private Dialog createDragAndDropDialog()
    {
        DragAndDropDialog dialog = new DragAndDropDialog();
        dialog.setFactory(this);
        dialog.setContext(dialogContext);
        dialog.init();
        dialog.setTitle(getMessageText(10270010));
        dialog.setOptions(createDialogOptions());
        dialog.setText("DlgVerifySignature");
        dialog.setNextDialogId(null);
        dialog.setResultCode(0);
        return dialog;
    }

    private Dialog createInitVerifierDialog()
    {
        InitVerifierDialog dialog = new InitVerifierDialog();
        dialog.setFactory(this);
        dialog.setContext(dialogContext);
        dialog.init();
        dialog.setTitle(getMessageText(10270010));
        dialog.setOptions(createDialogOptions());
        dialog.setText("DlgVerifySignature");
        dialog.setNextDialogId(null);
        dialog.setResultCode(0);
        return dialog;
    }

    /**
     * Cannot be closed. Its next dialog depends on the context: when the context requires the init
     * verifier, the next id is "DlgInitVerifier", otherwise null.
     */
    private Dialog createSelectSignerDialog()
    {
        SelectSignerDialog dialog = new SelectSignerDialog();
        dialog.setFactory(this);
        dialog.setCloseable(false);
        dialog.setContext(dialogContext);
        dialog.init();
        dialog.setOptions(createDialogOptions());
        dialog.setText(null);
        final String nextDlg = (dialogContext.isInitVerifierRequired()) ? "DlgInitVerifier" : null;
        dialog.setNextDialogId(nextDlg);
        dialog.setResultCode(1);
        return dialog;
    }

    /**
     * Its next id is "DlgPDFAVerification" when pdfaEnabled was passed as true, and null when it
     * was false.
     */
    private Dialog createVerifySignatureDialog()
    {
        VerifySignatureDialog dialog = new VerifySignatureDialog();
        dialog.setFactory(this);
        dialog.setContext(dialogContext);
        dialog.init();
        dialog.setTitle(getMessageText(91000053));
        dialog.setOptions(createDialogOptions());
        dialog.setText(null);
        final String nextDlg = pdfaEnabled ? "DlgPDFAVerification" : null;
        dialog.setNextDialogId(nextDlg);
        dialog.setResultCode(1);
        return dialog;
    }

    private Dialog createVerifySigDetailDialog()
    {
        // The two size arguments differ from those of the info dialog, which uses 40 and 40.
        VerifySigDetailDialog dialog = new VerifySigDetailDialog(70,40);
        dialog.setFactory(this);
        dialog.setContext(dialogContext);
        dialog.init();
        dialog.setTitle(getMessageText(91000053));
        dialog.setOptions(createDialogOptions());
        dialog.setText(null);
        dialog.setNextDialogId("DlgVerifySignature");
        dialog.setResultCode(1);
        return dialog;
    }

    /**
     * Starts the chain back to verification: evidence leads to "VerifySigDetail", whose dialog
     * leads on to "DlgVerifySignature".
     */
    private Dialog createEvidenceDialog()
    {
        EvidenceDialog dialog = new EvidenceDialog();
        dialog.setFactory(this);
        dialog.setContext(dialogContext);
        dialog.init();
        dialog.setTitle(getMessageText(10360001));
        dialog.setOptions(createDialogOptions());
        dialog.setText(null);
        dialog.setNextDialogId("VerifySigDetail");
        dialog.setResultCode(1);
        return dialog;
    }

    /**
     * Built without replacing dialogId. It returns to "DlgVerifySignature" with result code 2.
     */
    private Dialog createOcspDialog()
    {
        OcspDialog dialog = new OcspDialog();
        dialog.setFactory(this);
        dialog.setContext(dialogContext);
        dialog.init();
        dialog.setTitle(getMessageText(91000054));
        dialog.setOptions(createDialogOptions());
        dialog.setText(null);
        dialog.setNextDialogId("DlgVerifySignature");
        dialog.setResultCode(2);
        return dialog;
    }

    /**
     * It is the same dialog class as the document dialog, but it carries "DlgSelectSigner" as its
     * text and has no next dialog id.
     */
    private Dialog createSelectDocumentSignerDialog()
    {
        SelectDocumentSignerDialog dialog = new SelectDocumentSignerDialog();
        dialog.setFactory(this);
        dialog.setContext(dialogContext);
        dialog.init();
        dialog.setTitle(getMessageText(10270013));
        dialog.setOptions(createDialogOptions());
        dialog.setText("DlgSelectSigner");
        dialog.setNextDialogId(null);
        dialog.setResultCode(2);
        return dialog;
    }

    /**
     * With initVerifier true, the id "ShowDocFromInit" leads to "DlgInitVerifier". With false, the
     * id "DlgShowDocument" leads to "DlgVerifySignature".
     */
    private Dialog createDocumentDialog(final boolean initVerifier)
    {
        SelectDocumentSignerDialog dialog = new SelectDocumentSignerDialog();
        dialog.setFactory(this);
        dialog.setContext(dialogContext);
        dialog.init();
        dialog.setTitle(getMessageText(10270013));
        dialog.setOptions(createDialogOptions());
        dialog.setText(null);
        dialog.setNextDialogId((initVerifier) ? "DlgInitVerifier" : "DlgVerifySignature");
        dialog.setResultCode(2);
        return dialog;
    }

    private Dialog createSelectCertDialog()
    {
        SelectCertDialog dialog = new SelectCertDialog();
        dialog.setFactory(this);
        dialog.setContext(dialogContext);
        dialog.init();
        dialog.setTitle(getMessageText(10270014));
        dialog.setOptions(createDialogOptions());
        dialog.setText(null);
        dialog.setNextDialogId("DlgVerifySignature");
        dialog.setResultCode(2);
        return dialog;
    }

    /**
     * Built without replacing dialogId. It is the only creator with result code -1, and its next
     * dialog id comes from getInfoText() of the base factory.
     */
    private  Dialog createInfoDialog()
    {
        InfoDialog dialog = new InfoDialog(40, 40);
        dialog.setFactory(this);
        dialog.setContext(dialogContext);
        dialog.init();
        dialog.setOptions(createDialogOptions());
        dialog.setText(null);
        dialog.setNextDialogId(getInfoText());
        dialog.setResultCode(-1);
        return dialog;
    }

    /**
     * Resolves a numeric message key through MessageUtil. It is static, so it can be called
     * without a factory instance.
     */
    static public String getMessageText(int key)
    {
        return MessageUtil.getMessage(key);
    }

    /**
     * Passes this factory's session with the flag to the shared context. A JobException from the
     * context reaches the caller.
     */
    public void setSigningEnabled(final boolean enabled) throws JobException
    {
        dialogContext.setSigningEnabled(session, enabled);
    }
}
