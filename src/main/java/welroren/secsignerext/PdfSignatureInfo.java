package welroren.secsignerext;

/**
 * What a PDF signature tells, e.g. its field and page.
 */
public class PdfSignatureInfo {
}
