package welroren.secsignerext;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import welroren.workflow.bo.SealConfig;

/**
 * Logs the user in at SecPKI via OAuth, retrieves the seal configurations and seals documents at SecPKI.
 *
 */
public class SecPkiClient {
    /**
     * Base URL to SecPKI.
     */
    private String baseUrl;

    /**
     * URL to obtain the authorization code from SecPKI to later create a request to get the access token.
     */
    private String authorizationUrl;

    /**
     * URL to obtain the access token from SecPKI after receiving the authorization from the user at the authorization
     * URL.
     */
    private String tokenUrl;

    /**
     * ID of the registered client at SecPKI.
     */
    private String clientId;

    /**
     * HTTP settings for calls to SecPKI.
     */
    private HttpSettings httpSettings;

    /**
     * Local port the OAuth redirect returns to.
     */
    private int port;

    /**
     * Random number generator source for the state and PKCE procedure to obtain an access token.
     */
    private RandomBytes randomSource;

    /**
     * SecPKI access token.
     */
    private String accessToken;

    /**
     * If {@code true} then the server certificates are checked.
     */
    boolean checkCertificates;

    /**
     * Name of the seal configuration at SecPKI to seal the documents with.
     */
    private String sealConfigName;

    /**
     * If {@code true} then the login page is fetched without a browser; only a server that
     * approves at once, like the SecPKI stand-in, then completes the login.
     */
    private boolean loginWithoutBrowser;

    /**
     * Reads the settings {@code secpki.baseUrl}, {@code secpki.authorizationUrl},
     * {@code secpki.tokenUrl}, {@code secpki.clientId}, {@code secpki.redirectPort},
     * {@code secpki.sealConfigName}, {@code secpki.checkCertificates} (default true),
     * {@code secpki.proxy} (host:port) and {@code secpki.loginWithoutBrowser} (default false).
     */
    public SecPkiClient(Properties settings) {
        baseUrl = settings.getProperty("secpki.baseUrl");
        authorizationUrl = settings.getProperty("secpki.authorizationUrl");
        tokenUrl = settings.getProperty("secpki.tokenUrl");
        clientId = settings.getProperty("secpki.clientId");
        port = Integer.parseInt(settings.getProperty("secpki.redirectPort", "").trim());
        sealConfigName = settings.getProperty("secpki.sealConfigName");
        checkCertificates = Boolean.parseBoolean(settings.getProperty("secpki.checkCertificates", "true").trim());
        httpSettings = new HttpSettings(settings.getProperty("secpki.proxy"));
        randomSource = new RandomBytes();
        loginWithoutBrowser = Boolean.parseBoolean(settings.getProperty("secpki.loginWithoutBrowser", "false").trim());
    }

    /**
     * Logs into the user's dashboard at SecPKI and obtains an access token.
     *
     * @throws IOException If the login at SecPKI fails.
     */
    public void login() throws IOException {
        LoopbackRedirectServer server;
        try {
            // The server is bound and started before the browser is opened, so the redirect cannot
            // arrive before anything listens on the port.
            server = new LoopbackRedirectServer(port);
            server.start();
        } catch (IOException ex) {
            throw new IOException("Could not bind SecSigner's HTTPS server socket " +
                    "for the OAuth return from SecPKI's authorization URL to port " + port, ex);
        }

        // The state is sent with the authorization request, and the server is expected to return
        // it with the code.
        byte[] state = randomSource.nextBytes(5);
        String stateString = Base64Url.encodeToString(state);

        /* The encoded verifier is both sent as text and hashed for the challenge. */
        byte[] codeVerifier = Base64Url.encode(randomSource.nextBytes(36));
        // The verifier is 36 random bytes, which Base64url-encode to 48 characters. This lies
        // within the 43 to 128 characters PKCE allows for a verifier.
        String codeVerifierText = new String(codeVerifier, StandardCharsets.UTF_8);

        PkceChallenge pkceChallenge = new PkceChallenge();
        pkceChallenge.update(codeVerifier);
        // The URL declares code_challenge_method=S256, so this digest has to be the S256 transform
        // of the exact verifier text sent with the token request.
        byte[] challenge = pkceChallenge.digest();
        String challengeText = Base64Url.encodeToString(challenge);

        // OAuth requires the token request to repeat this redirect URI exactly, so the same string
        // is passed to requestAccessToken below.
        String redirectUri = "http://localhost:" + port + "/";
        String signerLoginUrl =
                authorizationUrl + "?" +
                        "response_type=code" +
                        "&client_id=" + clientId +
                        "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8") +
                        "&scope=openid" +
                        "&code_challenge=" + challengeText +
                        "&code_challenge_method=S256" +
                        "&state=" + stateString;

