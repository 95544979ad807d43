/*
 * Runs settings export and import over HTTP against one server shared by all tests. An export is
 * fetched as JSON from Configuration/<name>, uploaded as a multipart file to Import, which stages
 * it and answers its id, and applied by posting that id to Confirm. The helpers wrap each step,
 * and query reads or changes the main database directly to set up and check rows.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.secsignerext.*;

/**
 * Settings export and import (SettingsImportExportHandler) through real HTTP requests to the
 * started server. Org 1 has the administrator "admin", org 2 the administrator "other".
 */
class SettingsImportExportTest {

    private static final String BASE = "/rest/v1/SettingsImportExport/";

    private static ServerStart server;

    private static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("database.main.url", "jdbc:h2:mem:settings-main;DB_CLOSE_DELAY=-1");
        settings.setProperty("database.portaldb.url", "jdbc:h2:mem:settings-portal;DB_CLOSE_DELAY=-1");
        settings.setProperty("portal.http.port", "0");
        settings.setProperty("admin.password", "secret");
        // With this key set, exports carry hmac_ entries such as hmac_WflPresetGrps, and an export
        // altered after download is expected to be refused.
        settings.setProperty("settings.hmacKey", "test-key");
        server = new ServerStart(settings);
        server.start();
        Connection con = server.mainDatabase.getConnection();
        try {
            // Adds org 2's administrator 'other' and a plain user 'user' with role USER, who is
            // expected to get 403 on export.
            ServerStart.createUser(con, 2L, 2L, "other", "pw2", BaseRestResource.ADMINISTRATOR);
            ServerStart.createUser(con, 1L, 3L, "user", "pw3", BaseRestResource.USER);
            // The first test treats these icons as ids 1 to 3 in insert order, so ids 1 and 3 are
            // org 1's 01 02 03 and 09; org 2's group 'Hidden' must never reach org 1's export.
            con.createStatement().execute("INSERT INTO SigAnnotation (orgId, signerIconImg) VALUES (1, X'010203'), (2, X'FF'), (1, X'09');"
                    + "INSERT INTO ExtUserGroup (orgId, name) VALUES (1, 'Sales'), (2, 'Hidden')");
        } finally {
            server.mainDatabase.release(con);
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Basic credentials 'name:password' go out in UTF-8 with Accept JSON; type, when not null,
     * becomes the Content-Type.
     */
    private static HttpResponse<String> send(String method, String path, String user, HttpRequest.BodyPublisher body, String type) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.portal.getLocalPort() + BASE + path))
                .method(method, body).header("Accept", "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        if (type != null) request.header("Content-Type", type);
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> upload(String user, String json) throws Exception {
        // One multipart part named import_settings carries the JSON as file s.json, framed by the
        // boundary b that the Content-Type below declares.
        String body = "--b\r\nContent-Disposition: form-data; name=\"import_settings\"; filename=\"s.json\"\r\nContent-Type: application/json\r\n\r\n"
                + json + "\r\n--b--\r\n";
        return send("POST", "Import", user, HttpRequest.BodyPublishers.ofString(body), "multipart/form-data; boundary=b");
    }

    private static HttpResponse<String> confirm(String user, String id) throws Exception {
        return send("POST", "Confirm", user, HttpRequest.BodyPublishers.ofString("id=" + id), "application/x-www-form-urlencoded");
    }

    /**
     * Runs any SQL; for a query each row's first column is appended with a trailing ';', so rows a
     * and b give 'a;b;', and for an update the result is empty.
     */
    private static String query(String sql) throws Exception {
        Connection con = server.mainDatabase.getConnection();
        try (java.sql.Statement stmt = con.createStatement()) {
            StringBuilder rows = new StringBuilder();
            ResultSet rs = stmt.execute(sql) ? stmt.getResultSet() : null;
            while (rs != null && rs.next()) rows.append(rs.getString(1)).append(';');
            return rows.toString();
        } finally {
            server.mainDatabase.release(con);
        }
    }

    private static String stagedId(HttpResponse<String> response) throws Exception {
        assertEquals(200, response.statusCode(), response.body());
        // A staged upload answers 200 with JSON whose id is what Confirm takes.
        return JsonParser.parse(response.body()).getString("id");
    }

    @Test
    void exportedSettingsAreUploadedAndConfirmedBackIntoTheOrg() throws Exception {
        HttpResponse<String> export = send("GET", "Configuration/SigAnnotation", "admin:secret", HttpRequest.BodyPublishers.noBody(), null);
        assertEquals(200, export.statusCode());
        // Only org 1's icons are exported: X'010203' encodes in Base64 as AQID, while org 2's
        // X'FF' would be /w==.
        assertTrue(export.body().contains("\"signericonimg\":\"AQID\"") && !export.body().contains("\"/w==\""), export.body());

        // Altering row 1 and deleting row 3 after the export lets the confirm be seen restoring
        // both from the file.
        query("UPDATE SigAnnotation SET signerIconImg = X'00' WHERE id = 1");
        query("DELETE FROM SigAnnotation WHERE id = 3");
        String id = stagedId(upload("admin:secret", export.body()));
        assertEquals("SigAnnotation;", query("SELECT tableName FROM CnfgImpExpTables WHERE configImpExportId = " + id));
        HttpResponse<String> done = confirm("admin:secret", id);
        assertEquals("{\"success\":true}", done.body());
        // Org 1 again has 010203 and 09 while org 2's row is untouched; the hex is expected in
        // lower case.
        assertEquals("1:010203;1:09;2:ff;", query("SELECT orgId || ':' || RAWTOHEX(signerIconImg) FROM SigAnnotation ORDER BY 1"));
    }

    @Test
    void anotherOrgsExportBecomesNewRowsOfTheImportingOrg() throws Exception {
        query("INSERT INTO WorkflowPreset (orgId, name) VALUES (1, 'Ours'), (2, 'Theirs');"
                + "INSERT INTO WflPresetGrps (presetId, groupId) SELECT id, 7 FROM WorkflowPreset");
        HttpResponse<String> export = send("GET", "Configuration/UserGroup", "admin:secret", HttpRequest.BodyPublishers.noBody(), null);
        // theirs is org 2's preset id with _7 appended, standing for its link to group 7, which
        // org 1's export must not contain.
        String theirs = query("SELECT id || '_7' FROM WorkflowPreset WHERE name = 'Theirs'").replace(";", "");
        assertTrue(export.body().contains("Ours") && !export.body().contains(theirs), export.body());

        // Org 2's administrator imports org 1's export, which is expected to add Ours and Sales as
        // new org 2 rows and leave org 1's rows and org 2's Hidden and Theirs as they were.
        assertEquals("{\"success\":true}", confirm("other:pw2", stagedId(upload("other:pw2", export.body()))).body());
        assertEquals("1:Ours;1:Sales;2:Hidden;2:Ours;2:Sales;2:Theirs;", query("SELECT orgId || ':' || name FROM ExtUserGroup"
                + " UNION ALL SELECT orgId || ':' || name FROM WorkflowPreset ORDER BY 1"));
        // The preset-group links are expected to stay the two inserted above.
        assertEquals("2;", query("SELECT COUNT(*) FROM WflPresetGrps"));
    }

    @Test
    void tamperedFilesForeignImportsAndBadRequestsAreRefused() throws Exception {
        HttpResponse<String> export = send("GET", "Configuration/UserGroup", "admin:secret", HttpRequest.BodyPublishers.noBody(), null);
        assertTrue(export.body().contains("Sales") && !export.body().contains("Hidden") && export.body().contains("hmac_WflPresetGrps"), export.body());

        // Comparing this count before and after shows that the tampered upload, answered with 204,
        // staged nothing.
        String staged = query("SELECT COUNT(*) FROM ConfigImpExport");
        HttpResponse<String> tampered = upload("admin:secret", export.body().replace("Sales", "Admins"));
        assertEquals(204, tampered.statusCode());
        assertEquals(staged, query("SELECT COUNT(*) FROM ConfigImpExport"));
        assertEquals(400, upload("admin:secret", "no json").statusCode());

        String id = stagedId(upload("admin:secret", export.body()));
        assertEquals("ExtUserGroup;GenGrpHierarchy;GenericUserGroup;UsrGrpExtGrpMap;WflPresetGrps;WorkflowPreset;",
                query("SELECT tableName FROM CnfgImpExpTables WHERE configImpExportId = " + id + " ORDER BY 1"));
        // Confirming another org's staged import, or an id never staged, is expected to fail with
        // 500.
        assertEquals(500, confirm("other:pw2", id).statusCode());
        assertEquals(500, confirm("admin:secret", "999").statusCode());

        assertEquals(403, send("GET", "Configuration/SigAnnotation", "user:pw3", HttpRequest.BodyPublishers.noBody(), null).statusCode());
        assertEquals(400, send("GET", "Configuration/Nothing", "admin:secret", HttpRequest.BodyPublishers.noBody(), null).statusCode());
        assertEquals(400, send("POST", "Other", "admin:secret", HttpRequest.BodyPublishers.noBody(), null).statusCode());
        assertEquals(405, send("DELETE", "1", "admin:secret", HttpRequest.BodyPublishers.noBody(), null).statusCode());
    }
}
