/*
 * Runs the portal end to end over real HTTP. One ServerStart with two in-memory H2 databases, a
 * MobileApp server that answers authentication sessions and a GreenMail SMTP server are started
 * once before all tests and stopped after them. Each test drives one or more Browser objects, each
 * with its own cookie jar, so one user's session cookies are not sent with another's requests. A
 * Browser logs in when it is constructed, then posts form-encoded AJAX or page requests and
 * multipart uploads. find pulls ids out of the answers so later requests can name the created
 * folders, documents, messages and links. All tests share one server and its databases, so data
 * written by one test stays visible to the others.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import stubs.secsignid.MobileApp;
import welroren.secsignerext.*;

/**
 * The AJAX portal through real HTTP requests to the started server: log-in confirmed by the mobile
 * app stand-in, then the jobs of each group. Users: admin (created by the start), bob and eve.
 */
class PortalAjaxTest {

    /**
     * Shared by all tests; start fills it, and the tests read its portal port and its two
     * databases.
     */
    private static ServerStart server;

    /**
     * Answers the portal's authentication sessions; one test switches its answer with setAnswer
     * and puts "accept" back afterwards.
     */
    private static MobileApp mobile;

    /**
     * Receives the portal's outgoing mail on the port written into mail.smtp.port; the shared-link
     * test waits on it.
     */
    private static GreenMail mail;

    @BeforeAll
    static void start() throws Exception {
        // The port passed is 0 and the URL below uses getPort, so the port actually in use is read
        // back rather than fixed; the answer "accept" lets log-ins be confirmed.
        mobile = new MobileApp(0, "accept");
        // Port 0 lets GreenMail bind a free port; getSmtp().getPort() reads it back for the server
        // settings.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        mail.start();
        Properties settings = new Properties();
        // DB_CLOSE_DELAY=-1 keeps a named in-memory H2 database alive after its last connection
        // closes, so its data stays for the whole run and the tests can open their own connections
        // to the database the server uses.
        settings.setProperty("database.main.url", "jdbc:h2:mem:ajax-main;DB_CLOSE_DELAY=-1");
        settings.setProperty("database.portaldb.url", "jdbc:h2:mem:ajax-portal;DB_CLOSE_DELAY=-1");
        // Port 0 lets the portal bind a free port; every request reads it back through
        // server.portal.getLocalPort().
        settings.setProperty("portal.http.port", "0");
        settings.setProperty("admin.password", "secret");
        settings.setProperty("secsignid.mobile.url", "http://127.0.0.1:" + mobile.getPort() + "/");
        settings.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        // Small enough that the 200-byte upload in foldersAndDocumentsAndTheirAccess is refused.
        settings.setProperty("portal.quotaBytes", "100");
        // The server is started before bob and eve are added, so their rows go into the database
        // the running server reads.
        server = new ServerStart(settings);
        server.start();
        // Releasing in finally returns the connection to server.mainDatabase even if a createUser
        // call throws.
        Connection con = server.mainDatabase.getConnection();
        try {
            ServerStart.createUser(con, 1L, 2L, "bob", "pw", BaseRestResource.USER);
            ServerStart.createUser(con, 1L, 3L, "eve", "pw", BaseRestResource.USER);
        } finally {
            server.mainDatabase.release(con);
        }
    }

    @AfterAll
    static void stop() {
        // Stops the portal first, then the mobile-app and mail servers it talks to.
        server.stop();
        mobile.stop();
        mail.stop();
    }

    /**
     * A browser of one user, with its cookies.
     */
    static class Browser {
        /**
         * Each Browser gets its own HttpClient and CookieManager, so the session cookie of its
         * log-in goes with each later request of this browser and with no other browser's.
         */
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        final String id;

        /**
         * Null until a test sets it; send then adds it as the Referer header to each page and AJAX
         * request, while upload and uploadKey do not add it.
         */
        String referer;

        Browser(String id) throws Exception {
            // Expects state 3, the state reached while the MobileApp answers "accept"; the denied
            // log-in in the first test passes 2.
            this(id, 3);
        }

        /**
         * Logs in; the mobile app answers the authentication session with the state.
         */
        Browser(String id, int state) throws Exception {
            this.id = id;
            // The log-in page goes without the automatic secsignid and t pair, the ID being an
            // ordinary parameter; the AJAX state check then goes out through the same cookie jar
            // and must report the same state as the page.
            assertTrue(page("reqLogin", "secsignid", id).contains("<p id=\"authsession\">" + state + "</p>"));
            assertEquals("{\"authsessionstate\":" + state + "}", ajax("reqCheckAuthState"));
        }

