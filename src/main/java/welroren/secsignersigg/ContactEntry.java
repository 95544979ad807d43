/*
 * Holds one SecSign ID's portal profile: nine address fields, each paired with a Boolean
 * visibility flag, plus notification, help and upload options and a language. Every flag is stored
 * as a nullable Boolean but read as a primitive, so an unset flag counts as false. getPublicView
 * uses these flags to build a new entry that keeps the ID and only the address fields whose flag
 * is true, for showing the profile to others.
 */
package welroren.secsignersigg;

import welroren.secsignerext.BusinessObject;

/**
 * The profile of a SecSign ID in the portal: his name and address, which of them others may see,
 * and his portal options.
 */
public class ContactEntry extends BusinessObject {

    /**
     * The key of the profile; getPublicView always copies it, whatever the flags say.
     */
    private String secSignId;
    private String firstName;

    /**
     * Each visibility flag stays null until its setter is called; null and FALSE both hide the
     * field just before it in getPublicView.
     */
    private Boolean firstNameVisible;
    private String middleName;

    private Boolean middleNameVisible;
    private String familyName;

    private Boolean familyNameVisible;
    private String company;

    private Boolean companyVisible;
    private String email;

    private Boolean emailVisible;
    private String city;

    private Boolean cityVisible;
    private String stateName;

    private Boolean stateNameVisible;
    private String zipCode;

    private Boolean zipCodeVisible;
    private String country;

    private Boolean countryVisible;
    /**
     * This Boolean and those that follow through storeOriginalDocument are not visibility flags:
     * getPublicView copies none of them, so they read false on the public view.
     */
    private Boolean emailVerified;
    private Boolean notifyOnMessage;
    private Boolean notifyOnShareInvitation;
    private Boolean notifyOnWriteShare;
    private Boolean notifyOnInvitationAccepted;
    private Boolean showHelp;
    private Boolean showEmptyFolderHelp;
    private Boolean showContentHelp;
    private Boolean showMobileHelp;
    private Boolean showIpadHelp;
    private Boolean showIphoneHelp;
    private Boolean newsletter;
    private Boolean signUploads;
    private Boolean storeOriginalDocument;
    /**
     * The language, which getPublicView leaves null in its view.
     */
    private String language;

    public String getSecSignId() { return secSignId; }

    /**
     * Setters store the value as given, with no check, so a null ID yields a public view with a
     * null ID.
     */
    public void setSecSignId(String secSignId) { this.secSignId = secSignId; }

    public String getFirstName() { return firstName; }

    public void setFirstName(String firstName) { this.firstName = firstName; }

    /**
     * Boolean.TRUE.equals maps null to false, so this never throws on an unset flag; every
     * is-getter below does the same.
     */
    public boolean isFirstNameVisible() { return Boolean.TRUE.equals(firstNameVisible); }

    /**
     * Accepts null, which makes the getter report false again.
     */
    public void setFirstNameVisible(Boolean visible) { this.firstNameVisible = visible; }

    public String getMiddleName() { return middleName; }

    public void setMiddleName(String middleName) { this.middleName = middleName; }

    public boolean isMiddleNameVisible() { return Boolean.TRUE.equals(middleNameVisible); }

    public void setMiddleNameVisible(Boolean visible) { this.middleNameVisible = visible; }

    public String getFamilyName() { return familyName; }

    public void setFamilyName(String familyName) { this.familyName = familyName; }

    public boolean isFamilyNameVisible() { return Boolean.TRUE.equals(familyNameVisible); }

    public void setFamilyNameVisible(Boolean visible) { this.familyNameVisible = visible; }

    public String getCompany() { return company; }

    public void setCompany(String company) { this.company = company; }

    public boolean isCompanyVisible() { return Boolean.TRUE.equals(companyVisible); }

    public void setCompanyVisible(Boolean visible) { this.companyVisible = visible; }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public boolean isEmailVisible() { return Boolean.TRUE.equals(emailVisible); }

    public void setEmailVisible(Boolean visible) { this.emailVisible = visible; }

    public String getCity() { return city; }

    public void setCity(String city) { this.city = city; }

    public boolean isCityVisible() { return Boolean.TRUE.equals(cityVisible); }

    public void setCityVisible(Boolean visible) { this.cityVisible = visible; }

    public String getStateName() { return stateName; }

    public void setStateName(String stateName) { this.stateName = stateName; }

    public boolean isStateNameVisible() { return Boolean.TRUE.equals(stateNameVisible); }

    public void setStateNameVisible(Boolean visible) { this.stateNameVisible = visible; }

    public String getZipCode() { return zipCode; }

    public void setZipCode(String zipCode) { this.zipCode = zipCode; }

    public boolean isZipCodeVisible() { return Boolean.TRUE.equals(zipCodeVisible); }

    public void setZipCodeVisible(Boolean visible) { this.zipCodeVisible = visible; }

    public String getCountry() { return country; }

    public void setCountry(String country) { this.country = country; }

