package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A REST resource, {@code /rest/v1/<Resource>[/id...]}: GET loads the resource and renders it as
 * HTML (or gives its data as JSON), POST and DELETE change it. A new instance serves each request.
 */
public abstract class BaseRestResource {

    /**
     * The kinds of user ({@code SecSignID.userTypeId}).
     */
    public static final int USER = 1;

    public static final int ADMINISTRATOR = 2;

    /**
     * The kinds of user that a resource for every user allows.
     */
    protected Set<Integer> userAllowedIds = Set.of(USER, ADMINISTRATOR);

    /**
     * The kinds of user that an administrator's resource allows.
     */
    protected Set<Integer> adminAllowedIds = Set.of(ADMINISTRATOR);

    /**
     * What a GET has loaded.
     */
    protected Map<String, Object> resultData = new HashMap<>();

    private String requestUri;

    /**
     * The segments of the request's path.
     */
    private List<String> segments;

    /**
     * The segments after the resource's name.
     */
    private List<String> ids;

    private Map<String, String> requestBody;

    private LoginSession session;

    private ConnectionHandler.Request request;

    /**
     * @return the kinds of user that may use the resource.
     */
    protected abstract Set<Integer> getAllowedIds();

    protected abstract void loadResource(ServerContext ctx, Connection con) throws ServiceException, SQLException, JobException;

    protected abstract void handlePost(ServerContext ctx, Connection con) throws SQLException, JobException, ServiceException;

    protected abstract void handleDelete(ServerContext ctx, Connection con) throws ServiceException;

    /**
     * @return the HTML view of the loaded data, or null when the resource has none for the request.
     */
    public StringBuilder render() {
        // Resources that keep this answer 404 to a GET that asks for HTML.
        return null;
    }

    /**
     * Serves a request of the user of the session.
     *
     * @param requestUri the request's path
     * @param requestBody the values that a POST sends
     * @param json whether a GET answers with the data as JSON
     * @return what a GET answers, the JSON of what a POST has set in {@link #resultData}; else null
     * @throws ServiceException with the HTTP status of the failure
     */
    public String serve(String method, String requestUri, Map<String, String> requestBody, LoginSession session, boolean json, ServerContext ctx, Connection con)
            throws ServiceException, SQLException, JobException {
        // Checked before any state is set. A session without a user type is refused as well.
        if (session.getUserType() == null || !getAllowedIds().contains(session.getUserType())) {
            throw new ServiceException("User '" + session.getUserName() + "' may not use " + requestUri, 403);
        }
        this.requestUri = requestUri;
        this.requestBody = requestBody;
        this.session = session;
        // A leading slash gives an empty first segment: "/rest/v1/Users/5" splits into "", "rest",
        // "v1", "Users", "5".
        segments = Arrays.asList(requestUri.split("/"));
        // Ids start two segments after the first "v1", skipping the resource's name, so
        // /rest/v1/Users/5/7 gives 5 and 7. A path without "v1" has none, and min keeps a path
        // that ends at "v1" or at the name within bounds.
        ids = segments.indexOf("v1") < 0 ? List.of() : new ArrayList<>(segments.subList(Math.min(segments.indexOf("v1") + 2, segments.size()), segments.size()));
        switch (method) {
            case "GET":
                loadResource(ctx, con);
                // JSON answers skip render entirely.
                if (json) return JsonWriter.write(resultData);
                StringBuilder html = render();
                if (html == null) throw new ServiceException("Nothing to show at " + requestUri, 404);
                return html.toString();
            case "POST":
                handlePost(ctx, con);
                // A POST that puts nothing into resultData answers with no body.
                return resultData.isEmpty() ? null : JsonWriter.write(resultData);
            case "DELETE":
                handleDelete(ctx, con);
                return null;
            default:
                // Method names are case sensitive, so "get" gets a 405 just like PUT.
                throw new ServiceException("Method " + method + " not allowed", 405);
        }
    }

    protected String getRequestUri() {
        return requestUri;
    }

    protected Map<String, String> getRequestBody() {
        return requestBody;
    }

    protected Long getOrgId() {
        return session.getOrgId();
    }

    /**
     * @return the user whose data the caller may reach: his own.
     */
    protected Long getUserId() {
        return session.getUserId();
    }

    /**
     * @return the number in the path after the segment of that name, or null.
     */
    protected Long getPathId(String segmentName) {
        int i = segments.indexOf(segmentName);
        // Uses the first segment of that name. A missing or non-numeric next segment gives null.
        return i < 0 || i + 1 >= segments.size() ? null : toLong(segments.get(i + 1));
    }

    /**
     * @return the id at that place after the resource's name, or null.
     */
    protected Long getIdAt(int index) {
        // The index must not be negative; ids.get would throw for one.
        return index < ids.size() ? toLong(ids.get(index)) : null;
    }

