/*
 * Mutable carrier for one signing job while it is held in a SignRequestQueue. The constructor
 * chooses the input form: a single data array, a DxConfig, ten separate byte parts, or parts
 * picked from a PartContainer. Every constructor also keeps the database connection and starts
 * with pseudonyms and soft keys allowed and compression on. Options are set before signing, and
 * results such as signatures, timestamp info, certificate, signing data and hash are stored back
 * on the same object. Getters return the stored references, not copies.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.xml.dsig.XPathTransformFilter;

public class SignRequest
{
    private Connection connection;
    private byte[] data;
    private DxConfig dxConfig;
    private byte []part1;
    private byte []part2;
    private byte []part3;
    private byte []part4;
    private byte []part5;
    private byte []part6;
    private byte []part7;
    private byte []part8;
    private byte []part9;
    private byte []part10;
    private List<SignatureReference>       references;
    /**
     * These defaults hold until a setter changes them: selection mode autoselect, timestamps on,
     * zero retries, an enveloped XML signature, and no notification on failure.
     */
    private String selectionMode = "autoselect";
    private boolean useTimestamp = true;
    private byte[] image;
    private boolean visible;
    private boolean appendOnly;
    private int retryCount = 0;
    private String alias;
    private boolean async;
    private String outputPath;
    private String language;
    private Integer pageNumber;
    private XPathTransformFilter[] transforms;
    private PDFAnnotationDataItem[] annotations;
    private XmlSignatureBuilder.SignatureType signatureType = XmlSignatureBuilder.SignatureType.ENVELOPED_SIG;
    private ChainCertificate[] chain;
    private Boolean notifyOnFailure = Boolean.FALSE;
    private boolean cancelled;
    private boolean finished;
    private Long deadline;
    private boolean skipped;

    private String title;
    private String subtitle;
    private String description;
    private String note;


	/**
	 * The setter requires an ArrayList, but getSignatures hands it out as a List. The caller's
	 * list object itself is stored, so later changes to it show through.
	 */
	private ArrayList<SignatureResult>	signatures;
    private TimestampInfo				timestampInfo;
    private SignatureParameters		signatureParams;
    private SignerCertificate 			certificate;

    private byte []                     extra;
    private byte []                     signingData;
    private byte []                     hash;
    /**
     * Filled in by SignRequestQueue with this request's 1-based place in its batch, as a string;
     * it is null before the request is queued.
     */
    private String                      queuePosition;

    private boolean                     sealUnitAny;
    private boolean                     pseudonymAllowed;
	private String                      reason;
    private String                      contact;
	private SignatureProfile	        profile;
	private SignerInfo    	signerInfo;
	
	/**
	 * Back-reference set by the queue holding this request. getQueueUserId and getQueueUserGroupId
	 * read the queue's requirements through it.
	 */
	private SignRequestQueue signQueue;
	private boolean softKeyAllowed;
	private Long signUnitId;
	private boolean compressed;
    private String fileName;

    public SignRequest(byte[] data, Connection connection)
    {
        this.pseudonymAllowed = true;
        this.softKeyAllowed = true;
        // Each constructor fills only its own input form. The other forms stay null, so getPart1
        // returns null here and getData returns null after the parts constructors.
        this.data = data;
        this.compressed = true;
        this.connection = connection;
    }
    
    
    public SignRequest(DxConfig dxConfig, Connection connection)
    {
        this.pseudonymAllowed = true;
        this.softKeyAllowed = true;
        this.dxConfig = dxConfig;
        this.compressed = true;
        this.connection = connection;
    }

    public SignRequest(byte []p1, byte []p2, byte []p3, byte []p4, byte []p5,
                       byte []p6, byte []p7, byte []p8, byte []p9, byte []p10, Connection connection)
    {
		this.pseudonymAllowed = true;
		this.softKeyAllowed = true;
		this.part1  = p1;
		this.part2  = p2;
		this.part3  = p3;
		this.part4  = p4;
		this.part5  = p5;
		this.part6  = p6;
		this.part7  = p7;
		this.part8  = p8;
		this.part9  = p9;
		this.part10 = p10;
        this.compressed = true;
        this.connection = connection;
    }
    
    

    public SignRequest(PartContainer parts, Connection connection) {
        this.pseudonymAllowed = true;
        this.softKeyAllowed = true;
        this.compressed = true;
        
        // Each key comes from the descriptor of a fresh PartNField object. A null container throws
        // NullPointerException at this first lookup.
        this.part1  = parts.get( new Part1Field().getDescriptor().getKey() );
        this.part2  = parts.get( new Part2Field().getDescriptor().getKey() );
        this.part3  = parts.get( new Part3Field().getDescriptor().getKey() );
        this.part4  = parts.get( new Part4Field().getDescriptor().getKey() );
        this.part5  = parts.get( new Part5Field().getDescriptor().getKey() );
        this.part6  = parts.get( new Part6Field().getDescriptor().getKey() );
        this.part7  = parts.get( new Part7Field().getDescriptor().getKey() );
        this.part8  = parts.get( new Part8Field().getDescriptor().getKey() );
        this.part9  = parts.get( new Part9Field().getDescriptor().getKey() );
        this.part10 = parts.get( new Part10Field().getDescriptor().getKey() );
        this.connection = connection;
    }

    
    public Connection getConnection() {
    	return connection;
    }
    
    /**
     * Null unless the request was built from a data array or given one through setData.
     */
    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    /**
     * Only the DxConfig constructor sets this value; there is no setter.
     */
    public DxConfig getDxConfig()
    {
        return dxConfig;
    }
    
    public void setExtra(byte []x) 
    {   extra=x; 
    }
    
    public byte []getExtra() 
    {   return extra; 
    }
    
	/**
	 * Each returns the array handed in by the ten-part constructor or taken from the
	 * PartContainer. After the data or DxConfig constructor, all ten return null.
	 */
	public byte [] getPart1(){  return part1;}
	public byte [] getPart2(){  return part2;}
	public byte [] getPart3(){  return part3;}
	public byte [] getPart4(){  return part4;}
	public byte [] getPart5(){  return part5;}
	public byte [] getPart6(){  return part6;}
	public byte [] getPart7(){  return part7;}
	public byte [] getPart8(){  return part8;}
	public byte [] getPart9(){  return part9;}
	public byte [] getPart10(){ return part10;}

	public void setPseudonymAllowed(boolean pseudonymAllowed)
	{
		this.pseudonymAllowed = pseudonymAllowed;
	}

	public boolean isPseudonymAllowed()
	{
		return pseudonymAllowed;
	}
	
	public void setSoftKeyAllowed(boolean softKeyAllowed){
		this.softKeyAllowed = softKeyAllowed;
	}

	public boolean isSoftKeyAllowed() {
		return softKeyAllowed;
	}

	public void setSealUnitAny(boolean sealUnitAny)
	{
		this.sealUnitAny = sealUnitAny;
	}

	public boolean isSealUnitAny()
	{
		return sealUnitAny;
	}
	
	public void setSignatures(ArrayList<SignatureResult> signatures) {
		this.signatures = signatures;
	}

	public List<SignatureResult> getSignatures() {
		return signatures;
	}

	public void setTimestampInfo(TimestampInfo timestampInfo) {
		this.timestampInfo = timestampInfo;
	}

	public TimestampInfo getTimestampInfo() {
		return this.timestampInfo;
	}

	public void setSignatureParams(SignatureParameters signatureParams) {
		this.signatureParams = signatureParams;
	}

	public SignatureParameters getSignatureParams() {
		return this.signatureParams;
	}

	public void setCertificate(SignerCertificate certificate) {
			this.certificate = certificate;
	}

	public SignerCertificate getCertificate() {
		return this.certificate;
	}
	
	public void setProfile(SignatureProfile profile) {
		this.profile = profile;
	}
	
	public SignatureProfile getProfile() {
		return this.profile;
	}


	public void setSignerInfo(SignerInfo signerInfo) {
		this.signerInfo =signerInfo;
	}
	
	public SignerInfo getSignerInfo() {
		return this.signerInfo;
	}
	

    public void setSigningData(byte []x) {
        this.signingData = x; 
    }
    	
    public byte[] getSigningData() {
    	return this.signingData;
    }

    
    public void setHash(byte[] x) {
		hash = x;
	}

    public byte[] getHash() {
		return hash;
	}

	/**
	 * Protected, so it can only be written from this package or a subclass; SignRequestQueue calls
	 * it while numbering its batch.
	 */
	protected void setQueuePosition(String queuePosition) {
		this.queuePosition = queuePosition;
	}

	protected String getQueuePosition() {
		return this.queuePosition;
	}
	
	public void setReason(String reason) {
		this.reason = reason;
	}
	
	public String getContact() {
		return contact;
	}


	public void setContact(String contact) {
		this.contact = contact;
	}
	
	public String getReason() {
		return reason;
	}
	
	public void setSelectionMode(String selectionMode) {
		this.selectionMode = selectionMode;
	}
	
	public String getSelectionMode() {
		return this.selectionMode;
	}


	public void setUseTimestamp(boolean useTimestamp)
	{
		this.useTimestamp = useTimestamp;
	}

	public boolean isUseTimestamp()
	{
		return useTimestamp;
	}


	
	
	public byte[] getImage() {
		return image;
	}


	public void setImage(byte[] image) {
		this.image = image;
	}


	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	
	public boolean isVisible() {
		return visible;
	}

	public void setAppendOnly(boolean appendOnly) {
		this.appendOnly = appendOnly;
	}

	public boolean isAppendOnly() {
		return appendOnly;
	}


	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}


	public int getRetryCount() {
		return retryCount;
	}


	public void setAlias(String alias) {
		this.alias = alias;
	}

	
	public String getAlias() {
		return alias;
	}

	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	
	public String getFileName() {
		return fileName;
	}

	
	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public boolean isCompressed() {
		return compressed;
	}


	public void setAsync(boolean async) {
		this.async = async;
	}


	public boolean isAsync() {
		return async;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public String getOutputPath() {
		return outputPath;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLanguage() {
		return language;
	}

	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}

	public Integer getPageNumber() {
		return pageNumber;
	}

	public void setTransforms(XPathTransformFilter[] transforms) {
		this.transforms = transforms;
	}

	public XPathTransformFilter[] getTransforms() {
		return transforms;
	}

	public void setSignatureType(XmlSignatureBuilder.SignatureType signatureType) {
		this.signatureType = signatureType;
	}

	public XmlSignatureBuilder.SignatureType getSignatureType() {
		return signatureType;
	}


	public void setReferences(List<SignatureReference> references) {
		this.references = references;
	}
	
	public List<SignatureReference> getReferences() {
		return this.references;
	}


	public void setAnnotations(PDFAnnotationDataItem[] annotations) {
		this.annotations = annotations;
	}

	public PDFAnnotationDataItem[] getAnnotations() {
		return this.annotations;
	}

	public ChainCertificate[] getChain() {
		return chain;
	}

	public void setChain(ChainCertificate[] chain) {
		this.chain = chain;
	}

	public Boolean getNotifyOnFailure() {
		return notifyOnFailure;
	}

	public void setNotifyOnFailure(Boolean notifyOnFailure) {
		// Null is stored as FALSE, so together with the initial FALSE, getNotifyOnFailure never
		// returns null.
		if (notifyOnFailure == null) {
			notifyOnFailure = Boolean.FALSE;
		}
		this.notifyOnFailure = notifyOnFailure;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void setDeadline(Long deadline) {
		this.deadline = deadline;
	}

	public Long getDeadline() {
		return deadline;
	}

	public boolean isSkipped() {
		return skipped;
	}

	public void setSkipped(boolean skipped) {
		this.skipped = skipped;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setSignQueue(SignRequestQueue signQueue) {
		this.signQueue = signQueue;
	}
	
	/**
	 * Returns null when no queue is attached or the queue has no required user. Otherwise the Long
	 * is narrowed with intValue, so 42L becomes 42, and only the low 32 bits survive for larger
	 * values.
	 */
	public Integer getQueueUserId(){
		final Long userId = signQueue == null ? null : signQueue.getRequiredUserId();
		return userId == null ? null : userId.intValue();
	}
	
	/**
	 * Follows the same null rules and narrowing as getQueueUserId, applied to the queue's required
	 * user group.
	 */
	public Integer getQueueUserGroupId(){
		final Long userGroupId = signQueue == null ? null : signQueue.getRequiredUserGroupId();
		return userGroupId == null ? null : userGroupId.intValue();
	}

	public Long getSignUnitId() {
		return signUnitId;
	}

	public void setSignUnitId(Long signUnitId) {
		this.signUnitId = signUnitId;
	}
}
