/*
 * Starts the whole server once on free ports, with in-memory H2 databases, a local mobile app
 * server that accepts log-ins and a GreenMail SMTP server, then drives the binary portal protocol
 * over raw sockets. Client turns typed Java fields into one request frame, sends it and checks the
 * response type and status before handing back the rest of the body. The static call helper opens
 * one connection per request and waits until the server closes it, and logIn chains two requests
 * to turn a session number into the eight-byte cookie that later requests carry. All tests share
 * the one server, so users, folders, documents and the mobile app's answer carry over from test to
 * test.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import stubs.secsignid.MobileApp;
import welroren.secsignerext.*;

/**
 * The binary portal protocol through real sockets to the started server: the log-in confirmed by
 * the mobile app stand-in, then the jobs of each group. Users: admin (created by the start), bob.
 */
class PortalClientTest {

    /**
     * Shared by every test and by Client, whose socket connects to this server's client port.
     */
    private static ServerStart server;

    /**
     * Its answer decides the state of each log-in; one test switches it to deny and restores
     * accept in a finally block so later log-ins still succeed.
     */
    private static MobileApp mobile;

    /**
     * Collects the mails of the starters test; the port it binds is passed into the settings
     * below.
     */
    private static GreenMail mail;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 makes it bind a free port, read back by getPort() for the mobile URL, so it must
        // exist before the settings are built.
        mobile = new MobileApp(0, "accept");
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        // Started before its SMTP port is read into mail.smtp.port.
        mail.start();
        Properties settings = new Properties();
        // DB_CLOSE_DELAY=-1 keeps an H2 in-memory database alive while no connection is open, so
        // data survives between the separate connections taken here and by the server; the names
        // differ from the other test classes.
        settings.setProperty("database.main.url", "jdbc:h2:mem:client-main;DB_CLOSE_DELAY=-1");
        settings.setProperty("database.portaldb.url", "jdbc:h2:mem:client-portal;DB_CLOSE_DELAY=-1");
        // Port 0 for both listeners; the tests read the bound ports back from server.portal and
        // server.portalClients.
        settings.setProperty("portal.http.port", "0");
        settings.setProperty("portal.client.port", "0");
        settings.setProperty("admin.password", "secret");
        settings.setProperty("secsignid.mobile.url", "http://127.0.0.1:" + mobile.getPort() + "/");
        settings.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        settings.setProperty("secappserver.mail.admin.from", "admin@localhost");
        server = new ServerStart(settings);
        server.start();
        // bob is added after the start; the connection is released in the finally block even if
        // the insert throws.
        Connection con = server.mainDatabase.getConnection();
        try {
            ServerStart.createUser(con, 1L, 2L, "bob", "pw", BaseRestResource.USER);
        } finally {
            server.mainDatabase.release(con);
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
        mobile.stop();
        mail.stop();
    }

    /**
     * A connection of a client: sends requests of the client version 65536 with its cookie.
     */
    static class Client implements AutoCloseable {
        /**
         * The socket connects while the object is built, and field initialisers run in order, so
         * it is open before its input stream is taken below.
         */
        final Socket socket = new Socket("127.0.0.1", server.portalClients.getLocalPort());

        final DataInputStream in = new DataInputStream(socket.getInputStream());

        /**
         * Empty by default and sent length-prefixed, so an empty cookie goes out as a length of
         * zero.
         */
        byte[] cookie = new byte[0];

        /**
         * Written first in each body; refusedVersionsTypesAndLogIns lowers it to 65535 to get a
         * refusal.
         */
        int clientVersion = 65536;

        Client() throws IOException {
        }

