/*
 * Stores and serves each user's portal data through pattern objects, using the helpers at the
 * bottom (find, first, findById, insert, update, updateById, delete). Those helpers turn SQL and
 * DAO failures into BadRequestException 500. Before touching a row, most operations check access
 * through folderFor, documentFor or messageFor, and most changes to a folder or document also
 * write a history row owned by the item's owner. The PortalService overrides resolve the client
 * cookie with getSecSignId, call the per-argument method of the same data, and wrap the result in
 * a response with status 0. Client sessions, open transfers, mails left to send and the pooled key
 * shares live in memory in this instance and are shared by all requests that reach it.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import welroren.mobile.portal.bo.AddressBookEntry;
import welroren.mobile.portal.bo.DocHashSig;
import welroren.mobile.portal.bo.DocStatus;
import welroren.mobile.portal.bo.DocStatusHstry;
import welroren.mobile.portal.bo.DraftReceiver;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.FolderAccess;
import welroren.mobile.portal.bo.FolderStatus;
import welroren.mobile.portal.bo.FolderStatusHstry;
import welroren.mobile.portal.bo.GroupMember;
import welroren.mobile.portal.bo.MessageDraft;
import welroren.mobile.portal.bo.MessageReceiver;
import welroren.mobile.portal.bo.Note;
import welroren.mobile.portal.bo.Referrer;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;
import welroren.mobile.portal.bo.SecSignIdGroup;
import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.portal.bo.StatusHstry;
import welroren.secsignerext.*;
import welroren.user.bo.UserCertificate;

/**
 * The portal data service: the folders, documents, messages, drafts, notes, contacts, groups,
 * shared links and folder shares of the SecSign IDs, in the portal database. The AJAX portal
 * ({@link SecSignIdPortalHandler}) and the binary portal protocol reach the same data through it.
 * Each call takes the portal database connection of the request; the caller commits.
 * <p>
 * Access: the owner of an item may do everything with it; another SecSign ID what an accepted
 * folder share of the item's folder (or a parent folder) allows; a visitor without a SecSign ID
 * what a valid shared-access link (its secret and password) allows. A refusal is a
 * {@link BadRequestException} with the status 403, an item that does not exist one with 404.
 * <p>
 * Special folders of each SecSign ID, created on first use: 1 home, 2 inbox, 3 sent messages,
 * 5 drafts. The folders that a user makes have type 7.
 */
public class SecSignIdService implements PortalService {

    /**
     * History change types.
     */
    static final int CREATED = 1, RENAMED = 2, MOVED = 3, COPIED = 4, ADDED = 5, RESTORED = 6, DELETED = 7, SHARED = 8;

    /**
     * Insertion order fixes the creation order 1, 2, 3, 5. special() refuses changes to any folder
     * whose type is one of these keys.
     */
    private static final Map<Long, String> SPECIAL_FOLDERS = new LinkedHashMap<>();

    static {
        SPECIAL_FOLDERS.put(1L, "Home");
        SPECIAL_FOLDERS.put(2L, "Inbox");
        SPECIAL_FOLDERS.put(3L, "Sent");
        SPECIAL_FOLDERS.put(5L, "Drafts");
    }

    /**
     * One SecureRandom serves every key that randomKey makes: referrer keys, link secrets and
     * transfer keys.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final MailSender hub;

    /**
     * This checker looks accounts up in the main database whatever connection a call passes it.
     */
    private final SecSignIdAccountChecker accountChecker;

    /**
     * Mails that the jobs of a request leave to be sent once it is done, see
     * {@link MailSender#processPendingJobs()}.
     */
    private final List<String[]> pendingMails = new ArrayList<>();

    public SecSignIdService(MailSender hub) {
        this.hub = hub;
        this.accountChecker = new SecSignIdAccountChecker();
    }

    // ---- accounts ----

    /**
     * @return the URL of the portal that the request URL belongs to.
     */
    public static String getPortalUrl(String requestUrl) {
        // Appends "/portal" to the base URL that UrlHelper derives from the request URL; the
        // shared-access links are built from the result.
        return UrlHelper.getBaseUrl(requestUrl) + "/portal";
    }

    public SecSignIdAccountChecker getAccountChecker() {
        return accountChecker;
    }

    /**
     * Stores where a visitor came from.
     *
     * @return the key of the stored referrer.
     */
    public String registerReferrer(InetAddress address, String userAgent, String referer, Connection con) throws BadRequestException {
        // Without a portal connection nothing is stored and the caller gets null instead of a key.
        if (con == null) return null;
        Referrer referrer = new Referrer();
        // The key is 16 random bytes as 32 hex characters.
        String key = randomKey();
        referrer.setReferrerKey(key);
        referrer.setClientAddress(address == null ? null : address.getHostAddress());
        referrer.setUserAgent(userAgent);
        referrer.setReferer(referer);
        referrer.setCreationDate(new Date());
        insert(referrer, con);
        return key;
    }

    /**
     * @return what the SecSign ID stores (the sizes of his documents) against his quota
     *         ({@code portal.quotaBytes}).
     */
    public QuotaInfo getQuotaInfo(String id, boolean checkRegistered, Connection con) throws BadRequestException {
        if (checkRegistered) checkRegistered(id, con);
        long used = 0;
        SdeDocument pattern = new SdeDocument();
        pattern.setOwner(id);
        // Every document the ID owns counts, whatever its version, attachment or trash state; a
        // missing size counts as 0.
        for (SdeDocument doc : find(pattern, con)) used += doc.getSize() == null ? 0 : doc.getSize();
        // The configured quota also serves as the upload and download limit. With a quota of 100
        // and 30 used, getAvailable gives 70.
        long allowed = hub.getConfig().getPortalQuotaBytes();
        return new QuotaInfo(used, allowed, allowed, allowed);
    }

    private void checkRegistered(String id, Connection con) throws BadRequestException {
        boolean registered;
        try {
            // A null ID counts as not registered and ends in the 404 below. A failing lookup
            // becomes 404 as well, with the cause attached.
            registered = id != null && accountChecker.isRegistered(id, null, con);
        } catch (Exception e) {
            throw new BadRequestException("Cannot check the SecSign ID '" + id + "': " + e.getMessage(), 404, e);
        }
        if (!registered) throw new BadRequestException("There is no SecSign ID '" + id + "'.", 404);
    }

    // ---- contacts, profile, options ----

    /**
     * @return the address book of the SecSign ID, himself first with his whole profile, his contacts
     *         with what they let others see; null while he has no contacts.
     */
    public AddressBookEntry[] getAddressBook(String id, Connection con) throws BadRequestException {
        AddressBookEntry pattern = new AddressBookEntry();
        pattern.setOwner(id);
        List<AddressBookEntry> entries = find(pattern, con);
        // The owner's own entry is dropped before the empty check, so a book that holds only
        // himself also gives null.
        entries.removeIf(entry -> id.equalsIgnoreCase(entry.getSecSignId()));
        if (entries.isEmpty()) return null;
        AddressBookEntry own = new AddressBookEntry();
        own.setSecSignId(id);
        own.setContact(getContact(id, con));
        // The owner's entry is built fresh with his whole profile and put in front.
        entries.add(0, own);
        // The sub-list from index 1 skips the owner, so only contacts are reduced to their public
        // view.
        for (AddressBookEntry entry : entries.subList(1, entries.size())) {
            entry.setContact(getContact(entry.getSecSignId(), con).getPublicView());
        }
        return entries.toArray(new AddressBookEntry[0]);
    }

    /**
     * @return the profile of the SecSign ID; an empty one while he has none.
     */
    public ContactEntry getContact(String id, Connection con) throws BadRequestException {
        // An empty profile carries just the ID, so callers never get null.
        ContactEntry contact = profile(id, con);
        if (contact == null) {
            contact = new ContactEntry();
            contact.setSecSignId(id);
        }
        return contact;
    }

    private ContactEntry profile(String id, Connection con) throws BadRequestException {
        ContactEntry pattern = new ContactEntry();
        pattern.setSecSignId(id);
        // Null when the ID has stored no profile; getContact is the variant that never returns
        // null.
        return first(pattern, con);
    }

    public void addAddressBookEntry(String owner, String contact, boolean automatic, String note, Connection con) throws BadRequestException {
        // The contact must be registered, or the call fails with 404 before anything is stored.
        checkRegistered(contact, con);
        AddressBookEntry entry = new AddressBookEntry();
        entry.setOwner(owner);
        entry.setSecSignId(contact);
        // The duplicate check runs before the note is set, so it matches on owner and contact
        // alone; an existing entry is kept as it is.
        if (first(entry, con) != null) return;
        entry.setNote(note);
        insert(entry, con);
    }

    public void deleteAddressBookEntry(String contact, String owner, Connection con) throws BadRequestException {
        AddressBookEntry entry = new AddressBookEntry();
        entry.setOwner(owner);
        entry.setSecSignId(contact);
        // Deletes by pattern, so a missing entry simply changes nothing.
        delete(entry, con);
    }

    /**
     * @return the public profiles in which every keyword stands (in the SecSign ID or a visible
     *         field, ignoring case), at most max.
     */
    public ContactEntry[] searchProfiles(String[] keywords, int max, Connection con) throws BadRequestException {
        List<ContactEntry> found = new ArrayList<>();
        // Null keywords give an empty result.
        if (keywords == null) return new ContactEntry[0];
        for (ContactEntry profile : find(new ContactEntry(), con)) {
            // The public view is used for matching, so fields that a user hides cannot be found by
            // searching.
            ContactEntry view = profile.getPublicView();
            // The visible fields are joined with spaces after dropping nulls, and each keyword may
            // match anywhere in that text.
            String text = String.join(" ", Arrays.asList(view.getSecSignId(), view.getFirstName(), view.getMiddleName(),
                    view.getFamilyName(), view.getCompany(), view.getEmail(), view.getCity(), view.getStateName(),
                    view.getZipCode(), view.getCountry()).stream().filter(s -> s != null).toList());
            if (matches(text, keywords)) found.add(view);
            // The size check follows the add, so the search stops as soon as max profiles have
            // been found.
            if (found.size() >= max) break;
        }
        return found.toArray(new ContactEntry[0]);
    }

    /**
     * Stores the name and address fields of the profile and whether others see them.
     */
    public void updateProfile(String id, ContactEntry contact, Connection con) throws BadRequestException {
        contact.setSecSignId(id);
        // The nine name and address fields are listed as null attributes, the same mechanism that
        // clears deletionDate on restore, so a field sent as null empties the stored one.
        contact.setNullAttributes(new String[] {"firstName", "middleName", "familyName", "company", "email", "city",
                "stateName", "zipCode", "country"});
        ContactEntry old = profile(id, con);
        if (old != null && contact.getEmail() != null && !contact.getEmail().equalsIgnoreCase(old.getEmail())) contact.setEmailVerified(false);
        saveProfile(id, contact, con);
    }

    /**
     * Stores the options of the portal. The second of the write-share and invitation-accepted
     * flags, which the portal passes twice, has no option of its own.
     */
    public void updateOptions(String id, boolean notifyOnMessage, boolean notifyOnShareInvitation, boolean notifyOnWriteShare,
            boolean writeShareAgain, boolean notifyOnInvitationAccepted, boolean invitationAcceptedAgain, boolean showHelp,
            boolean showEmptyFolderHelp, boolean showContentHelp, boolean showMobileHelp, boolean showIpadHelp,
            boolean showIphoneHelp, boolean newsletter, boolean signUploads, boolean storeOriginalDocument, String language,
            Connection con) throws BadRequestException {
        // A fresh entry carrying only the options, so saveProfile leaves the name and address
        // fields untouched.
        ContactEntry options = new ContactEntry();
        options.setNotifyOnMessage(notifyOnMessage);
        options.setNotifyOnShareInvitation(notifyOnShareInvitation);
        options.setNotifyOnWriteShare(notifyOnWriteShare);
        options.setNotifyOnInvitationAccepted(notifyOnInvitationAccepted);
        options.setShowHelp(showHelp);
        options.setShowEmptyFolderHelp(showEmptyFolderHelp);
        options.setShowContentHelp(showContentHelp);
        options.setShowMobileHelp(showMobileHelp);
        options.setShowIpadHelp(showIpadHelp);
        options.setShowIphoneHelp(showIphoneHelp);
        options.setNewsletter(newsletter);
        options.setSignUploads(signUploads);
        options.setStoreOriginalDocument(storeOriginalDocument);
        options.setLanguage(language);
        saveProfile(id, options, con);
    }

    private void saveProfile(String id, ContactEntry values, Connection con) throws BadRequestException {
        ContactEntry where = new ContactEntry();
        where.setSecSignId(id);
        // Insert or update: an ID without a profile row gets one; otherwise the values are written
        // to the row with this ID.
        if (first(where, con) == null) {
            values.setSecSignId(id);
            insert(values, con);
        } else {
            update(values, where, con);
        }
    }

    // ---- soft keys: one of each SecSign ID, in the portal database; these requests bring no connection ----

    /**
     * @return the certificate of the SecSign ID's soft key, none while he has none.
     */
    public UserCertificate[] getCertificates(String id) throws Exception {
        // Soft keys live in the ID database, so this opens a connection of its own; the result
        // holds either no certificate or exactly one.
        UserCertificate softkey = withIdDatabase(con -> softkeyOf(id, con));
        return softkey == null ? new UserCertificate[0] : new UserCertificate[] {softkey};
    }

    public void collectSoftkeyCertificates(String id, UserCertificate[] certificates, List<UserCertificate> softkeys) {
        // Only certificates that carry a private key are added.
        for (UserCertificate certificate : certificates) if (certificate.getPrivateKey() != null) softkeys.add(certificate);
    }

    public FileContent readUploadedFile(UploadedFile file, String id, long maxSize) {
        return new FileContent(file.getBytes());
    }