    public boolean isCountryVisible() { return Boolean.TRUE.equals(countryVisible); }

    public void setCountryVisible(Boolean visible) { this.countryVisible = visible; }

    /**
     * An unset value reads as unverified, since null maps to false.
     */
    public boolean isEmailVerified() { return Boolean.TRUE.equals(emailVerified); }

    public void setEmailVerified(Boolean emailVerified) { this.emailVerified = emailVerified; }

    public boolean isNotifyOnMessage() { return Boolean.TRUE.equals(notifyOnMessage); }

    public void setNotifyOnMessage(Boolean notifyOnMessage) { this.notifyOnMessage = notifyOnMessage; }

    public boolean isNotifyOnShareInvitation() { return Boolean.TRUE.equals(notifyOnShareInvitation); }

    public void setNotifyOnShareInvitation(Boolean notifyOnShareInvitation) { this.notifyOnShareInvitation = notifyOnShareInvitation; }

    public boolean isNotifyOnWriteShare() { return Boolean.TRUE.equals(notifyOnWriteShare); }

    public void setNotifyOnWriteShare(Boolean notifyOnWriteShare) { this.notifyOnWriteShare = notifyOnWriteShare; }

    public boolean isNotifyOnInvitationAccepted() { return Boolean.TRUE.equals(notifyOnInvitationAccepted); }

    public void setNotifyOnInvitationAccepted(Boolean notifyOnInvitationAccepted) { this.notifyOnInvitationAccepted = notifyOnInvitationAccepted; }

    public boolean isShowHelp() { return Boolean.TRUE.equals(showHelp); }

    public void setShowHelp(Boolean showHelp) { this.showHelp = showHelp; }

    public boolean isShowEmptyFolderHelp() { return Boolean.TRUE.equals(showEmptyFolderHelp); }

    public void setShowEmptyFolderHelp(Boolean showEmptyFolderHelp) { this.showEmptyFolderHelp = showEmptyFolderHelp; }

    public boolean isShowContentHelp() { return Boolean.TRUE.equals(showContentHelp); }

    public void setShowContentHelp(Boolean showContentHelp) { this.showContentHelp = showContentHelp; }

    public boolean isShowMobileHelp() { return Boolean.TRUE.equals(showMobileHelp); }

    public void setShowMobileHelp(Boolean showMobileHelp) { this.showMobileHelp = showMobileHelp; }

    public boolean isShowIpadHelp() { return Boolean.TRUE.equals(showIpadHelp); }

    public void setShowIpadHelp(Boolean showIpadHelp) { this.showIpadHelp = showIpadHelp; }

    public boolean isShowIphoneHelp() { return Boolean.TRUE.equals(showIphoneHelp); }

    public void setShowIphoneHelp(Boolean showIphoneHelp) { this.showIphoneHelp = showIphoneHelp; }

    public boolean isNewsletter() { return Boolean.TRUE.equals(newsletter); }

    public void setNewsletter(Boolean newsletter) { this.newsletter = newsletter; }

    public boolean isSignUploads() { return Boolean.TRUE.equals(signUploads); }

    public void setSignUploads(Boolean signUploads) { this.signUploads = signUploads; }

    public boolean isStoreOriginalDocument() { return Boolean.TRUE.equals(storeOriginalDocument); }

    public void setStoreOriginalDocument(Boolean storeOriginalDocument) { this.storeOriginalDocument = storeOriginalDocument; }

    /**
     * Returns the raw value, null when never set, unlike the Boolean getters, which turn null into
     * false.
     */
    public String getLanguage() { return language; }

    public void setLanguage(String language) { this.language = language; }

    /**
     * @return the profile as others see it: the SecSign ID and the fields that he made visible.
     */
    public ContactEntry getPublicView() {
        // A new entry, so the flags and options of the view all start null and its is-getters
        // report false.
        ContactEntry view = new ContactEntry();
        // The ID is copied without a check, so even an entry with every flag unset shows its ID.
        view.secSignId = secSignId;
        // For example, with firstNameVisible TRUE and familyNameVisible null, the view keeps
        // firstName but leaves familyName null.
        if (isFirstNameVisible()) view.firstName = firstName;
        if (isMiddleNameVisible()) view.middleName = middleName;
        if (isFamilyNameVisible()) view.familyName = familyName;
        if (isCompanyVisible()) view.company = company;
        // The email is shown only when its own flag is set; emailVerified has no bearing here.
        if (isEmailVisible()) view.email = email;
        if (isCityVisible()) view.city = city;
        if (isStateNameVisible()) view.stateName = stateName;
        if (isZipCodeVisible()) view.zipCode = zipCode;
        // The view shares the same String objects; since strings are immutable, later setters on
        // this entry replace the field and leave the view unchanged.
        if (isCountryVisible()) view.country = country;
        // The view's visibility flags stay null, so calling getPublicView on the view again yields
        // an entry with the ID alone.
        return view;
    }
}