        /**
         * @return the JSON answer of the AJAX request with the parameters (name, value, ...), sent
         *         with the SecSign ID and a time stamp.
         */
        String ajax(String request, String... params) throws Exception {
            return send("/portal/ajax", request, params, true).body();
        }

        String page(String request, String... params) throws Exception {
            // Page requests carry no automatic secsignid and t, so a page call passes the ID
            // itself when it needs one, as the log-in does.
            return send("/portal", request, params, false).body();
        }

        /**
         * HttpClient.send does not throw on an error status, so refusals reach the callers as a
         * body or status code, which the tests check.
         */
        HttpResponse<String> send(String path, String request, String[] params, boolean withId) throws Exception {
            // An empty request sends only x=1, without the ID even when withId is true; that is
            // how the page at "/" is fetched. Otherwise, for id bob with withId, the body starts
            // request=reqGetFolderList&secsignid=bob&t=1. request and id are not URL-encoded, so
            // they must be plain tokens.
            StringBuilder form = new StringBuilder(request.isEmpty() ? "x=1" : "request=" + request + (withId ? "&secsignid=" + id + "&t=1" : ""));
            // Parameters come in name/value pairs and only the values are URL-encoded; an odd
            // count fails with an index error at params[i + 1]. For example ("name", "Work",
            // "folderid", "0") appends &name=Work&folderid=0.
            for (int i = 0; i < params.length; i += 2) form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.portal.getLocalPort() + path));
            // Set only by the link-session test, which sends its AJAX requests with the link page
            // as the Referer.
            if (referer != null) builder.header("Referer", referer);
            return http.send(builder.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
        }

        /**
         * Uploads a file into the folder.
         */
        String upload(long folderId, String name, String content) throws Exception {
            return upload("/portal/ajax", folderId, name, content).body();
        }

