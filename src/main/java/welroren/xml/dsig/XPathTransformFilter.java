package welroren.xml.dsig;

/**
 * An XPath filter transform of an XML signature reference.
 */
public class XPathTransformFilter {
}