        Log.info("The browser of the user will be sent to '" + signerLoginUrl +
                "' to approve the following signatures at SecPKI.");

        if (loginWithoutBrowser) {
            try {
                HttpClient.send(signerLoginUrl, "GET", null, null, null, true, checkCertificates, httpSettings,
                        0, Integer.MAX_VALUE, null, false);
            } catch (Exception ex) {
                throw new IOException("Failed to fetch SecPKI's dashboard login page.", ex);
            }
        } else {
        // isDesktopSupported must be checked before getDesktop, since getDesktop throws when the
        // platform has no desktop support.
        if (!Desktop.isDesktopSupported()) {
            throw new IOException("Cannot send the user to SecPKI's dashboard login page " +
                    "since there is no desktop.");
        }

        Desktop desktop = Desktop.getDesktop();
        if (null == desktop) {
            throw new IOException("Cannot send the user to SecPKI's dashboard login page " +
                    "since there is no desktop available.");
        }

        if (!desktop.isSupported(Desktop.Action.BROWSE)) {
            throw new IOException("Cannot send the user to SecPKI's dashboard login page " +
                    "since the desktop does not support the action browse.");
        }

        try {
            desktop.browse(new URI(signerLoginUrl));
        } catch (Exception ex) {
            throw new IOException("Failed to send the user to SecPKI's dashboard login page.", ex);
        }
        }

        Log.info("Waiting for the user to complete the login at SecPKI's dashboard in the browser.");

        // Blocks until the redirect server notifies on itself. If the wait is interrupted,
        // execution continues, and a missing code is reported just below.
        synchronized (server) {
            try {
                server.wait();
            } catch (InterruptedException ex) {
                Log.error(ex, "Could not wait for the user " +
                        "complete the login at SecPKI's dashboard in the browser.");
            }
        }

        String authorizationCode = server.getAuthorizationCode();
        // A null code covers both an interrupted wait and a redirect without a code.
        if (null == authorizationCode) {
            throw new IOException("Did not receive an authorization code from the user's dashboard " +
                    "login at SecPKI.");
        }

        TokenRequest tokenRequest = new TokenRequest(tokenUrl, httpSettings, null, clientId, null, null, null, checkCertificates);
        TokenResponse token;
        try {
            // The verifier is sent as text so the token endpoint can recompute the challenge from
            // it.
            token = tokenRequest.requestAccessToken(authorizationCode, redirectUri, codeVerifierText);
        } catch (Exception ex) {
            throw new IOException("Could not get an access token from the user's dashboard " +
                    "login at SecPKI.", ex);
        }