    /**
     * Stores the uploaded key, a PKCS#12 file opened with the password or an RSA key (PKCS#8) and its
     * certificate (DER), in place of the SecSign ID's soft key.
     */
    public void importSoftkey(String id, byte[] pkcs12, byte[][] keyAndCert, String password) throws Exception {
        KeyStore.PrivateKeyEntry key;
        // Without a PKCS#12 file the key (PKCS#8) and the certificate (DER) are wrapped into a
        // PKCS#12 under the password, so the as-uploaded form is always PKCS#12.
        if (pkcs12 == null) {
            X509Certificate cert = SoftSignUnitSession.x509(keyAndCert[1]);
            key = new KeyStore.PrivateKeyEntry(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyAndCert[0])),
                    new java.security.cert.Certificate[] {cert});
            pkcs12 = SoftSignUnitSession.store(key.getPrivateKey(), cert, password);
        } else {
            key = SoftSignUnitSession.load(pkcs12, password);
        }
        // The key belongs to the certificate only when both RSA moduli are equal. Casting to
        // RSAKey makes any other kind of key fail with ClassCastException.
        if (!((RSAKey) key.getPrivateKey()).getModulus().equals(((RSAKey) key.getCertificate().getPublicKey()).getModulus())) {
            throw new KeyException("The key does not belong to the certificate.");
        }
        saveSoftkey(id, key, pkcs12);
    }

    public void deleteSoftkey(String id, Long certificateId) throws Exception {
        UserCertificate softkey = new UserCertificate();
        softkey.setSecSignId(id);
        softkey.setId(certificateId);
        withIdDatabase(con -> {
            // Looks the key up first to tell a missing key (404) apart. The delete matches on ID
            // and certificate id, so another ID's key with that id is not removed.
            if (first(softkey, con) == null) throw new BadRequestException("The SecSign ID has no soft key " + certificateId + ".", 404);
            delete(softkey, con);
            return null;
        });
    }

    /**
     * Has the server's internal CA (of the SecSign ID's org) make a key and a certificate for his
     * profile, and stores them in place of his soft key.
     */
    public void createSoftkey(String id) throws Exception {
        ContactEntry profile = withIdDatabase(con -> getContact(id, con));
        // First and family name, with a missing part counting as "". For a profile with neither
        // the result trims to "" and the ID itself becomes the key's name below.
        String name = (Objects.toString(profile.getFirstName(), "") + ' ' + Objects.toString(profile.getFamilyName(), "")).trim();
        ConnectionPool main = hub.getDatabase("main");
        Connection con = main.getConnection();
        try {
            // The org of the ID in the main database selects the CA that issues the key.
            Long serverId = DaoFactory.get(SecSignIdDao.class).findByUsername(id, null, true, con).getOrgId();
            // The registry is opened with this connection and no session for the CA calls, and the
            // finally block closes it before the connection is released.
            hub.initRequestScopedDependencyRegistry(con, null);
            CertificateService ca = hub.getCertificateService();
            GeneratedKey key = ca.createSoftKey(null, null, null, false, name.isEmpty() ? id : name, profile.getFirstName(),
                    profile.getFamilyName(), null, profile.getCompany(), null, profile.getEmail(), profile.getCountry(),
                    profile.getStateName(), profile.getCity(), profile.getZipCode(), null, null, null, null, null, null, null, null,
                    ca.generateKeyName(id, 3, serverId, con), null, null, false, serverId, con);
            // Passing null stores the signing form, under the empty password, also as the
            // as-uploaded key.
            saveSoftkey(id, new KeyStore.PrivateKeyEntry(key.getPrivateKey(),
                    new java.security.cert.Certificate[] {SoftSignUnitSession.x509(key.getCertificate())}), null);
        } finally {
            hub.closeRequestScopedDependencyRegistry();
            main.release(con);
        }
    }

    /**
     * Stores the key as the SecSign ID's soft key, as uploaded (null: under the empty password) and
     * for the server's signatures.
     */
    private void saveSoftkey(String id, KeyStore.PrivateKeyEntry key, byte[] asUploaded) throws Exception {
        UserCertificate softkey = new UserCertificate();
        softkey.setSecSignId(id);
        X509Certificate cert = (X509Certificate) key.getCertificate();
        // The signing form is a PKCS#12 under the empty password; signDocuments later loads it
        // with a null password.
        byte[] signingKey = SoftSignUnitSession.store(key.getPrivateKey(), cert, null);
        withIdDatabase(con -> {
            // The pattern carries only the ID, so every earlier soft key of the ID is deleted
            // before the new one is inserted; the ID keeps one soft key.
            delete(softkey, con);
            softkey.setCertificate(cert.getEncoded());
            softkey.setPrivateKey(asUploaded == null ? signingKey : asUploaded);
            softkey.setSigningKey(signingKey);
            insert(softkey, con);
            return null;
        });
    }

    private static UserCertificate softkeyOf(String id, Connection con) throws BadRequestException {
        UserCertificate pattern = new UserCertificate();
        pattern.setSecSignId(id);
        return first(pattern, con);
    }

    private interface IdDatabaseJob<T> {
        /**
         * A job that may throw checked exceptions, run by withIdDatabase.
         */
        T run(Connection con) throws Exception;
    }

    /**
     * @return the result of the job on a connection of the portal database of its own.
     */
    private <T> T withIdDatabase(IdDatabaseJob<T> job) throws Exception {
        // The connection is released in finally whether the job returns or throws.
        Connection con = hub.getIdDatabase().getConnection();
        try {
            return job.run(con);
        } finally {
            hub.getIdDatabase().release(con);
        }
    }

    // ---- search, groups, sorting ----

    /**
     * @return the folders, documents and messages of the SecSign ID that are not deleted and in
     *         whose name or subject every keyword stands, ignoring case.
     */
    public List<PortalItem> search(String[] keywords, String id, Connection con) throws BadRequestException {
        List<PortalItem> items = new ArrayList<>();
        // Null or no keywords give an empty list rather than every item.
        if (keywords == null || keywords.length == 0) return items;
        Folder folder = new Folder();
        folder.setSender(id);
        // The results come in this order: folders, then documents, then messages. All three skip
        // items in the trash.
        for (Folder f : find(folder, con)) if (f.getDeletionDate() == null && matches(f.getName(), keywords)) items.add(f);
        // Only the newest version of each document is searched.
        for (SdeDocument d : latestVersions(documentsOf(id, null, con))) if (d.getDeletionDate() == null && matches(d.getName(), keywords)) items.add(d);
        SdeMessage message = new SdeMessage();
        message.setOwner(id);
        for (SdeMessage m : find(message, con)) if (m.getDeletionDate() == null && matches(m.getSubject(), keywords)) items.add(withReceivers(m, con));
        return items;
    }

    private static boolean matches(String text, String[] keywords) {
        if (text == null) return false;
        String lower = text.toLowerCase(Locale.ROOT);
        // Every keyword must occur, ignoring case, with its quotes removed, so the phrase "\"tax
        // form\"" matches the substring "tax form". Keywords ["tax", "form"] match "Tax Form
        // B.pdf".
        return Arrays.stream(keywords).allMatch(k -> lower.contains(k.replace("\"", "").replace("'", "").toLowerCase(Locale.ROOT)));
    }

    public SecSignIdGroup[] getGroups(String id, Connection con) throws BadRequestException {
        SecSignIdGroup pattern = new SecSignIdGroup();
        pattern.setOwner(id);
        List<SecSignIdGroup> groups = find(pattern, con);
        // One member query per group; members are returned as their IDs.
        for (SecSignIdGroup group : groups) {
            GroupMember member = new GroupMember();
            member.setGroupId(group.getId());
            group.setMembers(find(member, con).stream().map(GroupMember::getSecSignId).toArray(String[]::new));
        }
        return groups.toArray(new SecSignIdGroup[0]);
    }

    public long createGroup(String id, String name, Connection con) throws BadRequestException {
        // A null or blank name is refused with 400 before anything is inserted.
        if (name == null || name.isBlank()) throw new BadRequestException("A group needs a name.", 400);
        SecSignIdGroup group = new SecSignIdGroup();
        group.setOwner(id);
        group.setName(name);
        insert(group, con);
        // The id that the insert filled in.
        return group.getId();
    }

    public void addGroupMember(long groupId, String member, Connection con) throws BadRequestException {
        // A missing group gives 404 before the member is added.
        if (findById(SecSignIdGroup.class, groupId, con) == null) throw new BadRequestException("There is no group " + groupId + ".", 404);
        GroupMember entry = new GroupMember();
        entry.setGroupId(groupId);
        // Members are stored lower-cased, so "Bob" and "bob" are one member; adding an existing
        // member changes nothing.
        entry.setSecSignId(member.toLowerCase(Locale.ROOT));
        if (first(entry, con) == null) insert(entry, con);
    }

    public void removeGroupMember(long groupId, String member, Connection con) throws BadRequestException {
        GroupMember entry = new GroupMember();
        entry.setGroupId(groupId);
        // Lower-cased the same way as in addGroupMember, so any spelling removes the member.
        entry.setSecSignId(member.toLowerCase(Locale.ROOT));
        delete(entry, con);
    }

    public void deleteGroup(long groupId, String id, Connection con) throws BadRequestException {
        // The ownership check runs before any deletion; members go first, then the group row.
        ownGroup(groupId, id, con);
        GroupMember members = new GroupMember();
        members.setGroupId(groupId);
        delete(members, con);
        SecSignIdGroup group = new SecSignIdGroup();
        group.setId(groupId);
        delete(group, con);
    }

    public void renameGroup(long groupId, String id, String name, Connection con) throws BadRequestException {
        // Ownership is checked before the name, so a foreign group with a blank name gives 403,
        // not 400.
        ownGroup(groupId, id, con);
        if (name == null || name.isBlank()) throw new BadRequestException("A group needs a name.", 400);
        SecSignIdGroup values = new SecSignIdGroup();
        values.setName(name);
        SecSignIdGroup where = new SecSignIdGroup();
        where.setId(groupId);
        update(values, where, con);
    }

    /**
     * @throws BadRequestException 404 for no such group, 403 for a group that is not the SecSign ID's.
     */
    void ownGroup(long groupId, String id, Connection con) throws BadRequestException {
        SecSignIdGroup group = findById(SecSignIdGroup.class, groupId, con);
        if (group == null) throw new BadRequestException("There is no group " + groupId + ".", 404);
        // Owner IDs compare ignoring case.
        if (!id.equalsIgnoreCase(group.getOwner())) throw new BadRequestException("The group " + groupId + " is not yours.", 403);
    }

    public void updateSortType(String id, long folderId, int sortType, long sortOrder, Connection con) throws BadRequestException {
        // Read access is enough. The sorting is stored in the folder row itself, so it applies to
        // everyone who sees the folder.
        folderFor(folderId, id, null, null, 'r', con);
        Folder values = new Folder();
        values.setSortType(sortType);
        values.setSortOrder(sortOrder);
        updateById(values, folderId, con);
    }

    // ---- folders ----

    /**
     * @return the id of the special folder of that type of the SecSign ID, see the class comment.
     */
    public Long getSpecialFolderId(long type, String id, Connection con) throws BadRequestException {
        // Creates the special folders on first use, so the call right after a new ID's first
        // request finds them.
        ensureSpecialFolders(id, con);
        Folder pattern = new Folder();
        pattern.setSender(id);
        pattern.setType(type);
        Folder folder = first(pattern, con);
        // Null for a type that has no folder of the ID.
        return folder == null ? null : folder.getId();
    }

    private void ensureSpecialFolders(String id, Connection con) throws BadRequestException {
        Folder pattern = new Folder();
        pattern.setSender(id);
        pattern.setType(1L);
        // The home folder (type 1) stands for the set: if it exists, none of the others is created
        // again.
        if (first(pattern, con) != null) return;
        for (Map.Entry<Long, String> special : SPECIAL_FOLDERS.entrySet()) {
            Folder folder = new Folder();
            folder.setSender(id);
            folder.setType(special.getKey());
            folder.setName(special.getValue());
            folder.setCreationDate(new Date());
            insert(folder, con);
        }
    }

    public long createFolder(String id, String name, long type, Long parentId, String invitedUsers, Connection con) throws BadRequestException {
        if (name == null || name.isBlank()) throw new BadRequestException("A folder needs a name.", 400);
        String owner = id;
        // A sub folder needs write access to the parent, and it belongs to the parent's owner, so
        // a sharer's new folder stays inside the owner's tree.
        if (parentId != null) owner = folderFor(parentId, id, null, null, 'w', con).getSender();
        else ensureSpecialFolders(id, con);
        Folder folder = new Folder();
        folder.setSender(owner);
        folder.setName(name);
        folder.setType(type);
        folder.setParentId(parentId);
        folder.setCreationDate(new Date());
        insert(folder, con);
        // The history records the caller as the one who made the change, even when the owner is
        // someone else.
        folderHistory(folder, CREATED, id, null, con);
        return folder.getId();
    }

    public void markFolderDeleted(long folderId, boolean deleted, String id, String secret, String password, InetAddress address,
            Connection con) throws BadRequestException {
        Folder folder = folderFor(folderId, id, secret, password, 'd', con);
        // Special folders are refused with 403 before any change.
        special(folder);
        Folder values = new Folder();
        values.setDeletionDate(deleted ? new Date() : null);
        // A restore writes deletionDate as null through the null attributes; without them the null
        // would not reach the row.
        if (!deleted) values.setNullAttributes(new String[] {"deletionDate"});
        updateById(values, folderId, con);
        // A visitor through a link is recorded as "link".
        folderHistory(folder, deleted ? DELETED : RESTORED, actor(id), null, con);
    }

    /**
     * Deletes the folder for good, with its sub folders, documents, messages, notes and shares.
     */
    public void deleteFolder(long folderId, String id, String secret, String password, InetAddress address, Connection con) throws BadRequestException {
        Folder folder = folderFor(folderId, id, secret, password, 'd', con);
        special(folder);
        // The history row is written before the removal, so it outlives the folder.
        folderHistory(folder, DELETED, actor(id), null, con);
        removeFolder(folderId, con);
    }

    private void removeFolder(long folderId, Connection con) throws BadRequestException {
        Folder children = new Folder();
        children.setParentId(folderId);
        // Depth-first: every sub folder is removed completely before this folder's own documents,
        // messages, notes, shares and row.
        for (Folder child : find(children, con)) removeFolder(child.getId(), con);
        SdeDocument docs = new SdeDocument();
        docs.setFolderId(folderId);
        for (SdeDocument doc : find(docs, con)) removeDocument(doc.getId(), con);
        SdeMessage messages = new SdeMessage();
        messages.setFolderId(folderId);
        for (SdeMessage message : find(messages, con)) removeMessage(message.getId(), con);
        Note notes = new Note();
        notes.setFolderId(folderId);
        delete(notes, con);
        FolderAccess accesses = new FolderAccess();
        accesses.setFolderId(folderId);
        delete(accesses, con);
        Folder folder = new Folder();
        folder.setId(folderId);
        delete(folder, con);
    }

    /**
     * Moves the folders under the new parent (to the top for none); a folder in the trash comes back.
     */
    public void moveFolders(long[] folderIds, String id, String secret, long newParentId, boolean restore, Connection con) throws BadRequestException {
        // A new parent id of 0 or less moves the folders to the top.
        Folder parent = newParentId > 0 ? folderFor(newParentId, id, secret, null, 'w', con) : null;
        for (long folderId : folderIds) {
            Folder folder = folderFor(folderId, id, secret, null, 'd', con);
            special(folder);
            // Walks up from the new parent to the top. Moving folder A into its grandchild C meets
            // A on the way (C, B, A), which is refused with 400.
            for (Folder p = parent; p != null; p = p.getParentId() == null ? null : findById(Folder.class, p.getParentId(), con)) {
                if (p.getId() == folderId) throw new BadRequestException("A folder cannot go into itself.", 400);
            }
            Folder values = new Folder();
            values.setParentId(parent == null ? null : parent.getId());
            values.setDeletionDate(null);
            // At the top, parentId is written as null as well; deletionDate is always cleared.
            values.setNullAttributes(parent == null ? new String[] {"parentId", "deletionDate"} : new String[] {"deletionDate"});
            updateById(values, folderId, con);
            // The folder as read before the update decides the change type: one that was in the
            // trash is recorded as restored, not moved.
            folderHistory(folder, folder.getDeletionDate() != null ? RESTORED : MOVED, actor(id), parent == null ? null : parent.getName(), con);
        }
    }

    public void renameFolder(long folderId, String id, String secret, String name, Connection con) throws BadRequestException {
        Folder folder = folderFor(folderId, id, secret, null, 'w', con);
        special(folder);
        // Runs after the special check, so renaming a special folder gives 403 even with a blank
        // name.
        if (name.isBlank()) throw new BadRequestException("A folder needs a name.", 400);
        Folder values = new Folder();
        values.setName(name);
        updateById(values, folderId, con);
        folderHistory(folder, RENAMED, actor(id), name, con);
    }

    private static void special(Folder folder) throws BadRequestException {
        // The keys are Long, so a folder with type null is never special.
        if (SPECIAL_FOLDERS.containsKey(folder.getType())) throw new BadRequestException("The folder " + folder.getName() + " cannot be changed.", 403);
    }

    /**
     * @return the folders of the SecSign ID that are not deleted, and the folders that others
     *         share with him and that he accepted.
     */
    public Folder[] getFolderList(String id, String[] filter, boolean sharedSession, Connection con) throws BadRequestException {
        ensureSpecialFolders(id, con);
        Folder pattern = new Folder();
        pattern.setSender(id);
        List<Folder> folders = new ArrayList<>();
        // The ID's own folders in the trash are left out.
        for (Folder folder : find(pattern, con)) if (folder.getDeletionDate() == null) folders.add(details(folder, con));
        FolderAccess accepted = new FolderAccess();
        accepted.setReceiver(id);
        // Only accepted shares (accept state 1) count, and only the folder named in each share is
        // listed, not its sub folders.
        accepted.setAcceptState(1);
        for (FolderAccess access : find(accepted, con)) {
            Folder folder = findById(Folder.class, access.getFolderId(), con);
            if (folder != null && folder.getDeletionDate() == null) folders.add(details(folder, con));
        }
        return folders.toArray(new Folder[0]);
    }

    public Folder getFolder(long folderId, String id, String groupOrRole, boolean withOwnedSubFolders, boolean withSharedSubFolders,
            boolean showHiddenDocs, String secret, String password, InetAddress address, Connection con) throws BadRequestException {
        // Read access, then the folder with its shares, notes, last change and link count.
        return details(folderFor(folderId, id, secret, password, 'r', con), con);
    }

    public Folder[] getSubFolders(long folderId, String id, boolean notOwner, boolean details, boolean withMessages, String secret,
            String password, InetAddress address, Connection con) throws BadRequestException {
        folderFor(folderId, id, secret, password, 'r', con);
        Folder pattern = new Folder();
        pattern.setParentId(folderId);
        // Sub folders are found by parent alone, so those in the trash are included.
        List<Folder> folders = find(pattern, con);
        for (Folder folder : folders) details(folder, con);
        return folders.toArray(new Folder[0]);
    }

    public Folder[] getAppFolders(String id, Connection con) throws BadRequestException {
        Folder pattern = new Folder();
        pattern.setSender(id);
        pattern.setType(9L);
        return find(pattern, con).toArray(new Folder[0]);
    }

    public Folder[] getDeletedFolders(String id, Connection con) throws BadRequestException {
        Folder pattern = new Folder();
        pattern.setSender(id);
        return find(pattern, con).stream().filter(f -> f.getDeletionDate() != null).toArray(Folder[]::new);
    }

    /**
     * @return the folders of the SecSign ID with the size of their documents.
     */
    public Folder[] getUsageFolders(String id, Connection con) throws BadRequestException {
        Folder pattern = new Folder();
        pattern.setSender(id);
        List<Folder> folders = find(pattern, con);
        for (Folder folder : folders) {
            SdeDocument docs = new SdeDocument();
            docs.setFolderId(folder.getId());
            // The size counts only the documents directly in the folder, not those of its sub
            // folders.
            folder.setContentSize(find(docs, con).stream().mapToLong(d -> d.getSize() == null ? 0 : d.getSize()).sum());
        }
        return folders.toArray(new Folder[0]);
    }

    public void updateFolderLastSeen(String id, long folderId, Boolean unused, Connection con) throws BadRequestException {
        Folder folder = folderFor(folderId, id, null, null, 'r', con);
        // Other users pass the read check but leave lastSeen alone; only the owner's visits are
        // recorded.
        if (!id.equalsIgnoreCase(folder.getSender())) return;
        Folder values = new Folder();
        values.setLastSeen(new Date());
        updateById(values, folderId, con);
    }

    /**
     * Adds what the portal shows of a folder: its shares, notes, last change and link count.
     */
    private Folder details(Folder folder, Connection con) throws BadRequestException {
        FolderAccess accesses = new FolderAccess();
        accesses.setFolderId(folder.getId());
        List<FolderAccess> list = find(accesses, con);
        // No shares give null rather than an empty array.
        folder.setAccesses(list.isEmpty() ? null : list.toArray(new FolderAccess[0]));
        Note notes = new Note();
        notes.setFolderId(folder.getId());
        folder.setNotes(find(notes, con).toArray(new Note[0]));
        FolderStatusHstry last = new FolderStatusHstry();
        last.setFolderId(folder.getId());
        // The newest history row, by descending id, becomes the folder's status.
        last.setOrderBy("id DESC");
        last.setMaxResults(1);
        FolderStatusHstry entry = first(last, con);
        folder.setStatus(entry == null ? null : new FolderStatus(entry));
        SharedAccess links = new SharedAccess();
        links.setFolderId(folder.getId());
        // Expired links are not counted.
        folder.setLinkCount((int) find(links, con).stream().filter(SharedAccess::isValid).count());
        return folder;
    }

    /**
     * @return the folder if the SecSign ID (or, with a secret, the visitor of the link, who has only
     *         the link's rights) has the right ('r', 'w', 'd' or 's') on it.
     */
    private Folder folderFor(long folderId, String id, String secret, String password, char right, Connection con) throws BadRequestException {
        // With a secret the caller is treated as the link's visitor: his ID is dropped, so he gets
        // the link's rights and nothing more.
        if (secret != null) id = null;
        Folder folder = findById(Folder.class, folderId, con);
        if (folder == null) throw new BadRequestException("There is no folder " + folderId + ".", 404);
        // The owner passes at once, with any right.
        if (id != null && id.equalsIgnoreCase(folder.getSender())) return folder;
        // Walks from the folder up to the top, so a share or link on a parent also covers its sub
        // folders. A link on folder 10 allows folder 12 under it on the second step.
        for (Folder f = folder; f != null; f = f.getParentId() == null ? null : findById(Folder.class, f.getParentId(), con)) {
            if (id != null) {
                FolderAccess access = new FolderAccess();
                access.setFolderId(f.getId());
                access.setReceiver(id);
                access.setAcceptState(1);
                FolderAccess found = first(access, con);
                // Only an accepted share with the requested right passes.
                if (found != null && allows(found, right)) return folder;
            }
            if (secret != null) {
                // The link is checked at every level, so an unknown secret, an expired link or a
                // wrong password fails with its own code before the folder is compared.
                SharedAccess link = linkFor(secret, password, con);
                // Through a link, reading needs only the link; 'w', 'd' and 's' need complete
                // access.
                if (f.getId().equals(link.getFolderId()) && (right == 'r' || link.hasCompleteAccess())) return folder;
            }
        }
        throw new BadRequestException("No access to the folder " + folderId + ".", 403);
    }

    private static boolean allows(FolderAccess access, char right) {
        // A right that is null counts as not given. Any character other than 'w', 'd' or 's' is
        // treated as read.
        Boolean allowed = switch (right) {
            case 'w' -> access.canWrite();
            case 'd' -> access.canDelete();
            case 's' -> access.canShare();
            default -> access.canRead();
        };
        return Boolean.TRUE.equals(allowed);
    }

    private void folderHistory(Folder folder, int changeType, String by, String detail, Connection con) throws BadRequestException {
        FolderStatusHstry entry = new FolderStatusHstry();
        // The row belongs to the folder's owner, so the owner's history shows what others did with
        // his folders.
        entry.setOwner(folder.getSender());
        entry.setFolderId(folder.getId());
        entry.setName(folder.getName());
        entry.setChangeType(changeType);
        entry.setCount(1);
        entry.setModifiedBy(by);
        entry.setDate(new Date());
        entry.setDetail(detail);
        insert(entry, con);
    }

    private void docHistory(SdeDocument doc, int changeType, String by, String detail, Connection con) throws BadRequestException {
        DocStatusHstry entry = new DocStatusHstry();
        // The row belongs to the document's owner and keeps its size, folder and message, so it
        // still describes the document after the document is deleted.
        entry.setOwner(doc.getOwner());
        entry.setDocumentId(doc.getId());
        entry.setName(doc.getName());
        entry.setChangeType(changeType);
        entry.setModifiedBy(by);
        entry.setDate(new Date());
        entry.setSize(doc.getSize());
        entry.setFolderId(doc.getFolderId());
        entry.setMessageId(doc.getMessageId());
        entry.setDetail(detail);
        insert(entry, con);
    }

    private static String actor(String id) {
        // Null, a visitor through a link, is recorded as "link".
        return id == null ? "link" : id;
    }

    // ---- documents ----

    /**
     * @return the latest versions of the documents in the folder.
     */
    public SdeDocument[] getDocuments(long folderId, String id, String secret, String password, boolean notOwner, boolean showFiles,
            boolean showGlobalShares, boolean markExpired, InetAddress address, Connection con) throws BadRequestException {
        folderFor(folderId, id, secret, password, 'r', con);
        SdeDocument pattern = new SdeDocument();
        pattern.setFolderId(folderId);
        // Documents in the trash are included. Only the newest version of each document is
        // returned.
        List<SdeDocument> docs = latestVersions(find(pattern, con));
        for (SdeDocument doc : docs) docDetails(doc, con);
        return docs.toArray(new SdeDocument[0]);
    }

    private List<SdeDocument> documentsOf(String owner, Long messageId, Connection con) throws BadRequestException {
        SdeDocument pattern = new SdeDocument();
        pattern.setOwner(owner);
        // When messageId is null the pattern sets no message id.
        pattern.setMessageId(messageId);
        return find(pattern, con);
    }

    /**
     * @return the documents of which no newer version is in the list.
     */
    private static List<SdeDocument> latestVersions(List<SdeDocument> docs) {
        Map<Long, SdeDocument> latest = new LinkedHashMap<>();
        for (SdeDocument doc : docs) {
            // All versions share the key of the first version. Doc 5 (no version), doc 8 (first 5,
            // version 2) and doc 9 (first 5, version 3) all use key 5, and doc 9 is kept.
            Long key = doc.getFirstVersionId() == null ? doc.getId() : doc.getFirstVersionId();
            SdeDocument other = latest.get(key);
            // A missing version counts as 0, and on equal versions the earlier document stays.
            if (other == null || version(doc) > version(other)) latest.put(key, doc);
        }
        return new ArrayList<>(latest.values());
    }

    private static int version(SdeDocument doc) {
        return doc.getVersion() == null ? 0 : doc.getVersion();
    }

    private SdeDocument docDetails(SdeDocument doc, Connection con) throws BadRequestException {
        Note notes = new Note();
        notes.setDocumentId(doc.getId());
        doc.setNotes(find(notes, con).toArray(new Note[0]));
        SharedAccess links = new SharedAccess();
        links.setDocumentId(doc.getId());
        // All links are attached, expired ones included.
        doc.setLinks(find(links, con));
        DocStatusHstry last = new DocStatusHstry();
        last.setDocumentId(doc.getId());
        last.setOrderBy("id DESC");
        last.setMaxResults(1);
        // The newest history row of the document becomes its status.
        DocStatusHstry entry = first(last, con);
        doc.setStatus(entry == null ? null : new DocStatus(entry));
        return doc;
    }

    public SdeDocument getDocument(long docId, String id, String secret, String password, InetAddress address, Connection con) throws BadRequestException {
        return docDetails(documentFor(docId, id, secret, password, 'r', con), con);
    }

    public SdeDocument getDocumentData(long docId, String id, InetAddress address, Connection con) throws BadRequestException {
        return getDocument(docId, id, null, null, address, con);
    }

    public String getDocumentOwner(int docId, Connection con) throws BadRequestException {
        SdeDocument doc = findById(SdeDocument.class, (long) docId, con);
        return doc == null ? null : doc.getOwner();
    }

    /**
     * @return all versions of the document, the first first.
     */
    public SdeDocument[] getDocumentVersions(long docId, String id, String secret, String password, InetAddress address,
            Connection con) throws BadRequestException {
        SdeDocument doc = documentFor(docId, id, secret, password, 'r', con);
        // The first version is the document itself when it has no first-version id.
        long first = doc.getFirstVersionId() == null ? doc.getId() : doc.getFirstVersionId();
        List<SdeDocument> versions = new ArrayList<>();
        // The first version is loaded by id and the later ones by their shared first-version id,
        // giving the list its order.
        versions.add(findById(SdeDocument.class, first, con));
        SdeDocument pattern = new SdeDocument();
        pattern.setFirstVersionId(first);
        versions.addAll(find(pattern, con));
        for (SdeDocument version : versions) docDetails(version, con);
        return versions.toArray(new SdeDocument[0]);
    }

    public void markDocumentsDeleted(long[] docIds, boolean deleted, String id, String secret, String password, InetAddress address,
            Connection con) throws BadRequestException {
        for (long docId : docIds) {
            // Each document is checked before it is changed. A refusal part-way leaves the earlier
            // ones changed on the connection, and the caller decides whether to commit.
            SdeDocument doc = documentFor(docId, id, secret, password, 'd', con);
            SdeDocument values = new SdeDocument();
            values.setDeletionDate(deleted ? new Date() : null);
            if (!deleted) values.setNullAttributes(new String[] {"deletionDate"});
            updateById(values, docId, con);
            docHistory(doc, deleted ? DELETED : RESTORED, actor(id), null, con);
        }
    }

    /**
     * Deletes the document for good; onlyOwner refuses it to anyone but its owner.
     */
    public void deleteDocument(long docId, boolean onlyOwner, String id, String secret, String password, InetAddress address,
            Connection con) throws BadRequestException {
        SdeDocument doc = documentFor(docId, id, secret, password, 'd', con);
        // The owner check comes after the access check, so a document that cannot be reached at
        // all gives its access error first.
        if (onlyOwner && (id == null || !id.equalsIgnoreCase(doc.getOwner()))) throw new BadRequestException("The document " + docId + " is not yours.", 403);
        // The history row is written before the document is removed.
        docHistory(doc, DELETED, actor(id), null, con);
        removeDocument(docId, con);
    }

    private void removeDocument(long docId, Connection con) throws BadRequestException {
        Note notes = new Note();
        notes.setDocumentId(docId);
        delete(notes, con);
        SharedAccess links = new SharedAccess();
        links.setDocumentId(docId);
        delete(links, con);
        // Only this version is removed; other versions of the document stay.
        SdeDocument doc = new SdeDocument();
        doc.setId(docId);
        delete(doc, con);
    }

    /**
     * Moves (or copies) the documents into the folder; a document in the trash comes back.
     */
    public long[] moveDocuments(long[] docIds, long folderId, String id, String secret, String password, boolean copy, boolean restore,
            InetAddress address, Connection con) throws BadRequestException {
        Folder target = folderFor(folderId, id, secret, password, 'w', con);
        long[] result = new long[docIds.length];
        for (int i = 0; i < docIds.length; i++) {
            // A copy needs read access to the source and a move needs delete access; the target
            // always needs write access.
            SdeDocument doc = documentFor(docIds[i], id, secret, password, copy ? 'r' : 'd', con);
            if (copy) {
                // Clearing the id makes the insert create a new row. The copy is a first version
                // of its own, outside any message and trash, owned by the target folder's owner.
                doc.setId(null);
                doc.setFolderId(target.getId());
                doc.setOwner(target.getSender());
                doc.setMessageId(null);
                doc.setDeletionDate(null);
                doc.setFirstVersionId(null);
                doc.setVersion(null);
                doc.setCreationDate(new Date());
                insert(doc, con);
                docHistory(doc, COPIED, actor(id), null, con);
            } else {
                SdeDocument values = new SdeDocument();
                values.setFolderId(target.getId());
                // A moved document changes owner to the target folder's owner and leaves the
                // trash.
                values.setOwner(target.getSender());
                values.setNullAttributes(new String[] {"deletionDate"});
                updateById(values, doc.getId(), con);
                docHistory(doc, doc.getDeletionDate() != null ? RESTORED : MOVED, actor(id), target.getName(), con);
            }
            // For a copy this is the new id, for a move the old one.
            result[i] = doc.getId();
        }
        return result;
    }

    public void renameDocument(long docId, String id, String secret, String password, String name, InetAddress address, Connection con) throws BadRequestException {
        SdeDocument doc = documentFor(docId, id, secret, password, 'w', con);
        // Checked after the access check, so an unreachable document gives 403 or 404 first.
        if (name.isBlank()) throw new BadRequestException("A document needs a name.", 400);
        SdeDocument values = new SdeDocument();
        values.setName(name);
        updateById(values, docId, con);
        docHistory(doc, RENAMED, actor(id), name, con);
    }

    /**
     * Signs the SecSign ID's own documents with his soft key: a detached CMS signature of each,
     * stored as a document beside it (its name + ".p7s").
     *
     * @return the ids of the signatures.
     */
    public long[] signDocuments(String id, long[] docIds, InetAddress address, Connection con) throws Exception {
        UserCertificate softkey = softkeyOf(id, con);
        if (softkey == null) throw new BadRequestException("The SecSign ID '" + id + "' has no soft key.", 404);
        // The signing form stored under the empty password, loaded with null.
        KeyStore.PrivateKeyEntry key = SoftSignUnitSession.load(softkey.getSigningKey(), null);
        X509Certificate cert = (X509Certificate) key.getCertificate();
        long[] ids = new long[docIds.length];
        for (int i = 0; i < docIds.length; i++) {
            SdeDocument doc = documentFor(docIds[i], id, null, null, 'r', con);
            // Access through a share is not enough: only the owner's documents are signed.
            if (!id.equalsIgnoreCase(doc.getOwner())) throw new BadRequestException("The document " + docIds[i] + " is not the SecSign ID's.", 403);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // SHA256withRSA over the content, with the signer's certificate included in the CMS
            // structure.
            generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key.getPrivateKey(), cert));
            generator.addCertificate(new JcaX509CertificateHolder(cert));
            // The false makes the signature detached: the content is not embedded. "contract.pdf"
            // gives "contract.pdf.p7s", placed in the original's folder, which needs write access.
            SdeDocument signature = newDocument(doc.getName() + ".p7s", generator.generate(new CMSProcessableByteArray(doc.getContent()),
                    false).getEncoded(), folderFor(doc.getFolderId(), id, null, null, 'w', con), id);
            insert(signature, con);
            docHistory(signature, ADDED, id, null, con);
            ids[i] = signature.getId();
        }
        return ids;
    }

    public SdeDocument[] getDeletedDocuments(String id, Connection con) throws BadRequestException {
        // Documents in the trash, every version and attachment of the ID included.
        return documentsOf(id, null, con).stream().filter(d -> d.getDeletionDate() != null).toArray(SdeDocument[]::new);
    }

    /**
     * Stores the uploaded files in the folder (the home folder for none), or, with versionOf, as
     * the next version of that document in its folder.
     *
     * @return the ids of the new documents.
     */
    public long[] storeDocuments(String id, String secret, String password, UploadedFile[] files, boolean confirmed, Long folderId,
            Long versionOf, InetAddress address, Connection con) throws BadRequestException {
        SdeDocument previous = versionOf == null ? null : documentFor(versionOf, id, secret, password, 'w', con);
        // A new version always goes to the folder of the version it follows, whatever folder was
        // asked for.
        if (previous != null) folderId = previous.getFolderId();
        // No folder, or an id of 0 or less, means the home folder, which is created on first use.
        if (folderId == null || folderId <= 0) folderId = getSpecialFolderId(1L, id, con);
        Folder folder = folderFor(folderId, id, secret, password, 'w', con);
        long size = 0;
        for (UploadedFile file : files) size += file.getBytes().length;
        // The quota is the folder owner's. With a quota of 100, 95 used and uploads of 3 and 4
        // bytes, 102 exceeds it and the request fails with 413 before anything is stored.
        if (!getQuotaInfo(folder.getSender(), false, con).canStore(size)) {
            throw new BadRequestException("The files exceed the quota of " + folder.getSender() + ".", 413);
        }
        long[] ids = new long[files.length];
        for (int i = 0; i < files.length; i++) {
            SdeDocument doc = newDocument(files[i].getFileName(), files[i].getBytes(), folder, actor(id));
            if (previous != null) {
                // Every file joins the chain of the first version.
                doc.setFirstVersionId(previous.getFirstVersionId() == null ? previous.getId() : previous.getFirstVersionId());
                // The new number is one more than the previous version, counting a missing number
                // as 1: no number or 1 gives 2, and 3 gives 4.
                doc.setVersion(Math.max(version(previous), 1) + 1);
                // The new version keeps the name of the one it follows, not the uploaded file's
                // name.
                doc.setName(previous.getName());
            }
            insert(doc, con);
            docHistory(doc, ADDED, actor(id), null, con);
            ids[i] = doc.getId();
        }
        return ids;
    }

    private static SdeDocument newDocument(String name, byte[] content, Folder folder, String creator) {
        SdeDocument doc = new SdeDocument();
        doc.setName(name);
        doc.setContent(content);
        // The SHA-256 of the content is stored alongside it; storeHashValues later matches uploads
        // by this hash.
        doc.setContentHash(sha256(content));
        doc.setSize((long) content.length);
        doc.setFolderId(folder.getId());
        // The document belongs to the folder's owner; creator and sender are the acting ID, or
        // "link" for a visitor.
        doc.setOwner(folder.getSender());
        doc.setCreator(creator);
        doc.setSender(creator);
        doc.setCreationDate(new Date());
        return doc;
    }

    static byte[] sha256(byte[] content) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(content);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must offer SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks the signatures of signed uploads; no upload of the portal carries a signature, so an
     * unsigned file (null) passes and a signed one is refused: the portal validates no signatures.
     */
    public void checkSignatures(String id, SignedUploadedFile[] files, DocHashSig[] hashes, List<Long> failedIds, Long folderId,
            InetAddress address, Connection con) throws BadRequestException {
        for (SignedUploadedFile file : files) {
            // Any file that is present makes the whole call fail with 400; null entries pass.
            if (file != null) throw new BadRequestException("The signature of " + file.getFileName() + " cannot be validated.", 400);
        }
    }

    /**
     * Stores the hash of each upload in the SecSign ID's documents with its content hash: the
     * signature's hash of a signed upload, else the content hash.
     */
    public void storeHashValues(String id, DocHashSig[] hashes, Connection con) throws BadRequestException {
        for (DocHashSig hash : hashes) {
            // Entries that are null, or have no content hash, are skipped.
            if (hash == null || hash.getContentHash() == null) continue;
            // Each hash scans all of the ID's documents, and every document with the same content
            // hash is updated, so identical uploads all get the value.
            for (SdeDocument doc : documentsOf(id, null, con)) {
                if (doc.getContentHash() != null && Arrays.equals(doc.getContentHash(), hash.getContentHash())) {
                    SdeDocument values = new SdeDocument();
                    values.setHashValue(hash.getHashValue() != null ? hash.getHashValue().getBytes() : hash.getContentHash());
                    updateById(values, doc.getId(), con);
                }
            }
        }
    }

    /**
     * Stores a qualified signature (PKCS#7, or a signed PDF) that the signing client sends as a
     * document of the folder (the home folder for none).
     *
     * @return the id of the new document.
     */
    public long storeQualifiedSignature(String id, String signature, String name, Long folderId, InetAddress address, Connection con) throws BadRequestException {
        if (signature == null || signature.isEmpty()) throw new BadRequestException("No signature was sent.", 400);
        if (folderId == null || folderId <= 0) folderId = getSpecialFolderId(1L, id, con);
        Folder folder = folderFor(folderId, id, null, null, 'w', con);
        // The signature text is stored as its UTF-8 bytes.
        SdeDocument doc = newDocument(name, signature.getBytes(java.nio.charset.StandardCharsets.UTF_8), folder, id);
        insert(doc, con);
        docHistory(doc, ADDED, id, null, con);
        return doc.getId();
    }

    /**
     * @return the document's content as a file to send: purpose 13 a download, 16 to view, 21 to
     *         sign with the signing client.
     */
    public UploadedFile getFileContent(long docId, String id, String secret, String password, int purpose, InetAddress address,
            Connection con) throws BadRequestException {
        SdeDocument doc = documentFor(docId, id, secret, password, 'r', con);
        // The document's stored name and content, whatever the purpose.
        return new UploadedFile(doc.getName(), doc.getContent());
    }

    private SdeDocument documentFor(long docId, String id, String secret, String password, char right, Connection con) throws BadRequestException {
        // As in folderFor, a secret makes the caller a link visitor with no ID.
        if (secret != null) id = null;
        SdeDocument doc = findById(SdeDocument.class, docId, con);
        if (doc == null) throw new BadRequestException("There is no document " + docId + ".", 404);
        // The owner passes at once.
        if (id != null && id.equalsIgnoreCase(doc.getOwner())) return doc;
        if (secret != null) {
            SharedAccess link = linkFor(secret, password, con);
            // A link made for exactly this document allows reading; other rights need complete
            // access.
            if (link.getDocumentId() != null && link.getDocumentId() == docId && (right == 'r' || link.hasCompleteAccess())) return doc;
        }
        // An attachment outside any folder can only be reached by its owner or by a link to it.
        if (doc.getFolderId() == null) throw new BadRequestException("No access to the document " + docId + ".", 403);
        // Otherwise the rights on the document's folder, or a parent of it, decide.
        folderFor(doc.getFolderId(), id, secret, password, right, con);
        return doc;
    }

    // ---- notes and labels ----

    public Note[] getNotes(String id, Long folderId, Long docId, boolean allVersions, InetAddress address, Connection con) throws BadRequestException {
        Note pattern = new Note();
        // A folder id takes precedence when both ids are given.
        if (folderId != null) {
            folderFor(folderId, id, null, null, 'r', con);
            pattern.setFolderId(folderId);
            return find(pattern, con).toArray(new Note[0]);
        }
        if (docId == null) throw new BadRequestException("Neither a folder nor a document was given.", 400);
        List<Note> notes = new ArrayList<>();
        // With all versions, getDocumentVersions also checks access; the one pattern is reused,
        // with its document id changed for each version.
        for (SdeDocument doc : allVersions ? Arrays.asList(getDocumentVersions(docId, id, null, null, address, con))
                : List.of(documentFor(docId, id, null, null, 'r', con))) {
            pattern.setDocumentId(doc.getId());
            notes.addAll(find(pattern, con));
        }
        return notes.toArray(new Note[0]);
    }

    public Note addNote(String id, Long folderId, Long docId, byte[] text, InetAddress address, Connection con) throws BadRequestException {
        Note note = new Note();
        // A note is marked read when its writer owns the item, so the owner's own notes never show
        // as unread to him.
        if (folderId != null) note.setRead(id.equalsIgnoreCase(folderFor(folderId, id, null, null, 'r', con).getSender()));
        else if (docId != null) note.setRead(id.equalsIgnoreCase(documentFor(docId, id, null, null, 'r', con).getOwner()));
        else throw new BadRequestException("Neither a folder nor a document was given.", 400);
        note.setFolderId(folderId);
        note.setDocumentId(docId);
        note.setSender(id);
        note.setText(text);
        note.setCreationDate(new Date());
        insert(note, con);
        return note;
    }

    public Note updateNote(String id, Long noteId, Long folderId, Long docId, byte[] text, InetAddress address, Connection con) throws BadRequestException {
        // Read access to the note's item comes first; then only its writer may change it.
        Note note = noteFor(id, noteId, con);
        if (!id.equalsIgnoreCase(note.getSender())) throw new BadRequestException("Only its writer changes a note.", 403);
        Note values = new Note();
        values.setText(text);
        updateById(values, noteId, con);
        // The returned note carries the new text without being loaded again.
        note.setText(text);
        return note;
    }

    /**
     * Deletes the note; its writer and the owner of its item may.
     */
    public void deleteNote(String id, Long noteId, Long folderId, Long docId, InetAddress address, Connection con) throws BadRequestException {
        Note note = noteFor(id, noteId, con);
        if (!id.equalsIgnoreCase(note.getSender())) {
            // When the caller did not write the note, the owner of its folder or document may
            // still delete it.
            String owner = note.getFolderId() != null ? findById(Folder.class, note.getFolderId(), con).getSender()
                    : findById(SdeDocument.class, note.getDocumentId(), con).getOwner();
            if (!id.equalsIgnoreCase(owner)) throw new BadRequestException("The note " + noteId + " is not yours.", 403);
        }
        Note where = new Note();
        where.setId(noteId);
        delete(where, con);
    }

    private Note noteFor(String id, Long noteId, Connection con) throws BadRequestException {
        Note note = findById(Note.class, noteId, con);
        if (note == null) throw new BadRequestException("There is no note " + noteId + ".", 404);
        // Read access to the note's folder, or else its document, is required to reach the note.
        if (note.getFolderId() != null) folderFor(note.getFolderId(), id, null, null, 'r', con);
        else documentFor(note.getDocumentId(), id, null, null, 'r', con);
        return note;
    }

    public void labelDocument(String id, long docId, int label, InetAddress address, Connection con) throws BadRequestException {
        // Labelling a document or folder needs write access; labelling a message needs its
        // ownership.
        documentFor(docId, id, null, null, 'w', con);
        SdeDocument values = new SdeDocument();
        values.setLabel(label);
        updateById(values, docId, con);
    }

    public void labelMessage(String id, long messageId, int label, InetAddress address, Connection con) throws BadRequestException {
        messageFor(messageId, id, con);
        SdeMessage values = new SdeMessage();
        values.setLabel(label);
        updateById(values, messageId, con);
    }

    public void labelFolder(String id, long folderId, int label, InetAddress address, Connection con) throws BadRequestException {
        folderFor(folderId, id, null, null, 'w', con);
        Folder values = new Folder();
        values.setLabel(label);
        updateById(values, folderId, con);
    }

    // ---- history ----

    /**
     * @return the changes of the SecSign ID's folders and documents since the date, oldest first;
     *         without actions, those that he made himself are left out.
     */
    public List<StatusHstry> getHistory(String id, Date since, boolean actions, Connection con) throws BadRequestException {
        List<StatusHstry> entries = new ArrayList<>();
        FolderStatusHstry folders = new FolderStatusHstry();
        folders.setOwner(id);
        entries.addAll(find(folders, con));
        DocStatusHstry docs = new DocStatusHstry();
        docs.setOwner(id);
        entries.addAll(find(docs, con));
        // Entries before since are dropped; without actions, so are those the ID made himself. An
        // own rename after since is dropped when actions is false and kept when it is true.
        entries.removeIf(e -> e.getDate().before(since) || (!actions && id.equalsIgnoreCase(e.getModifiedBy())));
        // Folder and document entries are merged into one list, oldest first.
        entries.sort(Comparator.comparing(StatusHstry::getDate));
        return entries;
    }

    public FolderStatusHstry[] getFolderHistory(String id, long folderId, Date since, int max, Connection con) throws BadRequestException {
        folderFor(folderId, id, null, null, 'r', con);
        FolderStatusHstry pattern = new FolderStatusHstry();
        pattern.setFolderId(folderId);
        // The newest entries first, at most max of them.
        pattern.setOrderBy("id DESC");
        pattern.setMaxResults(max);
        return find(pattern, con).toArray(new FolderStatusHstry[0]);
    }

    public DocStatusHstry[] getDocumentHistory(String id, long docId, Date since, int max, Connection con) throws BadRequestException {
        documentFor(docId, id, null, null, 'r', con);
        DocStatusHstry pattern = new DocStatusHstry();
        pattern.setDocumentId(docId);
        pattern.setOrderBy("id DESC");
        pattern.setMaxResults(max);
        return find(pattern, con).toArray(new DocStatusHstry[0]);
    }

    // ---- drafts ----

    public MessageDraft[] getDrafts(String id, Connection con) throws BadRequestException {
        MessageDraft pattern = new MessageDraft();
        pattern.setOwner(id);
        List<MessageDraft> drafts = find(pattern, con);
        for (MessageDraft draft : drafts) draftDetails(draft, con);
        return drafts.toArray(new MessageDraft[0]);
    }

    public MessageDraft getDraft(String id, long draftId, Connection con) throws BadRequestException {
        MessageDraft draft = findById(MessageDraft.class, draftId, con);
        // A missing draft and another ID's draft both give null rather than an error.
        if (draft == null || !id.equalsIgnoreCase(draft.getOwner())) return null;
        return draftDetails(draft, con);
    }

    private MessageDraft draftDetails(MessageDraft draft, Connection con) throws BadRequestException {
        DraftReceiver receivers = new DraftReceiver();
        receivers.setDraftId(draft.getId());
        draft.setReceivers(find(receivers, con).toArray(new DraftReceiver[0]));
        List<SdeDocument> docs = new ArrayList<>();
        // Ids of documents that no longer exist are skipped.
        for (long fileId : ids(draft.getFileIds())) {
            SdeDocument doc = findById(SdeDocument.class, fileId, con);
            if (doc != null) docs.add(doc);
        }
        draft.setDocuments(docs.toArray(new SdeDocument[0]));
        return draft;
    }

    private static long[] ids(String list) {
        if (list == null || list.isEmpty()) return new long[0];
        // "3,7" gives [3, 7]. A part that is not a number fails with NumberFormatException.
        return Arrays.stream(list.split(",")).mapToLong(Long::parseLong).toArray();
    }

    /**
     * Saves a new draft (draftId not positive) or the draft of that id.
     *
     * @return the id of the draft.
     */
    public long saveDraft(String id, long draftId, long replyId, String[] to, String[] cc, String[] bcc, long[] fileIds, String subject,
            byte[] text, Connection con) throws BadRequestException {
        // Creates the special folders on first use, so a new ID also has a drafts folder.
        if (getSpecialFolderId(5L, id, con) == null) throw new BadRequestException("There is no drafts folder.", 404);
        MessageDraft draft = new MessageDraft();
        draft.setOwner(id);
        // A reply id of 0 or less is stored as 0.
        draft.setMessageId(replyId > 0 ? replyId : 0L);
        draft.setSubject(subject);
        draft.setText(text);
        StringBuilder files = new StringBuilder();
        if (fileIds != null) {
            for (long fileId : fileIds) {
                // Each attached document must be readable by the ID. The ids are joined as "3,7".
                documentFor(fileId, id, null, null, 'r', con);
                files.append(files.length() > 0 ? "," : "").append(fileId);
            }
        }
        draft.setFileIds(files.toString());
        draft.setCreationDate(new Date());
        if (draftId > 0) {
            // Updating needs an existing draft of the ID; otherwise 404.
            if (getDraft(id, draftId, con) == null) throw new BadRequestException("There is no draft " + draftId + ".", 404);
            // Subject and text are written even when null, so a draft saved without them loses
            // them.
            draft.setNullAttributes(new String[] {"subject", "text"});
            MessageDraft where = new MessageDraft();
            where.setId(draftId);
            update(draft, where, con);
            // Old receivers are removed and the current ones written again below.
            DraftReceiver old = new DraftReceiver();
            old.setDraftId(draftId);
            delete(old, con);
        } else {
            insert(draft, con);
            draftId = draft.getId();
        }
        String[][] roles = {to, cc, bcc};
        for (int role = 0; role < 3; role++) {
            if (roles[role] == null) continue;
            for (String receiver : roles[role]) {
                DraftReceiver entry = new DraftReceiver();
                entry.setDraftId(draftId);
                entry.setSecSignId(receiver);
                // The roles are 1 for to, 2 for cc, 3 for bcc.
                entry.setRole(role + 1);
                insert(entry, con);
            }
        }
        return draftId;
    }

    /**
     * Deletes the SecSign ID's draft of that id, if there is one.
     */
    public void deleteDraft(String id, long draftId, Connection con) throws BadRequestException {
        // A missing or foreign draft is left alone without an error.
        if (getDraft(id, draftId, con) == null) return;
        DraftReceiver receivers = new DraftReceiver();
        receivers.setDraftId(draftId);
        // Receivers go first, then the draft row.
        delete(receivers, con);
        MessageDraft draft = new MessageDraft();
        draft.setId(draftId);
        delete(draft, con);
    }

    // ---- messages ----

    /**
     * Sends the message: each receiver (to, cc and bcc) gets a copy in his inbox, the sender one in
     * his sent messages, each with its copy of the attachments (the uploaded files and the
     * sender's stored documents). The draft that it came from is deleted. Receivers who want to
     * be told get a mail once the request is done.
     */
    public void sendMessage(String id, String[] to, String[] cc, String[] bcc, String subject, byte[] text, UploadedFile[] files,
            long[] storedFileIds, int priority, Long replyToId, boolean confirmed, long draftId, InetAddress address, Connection con)
            throws BadRequestException {
        Map<String, Integer> receivers = new LinkedHashMap<>();
        String[][] roles = {to, cc, bcc};
        for (int role = 0; role < 3; role++) {
            if (roles[role] == null) continue;
            for (String receiver : roles[role]) {
                // Every receiver must be registered, or the whole send fails with 404 before
                // anything is stored.
                checkRegistered(receiver, con);
                // A receiver named twice keeps his first role: bob in both to and cc is stored
                // once, as to. The keys compare with case, so "Bob" and "bob" are two receivers.
                receivers.putIfAbsent(receiver, role + 1);
            }
        }
        List<String[]> attachments = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        // Uploaded files come first, then stored documents; each stored document must be readable
        // by the sender.
        for (UploadedFile file : files) {
            attachments.add(new String[] {file.getFileName()});
            contents.add(file.getBytes());
        }
        if (storedFileIds != null) {
            for (long fileId : storedFileIds) {
                SdeDocument doc = documentFor(fileId, id, null, null, 'r', con);
                attachments.add(new String[] {doc.getName()});
                contents.add(doc.getContent());
            }
        }
        List<String> owners = new ArrayList<>(receivers.keySet());
        // The sender's copy comes first and goes to his sent messages (3); every receiver's copy
        // goes to his inbox (2).
        owners.add(0, id);
        for (int copy = 0; copy < owners.size(); copy++) {
            String owner = owners.get(copy);
            boolean own = copy == 0;
            SdeMessage message = new SdeMessage();
            message.setOwner(owner);
            message.setFolderId(getSpecialFolderId(own ? 3L : 2L, owner, con));
            message.setSender(id);
            message.setSubject(subject);
            message.setText(text);
            message.setReplyToId(replyToId);
            // Only the sender's copy starts as read.
            message.setRead(own);
            message.setCreationDate(new Date());
            insert(message, con);
            // Every copy lists all receivers, bcc included, each with its role.
            for (Map.Entry<String, Integer> receiver : receivers.entrySet()) {
                MessageReceiver entry = new MessageReceiver();
                entry.setMessageId(message.getId());
                entry.setSecSignId(receiver.getKey());
                entry.setRole(receiver.getValue());
                insert(entry, con);
            }
            Folder folder = findById(Folder.class, message.getFolderId(), con);
            for (int i = 0; i < attachments.size(); i++) {
                // Each copy gets its own copies of the attachments, owned by that copy's folder
                // owner, so they count against each receiver's quota.
                SdeDocument doc = newDocument(attachments.get(i)[0], contents.get(i), folder, id);
                doc.setMessageId(message.getId());
                insert(doc, con);
            }
            if (!own) {
                ContactEntry profile = profile(owner, con);
                // Only receivers with a profile that asks for notification and has an address are
                // queued.
                if (profile != null && profile.isNotifyOnMessage() && profile.getEmail() != null) {
                    // The list is shared by all requests to this service and is guarded by its own
                    // lock.
                    synchronized (pendingMails) {
                        pendingMails.add(new String[] {profile.getEmail(), id, subject, new String(text, java.nio.charset.StandardCharsets.UTF_8)});
                    }
                }
            }
        }
        if (draftId > 0) deleteDraft(id, draftId, con);
    }

    /**
     * Sends the mails that the requests left, see {@link #sendMessage}.
     */
    void sendPendingMails() {
        List<String[]> mails;
        synchronized (pendingMails) {
            // The queue is copied and cleared under the lock, and the mails are sent outside it,
            // so requests can queue new ones meanwhile.
            mails = new ArrayList<>(pendingMails);
            pendingMails.clear();
        }
        for (String[] mail : mails) {
            try {
                sendMail(mail[0], true, mail[1], mail[2], mail[3]);
            } catch (BadRequestException e) {
                // A mail that fails is logged and dropped; it is not queued again.
                Log.error(e, "Could not tell " + mail[0] + " of a new message");
            }
        }
    }

    public SdeMessage getMessage(String id, String secret, String password, long messageId, boolean withContent, InetAddress address,
            Connection con) throws BadRequestException {
        SdeMessage message = messageFor(messageId, id, con);
        // Clearing the text affects only the returned object; the stored message keeps it.
        if (!withContent) message.setText(null);
        return withReceivers(message, con);
    }

    private SdeMessage messageFor(long messageId, String id, Connection con) throws BadRequestException {
        SdeMessage message = findById(SdeMessage.class, messageId, con);
        if (message == null) throw new BadRequestException("There is no message " + messageId + ".", 404);
        // Messages are reachable by their owner only: no share or link applies, and a null ID
        // gives 403.
        if (id == null || !id.equalsIgnoreCase(message.getOwner())) throw new BadRequestException("The message " + messageId + " is not yours.", 403);
        return message;
    }

    private SdeMessage withReceivers(SdeMessage message, Connection con) throws BadRequestException {
        MessageReceiver receivers = new MessageReceiver();
        receivers.setMessageId(message.getId());
        message.setReceivers(find(receivers, con).toArray(new MessageReceiver[0]));
        // Attachments are the owner's documents that carry the message's id.
        message.setDocuments(documentsOf(message.getOwner(), message.getId(), con).toArray(new SdeDocument[0]));
        return message;
    }

    public void setMessageRead(long messageId, boolean read, boolean all, String id, InetAddress address, Connection con) throws BadRequestException {
        messageFor(messageId, id, con);
        SdeMessage values = new SdeMessage();
        values.setRead(read);
        // Only this message changes.
        updateById(values, messageId, con);
    }

    public long countUnreadMessages(String id, long folderId, Connection con) throws BadRequestException {
        SdeMessage pattern = new SdeMessage();
        pattern.setOwner(id);
        pattern.setFolderId(folderId);
        pattern.setRead(false);
        // Messages in the trash are not counted.
        return find(pattern, con).stream().filter(m -> m.getDeletionDate() == null).count();
    }

    public SdeMessage[] getNewMessages(String id, long folderId, Date since, InetAddress address, Connection con) throws BadRequestException {
        SdeMessage pattern = new SdeMessage();
        pattern.setOwner(id);
        pattern.setFolderId(folderId);
        // Only messages created strictly after since, and not in the trash.
        return find(pattern, con).stream().filter(m -> m.getDeletionDate() == null && m.getCreationDate().after(since)).toArray(SdeMessage[]::new);
    }

    public SdeMessage[] getMessages(long folderId, String id, String secret, String password, boolean withContent, boolean notOwner,
            InetAddress address, Connection con) throws BadRequestException {
        // Read access to the folder; its messages in the trash are included.
        folderFor(folderId, id, secret, password, 'r', con);
        SdeMessage pattern = new SdeMessage();
        pattern.setFolderId(folderId);
        List<SdeMessage> messages = find(pattern, con);
        for (SdeMessage message : messages) withReceivers(message, con);
        return messages.toArray(new SdeMessage[0]);
    }

    public SdeMessage[] getDeletedMessages(String id, Connection con) throws BadRequestException {
        SdeMessage pattern = new SdeMessage();
        pattern.setOwner(id);
        List<SdeMessage> messages = new ArrayList<>();
        for (SdeMessage message : find(pattern, con)) if (message.getDeletionDate() != null) messages.add(withReceivers(message, con));
        return messages.toArray(new SdeMessage[0]);
    }

    /**
     * Moves (or copies) the SecSign ID's messages, with their attachments, into his folder; a
     * message in the trash comes back.
     *
     * @return the ids of the moved messages or of the copies.
     */
    public long[] moveMessages(long[] messageIds, long folderId, String id, String secret, String password, boolean copy, boolean restore,
            InetAddress address, Connection con) throws BadRequestException {
        Folder folder = folderFor(folderId, id, null, null, 'w', con);
        // Messages may only go into the caller's own folders, even when a share grants write
        // access to another's.
        if (!id.equalsIgnoreCase(folder.getSender())) throw new BadRequestException("Messages go only into your own folders.", 403);
        long[] result = new long[messageIds.length];
        for (int i = 0; i < messageIds.length; i++) {
            SdeMessage message = withReceivers(messageFor(messageIds[i], id, con), con);
            List<SdeDocument> docs = documentsOf(id, message.getId(), con);
            if (copy) {
                // The copy gets new ids for itself, its receivers and its attachments, and lands
                // outside the trash.
                message.setId(null);
                message.setFolderId(folderId);
                message.setDeletionDate(null);
                insert(message, con);
                for (MessageReceiver receiver : message.getReceivers()) {
                    receiver.setId(null);
                    receiver.setMessageId(message.getId());
                    insert(receiver, con);
                }
                for (SdeDocument doc : docs) {
                    doc.setId(null);
                    doc.setMessageId(message.getId());
                    doc.setFolderId(folderId);
                    insert(doc, con);
                }
            } else {
                SdeMessage values = new SdeMessage();
                values.setFolderId(folderId);
                values.setNullAttributes(new String[] {"deletionDate"});
                updateById(values, message.getId(), con);
                for (SdeDocument doc : docs) {
                    SdeDocument docValues = new SdeDocument();
                    docValues.setFolderId(folderId);
                    // On a move, attachments leave the trash only when their message was in it.
                    if (message.getDeletionDate() != null) docValues.setNullAttributes(new String[] {"deletionDate"});
                    updateById(docValues, doc.getId(), con);
                }
            }
            result[i] = message.getId();
        }
        return result;
    }

    public SdeDocument[] getMessageDocuments(long messageId, String id, String secret, String password, InetAddress address,
            Connection con) throws BadRequestException {
        messageFor(messageId, id, con);
        return documentsOf(id, messageId, con).toArray(new SdeDocument[0]);
    }

    public void markAttachmentDeleted(int docId, long messageId, String id, String secret, String password, boolean deleted,
            InetAddress address, Connection con) throws BadRequestException {
        SdeDocument doc = documentFor(docId, id, secret, password, 'd', con);
        // The document must be an attachment of exactly this message, or the call fails with 400.
        if (doc.getMessageId() == null || doc.getMessageId() != messageId) throw new BadRequestException("The document " + docId + " is no attachment of the message " + messageId + ".", 400);
        // Delegates with the same arguments, so access is checked once more there.
        markDocumentsDeleted(new long[] {docId}, deleted, id, secret, password, address, con);
    }

    /**
     * Moves the SecSign ID's messages, with their attachments, into the trash (or out of it).
     */
    public void markMessagesDeleted(long[] messageIds, boolean deleted, String id, String secret, String password, InetAddress address,
            Connection con) throws BadRequestException {
        for (long messageId : messageIds) {
            messageFor(messageId, id, con);
            SdeMessage values = new SdeMessage();
            values.setDeletionDate(deleted ? new Date() : null);
            if (!deleted) values.setNullAttributes(new String[] {"deletionDate"});
            updateById(values, messageId, con);
            SdeDocument docValues = new SdeDocument();
            // The attachments take the message's date and null attributes, so they go into and out
            // of the trash with it.
            docValues.setDeletionDate(values.getDeletionDate());
            docValues.setNullAttributes(values.getNullAttributes());
            for (SdeDocument doc : documentsOf(id, messageId, con)) updateById(docValues, doc.getId(), con);
        }
    }

    /**
     * Deletes the SecSign ID's copy of the message for good, with its attachments.
     */
    public void deleteMessage(long messageId, boolean delete, String id, String secret, String password, InetAddress address,
            Connection con) throws BadRequestException {
        messageFor(messageId, id, con);
        // Only the ID's own copy of the message goes; the other copies stay.
        removeMessage(messageId, con);
    }

    private void removeMessage(long messageId, Connection con) throws BadRequestException {
        SdeDocument docs = new SdeDocument();
        docs.setMessageId(messageId);
        // Attachments go first, each with its notes and links, then the receivers, then the
        // message row.
        for (SdeDocument doc : find(docs, con)) removeDocument(doc.getId(), con);
        MessageReceiver receivers = new MessageReceiver();
        receivers.setMessageId(messageId);
        delete(receivers, con);
        SdeMessage message = new SdeMessage();
        message.setId(messageId);
        delete(message, con);
    }

    // ---- shared-access links ----

    /**
     * Creates a link to the document, message or folder of the SecSign ID, valid for the retention
     * period (minutes).
     */
    public SharedAccess createSharedAccess(Long docId, Long messageId, Long folderId, String password, boolean resetRetention,
            boolean canWrite, boolean canInvite, boolean isPublic, int donorId, int retention, String id, InetAddress address,
            String requestUrl, Connection con) throws BadRequestException {
        SharedAccess link = new SharedAccess();
        // A document wins over a folder and a folder over a message when several are given.
        // Documents and folders need the share right; a message must be the caller's own.
        if (docId != null) link.setName(documentFor(docId, id, null, null, 's', con).getName());
        else if (folderId != null) link.setName(folderFor(folderId, id, null, null, 's', con).getName());
        else if (messageId != null) link.setName(messageFor(messageId, id, con).getSubject());
        else throw new BadRequestException("Nothing to share was given.", 400);
        String secret = randomKey();
        link.setSecret(secret);
        link.setPassword(password);
        link.setSender(id);
        link.setDocumentId(docId);
        link.setMessageId(messageId);
        link.setFolderId(folderId);
        link.setCanWrite(canWrite);
        link.setRetentionPeriod(retention);
        link.setCreationDate(new Date());
        // The URL carries the secret as a query parameter of the portal page.
        link.setUrl(getPortalUrl(requestUrl) + "?request=viewsharedcontent&secret=" + secret);
        insert(link, con);
        return link;
    }

    public SharedAccess updateSharedAccess(long linkId, String id, String password, boolean resetRetention, boolean canWrite,
            boolean canInvite, boolean isPublic, int donorId, int retention, Connection con) throws BadRequestException {
        SharedAccess link = ownLink(linkId, id, con);
        SharedAccess values = new SharedAccess();
        values.setPassword(password);
        // A null password clears the stored one.
        if (password == null) values.setNullAttributes(new String[] {"password"});
        values.setCanWrite(canWrite);
        values.setRetentionPeriod(retention);
        // Resetting starts the retention period again from now.
        if (resetRetention) values.setCreationDate(new Date());
        updateById(values, linkId, con);
        // The link is loaded again so the caller sees the stored values.
        return findById(SharedAccess.class, link.getId(), con);
    }

    public void deleteSharedAccess(long linkId, String id, Connection con) throws BadRequestException {
        ownLink(linkId, id, con);
        SharedAccess where = new SharedAccess();
        where.setId(linkId);
        delete(where, con);
    }

    private SharedAccess ownLink(long linkId, String id, Connection con) throws BadRequestException {
        SharedAccess link = findById(SharedAccess.class, linkId, con);
        // A missing link gives 1070009, the same code as getSharedAccess.
        if (link == null) throw new BadRequestException("There is no link " + linkId + ".", 1070009);
        if (!id.equalsIgnoreCase(link.getSender())) throw new BadRequestException("The link " + linkId + " is not yours.", 403);
        return link;
    }

    /**
     * @return the link of the secret; with checkPassword, only for its password.
     * @throws BadRequestException 1070009 for no such link, 1070010 for one whose retention period
     *             has passed, 1070007 for a wrong password.
     */
    public SharedAccess getSharedAccess(String secret, String password, boolean checkPassword, InetAddress address, Connection con)
            throws BadRequestException {
        SharedAccess pattern = new SharedAccess();
        pattern.setSecret(secret);
        // A null secret is treated as no such link, without a query.
        SharedAccess link = secret == null ? null : first(pattern, con);
        if (link == null) throw new BadRequestException("There is no shared link '" + secret + "'.", 1070009);
        // An expired link gives 1070010 even with the right password.
        if (!link.isValid()) throw new BadRequestException("The shared link '" + secret + "' has expired.", 1070010);
        // A link without a password accepts any password; otherwise it must match exactly, with
        // case.
        if (checkPassword && link.getPassword() != null && !link.getPassword().equals(password)) {
            throw new BadRequestException("The password of the shared link is not correct.", 1070007);
        }
        return link;
    }

    private SharedAccess linkFor(String secret, String password, Connection con) throws BadRequestException {
        // Access checks always include the password.
        return getSharedAccess(secret, password, true, null, con);
    }

    public SharedAccess[] getSharedAccesses(String id, boolean withExpired, Connection con) throws BadRequestException {
        SharedAccess pattern = new SharedAccess();
        pattern.setSender(id);
        // Expired links are left out unless asked for.
        return find(pattern, con).stream().filter(l -> withExpired || l.isValid()).toArray(SharedAccess[]::new);
    }

    /**
     * Records in the donor's history that a visitor with complete access fetched the shared document.
     */
    public void copySharedContent(SharedAccess link, String secret, String password, InetAddress address, String donorId, Connection con)
            throws BadRequestException {
        // Only links to a document are recorded; the others return at once.
        if (link.getDocumentId() == null) return;
        SdeDocument doc = documentFor(link.getDocumentId(), null, secret, password, 'r', con);
        // The row is recorded as the link's doing, with the visitor's address as the detail.
        docHistory(doc, COPIED, actor(null), address == null ? null : address.getHostAddress(), con);
    }

    // ---- folder shares ----

    /**
     * Gives the receiver (everyone for none: a public folder) the rights on the owner's folder, or
     * changes them; a receiver gets an invitation to accept.
     */
    public void setFolderAccess(long folderId, String receiver, Long parentId, String id, String invitedUsers, boolean read, boolean write,
            boolean delete, boolean share, InetAddress address, Connection con) throws BadRequestException {
        Folder folder = folderFor(folderId, id, null, null, 's', con);
        // Special folders cannot be shared.
        special(folder);
        if (receiver != null) checkRegistered(receiver, con);
        // A public share is found by the folder and its public flag; a personal one by the folder
        // and receiver.
        FolderAccess where = new FolderAccess();
        where.setFolderId(folderId);
        where.setReceiver(receiver);
        where.setPublicFlag(receiver == null);
        FolderAccess values = new FolderAccess();
        values.setRights(read, write, delete, share);
        if (first(where, con) != null) {
            // An existing share only gets its rights changed; its accept state stays.
            update(values, where, con);
            return;
        }
        values.setFolderId(folderId);
        values.setOwner(folder.getSender());
        values.setReceiver(receiver);
        values.setPublicFlag(receiver == null);
        // A public share counts as accepted at once; a personal one waits for its receiver (0).
        values.setAcceptState(receiver == null ? 1 : 0);
        values.setCreationDate(new Date());
        insert(values, con);
        // Only a new share is recorded in the history, with the receiver as the detail.
        folderHistory(folder, SHARED, id, receiver, con);
    }

    /**
     * @return the shares of the SecSign ID's folders with others and of others' folders with him,
     *         each with its folder.
     */
    public FolderAccess[] getFolderAccesses(String id, String receiver, boolean ignoreRootFolders, boolean all, Connection con) throws BadRequestException {
        FolderAccess given = new FolderAccess();
        given.setOwner(id);
        // Shares the ID gives, without public ones, plus every share he received in any state.
        given.setPublicFlag(false);
        FolderAccess got = new FolderAccess();
        got.setReceiver(id);
        List<FolderAccess> accesses = find(given, con);
        accesses.addAll(find(got, con));
        for (FolderAccess access : accesses) access.setFolder(findById(Folder.class, access.getFolderId(), con));
        // Shares whose folder no longer exists are dropped.
        accesses.removeIf(a -> a.getFolder() == null);
        return accesses.toArray(new FolderAccess[0]);
    }

    /**
     * @return the SecSign ID's public folders, each with its public access.
     */
    public Folder[] getPublicSharedFolders(String id, String receiver, Connection con) throws BadRequestException {
        FolderAccess pattern = new FolderAccess();
        pattern.setOwner(id);
        pattern.setPublicFlag(true);
        List<Folder> folders = new ArrayList<>();
        for (FolderAccess access : find(pattern, con)) {
            Folder folder = findById(Folder.class, access.getFolderId(), con);
            // Only the public access itself, without a receiver, counts, and only for a folder
            // outside the trash.
            if (folder != null && folder.getDeletionDate() == null && access.getReceiver() == null) {
                folder.setAccesses(new FolderAccess[] {access});
                folders.add(folder);
            }
        }
        return folders.toArray(new Folder[0]);
    }

    /**
     * The SecSign ID takes a public folder into his folders, with the rights of its public access
     * (a public access of his, which ends with the public one).
     */
    public void acceptPublicFolder(String id, long folderId, boolean accepted, Connection con) throws BadRequestException {
        FolderAccess pattern = new FolderAccess();
        pattern.setFolderId(folderId);
        pattern.setPublicFlag(true);
        // The first public access of the folder supplies the rights.
        FolderAccess open = first(pattern, con);
        if (open == null) throw new BadRequestException("The folder " + folderId + " is not public.", 404);
        FolderAccess own = new FolderAccess();
        own.setFolderId(folderId);
        own.setReceiver(id);
        // An ID that already has a share of the folder keeps it unchanged.
        if (first(own, con) != null) return;
        own.setOwner(open.getOwner());
        // The new row is marked public, so removing the public share also removes it.
        own.setPublicFlag(true);
        own.setAcceptState(accepted ? 1 : 0);
        // Missing rights count as not given.
        own.setRights(Boolean.TRUE.equals(open.canRead()), Boolean.TRUE.equals(open.canWrite()), Boolean.TRUE.equals(open.canDelete()),
                Boolean.TRUE.equals(open.canShare()));
        own.setCreationDate(new Date());
        insert(own, con);
    }

    public void acceptFolderAccess(String id, String receivers, Long parentId, long folderId, Connection con) throws BadRequestException {
        FolderAccess where = new FolderAccess();
        where.setFolderId(folderId);
        where.setReceiver(id);
        // Any invitation of the ID to this folder is accepted, whatever its state; without one,
        // 404.
        if (first(where, con) == null) throw new BadRequestException("You have no invitation to the folder " + folderId + ".", 404);
        FolderAccess values = new FolderAccess();
        values.setAcceptState(1);
        update(values, where, con);
    }

    /**
     * Ends the receiver's share of the folder (the public one, with the public accesses of those
     * who accepted it, for none); its owner and the receiver may.
     */
    public void removeFolderAccess(String id, String receiver, Long parentId, long folderId, Connection con) throws BadRequestException {
        Folder folder = findById(Folder.class, folderId, con);
        if (folder == null) throw new BadRequestException("There is no folder " + folderId + ".", 404);
        // Only the folder's owner or the receiver himself may end a share.
        if (!id.equalsIgnoreCase(folder.getSender()) && !id.equalsIgnoreCase(receiver)) {
            throw new BadRequestException("No access to the folder " + folderId + ".", 403);
        }
        FolderAccess where = new FolderAccess();
        where.setFolderId(folderId);
        where.setReceiver(receiver);
        where.setPublicFlag(receiver == null ? Boolean.TRUE : null);
        delete(where, con);
    }

    public long countInvitations(String id, Connection con) throws BadRequestException {
        FolderAccess pattern = new FolderAccess();
        pattern.setReceiver(id);
        // Only invitations not yet accepted (state 0) are counted.
        pattern.setAcceptState(0);
        return find(pattern, con).size();
    }

    // ---- mail ----

    /**
     * Sends a mail from the portal ({@code mail.from}) through the SMTP server of the settings
     * ({@code mail.smtp.host}, {@code mail.smtp.port}). A receiver without '@' is a SecSign ID:
     * the mail goes to the address of his profile.
     */
    public void sendMail(String receiver, boolean outsideReceiver, String fromId, String subject, String text) throws BadRequestException {
        String address = receiver;
        // A receiver without '@' is looked up in the ID database through its own connection,
        // released in finally.
        if (!receiver.contains("@")) {
            Connection con = null;
            try {
                con = hub.getIdDatabase().getConnection();
                address = getContact(receiver, con).getEmail();
            } catch (SQLException e) {
                throw new BadRequestException(e.getMessage(), 500, e);
            } finally {
                if (con != null) hub.getIdDatabase().release(con);
            }
            // An ID whose profile has no address fails with 400 before any mail is built.
            if (address == null) throw new BadRequestException("The SecSign ID '" + receiver + "' has no e-mail address.", 400);
        }
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", hub.getConfig().getSmtpHost());
        props.setProperty("mail.smtp.port", String.valueOf(hub.getConfig().getSmtpPort()));
        try {
            // A new mail session is made from the settings on every call.
            MimeMessage mail = new MimeMessage(Session.getInstance(props));
            mail.setFrom(new InternetAddress(hub.getConfig().getMailFrom()));
            mail.setRecipient(Message.RecipientType.TO, new InternetAddress(address));
            mail.setSubject(subject, "UTF-8");
            mail.setText(text, "UTF-8");
            Transport.send(mail);
        } catch (MessagingException e) {
            // A failure to send becomes 500 with the address in the message.
            throw new BadRequestException("Cannot send the mail to " + address + ": " + e.getMessage(), 500, e);
        }
    }

    /**
     * Stores the address in the SecSign ID's profile, not verified yet, and sends a mail to it.
     */
    public void sendConfirmationEmail(String id, String email, Connection con) throws BadRequestException {
        if (email == null || !email.contains("@")) throw new BadRequestException("No e-mail address was given.", 400);
        ContactEntry values = new ContactEntry();
        values.setEmail(email);
        values.setEmailVerified(false);
        // The address is stored as not verified before the mail goes out. The mail's text is the
        // address itself, under a subject that names the ID.
        saveProfile(id, values, con);
        sendMail(email, true, id, "SecSign ID " + id, email);
    }

    // ---- the binary portal protocol (PortalService) ----

    /**
     * The sessions of the Portal Desktop and Api clients by their cookie in hex: the 8 bytes
     * (big-endian) of the log-in's authentication session id, valid once the user accepted it.
     */
    private final Map<String, BaseSession> clientSessions = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The open uploads and downloads of the clients by their object key.
     */
    private final Map<String, Transfer> transfers = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * One open transfer. A download has content set; an upload has none and collects its bytes in
     * received. For an upload parts counts the parts received so far, for a download the total
     * number of parts.
     */
    private static final class Transfer {
        String owner, fileName;
        Long folderId;
        long size;
        byte[] checksum, content;
        int partSize, parts;
        final java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
    }

    private static String cookieOf(long authSessionId) {
        // Sixteen hex digits, big-endian, the same text that formatHex gives for the 8-byte
        // cookie: 255 gives "00000000000000ff".
        return HexFormat.of().toHexDigits(authSessionId);
    }

    @Override
    public String getSecSignId(byte[] cookie) throws BadRequestException {
        BaseSession session = cookie == null ? null : clientSessions.get(HexFormat.of().formatHex(cookie));
        // Only a session in state 3 counts as logged in; an unknown cookie and any other state
        // give 401.
        if (session == null || session.getAuthSessionInfo().getState() != 3) throw new BadRequestException("The session is not logged in.", 401);
        return session.getSecSignId();
    }

    @Override
    public AuthSessionResult createAuthSession(String secSignId, Long portalId, String serviceName, ClientInfo clientInfo, String appName,
            String url, InetAddress client) throws AccountNotFoundException {
        try {
            // The lookup runs in the main database, so no connection is passed.
            if (secSignId == null || !accountChecker.isRegistered(secSignId, null, null)) throw new AccountNotFoundException("There is no SecSign ID.");
        } catch (AccountNotFoundException e) {
            // A refusal comes back in the result with a message instead of being thrown.
            return new AuthSessionResult(null, "Cannot log in the SecSign ID '" + secSignId + "': " + e.getMessage());
        }
        BaseSession session = new BaseSession(secSignId);
        session.authSessionInfo = AuthSessionInfo.start(secSignId, serviceName);
        // The session is kept under the cookie of its authentication session id, where
        // getSecSignId finds it.
        clientSessions.put(cookieOf(session.authSessionInfo.getSessionId()), session);
        return new AuthSessionResult(session.authSessionInfo, null);
    }

    @Override
    public AuthSessionResult createApiAuthSession(String secSignId, Long portalId, String label, String message, ClientInfo clientInfo,
            String message2, String url, InetAddress client, Connection con) throws AccountNotFoundException {
        // The message is passed on as the service name and the label as the app name.
        return createAuthSession(secSignId, portalId, message, clientInfo, label, url, client);
    }

    @Override
    public SessionState getAuthSessionState(long authSessionId, Connection con) throws AccountNotFoundException {
        BaseSession session = clientSessions.get(cookieOf(authSessionId));
        if (session == null) throw new AccountNotFoundException("There is no authentication session " + authSessionId + ".", 404);
        int state = session.getAuthSessionInfo().getState();
        UserCertificate softkey;
        try {
            // The soft key is read only once the session is in state 3.
            softkey = state == 3 ? softkeyOf(session.getSecSignId(), con) : null;
        } catch (BadRequestException e) {
            throw new AccountNotFoundException(e.getMessage(), 500, e);
        }
        // The state and soft key are taken once, when this is called, and do not follow the
        // session afterwards.
        return new SessionState() {
            public int getStatus() { return state; }
            public String getRealUserName() { return session.getSecSignId(); }
            public byte[] getEncryptedPrivateKey() { return softkey == null ? new byte[0] : softkey.getPrivateKey(); }
        };
    }

    @Override
    public void cancelAuthSession(long authSessionId, InetAddress client) throws AccountNotFoundException {
        // The session leaves the map first, so its cookie stops working even if the cancel below
        // fails.
        BaseSession session = clientSessions.remove(cookieOf(authSessionId));
        if (session == null) throw new AccountNotFoundException("There is no authentication session " + authSessionId + ".", 404);
        session.invalidate();
        try {
            accountChecker.cancelAuthSession(authSessionId, client, "Portal Desktop", session.getSecSignId(), null);
        } catch (ProcessingException e) {
            throw new AccountNotFoundException(e.getMessage(), 404, e);
        }
    }

    @Override
    public CheckSessionResponse checkSession(byte[] cookie, Connection con) {
        try {
            // Logged in or not, the status is 0; the flag and name tell the client which.
            return new CheckSessionResponse(0, true, getSecSignId(cookie));
        } catch (BadRequestException e) {
            return new CheckSessionResponse(0, false, "");
        }
    }

    @Override
    public LogoutResponse logout(byte[] cookie, Connection con) throws BadRequestException {
        // Checks the cookie first, so an unknown cookie gives 401 before anything is removed.
        getSecSignId(cookie);
        BaseSession session = clientSessions.remove(HexFormat.of().formatHex(cookie));
        // The session also leaves the open authentication sessions before it is destroyed.
        AuthSessionInfo.OPEN.remove(session.getAuthSessionInfo().getSessionId());
        session.destroy(con);
        return new LogoutResponse(0);
    }

    @Override
    public FoldersResponse getFolders(byte[] cookie, String[] filter, Connection con) throws BadRequestException {
        return new FoldersResponse(0, getFolderList(getSecSignId(cookie), filter, false, con));
    }

    @Override
    public FolderContentResponse getFolderContent(long folderId, byte[] cookie, int options, Connection con) throws BadRequestException {
        String id = getSecSignId(cookie);
        // One call returns sub folders, latest document versions and messages, each under the
        // folder's read check.
        return new FolderContentResponse(0, getSubFolders(folderId, id, false, true, false, null, null, null, con),
                getDocuments(folderId, id, null, null, false, true, false, false, null, con), getMessages(folderId, id, null, null, false, false, null, con));
    }

    @Override
    public CreateFolderResponse createFolder(byte[] cookie, long parentFolderId, String name, Connection con) throws BadRequestException {
        // Folders made by the client get type 7; a parent of 0 or less puts them at the top.
        return new CreateFolderResponse(0, createFolder(getSecSignId(cookie), name, 7, parentFolderId > 0 ? parentFolderId : null, null, con));
    }

    @Override
    public DeleteItemResponse deleteItem(byte[] cookie, long itemId, int itemType, long versionId, Connection con) throws BadRequestException {
        String id = getSecSignId(cookie);
        // Item type 1 is a folder, 2 a document, 3 a message; for a document a version id greater
        // than 0 picks that version.
        switch (itemType) {
            case 1 -> deleteFolder(itemId, id, null, null, null, con);
            case 2 -> deleteDocument(versionId > 0 ? versionId : itemId, false, id, null, null, null, con);
            case 3 -> deleteMessage(itemId, true, id, null, null, null, con);
            default -> throw new BadRequestException("Unknown item type " + itemType + ".", 400);
        }
        return new DeleteItemResponse(0);
    }

    @Override
    public RenameFolderResponse renameFolder(byte[] cookie, long folderId, String name, Connection con) throws BadRequestException {
        renameFolder(folderId, getSecSignId(cookie), null, name, con);
        return new RenameFolderResponse(0);
    }

    @Override
    public MoveFolderResponse moveFolder(byte[] cookie, long folderId, long targetFolderId, Connection con) throws BadRequestException {
        moveFolders(new long[] {folderId}, getSecSignId(cookie), null, targetFolderId, false, con);
        return new MoveFolderResponse(0);
    }

    @Override
    public RenameDocResponse renameDoc(byte[] cookie, long docId, String name, Connection con) throws BadRequestException {
        renameDocument(docId, getSecSignId(cookie), null, null, name, null, con);
        return new RenameDocResponse(0);
    }

    @Override
    public SetDeletedFlagResponse setDeletedFlag(byte[] cookie, long itemId, int itemType, boolean deleted, Connection con) throws BadRequestException {
        String id = getSecSignId(cookie);
        switch (itemType) {
            // Same item types as deleteItem, but into or out of the trash.
            case 1 -> markFolderDeleted(itemId, deleted, id, null, null, null, con);
            case 2 -> markDocumentsDeleted(new long[] {itemId}, deleted, id, null, null, null, con);
            case 3 -> markMessagesDeleted(new long[] {itemId}, deleted, id, null, null, null, con);
            default -> throw new BadRequestException("Unknown item type " + itemType + ".", 400);
        }
        return new SetDeletedFlagResponse(0);
    }

    @Override
    public DeletedItemsResponse getDeletedItems(byte[] cookie, Connection con) throws BadRequestException {
        String id = getSecSignId(cookie);
        return new DeletedItemsResponse(0, getDeletedFolders(id, con), getDeletedDocuments(id, con), getDeletedMessages(id, con));
    }

    /**
     * Moves the documents and folders into the target folder; move mode 1 copies the documents.
     */
    @Override
    public MoveItemsResponse moveItems(byte[] cookie, long[] docIds, long[] folderIds, long sourceFolderId, long targetFolderId, int moveMode,
            Connection con) throws BadRequestException {
        String id = getSecSignId(cookie);
        boolean copy = moveMode == 1;
        // A copy with folders is refused before anything is moved.
        if (copy && folderIds.length > 0) throw new BadRequestException("Folders are moved, not copied.", 400);
        // Documents move first, then folders, so documents placed into a folder that moves in the
        // same call go along with it.
        long[] ids = moveDocuments(docIds, targetFolderId, id, null, null, copy, false, null, con);
        if (folderIds.length > 0) moveFolders(folderIds, id, null, targetFolderId, false, con);
        return new MoveItemsResponse(0, ids);
    }

    @Override
    public RecursiveDocListResponse getRecursiveDocList(byte[] cookie, long folderId, Connection con) throws BadRequestException {
        List<SdeDocument> docs = new ArrayList<>();
        collectDocuments(folderId, getSecSignId(cookie), docs, con);
        return new RecursiveDocListResponse(0, docs.toArray(new SdeDocument[0]));
    }

    private void collectDocuments(long folderId, String id, List<SdeDocument> docs, Connection con) throws BadRequestException {
        docs.addAll(Arrays.asList(getDocuments(folderId, id, null, null, false, true, false, false, null, con)));
        // Depth-first under read checks: the folder's latest versions, then those of each sub
        // folder.
        for (Folder sub : getSubFolders(folderId, id, false, false, false, null, null, null, con)) collectDocuments(sub.getId(), id, docs, con);
    }

    /**
     * Creates the folders of each path ('/' between the names) under the parent folder (the top for
     * none) where they do not exist yet.
     *
     * @return the id of each path's last folder.
     */
    @Override
    public FolderHierarchyResponse createFolderHierarchy(byte[] cookie, long parentFolderId, String[] paths, Connection con) throws BadRequestException {
        String id = getSecSignId(cookie);
        long[] ids = new long[paths.length];
        for (int i = 0; i < paths.length; i++) {
            // Each path starts again at the given parent; 0 or less means the top.
            Long parent = parentFolderId > 0 ? parentFolderId : null;
            // Empty names are skipped, so "a/b//c" creates or finds a, b and c, in that order.
            for (String name : paths[i].split("/")) {
                if (name.isBlank()) continue;
                Folder pattern = new Folder();
                pattern.setSender(id);
                pattern.setName(name);
                Long found = null;
                // Only the ID's own folders outside the trash count; of several with the same name
                // and parent, the last one found is used.
                for (Folder f : find(pattern, con)) if (f.getDeletionDate() == null && java.util.Objects.equals(f.getParentId(), parent)) found = f.getId();
                parent = found != null ? found : createFolder(id, name, 7, parent, null, con);
            }
            // A path with no names gives 0.
            ids[i] = parent == null ? 0 : parent;
        }
        return new FolderHierarchyResponse(0, ids);
    }

    @Override
    public ChangeFolderSortingResponse changeFolderSorting(byte[] cookie, long folderId, int sortColumn, int sortDirection, Connection con)
            throws BadRequestException {
        // The sort column is stored as the sort type and the direction as the sort order.
        updateSortType(getSecSignId(cookie), folderId, sortColumn, sortDirection, con);
        return new ChangeFolderSortingResponse(0);
    }

    @Override
    public DocumentVersionsResponse getDocumentVersions(byte[] cookie, long docId, Connection con) throws BadRequestException {
        return new DocumentVersionsResponse(0, getDocumentVersions(docId, getSecSignId(cookie), null, null, null, con));
    }

    @Override
    public SearchResponse search(byte[] cookie, String[] terms, Connection con) throws BadRequestException {
        List<PortalItem> items = search(terms, getSecSignId(cookie), con);
        // The mixed result is split into three arrays by type.
        return new SearchResponse(0, items.stream().filter(Folder.class::isInstance).toArray(Folder[]::new),
                items.stream().filter(SdeDocument.class::isInstance).toArray(SdeDocument[]::new),
                items.stream().filter(SdeMessage.class::isInstance).toArray(SdeMessage[]::new));
    }

    /**
     * Adds (action 1), changes (2) or deletes (3) a note of the folder (item type 1) or document (2).
     */
    @Override
    public NoteResponse createUpdateDeleteNote(byte[] cookie, long itemId, int itemType, long noteId, String text, int action, Connection con)
            throws BadRequestException {
        String id = getSecSignId(cookie);
        // Item type 1 makes itemId a folder id, 2 a document id; any other type leaves both null,
        // and adding a note then fails with 400.
        Long folderId = itemType == 1 ? itemId : null, docId = itemType == 2 ? itemId : null;
        byte[] bytes = text == null ? null : text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        switch (action) {
            // A new note's id replaces the one sent.
            case 1 -> noteId = addNote(id, folderId, docId, bytes, null, con).getId();
            case 2 -> updateNote(id, noteId, folderId, docId, bytes, null, con);
            case 3 -> deleteNote(id, noteId, folderId, docId, null, con);
            default -> throw new BadRequestException("Unknown note action " + action + ".", 400);
        }
        return new NoteResponse(0, noteId);
    }

    @Override
    public QuotaResponse getQuota(byte[] cookie, Connection con) throws BadRequestException {
        QuotaInfo quota = getQuotaInfo(getSecSignId(cookie), false, con);
        return new QuotaResponse(0, quota.getUsed(), quota.getAllowed());
    }

    @Override
    public UserHistoryResponse getUserHistory(byte[] cookie, long startTime, int maxEntries, Connection con) throws BadRequestException {
        // The start time is in milliseconds; entries the ID made himself are left out.
        List<StatusHstry> entries = getHistory(getSecSignId(cookie), new Date(startTime), false, con);
        // Entries are oldest first, so the limit keeps the oldest maxEntries.
        if (maxEntries > 0 && entries.size() > maxEntries) entries = entries.subList(0, maxEntries);
        return new UserHistoryResponse(0, entries.toArray(new StatusHstry[0]));
    }

    /**
     * Creates a link to the folder (item type 1), document (2) or message (3), valid for the
     * expiration (minutes).
     */
    @Override
    public CreateSharedLinkResponse createSharedLink(byte[] cookie, long itemId, int itemType, int expiration, String password, Long portalId,
            Connection con) throws BadRequestException {
        String id = getSecSignId(cookie);
        if (itemType < 1 || itemType > 3) throw new BadRequestException("Unknown item type " + itemType + ".", 400);
        // Item type 1 is a folder, 2 a document, 3 a message. An empty password means none, and
        // the link URL is built from the configured portal URL.
        return new CreateSharedLinkResponse(0, createSharedAccess(itemType == 2 ? itemId : null, itemType == 3 ? itemId : null,
                itemType == 1 ? itemId : null, password == null || password.isEmpty() ? null : password, false, false, false, false, 0, expiration, id,
                null, hub.getConfig().getPortalUrl(), con));
    }

    @Override
    public DeleteSharedLinkResponse deleteSharedLink(byte[] cookie, long linkId, Connection con) throws BadRequestException {
        deleteSharedAccess(linkId, getSecSignId(cookie), con);
        return new DeleteSharedLinkResponse(0);
    }

    /**
     * Changes the link's password, expiration (minutes) and whether visitors may upload; an active
     * link's period starts again.
     */
    @Override
    public UpdateSharedLinkResponse updateSharedLink(byte[] cookie, long linkId, int expiration, String password, boolean active,
            boolean allowDownload, boolean allowUpload, Connection con) throws BadRequestException {
        // Active is passed as the reset of the retention period and allowUpload as the write
        // right; allowDownload is not passed on.
        return new UpdateSharedLinkResponse(0, updateSharedAccess(linkId, getSecSignId(cookie), password == null || password.isEmpty() ? null : password,
                active, allowUpload, false, false, 0, expiration, con));
    }

    @Override
    public AcceptFolderInvitationResponse acceptFolderInvitation(byte[] cookie, long invitationId, long folderId, Connection con)
            throws BadRequestException {
        // The folder id picks the invitation, not the invitation id.
        acceptFolderAccess(getSecSignId(cookie), null, null, folderId, con);
        return new AcceptFolderInvitationResponse(0);
    }

    /**
     * Shares the folder with the SecSign ID (everyone for none) with the rights: 1 read, 2 write,
     * 4 delete, 8 share.
     */
    @Override
    public FolderAccessResponse createOrUpdateFolderAccess(byte[] cookie, long folderId, String secSignId, int rights, String email,
            String messageText, int expiration, Long portalId, Connection con) throws BadRequestException {
        // Rights 5 give read and delete. A blank ID shares with everyone.
        setFolderAccess(folderId, secSignId == null || secSignId.isBlank() ? null : secSignId, null, getSecSignId(cookie), null, (rights & 1) != 0,
                (rights & 2) != 0, (rights & 4) != 0, (rights & 8) != 0, null, con);
        return new FolderAccessResponse(0);
    }

    @Override
    public DeleteFolderAccessResponse deleteFolderAccess(byte[] cookie, long folderId, String secSignId, String email, Connection con)
            throws BadRequestException {
        // A blank ID ends the public share.
        removeFolderAccess(getSecSignId(cookie), secSignId == null || secSignId.isBlank() ? null : secSignId, null, folderId, con);
        return new DeleteFolderAccessResponse(0);
    }

    @Override
    public AcceptedFoldersResponse getAcceptedFolders(byte[] cookie, String[] filter, Connection con) throws BadRequestException {
        String id = getSecSignId(cookie);
        // Shares that others gave the ID and that he accepted.
        return new AcceptedFoldersResponse(0, Arrays.stream(getFolderAccesses(id, null, false, true, con))
                .filter(a -> id.equalsIgnoreCase(a.getReceiver()) && Integer.valueOf(1).equals(a.getAcceptState())).toArray(FolderAccess[]::new));
    }

    @Override
    public DonoredFoldersResponse getDonoredFolders(byte[] cookie, String[] filter, Connection con) throws BadRequestException {
        String id = getSecSignId(cookie);
        // Shares the ID gave, public ones excluded by getFolderAccesses.
        return new DonoredFoldersResponse(0, Arrays.stream(getFolderAccesses(id, null, false, true, con))
                .filter(a -> id.equalsIgnoreCase(a.getOwner())).toArray(FolderAccess[]::new));
    }

    @Override
    public InitiateUploadResponse initiateUpload(byte[] cookie, long folderId, String fileName, String mimeType, long fileSize, long creationTime,
            byte[] checksum) throws BadRequestException {
        Transfer upload = new Transfer();
        // The cookie is checked before the arguments, so an unknown client gets 401 before 400.
        upload.owner = getSecSignId(cookie);
        if (fileName == null || fileName.isBlank() || fileSize < 0) throw new BadRequestException("The upload needs a file name and size.", 400);
        // A folder of 0 or less leaves the choice to storeDocuments, which then uses the home
        // folder.
        upload.folderId = folderId > 0 ? folderId : null;
        upload.fileName = fileName;
        upload.size = fileSize;
        upload.checksum = checksum;
        String key = randomKey();
        transfers.put(key, upload);
        return new InitiateUploadResponse(0, key);
    }

    private Transfer transfer(byte[] cookie, String objectKey, boolean upload) throws BadRequestException {
        Transfer transfer = objectKey == null ? null : transfers.get(objectKey);
        // The kind must match: content marks a download, so an upload key cannot be used as a
        // download and the other way round.
        if (transfer == null || (transfer.content == null) != upload) throw new BadRequestException("There is no transfer " + objectKey + ".", 404);
        // Only the ID that began the transfer may continue it.
        if (!transfer.owner.equalsIgnoreCase(getSecSignId(cookie))) throw new BadRequestException("The transfer " + objectKey + " is not yours.", 403);
        return transfer;
    }

    /**
     * Adds the next part (numbered from 1) of the upload.
     */
    @Override
    public UploadDocPartResponse uploadDocPart(byte[] cookie, String objectKey, int partNumber, byte[] data, Connection con) throws BadRequestException {
        Transfer upload = transfer(cookie, objectKey, true);
        // Parts must come in order, one after another: after part 2, only 3 is accepted.
        if (partNumber != upload.parts + 1) throw new BadRequestException("Part " + (upload.parts + 1) + " of the upload is next, not " + partNumber + ".", 400);
        if (data == null) throw new BadRequestException("The part " + partNumber + " has no data.", 400);
        // With an announced size of 10 and 6 bytes received, a part of 5 is refused.
        if (upload.received.size() + data.length > upload.size) throw new BadRequestException("The upload is larger than announced.", 400);
        upload.parts++;
        upload.received.writeBytes(data);
        return new UploadDocPartResponse(0, partNumber, upload.received.size());
    }

    /**
     * Stores the uploaded document once all its bytes came; until then the upload is pending.
     */
    @Override
    public UploadResultResponse completeUpload(byte[] cookie, String objectKey, Connection con) throws BadRequestException {
        Transfer upload = transfer(cookie, objectKey, true);
        // Fewer bytes than announced leaves the upload open and answers pending.
        if (upload.received.size() < upload.size) return new UploadPendingResponse(0);
        // The transfer is removed before storing, so a failed store cannot be completed again with
        // the same key.
        transfers.remove(objectKey);
        return store(upload.owner, upload.folderId, upload.fileName, upload.received.toByteArray(), upload.checksum, con);
    }

    /**
     * Stores the document; a checksum (SHA-256) that is given must be the content's.
     */
    private UploadResultResponse store(String id, Long folderId, String fileName, byte[] data, byte[] checksum, Connection con) throws BadRequestException {
        // An empty or missing checksum skips the check.
        if (checksum != null && checksum.length > 0 && !Arrays.equals(checksum, sha256(data))) {
            throw new BadRequestException("The checksum of " + fileName + " does not match its content.", 400);
        }
        // Stored in the ID's own name, so the folder and quota checks of storeDocuments apply.
        long[] ids = storeDocuments(id, null, null, new UploadedFile[] {new UploadedFile(fileName, data)}, true, folderId, null, null, con);
        return new UploadResultResponse(0, ids[0]);
    }

    @Override
    public UploadResultResponse uploadSmallDoc(byte[] cookie, long folderId, String fileName, String mimeType, byte[] data, long creationTime,
            byte[] checksum, Connection con) throws BadRequestException {
        if (fileName == null || fileName.isBlank() || data == null) throw new BadRequestException("The upload needs a file name and content.", 400);
        return store(getSecSignId(cookie), folderId > 0 ? folderId : null, fileName, data, checksum, con);
    }

    @Override
    public CancelUploadDownloadResponse cancelUploadDownload(byte[] cookie, String objectKey, boolean upload, Connection con) throws BadRequestException {
        transfer(cookie, objectKey, upload);
        // Either kind of transfer can be cancelled, after the owner check.
        transfers.remove(objectKey);
        return new CancelUploadDownloadResponse(0);
    }

    /**
     * Starts the download of the document in parts of the part size (or, for none, in the part count).
     */
    @Override
    public InitiateDownloadResponse initiateDownload(byte[] cookie, long docId, int partCount, int partSize, Connection con) throws BadRequestException {
        Transfer download = new Transfer();
        download.owner = getSecSignId(cookie);
        // Read access to the document is checked as for a download (purpose 13).
        UploadedFile file = getFileContent(docId, download.owner, null, null, 13, null, con);
        download.fileName = file.getFileName();
        download.content = file.getBytes();
        int length = download.content.length;
        // Without a part size the content is cut into the part count, rounding up: 10 bytes in 3
        // parts gives parts of 4. A part count under 1 counts as 1.
        download.partSize = partSize > 0 ? partSize : Math.max(1, (length + Math.max(partCount, 1) - 1) / Math.max(partCount, 1));
        // 10 bytes in parts of 4 makes 3 parts of 4, 4 and 2. An empty document still has one
        // empty part.
        download.parts = Math.max(1, (length + download.partSize - 1) / download.partSize);
        String key = randomKey();
        transfers.put(key, download);
        return new InitiateDownloadResponse(0, key, download.fileName, length, download.parts);
    }

    @Override
    public int getLastPartNumber(String objectKey) throws BadRequestException {
        Transfer download = objectKey == null ? null : transfers.get(objectKey);
        // Any client with the key gets the count; no cookie is checked here.
        if (download == null || download.content == null) throw new BadRequestException("There is no download " + objectKey + ".", 404);
        return download.parts;
    }

    @Override
    public DownloadPartResponse downloadPart(byte[] cookie, String objectKey, int partNumber, Connection con) throws BadRequestException {
        Transfer download = transfer(cookie, objectKey, false);
        if (partNumber < 1 || partNumber > download.parts) throw new BadRequestException("The download has no part " + partNumber + ".", 400);
        // Part n starts at (n - 1) times the part size; the last part may be shorter.
        int from = (partNumber - 1) * download.partSize;
        byte[] part = Arrays.copyOfRange(download.content, from, Math.min(download.content.length, from + download.partSize));
        // The transfer ends with its last part, so an earlier part can be fetched again only until
        // then.
        if (partNumber == download.parts) transfers.remove(objectKey);
        return new DownloadPartResponse(0, partNumber, part);
    }

    @Override
    public DownloadSmallDocResponse downloadSmallDoc(byte[] cookie, long docId, Connection con) throws BadRequestException {
        // The whole content in one response, under the same read check as a download.
        UploadedFile file = getFileContent(docId, getSecSignId(cookie), null, null, 13, null, con);
        return new DownloadSmallDocResponse(0, file.getFileName(), file.getBytes());
    }

    @Override
    public MessageResponse getMessage(byte[] cookie, long messageId, Connection con) throws BadRequestException {
        return new MessageResponse(0, getMessage(getSecSignId(cookie), null, null, messageId, true, null, con));
    }

    @Override
    public UploadResultResponse sendMessage(byte[] cookie, List<String> to, List<String> cc, List<String> bcc, String subject, String text,
            UploadedFile[] attachments, long draftId, long replyToMessageId, Connection con) throws BadRequestException {
        // The lists must not be null. Stored documents are never attached here, and the message is
        // sent with no priority.
        sendMessage(getSecSignId(cookie), to.toArray(new String[0]), cc.toArray(new String[0]), bcc.toArray(new String[0]), subject,
                text == null ? new byte[0] : text.getBytes(java.nio.charset.StandardCharsets.UTF_8), attachments, new long[0], 0,
                replyToMessageId > 0 ? replyToMessageId : null, true, draftId, null, con);
        return new UploadResultResponse(0);
    }

    /**
     * A message whose attachments follow in parts: not offered, the client sends messages whole
     * (part count 0).
     */
    @Override
    public UploadResultResponse sendMultipartMessage(byte[] cookie, List<String> to, List<String> cc, List<String> bcc, String subject,
            String text, UploadedFile[] attachments, long draftId, long replyToMessageId, int partCount, Connection con) throws BadRequestException {
        getSecSignId(cookie);
        // After the cookie check, any multipart message is refused with 400.
        throw new BadRequestException("Messages are sent whole, with the part count 0.", 400);
    }

    @Override
    public DraftListResponse getDraftList(byte[] cookie, Connection con) throws BadRequestException {
        return new DraftListResponse(0, getDrafts(getSecSignId(cookie), con));
    }

    @Override
    public DraftResponse getDraft(byte[] cookie, long draftId, Connection con) throws BadRequestException {
        MessageDraft draft = getDraft(getSecSignId(cookie), draftId, con);
        // A missing or foreign draft gives 404 here, though getDraft itself returns null.
        if (draft == null) throw new BadRequestException("There is no draft " + draftId + ".", 404);
        return new DraftResponse(0, draft);
    }

    /**
     * Stores the draft (a new one for draft id 0), its attachments as documents of the drafts folder.
     */
    @Override
    public StoreDraftResponse storeDraft(byte[] cookie, long draftId, long messageId, List<String> to, List<String> cc, List<String> bcc,
            String subject, String text, UploadedFile[] attachments, Connection con) throws BadRequestException {
        String id = getSecSignId(cookie);
        // The attachments are first stored as documents in the drafts folder, and the draft then
        // refers to their ids.
        long[] fileIds = attachments.length == 0 ? new long[0]
                : storeDocuments(id, null, null, attachments, true, getSpecialFolderId(5L, id, con), null, null, con);
        return new StoreDraftResponse(0, saveDraft(id, draftId, messageId, to.toArray(new String[0]), cc.toArray(new String[0]),
                bcc.toArray(new String[0]), fileIds, subject, text == null ? new byte[0] : text.getBytes(java.nio.charset.StandardCharsets.UTF_8), con));
    }

    @Override
    public DeleteDraftResponse deleteDraft(byte[] cookie, long draftId, Connection con) throws BadRequestException {
        deleteDraft(getSecSignId(cookie), draftId, con);
        return new DeleteDraftResponse(0);
    }

    @Override
    public SendEmailResponse sendEmail(byte[] cookie, String email, String subject, String text, Connection con) throws BadRequestException {
        String id = getSecSignId(cookie);
        // The address must contain '@', or the mail would be treated as going to an ID.
        if (email == null || !email.contains("@")) throw new BadRequestException("No e-mail address was given.", 400);
        sendMail(email, true, id, subject, text);
        return new SendEmailResponse(0);
    }

    @Override
    public ConfirmEmailResponse sendConfirmEmail(byte[] cookie, String email, Connection con) throws BadRequestException {
        sendConfirmationEmail(getSecSignId(cookie), email, con);
        return new ConfirmEmailResponse(0);
    }

    @Override
    public ValidateSecSignIdResponse validateSecSignId(byte[] cookie, String secSignId, Connection con) throws AccountNotFoundException, BadRequestException {
        getSecSignId(cookie);
        try {
            // Any lookup failure answers false rather than an error.
            return new ValidateSecSignIdResponse(0, secSignId != null && accountChecker.isRegistered(secSignId, null, con));
        } catch (AccountNotFoundException e) {
            return new ValidateSecSignIdResponse(0, false);
        }
    }

    @Override
    public FindSecSignIdResponse findSecSignIds(byte[] cookie, String pattern, Connection con) throws BadRequestException {
        // Splits the pattern into words and quoted phrases: tax "annual report" gives tax and
        // "annual report"; matches() drops the quotes when comparing.
        getSecSignId(cookie);
        // the keywords: words and quoted phrases
        ContactEntry[] found = searchProfiles(pattern == null ? null : java.util.regex.Pattern.compile("\"[^\"]*\"|'[^']*'|\\S+")
                .matcher(pattern).results().map(m -> m.group()).toArray(String[]::new), 100, con);
        // At most 100 matches, as their IDs.
        return new FindSecSignIdResponse(0, Arrays.stream(found).map(ContactEntry::getSecSignId).toArray(String[]::new));
    }

    @Override
    public AddressBookResponse getAddressBook(byte[] cookie, Connection con) throws BadRequestException {
        AddressBookEntry[] entries = getAddressBook(getSecSignId(cookie), con);
        return new AddressBookResponse(0, entries == null ? new AddressBookEntry[0] : entries);
    }

    @Override
    public AddressBookEntryResponse createOrUpdateAddressBookEntry(byte[] cookie, String secSignId, String details, Connection con)
            throws BadRequestException {
        String id = getSecSignId(cookie);
        // Deleting first replaces any existing entry, so the new details always take effect.
        deleteAddressBookEntry(secSignId, id, con);
        addAddressBookEntry(id, secSignId, false, details, con);
        return new AddressBookEntryResponse(0);
    }

    @Override
    public DeleteAddressBookEntryResponse deleteAddressBookEntry(byte[] cookie, String secSignId, Connection con) throws BadRequestException {
        deleteAddressBookEntry(secSignId, getSecSignId(cookie), con);
        return new DeleteAddressBookEntryResponse(0);
    }

    /**
     * Replaces the SecSign ID's profile with the details, each {@code name=value} (firstName,
     * middleName, familyName, company, email, city, stateName, zipCode, country, language).
     */
    @Override
    public SecSignIdDetailsResponse updateSecSignIdDetails(byte[] cookie, String[] details, Connection con) throws BadRequestException {
        String id = getSecSignId(cookie);
        ContactEntry contact = new ContactEntry();
        for (String detail : details) {
            int eq = detail.indexOf('=');
            // Taken before the switch; without '=' the key is "" and the detail is refused.
            String value = detail.substring(eq + 1);
            // "city=Bern" sets the city. A detail such as "town=X", or one without '=', fails with
            // 400 before anything is stored.
            switch (eq < 0 ? "" : detail.substring(0, eq)) {
                case "firstName" -> contact.setFirstName(value);
                case "middleName" -> contact.setMiddleName(value);
                case "familyName" -> contact.setFamilyName(value);
                case "company" -> contact.setCompany(value);
                case "email" -> contact.setEmail(value);
                case "city" -> contact.setCity(value);
                case "stateName" -> contact.setStateName(value);
                case "zipCode" -> contact.setZipCode(value);
                case "country" -> contact.setCountry(value);
                case "language" -> contact.setLanguage(value);
                default -> throw new BadRequestException("Unknown detail '" + detail + "'.", 400);
            }
        }
        // Name and address fields not sent are written as empty, replacing the old ones.
        updateProfile(id, contact, con);
        return new SecSignIdDetailsResponse(0);
    }

    /**
     * @return the encryption certificate (DER) of each SecSign ID, empty for none.
     */
    @Override
    public EncryptionCertificatesResponse getEncryptionCertificates(byte[] cookie, String[] secSignIds, Connection con) throws BadRequestException {
        getSecSignId(cookie);
        byte[][] certificates = new byte[secSignIds.length][];
        // One statement serves every ID; each result set is closed before the next query.
        try (java.sql.PreparedStatement stmt = con.prepareStatement("SELECT certificate FROM EncryptionCertificate WHERE secSignId = ?")) {
            for (int i = 0; i < secSignIds.length; i++) {
                // IDs are looked up lower-cased, matching how setEncryptionCertificate stores
                // them.
                stmt.setString(1, secSignIds[i].toLowerCase(Locale.ROOT));
                try (java.sql.ResultSet rs = stmt.executeQuery()) {
                    // An ID without a certificate gets an empty array in its place.
                    certificates[i] = rs.next() ? rs.getBytes(1) : new byte[0];
                }
            }
        } catch (SQLException e) {
            throw new BadRequestException(e.getMessage(), 500, e);
        }
        return new EncryptionCertificatesResponse(0, secSignIds, certificates);
    }

    /**
     * Sets the SecSign ID's encryption certificate (X.509, DER), or removes it for none.
     *
     * @throws BadRequestException 301 for no certificate, 304 for one that is not valid now.
     */
    @Override
    public SetEncryptionCertificateResponse setEncryptionCertificate(byte[] cookie, byte[] certificate, Connection con) throws BadRequestException {
        // Stored lower-cased, so any spelling of the ID finds the certificate.
        String id = getSecSignId(cookie).toLowerCase(Locale.ROOT);
        if (certificate != null) {
            try {
                // Expired or not yet valid gives 304; bytes that do not parse as an X.509
                // certificate give 301.
                SoftSignUnitSession.x509(certificate).checkValidity();
            } catch (java.security.cert.CertificateExpiredException | java.security.cert.CertificateNotYetValidException e) {
                throw new BadRequestException("The certificate is not valid now.", 304, e);
            } catch (java.security.GeneralSecurityException e) {
                throw new BadRequestException("No X.509 certificate was sent.", 301, e);
            }
        }
        try (java.sql.PreparedStatement delete = con.prepareStatement("DELETE FROM EncryptionCertificate WHERE secSignId = ?");
                java.sql.PreparedStatement insert = con.prepareStatement("INSERT INTO EncryptionCertificate (secSignId, certificate) VALUES (?, ?)")) {
            delete.setString(1, id);
            // The old certificate is always deleted first; a null certificate stops there and so
            // removes it.
            delete.executeUpdate();
            if (certificate != null) {
                insert.setString(1, id);
                insert.setBytes(2, certificate);
                insert.executeUpdate();
            }
        } catch (SQLException e) {
            throw new BadRequestException(e.getMessage(), 500, e);
        }
        return new SetEncryptionCertificateResponse(0);
    }

    // ---- the start of the portal: the master key from the starters' shares ----

    /**
     * The decrypted shares that the starters sent by their e-mail addresses, until the master key
     * is complete.
     */
    private final Map<String, byte[]> pooledShares = new LinkedHashMap<>();

    /**
     * The completed key, null until enough shares came. Once set, further shares are ignored.
     */
    private byte[] masterKey;

    /**
     * Pools the starter's decrypted share of the master key, a Shamir share over GF(256): the
     * number of shares needed, the share's x value, then one y byte per key byte. With enough
     * shares the master key is put together; a share that is pooled already counts once.
     *
     * @return how many more starters are needed; 0 when the key has just been completed; -1 when it
     *         was complete already.
     * @throws BadRequestException 400 for a share that does not fit the others.
     */
    public synchronized int poolDecryptedShare(String starter, byte[] share) throws BadRequestException {
        // With the key complete, further calls change nothing and return -1.
        if (masterKey != null) return -1;
        // The share needs the count, an x value and at least one y byte. The count is a signed
        // byte, so only 1 to 127 pass.
        if (share == null || share.length < 3 || share[0] < 1) throw new BadRequestException("The share of " + starter + " is malformed.", 400);
        for (byte[] other : pooledShares.values()) {
            // Shares with another count or length do not belong to the same key and are refused.
            if (other[0] != share[0] || other.length != share.length) throw new BadRequestException("The share of " + starter + " does not fit.", 400);
            // The same share again is not pooled a second time and answers the number still
            // needed.
            if (Arrays.equals(other, share)) return share[0] - pooledShares.size();
            // Two different shares with one x value cannot both be used in the interpolation.
            if (other[1] == share[1]) throw new BadRequestException("The share of " + starter + " repeats an x value.", 400);
        }
        // Starters are kept lower-cased. A starter who sends another share replaces his earlier
        // one, so he still counts once.
        pooledShares.put(starter.toLowerCase(Locale.ROOT), share.clone());
        int needed = share[0] - pooledShares.size();
        if (needed > 0) return needed;
        byte[][] shares = pooledShares.values().toArray(new byte[0][]);
        // The key is as long as a share's y part: a share of 34 bytes gives a 32-byte key.
        byte[] key = new byte[share.length - 2];
        for (int b = 0; b < key.length; b++) {
            int value = 0;
            for (int i = 0; i < shares.length; i++) {
                int xi = shares[i][1] & 0xff, term = shares[i][b + 2] & 0xff;
                // Lagrange interpolation at x = 0: each y is multiplied by the product of xj / (xj
                // - xi), where subtraction in GF(256) is XOR. With shares at x = 1 and x = 2 the
                // factors are 2 / 3 and 1 / 3.
                for (int j = 0; j < shares.length; j++) {
                    if (j == i) continue;
                    int xj = shares[j][1] & 0xff;
                    // The x values differ, so xj ^ xi is never 0 and its inverse exists.
                    term = gfMul(term, gfMul(xj, gfInverse(xj ^ xi)));
                }
                value ^= term;
            }
            key[b] = (byte) value;
        }
        masterKey = key;
        // The shares are dropped once the key is built.
        pooledShares.clear();
        Log.info("The master key of the portal is complete");
        return 0;
    }

    private static int gfMul(int a, int b) {
        int product = 0;
        for (; b != 0; b >>= 1) {
            // Shift-and-add multiplication: each set bit of b adds (XORs) the current a.
            if ((b & 1) != 0) product ^= a;
            // When a's top bit shifts out, XOR with 0x11b brings it back into 8 bits: 0x80 times 2
            // gives 0x1b.
            a = (a << 1) ^ ((a & 0x80) != 0 ? 0x11b : 0);
        }
        return product & 0xff;
    }

    private static int gfInverse(int a) {
        int result = 1;
        // In GF(256), a to the 255th is 1 for any a that is not zero, so a to the 254th is its
        // inverse; 0 gives 0.
        for (int i = 0; i < 254; i++) result = gfMul(result, a);
        return result;
    }

    // ---- data access ----

    private static String randomKey() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        // 16 bytes in lower-case hex, 32 characters.
        return HexFormat.of().formatHex(bytes);
    }

    @SuppressWarnings("unchecked")
    private static <T extends BusinessObject> BusinessLogic<T> dao(Class<T> type) {
        return new BusinessLogic<>(type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends BusinessObject> List<T> find(T pattern, Connection con) throws BadRequestException {
        try {
            return dao((Class<T>) pattern.getClass()).findByPattern(pattern, con);
        } catch (SQLException e) {
            // Every SQL failure becomes a 500 with its message and cause.
            throw new BadRequestException(e.getMessage(), 500, e);
        }
    }

    private static <T extends BusinessObject> T first(T pattern, Connection con) throws BadRequestException {
        List<T> found = find(pattern, con);
        // The first row in whatever order the DAO returns them; null for none.
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T extends BusinessObject> T findById(Class<T> type, Long id, Connection con) throws BadRequestException {
        // A null id gives null without a query.
        if (id == null) return null;
        T pattern = dao(type).newInstance();
        pattern.setId(id);
        return first(pattern, con);
    }

    @SuppressWarnings("unchecked")
    private static <T extends BusinessObject> void insert(T bo, Connection con) throws BadRequestException {
        try {
            // The insert fills in the id of the object, which callers read right after it.
            dao((Class<T>) bo.getClass()).insert(bo, con);
        } catch (SQLException | JobException | ScheduleException e) {
            throw new BadRequestException(e.getMessage(), 500, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends BusinessObject> void update(T values, T where, Connection con) throws BadRequestException {
        try {
            dao((Class<T>) values.getClass()).update(values, where, con);
        } catch (SQLException | JobException | ScheduleException e) {
            throw new BadRequestException(e.getMessage(), 500, e);
        }
    }

    private static <T extends BusinessObject> void updateById(T values, long id, Connection con) throws BadRequestException {
        // The where object carries only the id, so exactly that row is updated.
        T where = dao(typeOf(values)).newInstance();
        where.setId(id);
        update(values, where, con);
    }

    @SuppressWarnings("unchecked")
    private static <T extends BusinessObject> Class<T> typeOf(T bo) {
        return (Class<T>) bo.getClass();
    }

    @SuppressWarnings("unchecked")
    private static <T extends BusinessObject> void delete(T where, Connection con) throws BadRequestException {
        try {
            // Every row matching the set attributes is deleted: a GroupMember with only its group
            // id removes all members of the group.
            dao((Class<T>) where.getClass()).deleteByPattern(where, con);
        } catch (SQLException e) {
            throw new BadRequestException(e.getMessage(), 500, e);
        }
    }
}