        /**
         * Uploads a file into the folder with the fields (name, value, ...; by default those of reqUploadDocument).
         */
        HttpResponse<String> upload(String path, long folderId, String name, String content, String... fields) throws Exception {
            StringBuilder body = new StringBuilder();
            // Given fields replace the default ones entirely, so a caller passing fields must
            // include request itself; the extern uploads pass secret and encr in place of
            // secsignid.
            String[] all = fields.length > 0 ? fields : new String[] {"request", "reqUploadDocument", "secsignid", id};
            // Each field becomes its own part under boundary b; names and values go in raw, so
            // none may contain a line starting with --b.
            for (int i = 0; i < all.length; i += 2) body.append("--b\r\nContent-Disposition: form-data; name=\"" + all[i] + "\"\r\n\r\n" + all[i + 1] + "\r\n");
            // folderid and t=1 are added after the fields in every case, then the file as part
            // userfile1 with the given filename and no Content-Type of its own, then the closing
            // --b-- line.
            body.append("--b\r\nContent-Disposition: form-data; name=\"folderid\"\r\n\r\n" + folderId + "\r\n--b\r\nContent-Disposition: form-data; name=\"t\"\r\n\r\n1\r\n"
                    + "--b\r\nContent-Disposition: form-data; name=\"userfile1\"; filename=\"" + name + "\"\r\n\r\n" + content + "\r\n--b--\r\n");
            // BodyPublishers.ofString encodes the body as UTF-8; X-Requested-With goes with every
            // upload from this method, including those to the page's post_fileupload form.
            return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.portal.getLocalPort() + path)).header("X-Requested-With", "XMLHttpRequest")
                    .header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
        }

        long folder(String name) throws Exception {
            // Creates the folder at the top level (parent folderid 0) and returns the first
            // "folderid":<digits> of the answer; a folder below another is made with
            // reqCreateFolder directly, as the link-session test does.
            return Long.parseLong(find("\"folderid\":(\\d+)", ajax("reqCreateFolder", "name", name, "folderid", "0")));
        }
    }

    static String find(String regex, String text) {
        // Returns group 1 of the first match only; when nothing matches, the assertion fails with
        // the regex and the whole text, so the failing answer shows in the report.
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex + " in " + text);
        return m.group(1);
    }

    @Test
    void logInIsConfirmedOnTheMobileAppAndRequestsNeedTheSession() throws Exception {
        Browser admin = new Browser("admin");
        // After the log-in, the admin's folder list includes its Inbox, listed with sender admin.
        assertTrue(admin.ajax("reqGetFolderList").contains("name:Inbox;isdel:false;type:2;sender:admin;"));
        // A fresh client without cookies: the secsignid in the query string alone does not get the
        // list, and the answer carries 1000013.
        HttpClient anonymous = HttpClient.newHttpClient();
        String refused = anonymous.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.portal.getLocalPort() + "/portal/ajax?request=reqGetFolderList&secsignid=admin&t=1")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(refused.contains("1000013"), refused);
        // an unknown SecSign ID gets the page message, no session; a denied log-in keeps no session
        assertTrue(admin.send("/portal", "reqLogin", new String[] {"secsignid", "nobody"}, false).body().contains("50000001: nobody"));
        // mobile is shared by all tests, so the finally below puts "accept" back even if an
        // assertion fails; without it, later log-ins in other tests would get the "deny" answer.
        mobile.setAnswer("deny");
        try {
            // With the answer "deny" the log-in reaches state 2, and the next AJAX request from
            // the same browser gets the same 1000013 as the anonymous one.
            Browser eve = new Browser("eve", 2);
            assertTrue(eve.ajax("reqGetFolderList").contains("1000013"));
        } finally {
            mobile.setAnswer("accept");
        }
    }

    @Test
    void foldersAndDocumentsAndTheirAccess() throws Exception {
        Browser bob = new Browser("bob");
        long work = bob.folder("Work");
        // The upload answer lists the new id with a trailing comma; it is checked only after the
        // listing has given the id.
        String uploaded = bob.upload(work, "a.txt", "hello");
        String data = bob.ajax("reqGetFolderDataAsList", "folderid", String.valueOf(work));
        // Listings write document ids as 201_<number>; the regex keeps only the number, so it can
        // be combined with the prefix again below.
        String docId = find("id:201_(\\d+);folderid:" + work + ";name:a.txt;", data);
        assertEquals("{\"fileids\":\"201_" + docId + ",\"}", uploaded);
        // a qualified signature answers the id of its new document
        String sigId = find("201_(\\d+)", bob.ajax("reqUploadQualSig", "folderid", String.valueOf(work), "name", "q", "Signature", "MIIB"));
        assertTrue(bob.ajax("reqGetFolderDataAsList", "folderid", String.valueOf(work)).contains("id:201_" + sigId + ";folderid:" + work + ";name:q.pkcs7;"));
        // The download sets a cookie named after the file id and the tsp value: file 201_5 with
        // tsp 7 gives 201_5_7=ready.
        HttpResponse<String> download = bob.send("/portal", "reqDownloadDocument", new String[] {"fileid", "201_" + docId, "tsp", "7"}, true);
        assertEquals("hello", download.body());
        assertTrue(download.headers().allValues("Set-Cookie").contains("201_" + docId + "_7=ready; Path=/"));
        // the portal page's upload form: a redirect to the page, which tells of the upload
        HttpResponse<String> form = bob.upload("/portal/post_fileupload", work, "c.txt", "form");
        assertEquals(303, form.statusCode());
        assertEquals("/", form.headers().firstValue("Location").orElse(null));
        String page = bob.send("/", "", new String[0], false).body();
        assertTrue(page.contains("<p class=\"message\">File was uploaded successfully</p>"), page);
        // the quota (100 bytes) refuses a larger upload
        assertTrue(bob.upload(work, "big.txt", "x".repeat(200)).contains("quota"));
        // another user neither sees nor changes the folder, until it is shared with him and he accepts
        Browser eve = new Browser("eve");
        // Until the share is accepted eve gets 403 for bob's folder; the invitation alone, counted
        // as 1, does not open it.
        assertTrue(eve.ajax("reqGetFolderDataAsList", "folderid", String.valueOf(work)).contains("\"errorcode\":403"));
        assertEquals("{}", bob.ajax("reqCreateAndUpdateFolderAccess", "folderid", String.valueOf(work), "receiver", "eve", "canread", "true",
                "canwrite", "false", "candelete", "false", "canshare", "false", "ispublic", "false"));
        assertEquals("{\"data\":\"1\"}", eve.ajax("reqNumberOfInvitations"));
        assertTrue(eve.ajax("reqGetFolderDataAsList", "folderid", String.valueOf(work)).contains("\"errorcode\":403"));
        eve.ajax("reqSetSharedFolderStatus", "folderid", String.valueOf(work), "invstate", "accepted", "ispublic", "false");
        // Accepting the invitation opens the folder for reading; canwrite was false, so renaming
        // bob's document is still refused with 403.
        assertTrue(eve.ajax("reqGetFolderDataAsList", "folderid", String.valueOf(work)).contains("name:a.txt"));
        assertTrue(eve.ajax("reqRenameDocument", "fileid", "201_" + docId, "name", "b.txt").contains("\"errorcode\":403"));
        // a public folder: who accepted it loses the access when it is withdrawn
        long open = bob.folder("Open");
        // An empty receiver with ispublic true shares the folder publicly rather than with one
        // user; eve still has to accept it before she can list it.
        bob.ajax("reqCreateAndUpdateFolderAccess", "folderid", String.valueOf(open), "receiver", "", "canread", "true", "canwrite", "false",
                "candelete", "false", "canshare", "false", "ispublic", "true");
        eve.ajax("reqSetSharedFolderStatus", "folderid", String.valueOf(open), "invstate", "accepted", "ispublic", "true");
        assertTrue(eve.ajax("reqGetFolderDataAsList", "folderid", String.valueOf(open)).contains("name:Open;"));
        // Withdrawing the public share with the same empty receiver also ends the access of eve,
        // who had accepted it.
        assertEquals("{}", bob.ajax("reqDeleteSharedFolder", "folderid", String.valueOf(open), "receiver", "", "ispublic", "true"));
        assertTrue(eve.ajax("reqGetFolderDataAsList", "folderid", String.valueOf(open)).contains("\"errorcode\":403"));
        // to the trash and back
        bob.ajax("reqDeleteDocument", "fileid", "201_" + docId, "markasdeleted", "true");
        assertTrue(bob.ajax("reqGetDeletedItemsAsList").contains("id:201_" + docId + ";folderid:" + work + ";name:a.txt;type:201;label:null;"));
        bob.ajax("reqRestoreDocument", "fileid", "201_" + docId, "parentfolderid", String.valueOf(work));
        assertTrue(bob.ajax("reqGetFolderDataAsList", "folderid", String.valueOf(work)).contains("name:a.txt;type:201;label:null;lm:"));
    }

    @Test
    void messagesGoToTheReceiversInbox() throws Exception {
        Browser admin = new Browser("admin");
        Browser bob = new Browser("bob");
        // Every field of the send request is passed, empty ones as empty strings; a successful
        // send answers {}.
        assertEquals("{}", admin.ajax("reqSendMessage", "to", "bob", "cc", "", "bcc", "", "subject", "Hi", "textnote", "Hello; Bob", "msgid", "", "draftid", "", "fileid", ""));
        // The receiver's unread count is 1 here and goes back to 0 once reqGetMessage has read the
        // message.
        assertEquals("{\"data\":\"1\"}", bob.ajax("reqGetNumberOfUnreadMsg"));
        // Bob's Inbox id comes from his folder list, since message listings are requested by
        // folder id.
        long inbox = Long.parseLong(find("id:(\\d+);pid:0;sort:null;order:null;name:Inbox", bob.ajax("reqGetFolderList")));
        String msgId = find("id:200_(\\d+);msgpid:200_0;folderid:" + inbox + ";type:200;sender:admin;label:null;isread:false;isdel:false;to:bob;",
                bob.ajax("reqGetFolderDataAsList", "folderid", String.valueOf(inbox)));
        // The semicolon comes back as %3B, since ';' separates the fields of the key:value
        // answers.
        assertTrue(bob.ajax("reqGetMessage", "msgid", "200_" + msgId).contains("\"message\":\"Hello%3B Bob\""));
        assertEquals("{\"data\":\"0\"}", bob.ajax("reqGetNumberOfUnreadMsg"));
        // a receiver without SecSign ID is refused, the message not stored
        assertTrue(admin.ajax("reqSendMessage", "to", "nobody", "cc", "", "bcc", "", "subject", "x", "textnote", "", "msgid", "", "draftid", "", "fileid", "").contains("\"errorcode\":404"));
        assertTrue(admin.ajax("reqGetMessage", "msgid", "200_" + msgId).contains("\"errorcode\":403"));
        // an attachment follows its message into the trash and back
        String att = find("201_(\\d+)", admin.upload(0, "att.txt", "att"));
        admin.ajax("reqSendMessage", "to", "bob", "cc", "", "bcc", "", "subject", "File", "textnote", "", "msgid", "", "draftid", "", "fileid", "201_" + att);
        // [^\"]* skips the other fields of the same entry up to the subject, so only the message
        // with subject File matches.
        String withFile = find("id:200_(\\d+);[^\"]*;subject:File;", bob.ajax("reqGetFolderDataAsList", "folderid", String.valueOf(inbox)));
        // deleteattach true takes the attachment into the trash with its message; restoring the
        // message takes it out again.
        bob.ajax("reqDeleteMessage", "msgid", "200_" + withFile, "markasdeleted", "true", "deleteattach", "true");
        assertTrue(bob.ajax("reqGetDeletedItemsAsList").contains("name:att.txt;"));
        bob.ajax("reqRestoreMessage", "msgid", "200_" + withFile, "parentfolderid", String.valueOf(inbox));
        assertFalse(bob.ajax("reqGetDeletedItemsAsList").contains("name:att.txt;"));
        // deleting a message leaves the drafts, whose ids are no message's
        long draft = 0;
        // Drafts are saved until the last one's number is at least the message's number; with ids
        // counting up by one it ends equal, e.g. message 200_5 and draft 202_5, and the check
        // below shows that deleting the message keeps that draft.
        while (draft < Long.parseLong(msgId)) draft = Long.parseLong(find("202_(\\d+)", bob.ajax("reqSaveDraft", "draftid", "", "msgid", "", "subject", "d",
                "textnote", "", "fileid", "", "to", "", "cc", "", "bcc", "")));
        // Unlike the deletes above, this one passes markasdeleted false.
        assertEquals("{}", bob.ajax("reqDeleteMessage", "msgid", "200_" + msgId, "markasdeleted", "false", "deleteattach", "false"));
        assertTrue(bob.ajax("reqGetDraftList").contains("id:202_" + draft + ";"));
    }

    @Test
    void contactsGroupsDraftsNotesAndSoftkeys() throws Exception {
        Browser admin = new Browser("admin");
        // Adding a contact answers the contact's entry; an ID no user has gets 404.
        assertTrue(admin.ajax("reqAddContact", "receiver", "bob").contains("id:bob;type:301;"));
        assertTrue(admin.ajax("reqAddContact", "receiver", "nobody").contains("\"errorcode\":404"));
        String contacts = admin.ajax("reqGetContactList");
        // The list also holds the admin's own entry, with email_verified false.
        assertTrue(contacts.contains("id:admin;type:301;") && contacts.contains("email_verified:false;") && contacts.contains("id:bob;type:301;"), contacts);
        // Members are given comma-separated with a space; the list shows them as bob,eve.
        assertTrue(admin.ajax("reqCreateGroup", "grpname", "Team", "grpmembers", "bob, eve").contains("\"grpid\":\"302_"));
        assertTrue(admin.ajax("reqGetGroupList").contains("name:Team;members:bob,eve;type:302;"));
        Browser bob = new Browser("bob");
        // bob, a member but not the creator of Team, is refused with 403 when removing eve, and
        // the next check shows the group unchanged.
        assertTrue(bob.ajax("reqDeleteGroupMembers", "grpid", find("id:(302_\\d+);name:Team", admin.ajax("reqGetGroupList")), "grpmembers", "eve").contains("\"errorcode\":403"));
        assertTrue(admin.ajax("reqGetGroupList").contains("name:Team;members:bob,eve;type:302;"));
        // profile search: words and quoted phrases of the visible fields; no match for empty fields
        for (Browser user : new Browser[] {bob, new Browser("eve")}) {
            user.ajax("reqUpdateProfile", "firstname", "", "middlename", "", "familyname", "Smith", "company", user == bob ? "ACME Corp" : "Corp ACME",
                    "email", "", "city", "", "statename", "", "country", "", "zipcode", "", "firstname_visibility", "true", "middlename_visibility", "true",
                    "familyname_visibility", "true", "company_visibility", "true", "email_visibility", "true", "city_visibility", "true",
                    "statename_visibility", "true", "country_visibility", "true", "zipcode_visibility", "true");
        }
        // The quoted phrase must appear in that order, so it matches bob's ACME Corp but not eve's
        // Corp ACME, while Smith matches both.
        String found = admin.ajax("reqSearchProfile", "keywords", "\"ACME Corp\" Smith");
        assertTrue(found.contains("id:bob;") && !found.contains("id:eve;"), found);
        // The keyword null finds nobody, although most profile fields were saved empty.
        assertEquals("{\"entry\":[]}", admin.ajax("reqSearchProfile", "keywords", "null"));
        String draftId = find("\"draftid\":\"202_(\\d+)\"", admin.ajax("reqSaveDraft", "draftid", "", "msgid", "", "subject", "Later", "textnote", "text",
                "fileid", "", "to", "bob", "cc", "", "bcc", "eve"));
        String drafts = admin.ajax("reqGetDraftList");
        // A draft not tied to a message is listed with msgid 200_0, and its to, cc and bcc come
        // back as saved.
        assertTrue(drafts.contains("id:202_" + draftId + ";draftid:202_" + draftId + ";msgid:200_0;") && drafts.contains("subject:Later;to:bob;cc:;bcc:eve;"), drafts);
        long folder = admin.folder("Notes");
        assertTrue(admin.ajax("reqCreateNote", "folderid", String.valueOf(folder), "textnote", "first").contains("sender:admin;"));
        // The note's creator sees it as already read.
        assertTrue(admin.ajax("reqGetNoteList", "folderid", String.valueOf(folder), "allversions", "false").contains("isread:true;note:first"));
    }

    /**
     * @return a PKCS#12 file of a new RSA key and its self-signed certificate (CN) under the password.
     */
    static byte[] pkcs12(String cn, String password) throws Exception {
        // The key is 1024-bit RSA; the certificate is signed with its own key, so issuer and
        // subject are the same CN.
        var generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        var pair = generator.generateKeyPair();
        var name = new org.bouncycastle.asn1.x500.X500Name("CN=" + cn);
        // Serial 1, valid from now for 86400000 ms, that is 24 hours; store wraps key and
        // certificate under the password, which the root key below passes as null.
        return SoftSignUnitSession.store(pair.getPrivate(), new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(
                new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(name, java.math.BigInteger.ONE, new java.util.Date(),
                        new java.util.Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
                        .build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()))), password);
    }

    /**
     * Uploads soft-key files (name, content, ...) with the password (request 6056, five fields).
     */
    static String uploadKey(Browser browser, String password, Object... files) throws Exception {
        // The body is built as bytes, since key and certificate files are binary and could not go
        // through a String as in upload.
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        // Five name/value pairs: request, secsignid, t, uploadid and the password pwd.
        String[] fields = {"request", "reqUploadCertificate", "secsignid", browser.id, "t", "1", "uploadid", "1", "pwd", password};
        for (int i = 0; i < fields.length; i += 2) {
            body.writeBytes(("--softkey\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // files alternates names and byte[] contents; content that is not a byte[] fails the cast.
        // Each file is its own part named userfile, so a key and its certificate can go in one
        // request.
        for (int i = 0; i < files.length; i += 2) {
            body.writeBytes(("--softkey\r\nContent-Disposition: form-data; name=\"userfile\"; filename=\"" + files[i] + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.writeBytes((byte[]) files[i + 1]);
            body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.writeBytes("--softkey--\r\n".getBytes(StandardCharsets.UTF_8));
        // Sent through the browser's client, so its session cookie goes along; unlike upload, no
        // X-Requested-With header is added.
        return browser.http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.portal.getLocalPort() + "/portal/ajax"))
                .header("Content-Type", "multipart/form-data; boundary=softkey").POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void softkeysAreUploadedCreatedListedAndDeletedAndSignTheOwnersDocuments() throws Exception {
        Connection con = server.mainDatabase.getConnection();
        try {
            // carol is made in this test, and the 404 below shows she starts without a soft key.
            ServerStart.createUser(con, 1L, 4L, "carol", "pw", BaseRestResource.USER);
            // A root key is stored for org 1 and made active for server 1; the certificate eve
            // creates later names Portal Root as its issuer.
            welroren.secpki.bo.SoftSignUnit root = new welroren.secpki.bo.SoftSignUnit();
            root.setOrgId(1L);
            root.setKeyStore(pkcs12("Portal Root", null));
            DaoFactory.get(SoftSignUnitRepository.class).insert(root, con);
            // Uses the id that the insert left in root.
            con.createStatement().execute("INSERT INTO ActiveSoftSign (serverId, signUnitId) VALUES (1, " + root.getId() + ")");
        } finally {
            server.mainDatabase.release(con);
        }
        Browser carol = new Browser("carol");
        long folder = carol.folder("Contracts");
        carol.upload(folder, "c.txt", "contract");
        String docId = find("id:201_(\\d+);folderid:" + folder + ";name:c.txt;", carol.ajax("reqGetFolderDataAsList", "folderid", String.valueOf(folder)));
        // Before carol has a key, signing answers 404.
        assertTrue(carol.ajax("reqSignDocument", "fileid", docId).contains("\"errorcode\":404"), "no soft key");
        byte[] p12 = pkcs12("Carol", "pw");
        var key = SoftSignUnitSession.load(p12, "pw");
        // A wrong password for the PKCS#12 file gives 500; so does a PKCS#8 key sent with the
        // certificate of a different key.
        assertTrue(uploadKey(carol, "wrong", "k.p12", p12).contains("\"errorcode\":500"));
        assertTrue(uploadKey(carol, "pw", "k.pkcs8", SoftSignUnitSession.load(pkcs12("Other", "x"), "x").getPrivateKey().getEncoded(),
                "c.der", key.getCertificate().getEncoded()).contains("\"errorcode\":500"), "a key of another certificate");
        // With the right password the key is stored; the contact list then shows its certificate
        // names, commas written as %2C, the issuer equal to the name since the certificate is
        // self-signed.
        assertEquals("{}", uploadKey(carol, "pw", "k.p12", p12));
        assertTrue(carol.ajax("reqGetContactList").contains("ssudescr:Name=Carol%2C Issuer=Carol%2C"));
        // a detached CMS signature beside the document
        String sigId = find("\"fileids\":\"201_(\\d+),\"", carol.ajax("reqSignDocument", "fileid", docId));
        assertTrue(carol.ajax("reqGetFolderDataAsList", "folderid", String.valueOf(folder)).contains("id:201_" + sigId + ";folderid:" + folder + ";name:c.txt.p7s;"));
        Connection portal = server.portalDatabase.getConnection();
        try {
            // Reads the signature bytes and carol's certificate row straight from the portal
            // database; rs is used up to the end of the try, so the connection is released only
            // after its last use.
            var rs = portal.createStatement().executeQuery("SELECT d.content, k.id FROM SdeDocument d, UserCertificate k WHERE d.id = " + sigId + " AND k.secSignId = 'carol'");
            assertTrue(rs.next());
            // The signature is detached: the document's bytes are supplied separately, and the
            // first signer info must verify with carol's uploaded certificate.
            assertTrue(new org.bouncycastle.cms.CMSSignedData(new org.bouncycastle.cms.CMSProcessableByteArray("contract".getBytes()), rs.getBytes(1))
                    .getSignerInfos().iterator().next().verify(new org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder()
                            .build((java.security.cert.X509Certificate) key.getCertificate())));
            // eve's key from the server's CA signs only her own documents and deletes only her own key
            Browser eve = new Browser("eve");
            // reqCreateCertificate gives eve a key issued by the Portal Root key stored above; it
            // signs none of carol's documents (403), and deleting carol's key answers her 404.
            assertEquals("{}", eve.ajax("reqCreateCertificate"));
            assertTrue(eve.ajax("reqGetContactList").contains("ssudescr:Name=eve%2C Issuer=Portal Root%2C"));
            assertTrue(eve.ajax("reqSignDocument", "fileid", docId).contains("\"errorcode\":403"));
            assertTrue(eve.ajax("reqDeleteCertificate", "id", rs.getString(2)).contains("\"errorcode\":404"));
            // Only carol's own delete succeeds, and afterwards her contact list shows no key
            // description.
            assertEquals("{}", carol.ajax("reqDeleteCertificate", "id", rs.getString(2)));
        } finally {
            server.portalDatabase.release(portal);
        }
        assertFalse(carol.ajax("reqGetContactList").contains("ssudescr"));
    }

    @Test
    void sharedLinksWithPasswordAndMail() throws Exception {
        Browser bob = new Browser("bob");
        long folder = bob.folder("Shared");
        bob.upload(folder, "s.txt", "shared");
        String docId = find("id:201_(\\d+);folderid:" + folder + ";name:s.txt;", bob.ajax("reqGetFolderDataAsList", "folderid", String.valueOf(folder)));
        // A link to one file with password pw1 and retention 240; the answer holds the link's
        // secret and its url.
        String link = bob.ajax("reqCreateSharedAccessLink", "pwd", "pw1", "sharedaccesslnkid", "", "secret", "", "retentionperiod", "240",
                "canwrite", "false", "fileid", "201_" + docId);
        String secret = find("\"secret\":\"(\\w+)\"", link);
        Browser visitor = new Browser("eve");
        // Opened without pwd the page shows a password field; a wrong pwd answers 1070007.
        assertTrue(visitor.send("/portal", "viewsharedcontent", new String[] {"secret", secret}, false).body().contains("name=\"pwd\""));
        assertTrue(visitor.send("/portal", "viewsharedcontent", new String[] {"secret", secret, "pwd", "wrong"}, false).body().contains("1070007"));
        String content = visitor.send("/portal", "viewsharedcontent", new String[] {"secret", secret, "pwd", "pw1"}, false).body();
        assertTrue(content.contains(">s.txt</a>"), content);
        // The file itself is fetched with the password passed as encr, together with the resource
        // id and type 201.
        assertEquals("shared", visitor.send("/portal", "viewsharedcontent", new String[] {"secret", secret, "encr", "pw1", "resourceid", docId,
                "resourcetype", "201"}, false).body());
        // The link's url goes out by mail; waitForIncomingEmail waits up to 5000 ms for one
        // message, whose body must contain the secret.
        assertEquals("{}", bob.ajax("reqSendSharedAccessLink", "mailsharedaccess", "friend@example.org", "subject", "", "textnote", "",
                "name", "s.txt", "sharedaccesslink", find("\"url\":\"([^\"]+)\"", link)));
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains(secret));
    }

    @Test
    void aLinkSessionServesOnlyItsLinkWithItsRights() throws Exception {
        Browser bob = new Browser("bob");
        // Linked holds Below, Next and the file l.txt, and Below holds Deep; Own stays outside the
        // links.
        long linked = bob.folder("Linked"), own = bob.folder("Own");
        long below = Long.parseLong(find("\"folderid\":(\\d+)", bob.ajax("reqCreateFolder", "name", "Below", "folderid", String.valueOf(linked))));
        bob.ajax("reqCreateFolder", "name", "Deep", "folderid", String.valueOf(below));
        bob.ajax("reqCreateFolder", "name", "Next", "folderid", String.valueOf(linked));
        bob.upload(linked, "l.txt", "linked");
        String[] secrets = new String[2];
        // Both links point at Linked: link 0 has no password and is read-only, link 1 has password
        // pw2 and may write.
        for (int i = 0; i < 2; i++) secrets[i] = find("\"secret\":\"(\\w+)\"", bob.ajax("reqCreateSharedAccessLink", "pwd", i == 0 ? "" : "pw2",
                "sharedaccesslnkid", "", "secret", "", "retentionperiod", "240", "canwrite", String.valueOf(i == 1), "folderid", String.valueOf(linked)));
        // read-only, no password: the page's link downloads; the link's folder and those below it are listed, no other
        // folder, no upload and no other request
        Browser visitor = new Browser("eve");
        String shared = visitor.page("viewsharedcontent", "secret", secrets[0]);
        // each folder is shown with the name of its parent folder
        assertTrue(shared.contains(">Linked / Next<") && shared.contains(">Below / Deep<"), shared);
        // The first href into /portal on the page is the download link; &amp; is turned back into
        // & before it is requested with GET.
        String link = find("href=\"(/portal\\?[^\"]+)\"", shared).replace("&amp;", "&");
        assertEquals("linked", visitor.http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.portal.getLocalPort() + link)).build(),
                HttpResponse.BodyHandlers.ofString()).body());
        // From here send adds the link page as Referer; with it eve's logged-in browser gets
        // 1000013 for reqGetFolderList, while the extern listing works inside the link.
        visitor.referer = "http://127.0.0.1:" + server.portal.getLocalPort() + "/portal?request=viewsharedcontent&secret=" + secrets[0];
        assertTrue(visitor.ajax("reqGetFolderList").contains("\"errorcode\":1000013"));
        assertTrue(visitor.ajax("reqGetDataListForExtern", "folderid", String.valueOf(linked)).contains("name:l.txt;"));
        // Below holds only the folder Deep and no document, so its listing is an empty data array;
        // Own, outside the link, gets 403.
        assertEquals("{\"data\":[]}", visitor.ajax("reqGetDataListForExtern", "folderid", String.valueOf(below)));
        assertTrue(visitor.ajax("reqGetDataListForExtern", "folderid", String.valueOf(own)).contains("\"errorcode\":403"));
        // Extern uploads carry the link's secret and encr instead of secsignid; with the read-only
        // link the upload is refused with 403.
        String[] extern = {"request", "reqUploadExtern", "secret", secrets[0], "encr", ""};
        assertTrue(visitor.upload("/portal/ajax", linked, "v.txt", "v", extern).body().contains("\"errorcode\":403"));
        // writable with a password: only once it is given, only inside the link and only with the link's own secret
        visitor.page("viewsharedcontent", "secret", secrets[1]);
        assertTrue(visitor.ajax("reqGetDataListForExtern", "folderid", String.valueOf(linked)).contains("\"errorcode\":1070007"));
        visitor.page("viewsharedcontent", "secret", secrets[1], "pwd", "pw2");
        String[] writable = {"request", "reqUploadExtern", "secret", secrets[1], "encr", "pw2"};
        // The whole answer must be exactly one new 201_ id with a trailing comma.
        assertTrue(visitor.upload("/portal/ajax", below, "v.txt", "v", writable).body().matches("\\{\"fileids\":\"201_\\d+,\"}"));
        assertTrue(visitor.upload("/portal/ajax", own, "v.txt", "v", writable).body().contains("\"errorcode\":403"));
        // The secret of link 0 no longer works once link 1 was opened in this browser, answering
        // 1000013.
        assertTrue(visitor.upload("/portal/ajax", linked, "v.txt", "v", extern).body().contains("\"errorcode\":1000013"));
    }
}