        // The token is kept for all later bearer requests. Calling any REST method before login
        // fails in sendBearerRequest.
        accessToken = token.getAccessToken();
        Log.info("Received an access token from SecPKI.");
    }

    /**
     * Sends a request to SecPKI authenticated by the user token.
     *
     * @param requestUrl            URL to send the request to.
     * @param requestMethod         HTTP method of the request.
     * @param extraRequestHeaders   Extra headers to send along to the URL.
     * @param requestBody           Body of the request or {@code null}.
     * @param requestBodyType       Content type of the request body.
     * @param followRedirects       If {@code true} then HTTP redirects are followed.
     * @return SecPKI's response for the request.
     * @throws JobException             If we cannot send the request.
     */
    private final HttpFile sendBearerRequest(
            String requestUrl,
            String requestMethod,
            Map<String,String> extraRequestHeaders,
            byte[] requestBody,
            String requestBodyType,
            boolean followRedirects)
            throws JobException {

        Objects.requireNonNull(accessToken,
                "Cannot send a request to SecPKI since there is no access token yet.");

        if (null == accessToken)
            throw new JobException(9,
                    "No access token for SecPKI available yet. " +
                            "User login required first.");

        Map<String, String> bearerHeader = Collections.singletonMap(
                "Authorization",
                "Bearer " + accessToken);

        final Map<String, String> requestHeader;
        // Without extra headers, the immutable singleton map is used directly.
        if (null == extraRequestHeaders) {
            /* Only the bearer header is sent. */
            requestHeader = bearerHeader;
        } else {
            /* Combine the extra headers with the bearer header. */
            requestHeader = new HashMap<>();
            // Copies into a new map so the caller's map is never modified.
            requestHeader.putAll(extraRequestHeaders);
            // The bearer header is added last, so it replaces any Authorization header passed in
            // the extra headers.
            requestHeader.putAll(bearerHeader);
        }

        /* Send the request at SecPKI. */
        try {
            return HttpClient.send(
                    requestUrl,
                    requestMethod,
                    requestHeader,
                    requestBody,
                    requestBodyType,
                    followRedirects,
                    checkCertificates,
                    httpSettings,
                    0,
                    Integer.MAX_VALUE,
                    null,
                    false);
        } catch (Exception ex) {
            throw new JobException("Failed to send the request to SecPKI at '" + requestUrl +
                    "' authenticated with a bearer token: " + ex.getMessage(), ex);
        }
    }


    /**
     * Fetches the list of seal configurations from SecPKI.
     *
     * @return List of fetched seal configurations.
     *
     * @throws JobException if there is a problem communicating with SecPKI.
     * @throws ParseException   If SecPKI's response cannot be parsed or has an 'errorcode' or 'errormsg'.
     */
    public Collection<SealConfig> fetchSealConfigs()
            throws JobException, ParseException {
        final String requestUrl = baseUrl + "/rest/v1/SealConfig/";
        HashMap<String,String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        HttpFile response;
        try {
            response = sendBearerRequest(
                    requestUrl,
                    "GET",
                    headers,
                    null,
                    "application/json",
                    false);
        } catch (Exception ex) {
            // Failures from sendBearerRequest, which are already JobExceptions, are wrapped again
            // with the seal configuration URL.
            throw new JobException("SecPKI seal configuration request '" + requestUrl +
                    "' failed: " + ex.getMessage(), ex);
        }

        // This throws if the response carries errorcode or errormsg, before any configuration is
        // read.
        JsonObject resObj = parseJsonResponse(response);

        Set<String> keys = resObj.keySet();
        // Each top-level key of the response holds one seal configuration object. An empty object
        // yields an empty list.
        List<SealConfig> sealConfigs = new ArrayList<>(keys.size());

        for (String key: keys) {
            JsonObject scJson;
            try {
                scJson = resObj.getObject(key);
            } catch (JsonTypeException ex) {
                Log.error(ex, "SecPKI's seal configuration list JSON response: " + resObj);
                throw new ParseException("SecPKI's seal configuration list JSON response contains an unsupported " +
                        "JSON Object type " + ex.getMessage(), 1);
            }

            // The whole response is passed only for the error message when an entry is null.
            SealConfig sealConfig = toSealConfig(scJson, resObj);
            sealConfigs.add(sealConfig);
        }
        return sealConfigs;
    }


    /**
     * Converts the SealCofig JSON structure to an SealConfig object.
     *
     * @param sealConfigJson    SealConfig JSON structure.
     * @param response          SecPKI seal configuration list response JSON.
     * @return Converted SealCofig object.
     *
     * @throws ParseException   If the SealConfig JSON is missing or a numeric field is no integer.
     */
    private static SealConfig toSealConfig(
            JsonObject sealConfigJson,
            JsonObject response)
            throws ParseException {
        // A key mapped to a null value ends up here and is reported as a missing SealConfig.
        if (null == sealConfigJson) {
            throw new ParseException("The SealConfig is missing in SecPKI's response '" + response, 0);
        }

        SealConfig sealConfig = new SealConfig();

        sealConfig.setSealConfigId(getLongField(sealConfigJson, "sealConfigId"));
        sealConfig.setOrgId(getLongField(sealConfigJson, "orgId"));
        sealConfig.setShortName(sealConfigJson.getString("shortName"));
        sealConfig.setDescription(sealConfigJson.getString("description"));
        sealConfig.setSigCertUserIdId(getLongField(sealConfigJson, "sigCertUserIdId"));
        sealConfig.setRemoteSigProvId(getLongField(sealConfigJson, "remoteSigProvId"));
        sealConfig.setModifiedBy(getLongField(sealConfigJson, "modifiedBy"));

        // dateChanged is taken as milliseconds since the epoch. If the field is absent, the date
        // stays unset.
        Long tChanged = getLongField(sealConfigJson, "dateChanged");
        if (null != tChanged) {
            sealConfig.setDateChanged(new Date(tChanged));
        }
        return sealConfig;
    }


    /**
     * Seals all {@code documents} in a single seal request to SecPKI.
     *
     * @param documents Documents to seal.
     *
     * @throws JobException If we cannot seal the documents remotely at SecPKI.
     */
    public void sealDocuments(SignRequest[] documents)
            throws JobException, ParseException {
        String boundary = MultipartBody.createBoundary();
        MultipartBody requestBody = new MultipartBody(null, "form-data", boundary, true, 0);
        requestBody.setBoundary(boundary);
        // Starts with an empty body. The content comes solely from the parts added below.
        requestBody.setBody(new byte[0]);

        /* Add every document to the request individually to have a single seal request.
           Create a map to associate source and sealed documents by file name. */
        Map<String, SignRequest> docsByName = new HashMap<>();
        for (SignRequest doc: documents) {
            // The reason value serves as the uploaded file name, and its base name becomes the key
            // for matching the response entries. A base name that is taken gets a number, e.g.
            // "contract_2.pdf", so that each document is uploaded under its own name.
            String fileName = doc.getReason();
            String baseFileName = FileNames.getBaseName(fileName);
            for (int n = 2; docsByName.containsKey(baseFileName); n++) {
                baseFileName = FileNames.getBaseName(fileName) + "_" + n;
            }
            int start = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1;
            fileName = fileName.substring(0, start) + baseFileName
                    + fileName.substring(start + FileNames.getBaseName(fileName).length());
            MultipartPart filePart = new MultipartPart(
                    requestBody,
                    MultipartPart.FILE,
                    doc.getData(),
                    0,
                    fileName);
            filePart.setFileName(fileName);
            requestBody.addPart(filePart);

            docsByName.put(baseFileName, doc);
        }

        /* Add every form field, like additional request options, to the multipart request. */
        addFormField(requestBody, "sealconfigname", sealConfigName);
        // Requests PAdES signatures returned as a ZIP archive, which the extraction below depends
        // on.
        addFormField(requestBody, "signaturetype", "pades");
        addFormField(requestBody, "responsetype", "zip");

        /* Encode the request body MIME object. */
        byte[] multipartBody;
        try {
            // Encoding must happen after all file and form parts are added, since the encoded
            // bytes are the request body.
            multipartBody = requestBody.encode();
        } catch (Exception ex) {
            throw new JobException("Could not encode the seling MIME request to SecPKI.", ex);
        }

        /* Send the request to SecPKI for document sealing. */
        String requestUrl = baseUrl + "/rest/signatureportal/v1/SPSignature/Seal";
        // No extra headers are needed here. The multipart content type, including the boundary, is
        // passed as the body type.
        HashMap<String,String> headers = new HashMap<>();
        HttpFile response;
        try {
            response = sendBearerRequest(
                    requestUrl,
                    "POST",
                    headers,
                    multipartBody,
                    requestBody.getContentType(),
                    false);
        } catch (Exception ex) {
            throw new JobException("SecPKI sealing at '" + requestUrl + "' failed: " +
                    ex.getMessage(), ex);
        }

        /* Take the ZIP file and overwrite the source files with the signed documents. */
        Log.info("Extracting the SecPKI response file '" + response.getFileName() +
                "' containing the sealed documents.");
        ZipReader archive = null;
        try {
            archive = new ZipReader(response.getBody());
            // Every entry in the archive must map to a submitted document.
            for (String entryName: archive) {
                Log.info("SecPKI response ZIP entry name '" + entryName + "'.");

                final int suffixLen;
                String shortName = FileNames.getBaseName(entryName);
                // Both suffix spellings are accepted from the response. Any other entry name
                // aborts the whole extraction.
                if (shortName.endsWith("_sealed")) {
                    suffixLen = "_sealed".length();
                } else if (shortName.endsWith("_(sealed)")) {
                    suffixLen = "_(sealed)".length();
                } else {
                    throw new ParseException("Cannot find the sealed file name suffix in '" +
                            entryName + "'.", 0);
                }
                // Strips the suffix so the name matches a key in docsByName. For example,
                // "contract_sealed" minus the 7 characters of "_sealed" gives "contract".
                shortName = shortName.substring(0, shortName.length() - suffixLen);

                byte[] entryData = archive.getEntryData(entryName);

                // The lookup is by base name only, so the key must match the base name stored when
                // the request was built.
                SignRequest doc = docsByName.get(shortName);
                if (null == doc) {
                    throw new ParseException("Cannot find the original document for the " +
                            "sealed file name '" + entryName + "'.", 0);
                }

                // Entries processed before a failing entry have already updated their documents.
                // The exception is then rethrown as a JobException below.
                doc.setData(entryData);
            }
        } catch (Exception ex) {
            // Wraps every failure from the loop, including the ParseExceptions above, into a
            // JobException.
            throw new JobException("The SecPKI response ZIP file '" + response.getFileName() +
                    "' containing the sealed documents could not be extracted.", ex);
        } finally {
            /* Close the archive. */
            if (null != archive) {
                archive.close();
            }
        }
    }


    /**
     * Adds the field to the multipart form.
     *
     * @param multipartRoot Root part of the formular.
     * @param fieldName     Form field name.
     * @param fieldValue    Form field body.
     */
    private final void addFormField(
            MultipartPart multipartRoot,
            String fieldName,
            String fieldValue) {
        // The value is encoded as UTF-8. A null fieldValue throws a NullPointerException here.
        MultipartPart fieldPart = new MultipartPart(
                null,
                0,
                fieldValue.getBytes(StandardCharsets.UTF_8),
                1,
                null);
        // Sets the parent explicitly because the part was created without one.
        fieldPart.setParent(multipartRoot);
        multipartRoot.addPart(fieldPart);
        fieldPart.setFieldName(fieldName);
    }

    /**
     * Retrieves the long integer fied from the JSON Object.
     *
     * @param json      JSON object to query a field from.
     * @param fieldName Name of the field to retrieve.
     * @return Retrieved integer field or {@code null} if unspecified.
     *
     * @throws ParseException        If the field value is not an integer.
     */
    private static Long getLongField(JsonObject json, String fieldName)
        throws ParseException {
        // Numeric fields are read as strings and converted, so a JSON number must be returned as
        // text by getString for this to work.
        String fieldValue = json.getString(fieldName);
        if (null == fieldValue) {
            // An absent field yields null, not zero, so the setter receives null.
            return null;
        } else {
            try {
                // Only decimal integers within the range of long are accepted. Anything else,
                // including fractions, throws.
                return Long.valueOf(fieldValue);
            } catch (Exception ex) {
                Log.error(ex, "SecPKI's JSON response: " + json);
                throw new ParseException("SecPKI's JSON response contains the '" + fieldName +
                        "' having the value '" + fieldValue + "' which is no integer: " +
                        ex.getMessage(), 1);
            }
        }
    }

    /**
     * Parses the JSON response from SecPKI.
     *
     * @param response  SecPKI response.
     * @return Parsed JSON object.
     *
     * @throws ParseException  If the JSON cannot be parsed or it encodes the 'errorcode' or the 'errormsg' JSON fields.
     */
    private static JsonObject parseJsonResponse(HttpFile response)
            throws ParseException {
        String charset = response.getCharset();

        String json;
        try {
            // UTF-8 is the default when the response declares no charset, as JSON text normally
            // uses it.
            json = new String(response.getBody(), charset==null ? "UTF-8" : charset);
        } catch (Exception ex) {
            Log.error(ex);
            throw new ParseException("SecPKI's JSON response cannot be converted " +
                    "into a String: " + ex.getMessage(), 0);
        }

        JsonObject jsonObj;
        try {
            // The top level must be a JSON object. A top-level array fails here.
            jsonObj = JsonParser.parse(json);
        } catch (Exception ex) {
            Log.error(ex, "SecPKI's unparseable JSON response: " + json);
            throw new ParseException("SecPKI's JSON response contains an unsupported " +
                    "JSON object type " + ex.getMessage(), 1);
        }

        String errorCode = jsonObj.getString("errorcode");
        String errorMsg = jsonObj.getString("errormsg");
        // Either field alone marks the response as an error, even when the other is absent. Absent
        // values appear as null in the message.
        if (null != errorCode || null != errorMsg) {
            throw new ParseException("SecPKI request failed with code " + errorCode + " " +
                    "and message '" + errorMsg + "'.", 0);
        }
        return jsonObj;
    }
}
