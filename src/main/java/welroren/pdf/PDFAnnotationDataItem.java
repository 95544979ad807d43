package welroren.pdf;

/**
 * An annotation that a PDF signature adds to the document.
 */
public class PDFAnnotationDataItem {
}