        /**
         * Sends the request with the fields (Integer, Long, Boolean, String, byte[], null for none, a list of strings,
         * long[]) and reads the response; fails unless it has the type and status.
         */
        DataInputStream call(int type, int responseType, int status, Object... fields) throws IOException {
            // The body is built in memory first because the frame states its length before the
            // bytes.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            // Types 1000 and 1002 carry no version and cookie; every other type starts its body
            // with both.
            if (type != 1000 && type != 1002) {
                out.writeInt(clientVersion);
                bytes(out, cookie);
            }
            for (Object f : fields) {
                // null is written as the length -1; the boxed type of each argument sets the
                // width, so 0 writes four bytes and 0L eight, and a Boolean one byte of 0 or 1.
                if (f == null) out.writeInt(-1);
                else if (f instanceof Integer i) out.writeInt(i);
                else if (f instanceof Long l) out.writeLong(l);
                else if (f instanceof Boolean b) out.writeByte(b ? 1 : 0);
                else if (f instanceof String s) bytes(out, s.getBytes(StandardCharsets.UTF_8));
                else if (f instanceof byte[] b) bytes(out, b);
                else if (f instanceof java.util.List<?> list) {
                    // A list is a count followed by each element as a length-prefixed UTF-8
                    // string; an element that is not a String fails the cast.
                    out.writeInt(list.size());
                    for (Object s : list) bytes(out, ((String) s).getBytes(StandardCharsets.UTF_8));
                } else if (f instanceof long[] list) {
                    // A long array is its length followed by eight bytes per element.
                    out.writeInt(list.length);
                    for (long l : list) out.writeLong(l);
                } else if (f instanceof String[] list) {
                    out.writeInt(list.length);
                    for (String s : list) bytes(out, s.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Frame: request type, the int 1, body length, body; for example the log-in of "admin"
            // has a body of 4 + 4 + 4 + 5 = 17 bytes, so 29 bytes go out.
            DataOutputStream frame = new DataOutputStream(socket.getOutputStream());
            frame.writeInt(type);
            frame.writeInt(1);
            frame.writeInt(body.size());
            frame.write(body.toByteArray());
            frame.flush();
            // The response frame has the same shape; the second int is skipped and the whole body
            // is read into memory, so the returned stream never blocks on the socket.
            int gotType = in.readInt();
            in.readInt();
            DataInputStream reply = new DataInputStream(new java.io.ByteArrayInputStream(in.readNBytes(in.readInt())));
            // Every response body begins with a status; type and status are compared as one string
            // so a failure shows both.
            int gotStatus = reply.readInt();
            assertEquals(responseType + "/" + status, gotType + "/" + gotStatus, "response to " + type);
            return reply;
        }

        /**
         * A four-byte length, then the bytes; text() reads this format back.
         */
        static void bytes(DataOutputStream out, byte[] b) throws IOException {
            out.writeInt(b.length);
            out.write(b);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /**
     * Reads one length-prefixed UTF-8 string, the inverse of Client.bytes.
     */
    static String text(DataInputStream in) throws IOException {
        return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
    }

    /**
     * @return one request on a new connection, once the server closed it (its work committed).
     */
    static DataInputStream call(byte[] cookie, int type, int responseType, int status, Object... fields) throws IOException {
        try (Client client = new Client()) {
            // A null cookie is passed only with types 1000 and 1002, whose bodies never write it.
            client.cookie = cookie;
            DataInputStream reply = client.call(type, responseType, status, fields);
            // Blocks until the server closes the connection; any further byte would fail here, so
            // the reply was its only answer.
            assertEquals(-1, client.in.read());
            return reply;
        }
    }

    /**
     * Logs the SecSign ID in: an authentication session that the mobile app accepts.
     *
     * @return the session cookie.
     */
    static byte[] logIn(String id) throws IOException {
        // Type 2000 answers an expiry in the future, the session number and a state; the accepting
        // mobile app yields 3, a deny yields 2.
        DataInputStream auth = call(new byte[0], 2000, 2001, 0, id);
        assertTrue(auth.readLong() > System.currentTimeMillis());
        long session = auth.readLong();
        assertEquals(3, auth.readInt());
        // Request 2002 takes the session number without a cookie and answers the state and the ID
        // again.
        DataInputStream state = call(new byte[0], 2002, 2003, 0, session);
        assertEquals(3, state.readInt());
        assertEquals(id, text(state));
        // The cookie is the session number as eight big-endian bytes, the default order of
        // ByteBuffer; session 5 becomes 0,0,0,0,0,0,0,5.
        return ByteBuffer.allocate(8).putLong(session).array();
    }

    /**
     * @return the name of the SdeDocument record, read whole.
     */
    static String document(DataInputStream in) throws IOException {
        // Layout as read here: 16 bytes, the name, 24 bytes, a second string, 9 bytes; all are
        // consumed so the next read starts at the following record.
        in.readNBytes(16);
        String name = text(in);
        in.readNBytes(24);
        text(in);
        in.readNBytes(9);
        return name;
    }

    /**
     * @return the id of each folder of the list by its name.
     */
    static java.util.Map<String, Long> folders(DataInputStream in) throws IOException {
        java.util.Map<String, Long> folders = new java.util.LinkedHashMap<>();
        // Each entry holds an id, two longs, the name, a second string and a boolean; only name
        // and id are kept, and a repeated name keeps its first position but takes the later id.
        for (int n = in.readInt(); n > 0; n--) {
            long id = in.readLong();
            in.readLong();
            in.readLong();
            folders.put(text(in), id);
            text(in);
            in.readBoolean();
        }
        return folders;
    }

    @Test
    void logInFoldersAndDocumentsThroughTheSocket() throws Exception {
        // The start creates these four folders for admin, in this order; the empty list is the
        // request's only field.
        byte[] admin = logIn("admin");
        assertEquals(java.util.List.of("Home", "Inbox", "Sent", "Drafts"), java.util.List.copyOf(folders(call(admin, 2009, 2010, 0, java.util.List.of())).keySet()));
        // A folder named Work is created with a long 0 before its name; its id is reused for the
        // document below.
        long work = call(admin, 2013, 2014, 0, 0L, "Work").readLong();
        // Each folder is made on a connection kept open while another connection lists the
        // folders, so the new id must be committed before the answer, not only when the connection
        // closes.
        for (int i = 0; i < 30; i++) {
            try (Client client = new Client()) {
                client.cookie = admin;
                long folder = client.call(2013, 2014, 0, 0L, "F" + i).readLong();
                assertTrue(folders(call(admin, 2009, 2010, 0, java.util.List.of())).containsValue(folder), "committed before its answer");
            }
        }
        byte[] content = "hello".getBytes(StandardCharsets.UTF_8);
        // One-request upload into Work: name, media type, bytes, a long 0 and the SHA-256 of the
        // bytes; the answer carries the new document id.
        long doc = call(admin, 2055, 2054, 0, work, "a.txt", "text/plain", content, 0L, SecSignIdService.sha256(content)).readLong();
        // The listing of Work starts with an int 0, then one id, the uploaded document.
        DataInputStream listing = call(admin, 2011, 2012, 0, work, 0);
        assertEquals(0, listing.readInt());
        assertEquals(1, listing.readInt());
        assertEquals(doc, listing.readLong());
        // Download answers the file name, then the content as a length-prefixed string.
        DataInputStream download = call(admin, 2101, 2102, 0, doc);
        assertEquals("a.txt", text(download));
        assertEquals("hello", text(download));
        // the SecSign ID search: a quoted word matches, an empty field does not
        call(admin, 2089, 2090, 0, java.util.List.of("city=Bonn"));
        DataInputStream found = call(admin, 2085, 2086, 0, "\"admin\"");
        assertEquals(1, found.readInt());
        assertEquals("admin", text(found));
        assertEquals(0, call(admin, 2085, 2086, 0, "null").readInt());
        // Request 2093 ends the log-in, so the same cookie then gets the error type 2054 with
        // status 401.
        call(admin, 2093, 2094, 0);
        assertEquals("The session is not logged in.", errorOf(call(admin, 2009, 2054, 401, java.util.List.of())));
    }

    @Test
    void logInStateCarriesTheSoftKeyAsUploaded() throws Exception {
        byte[] p12 = PortalAjaxTest.pkcs12("Bob", "pw");
        // The soft key is imported for bob through the service directly, not over the socket.
        new SecSignIdService(MailSender.getInstance()).importSoftkey("bob", p12, null, "pw");
        // After the state and the ID comes a length-prefixed key: bob's uploaded PKCS#12 bytes,
        // and an empty array for admin, who has none.
        for (String id : new String[] {"bob", "admin"}) {
            DataInputStream auth = call(new byte[0], 2000, 2001, 0, id);
            auth.readLong();
            DataInputStream state = call(new byte[0], 2002, 2003, 0, auth.readLong());
            assertEquals(3, state.readInt());
            assertEquals(id, text(state));
            assertArrayEquals(id.equals("bob") ? p12 : new byte[0], state.readNBytes(state.readInt()), id);
        }
    }

    @Test
    void refusedVersionsTypesAndLogIns() throws Exception {
        try (Client old = new Client()) {
            // One below the version the other requests send; the request is answered with type 0
            // and status 200.
            old.clientVersion = 65535;
            old.call(2009, 0, 200, java.util.List.of());
        }
        try (Client unknown = new Client()) {
            // 2001 is a response type; sent as a request it is answered with status 101.
            unknown.call(2001, 0, 101);
        }
        // A deny gives state 2 and a session whose cookie is refused with 401; finally restores
        // accept even when an assertion fails, since the mobile app is shared.
        mobile.setAnswer("deny");
        try {
            DataInputStream auth = call(new byte[0], 2000, 2001, 0, "bob");
            auth.readLong();
            long session = auth.readLong();
            assertEquals(2, auth.readInt());
            call(ByteBuffer.allocate(8).putLong(session).array(), 2077, 2054, 401);
        } finally {
            mobile.setAnswer("accept");
        }
        // An unknown ID is refused at the first request with status 22.
        call(new byte[0], 2000, 2054, 22, "nobody");
    }

    @Test
    void uploadAndDownloadInParts() throws Exception {
        byte[] admin = logIn("admin");
        long doc;
        String upload;
        try (Client client = new Client()) {
            client.cookie = admin;
            // Declares name, type, a total size of 6, a long 0 and the hash of all six bytes; the
            // answer is the upload key as text.
            upload = text(client.call(2049, 2050, 0, 0L, "big.txt", "text/plain", 6L, 0L, SecSignIdService.sha256("abcdef".getBytes())));
            // Part 1 carries the first three bytes.
            client.call(2051, 2052, 0, upload, 1, "abc".getBytes());
            // Finishing with only part 1 received is answered 2064 instead of a document id.
            client.call(2053, 2064, 0, upload);
            // Part 3 is refused with 400 while part 2 is missing; the upload stays open for a new
            // connection.
            client.call(2051, 2054, 400, upload, 3, "def".getBytes());
        }
        // A null byte field is written as length -1 and refused with 400; the key still works on a
        // new connection with the same cookie.
        call(admin, 2051, 2054, 400, upload, 2, null);
        // The cast makes varargs pass an array holding one null rather than a null array.
        call(admin, 2111, 2112, 0, (Object) null);
        try (Client client = new Client()) {
            client.cookie = admin;
            client.call(2051, 2052, 0, upload, 2, "def".getBytes());
            // With both parts received the finish answers the document id, and the server then
            // closes the connection.
            doc = client.call(2053, 2054, 0, upload).readLong();
            assertEquals(-1, client.in.read());
        }
        try (Client client = new Client()) {
            client.cookie = admin;
            // Requests doc in parts of 4 bytes: 6 bytes give two parts, "abcd" and "ef", and the
            // answer holds the key, the name, the size and the part count.
            DataInputStream start = client.call(2058, 2059, 0, doc, 0, 4);
            String key = text(start);
            assertEquals("big.txt", text(start));
            assertEquals(6L, start.readLong());
            assertEquals(2, start.readInt());
            DataInputStream part = client.call(2060, 2061, 0, key, 1);
            assertEquals(1, part.readInt());
            assertEquals("abcd", text(part));
            part = client.call(2060, 2061, 0, key, 2);
            part.readInt();
            assertEquals("ef", text(part));
            // The server closes the connection after the last part.
            assertEquals(-1, client.in.read());
        }
        // bob may not download admin's document: status 403.
        call(logIn("bob"), 2101, 2054, 403, doc);
    }

    @Test
    void messagesLinksAndTheStartersCeremony(@TempDir java.nio.file.Path dir) throws Exception {
        byte[] admin = logIn("admin");
        // A message to bob with subject, text and one attachment named a.txt, followed by two
        // longs and an int 0.
        call(admin, 2062, 2054, 0, java.util.List.of("bob"), "Hi", "text", 1, "a.txt", "att".getBytes(), 0L, 0L, 0);
        // The same message without attachment but with 2 as the last field is refused with 400.
        call(admin, 2062, 2054, 400, java.util.List.of("bob"), "Hi", "text", 0, 0L, 0L, 2);
        byte[] bob = logIn("bob");
        long inbox = folders(call(bob, 2009, 2010, 0, java.util.List.of())).get("Inbox");
        // bob's inbox lists an int 0, one document (the attachment) and then one message.
        DataInputStream content = call(bob, 2011, 2012, 0, inbox, 0);
        assertEquals(0, content.readInt());
        assertEquals(1, content.readInt());
        assertEquals("a.txt", document(content));
        assertEquals(1, content.readInt());
        // The message record: 16 bytes, sender, subject, text, a long, then its one attachment.
        content.readNBytes(16);
        assertEquals(java.util.List.of("admin", "Hi", "text"), java.util.List.of(text(content), text(content), text(content)));
        content.readLong();
        assertEquals(1, content.readInt());
        assertEquals("a.txt", document(content));
        // A draft to admin; the next request counts it as 1.
        long draft = call(bob, 2069, 2070, 0, 0L, 0L, java.util.List.of("admin"), "Re", "draft", 0).readLong();
        assertEquals(1, call(bob, 2065, 2066, 0).readInt());
        call(bob, 2071, 2072, 0, draft);
        long home = folders(call(admin, 2009, 2010, 0, java.util.List.of())).get("Home");
        // A link for the Home folder; its third long is that folder's id.
        DataInputStream link = call(admin, 2029, 2030, 0, home, 1, 60, "");
        link.readLong();
        link.readLong();
        assertEquals(home, link.readLong());

        // Each starter payload below carries these two bytes XORed with a small number.
        byte[] key = {42, 7};
        // Two starters are inserted directly, each with a one-byte fingerprint equal to its number
        // and a one-byte share file in the temp directory.
        Connection con = server.portalDatabase.getConnection();
        try {
            for (int x = 1; x <= 2; x++) {
                new BusinessLogic<>(ApprovedStarter.class).insert(starter(x), con);
                java.nio.file.Files.write(dir.resolve("share" + x), new byte[] {9});
            }
        } finally {
            server.portalDatabase.release(con);
        }
        // Set on the running server's settings before the requests that read the share files.
        server.settings.setProperty("secsignidportal.transferredfiles.contentdir", dir.toString());
        try (Client starter = new Client()) {
            // Fingerprint 1 returns the content of share1; fingerprint 3 matches no starter and
            // gets status 1.
            DataInputStream share = starter.call(1000, 1001, 0, new byte[] {1});
            assertArrayEquals(new byte[] {9}, share.readNBytes(share.readInt()));
            starter.call(1000, 1001, 1, new byte[] {3});
        }
        for (int starter = 1; starter <= 2; starter++) {
            // Starters 1 and 2 each send 2, 1 and the key XOR 1, that is 43 and 6; each is
            // answered 1.
            assertEquals(1, call(null, 1002, 1003, 0, new byte[] {(byte) starter}, new byte[] {2, 1, (byte) (key[0] ^ 1), (byte) (key[1] ^ 1)}).readInt());
        }
        // Starter 2 then sends 2, 2 and the key XOR 2, that is 40 and 5, and is answered 0.
        assertEquals(0, call(null, 1002, 1003, 0, new byte[] {2}, new byte[] {2, 2, (byte) (key[0] ^ 2), (byte) (key[1] ^ 2)}).readInt());
        call(null, 1002, 1003, 1, new byte[] {3}, new byte[0]);
        // GreenMail waits until six mails have arrived in all; exactly two must carry the
        // completion text.
        assertTrue(mail.waitForIncomingEmail(6));
        assertTrue(java.util.Arrays.stream(mail.getReceivedMessages()).filter(m -> com.icegreen.greenmail.util.GreenMailUtil.getBody(m)
                .contains("The SecSign ID Portal start has completed.")).count() == 2);
    }

    /**
     * Fingerprint and share file name both follow x, so starter 2 has fingerprint {2} and share2.
     */
    static ApprovedStarter starter(int x) {
        ApprovedStarter starter = new ApprovedStarter();
        starter.setEmailAddress("starter" + x + "@localhost");
        starter.setModulusFingerprint(new byte[] {(byte) x});
        starter.setShareFileName("share" + x);
        return starter;
    }

    /**
     * An error answer holds a long before its message text.
     */
    static String errorOf(DataInputStream reply) throws IOException {
        reply.readLong();
        return text(reply);
    }
}
