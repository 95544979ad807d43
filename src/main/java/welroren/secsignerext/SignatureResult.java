/*
 * Plain holder for the outcome of one signature: the raw signature value, digest, certificate and
 * timestamp bytes, the produced document, and general and PDF-specific info objects. Setters store
 * and getters return the same references without copying.
 */
package welroren.secsignerext;

/**
 * There is no explicit constructor, so every field is null until its setter is called.
 */
public class SignatureResult {
	private byte[] signatureValue;
	private byte[] digest;
	private byte[] certificate;
	private byte[] timestamp;
	private byte[] document;
	private SignatureInfo signatureInfo;
	private PdfSignatureInfo pdfInfo;

	public void setSignatureValue(byte[] signatureValue) {
		this.signatureValue = signatureValue;
	}

	public byte[] getSignatureValue() {
		return this.signatureValue;
	}

	public void setDigest(byte[] digest) {
		this.digest = digest;
	}

	public byte[] getDigest() {
		return this.digest;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public byte[] getCertificate() {
		return this.certificate;
	}

	public void setTimestamp(byte[] timestamp) {
		this.timestamp = timestamp;
	}

	public byte[] getTimestamp() {
		return this.timestamp;
	}

	public void setSignatureInfo(SignatureInfo signatureInfo) {
		this.signatureInfo = signatureInfo;
	}

	public SignatureInfo getSignatureInfo() {
		return this.signatureInfo;
	}

	public void setPdfInfo(PdfSignatureInfo pdfInfo) {
		this.pdfInfo = pdfInfo;
	}

	public PdfSignatureInfo getPdfInfo() {
		return this.pdfInfo;
	}

	public void setDocument(byte[] document) {
		this.document = document;
	}

	public byte[] getDocument() {
		return this.document;
	}

}