    /**
     * @return the comma separated ids at that place after the resource's name.
     */
    protected Long[] getIdsAt(int index) throws ServiceException {
        if (index >= ids.size()) throw invalidResourceId();
        // split drops trailing empty values, so "3,4," gives 3 and 4. "3,,4" has an empty middle
        // value and fails.
        String[] values = ids.get(index).split(",");
        Long[] result = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = toLong(values[i]);
            // One bad value rejects the whole list with 400.
            if (result[i] == null) throw invalidResourceId();
        }
        return result;
    }

    protected int getIdCount() {
        return ids.size();
    }

    protected boolean hasResourceId() {
        return !ids.isEmpty();
    }

    protected ServiceException invalidResourceId() {
        return new ServiceException("Invalid resource id in " + requestUri, 400);
    }

    /**
     * @return the class path resource of that name.
     */
    protected StringBuilder loadTemplate(String path) {
        try (InputStream in = BaseRestResource.class.getClassLoader().getResourceAsStream(path)) {
            // Unchecked, so it passes through serve's declared exceptions without an HTTP status.
            if (in == null) throw new IllegalStateException("Missing template " + path);
            // Templates are read as UTF-8.
            return new StringBuilder(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read template " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the start of a list view of that name.
     */
    protected StringBuilder startListView(String name) {
        StringBuilder start = loadTemplate("pattern/pattern_listview_start.html");
        StringUtil.replacePlaceholders(start, Map.of("%listview%", name));
        return start;
    }

    /**
     * Puts the placeholders of the list view's start for the listed data into the master template.
     */
    protected void fillListTemplate(Map<String, Object> master, Map<String, Object> data) {
        // %count% is the number of entries in the data.
        master.put("%count%", data.size());
    }

    /**
     * @return the keys of the data, whose values are maps, in the order of the field of the values.
     */
    protected Iterable<String> sortedKeys(Map<String, Object> data, String field) {
        List<String> keys = new ArrayList<>(data.keySet());
        // Every value must be a map, or the cast fails. When both fields are numbers they compare
        // as long, so 2 sorts before 10. Otherwise they compare as text, where "10" precedes "2"
        // and a null field compares as "null".
        keys.sort((a, b) -> {
            Object x = ((Map<?, ?>) data.get(a)).get(field);
            Object y = ((Map<?, ?>) data.get(b)).get(field);
            if (x instanceof Number && y instanceof Number) return Long.compare(((Number) x).longValue(), ((Number) y).longValue());
            return String.valueOf(x).compareTo(String.valueOf(y));
        });
        return keys;
    }

    /**
     * @return the values under the keys as placeholders ({@code %key%}), HTML-escaped.
     */
    protected Map<String, Object> toTemplateOptions(Map<String, Object> values) {
        Map<String, Object> options = new HashMap<>();
        // Keys become %key%; a null value stays null rather than being escaped.
        values.forEach((key, value) -> options.put("%" + key + "%", value == null ? null : StringUtil.escapeHtml(value)));
        return options;
    }

    // --- the settings import and export (SettingsImportExportHandler) ---

    /**
     * Hands the resource the HTTP request, for its uploaded files.
     */
    public void setRequest(ConnectionHandler.Request request) {
        // serve does not set the request, so a resource that reads uploads needs this call first.
        this.request = request;
    }

    protected ConnectionHandler.Request getRequest() {
        return request;
    }

    protected RepositoryAccess getCurrentUser() {
        // The login session serves as the current user's repository access.
        return session;
    }

    protected String getParameter(String name) {
        // Null before serve, or when the request sent no values.
        return requestBody == null ? null : requestBody.get(name);
    }

    /**
     * @return the path segment after the segment of that name, or null.
     */
    protected String getPathValue(String segmentName) {
        int i = segments.indexOf(segmentName);
        // Like getPathId, but gives the raw text of the segment.
        return i < 0 || i + 1 >= segments.size() ? null : segments.get(i + 1);
    }

    protected boolean pathContains(String segmentName) {
        return segments.contains(segmentName);
    }

    protected ServiceException invalidRequest() {
        return new ServiceException("Invalid request " + requestUri, 400);
    }

    protected ServiceException methodNotAllowed() {
        return new ServiceException("Method not allowed for " + requestUri, 405);
    }

    protected static ServiceException serviceError(String message) {
        return new ServiceException(message);
    }

    protected static ServiceException serviceErrorWithCause(String message, Exception cause) {
        return new ServiceException(message, cause);
    }

    /**
     * @return the attributes of the business object by name, the id first.
     */
    static Map<String, Object> toAttributeMap(BusinessObject bo) {
        // Keeps the order that attributeFields gives.
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        try {
            // One field that cannot be read fails the whole map with an unchecked exception.
            for (java.lang.reflect.Field field : BusinessObject.attributeFields(bo.getClass())) map.put(field.getName(), field.get(bo));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    private static Long toLong(String value) {
        try {
            // No trimming is done, so " 5", "5.0", an empty segment and null all give null.
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
