package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.*;
import welroren.user.bo.UserId;

/**
 * An admin page of the portal, {@code <page URL>[/param...]}: the user logs in with HTTP Basic (his
 * SecSign ID and password, as for the REST resources), a kind of user that the page allows
 * ({@link #getParamSet()}) has GET, POST or DELETE served on a connection of the main database,
 * and {@link #buildPage()} renders what the request put into {@link #results}. A new instance
 * serves each request ({@link PatternPageFactory}).
 */
public abstract class AbstractPatternPage {

    /**
     * Shared by all pages. Each request takes the next number as its ID, starting at 1.
     */
    private static final AtomicLong REQUESTS = new AtomicLong();

    /**
     * The kinds of user that may change the page's data.
     */
    protected Set<Integer> paramSet = Set.of(BaseRestResource.ADMINISTRATOR);

    /**
     * The kinds of user that may read the page's data.
     */
    protected Set<Integer> readOnlyParamSet = Set.of(BaseRestResource.USER, BaseRestResource.ADMINISTRATOR);

    /**
     * What the request has loaded or answers.
     */
    protected Map<String, Object> results = new HashMap<>();

    /**
     * The user who makes the request (null before the log-in).
     */
    protected CurrentUser currentUser;

    private PortalExchange exchange;

    private RequestParams params;

    private BaseSession session;

    private List<String> pageParams;

    private String requestId;

    /**
     * @return the kinds of user ({@code SecSignID.userTypeId}) that may use the page.
     */
    protected abstract Set<Integer> getParamSet();

    protected abstract void doGet(MailSender mailSender, Connection conn) throws SQLException, ProcessingException, BadRequestException;

    protected abstract void doPost(MailSender mailSender, Connection conn) throws BadRequestException;

    protected abstract void doDelete(MailSender mailSender, Connection conn) throws BadRequestException;

    /**
     * @return the page of the results; here their JSON.
     */
    public StringBuilder buildPage() {
        // A subclass may return null; a GET then answers 404.
        return new StringBuilder(JsonUtil.toJson(results));
    }

    /**
     * Gives the page its request: the parameters are the path's segments after the page's URL
     * (the base path of the context).
     */
    void init(PortalExchange exchange, RequestParams params, RequestContext context, BaseSession session) {
        this.exchange = exchange;
        this.params = params;
        this.session = session;
        this.requestId = String.valueOf(REQUESTS.incrementAndGet());
        pageParams = new ArrayList<>();
        // Math.min keeps substring in range when the URI is shorter than the base path; rest is
        // then empty and there are no parameters. Example: base /admin/users with URI
        // /admin/users/42/x gives [42, x].
        String rest = params.getRequestUri().substring(Math.min(context.getBasePath().length(), params.getRequestUri().length()));
        // Empty segments from leading, trailing or doubled slashes are dropped. Decoding happens
        // after the split, so %2F becomes a slash inside one parameter.
        for (String segment : rest.split("/")) {
            if (!segment.isEmpty()) pageParams.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
        }
    }

    /**
     * Logs the user in and serves the request.
     *
     * @return what the request answers; null when a POST or DELETE has nothing to answer
     * @throws BadRequestException with the HTTP status of the refusal
     */
    StringBuilder serve(MailSender mailSender, Connection conn) throws Exception {
        LoginSession login = PortalWebServer.PortalHandler.login(exchange.request, conn);
        currentUser = new CurrentUser(login);
        UserId userId = new UserId();
        userId.setId(login.getUserId());
        userId.setOrgId(login.getOrgId());
        // Makes the user's ID and org visible to code called during the request. The finally block
        // below clears it.
        SessionContext.setLoggedInUserId(userId);
        // A user without a type is always refused. The allowed types come from getParamSet(), so
        // each subclass decides.
        if (login.getUserType() == null || !getParamSet().contains(login.getUserType())) {
            throw new BadRequestException("User '" + login.getUserName() + "' may not use " + params.getRequestUri(), 403);
        }
        try {
            // From here on, every path, including exceptions from the handlers, ends the login and
            // clears the user ID.
            switch (exchange.request.getMethod()) {
                case "GET":
                    doGet(mailSender, conn);
                    StringBuilder page = buildPage();
                    // Only GET turns a null page into 404. After POST or DELETE, null simply means
                    // no answer.
                    if (page == null) throw new BadRequestException("Nothing to show at " + params.getRequestUri(), 404);
                    return page;
                case "POST":
                    doPost(mailSender, conn);
                    break;
                case "DELETE":
                    doDelete(mailSender, conn);
                    break;
                default:
                    // Any other method gives 405.
                    throw methodNotSupported();
            }
            // When POST or DELETE left the results empty, there is no body.
            return results.isEmpty() ? null : buildPage();
        } finally {
            login.end();
            SessionContext.setLoggedInUserId(null);
        }
    }

    /**
     * @throws BadRequestException 401 when the user is not logged in (any more).
     */
    protected void checkSession(MailSender mailSender, Connection conn) throws BadRequestException {
        // Handlers call this themselves; serve does not.
        if (currentUser == null || !currentUser.session.isValid()) throw new BadRequestException("Session is null or expired.", 401);
    }

    protected boolean hasParams() {
        return !pageParams.isEmpty();
    }

    protected int getParamCount() {
        return pageParams.size();
    }

    protected String getParam(int index) {
        return pageParams.get(index);
    }

    /**
     * @throws BadRequestException 400 when the parameter is not a number.
     */
    protected Long getLongParam(int index) throws BadRequestException {
        try {
            // getParam throws IndexOutOfBoundsException past the last parameter, so check
            // getParamCount() first.
            return Long.valueOf(getParam(index));
        } catch (NumberFormatException e) {
            throw new BadRequestException("Invalid parameter " + getParam(index), 400);
        }
    }

    /**
     * @return the request's value (query or form field) that the keys name, or null.
     */
    protected String getStringValue(String[] keys) {
        // The keys are joined with dots. Example: {"user", "name"} reads parameter user.name.
        return params.getParameter(String.join(".", keys));
    }

    /**
     * @return the value as a number; -1 without one.
     */
    protected int getIntValue(String[] keys) {
        Long value = getLongValue(keys);
        // intValue keeps the low 32 bits, so a value outside int range changes. A real -1 cannot
        // be told apart from a missing value.
        return value == null ? -1 : value.intValue();
    }

    /**
     * @return the value as a number, or null without one.
     */
    protected Long getLongValue(String[] keys) {
        String value = getStringValue(keys);
        try {
            // Surrounding spaces are trimmed. A value that is not a number gives null, the same as
            // a missing one.
            return value == null ? null : Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @return whether the value is {@code true}, or null without a value.
     */
    protected Boolean getBoolValue(String[] keys) {
        String value = getStringValue(keys);
        // Any text but "true" (in any case) gives false.
        return value == null ? null : Boolean.valueOf(value.trim());
    }

    protected BadRequestException methodNotSupported() {
        return new BadRequestException("Method " + exchange.request.getMethod() + " is not supported at " + params.getRequestUri(), 405);
    }

    protected BadRequestException unsupportedParams() {
        return new BadRequestException("Unsupported parameters in " + params.getRequestUri(), 400);
    }

    /**
     * @return the SecSign ID of that name; null when there is none and it need not exist.
     * @throws BadRequestException 404 when it must exist and does not, 500 when it cannot be read.
     */
    protected SecSignID findSecSignId(String username, boolean mustExist, MailSender mailSender, Connection conn) throws BadRequestException {
        try {
            // mustExist is passed to the DAO. A JobException from it becomes a 404.
            return DaoFactory.get(SecSignIdDao.class).findByUsername(username, null, mustExist, conn);
        } catch (JobException e) {
            throw new BadRequestException(e.getMessage(), 404, e);
        } catch (SQLException e) {
            throw new BadRequestException("Cannot read SecSign ID '" + username + "'", e);
        }
    }

    protected RequestParams getRequestParams() {
        return params;
    }

    /**
     * @return the column to sort by (value {@code sort}, a field name), else the default.
     */
    protected String getSortColumn(String defaultColumn) {
        String column = params.getParameter("sort");
        // Only letters, digits and underscores pass. Anything else, including an empty value,
        // falls back to the default.
        return column != null && column.matches("\\w+") ? column : defaultColumn;
    }

    /**
     * @return the sort order (value {@code order}: asc or desc), or null.
     */
    protected String getSortOrder() {
        // The value is not checked. isAscending treats anything but desc as ascending.
        return params.getParameter("order");
    }

    protected boolean isAscending(String sortOrder) {
        // Null or unknown orders count as ascending.
        return !"desc".equalsIgnoreCase(sortOrder);
    }

    /**
     * @return the date of the text {@code yyyy-MM-dd}.
     */
    protected Date parseDate(String text) throws ParseException {
        // A new format on each call, since SimpleDateFormat is not thread-safe. Non-lenient
        // parsing rejects dates such as 2024-02-30.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        // parse starts at the beginning and may leave trailing text unread.
        return format.parse(text);
    }

    /**
     * @return the caller of the queries: the portal session of the request, or null.
     */
    protected BaseSession getServiceContext() {
        return session;
    }

    /**
     * @return the number of the request, for the log.
     */
    protected String getRequestId() {
        return requestId;
    }

    protected InetAddress getRemoteAddress() {
        return params.getClientAddress();
    }

    protected PasswordChecker getPasswordChecker() {
        return new PasswordChecker();
    }

    protected PageConfig config() {
        return new PageConfig();
    }

    /**
     * @return the caller of the data access: the portal session of the request, or null.
     */
    protected BaseSession getDataSource() {
        return session;
    }

    /**
     * @return a helper of the page, made with the page.
     */
    protected <T> T createHelper(Class<T> type, AbstractPatternPage page) throws ReflectiveOperationException {
        // The helper type needs a constructor that takes exactly one AbstractPatternPage.
        return type.getDeclaredConstructor(AbstractPatternPage.class).newInstance(page);
    }

    /**
     * @return a copy of the template (a class path resource) to fill.
     */
    protected StringBuilder loadPattern(String path) {
        try (InputStream in = AbstractPatternPage.class.getClassLoader().getResourceAsStream(path)) {
            // getResourceAsStream gives null for a missing resource, which is turned into this
            // exception.
            if (in == null) throw new IllegalStateException("Missing template " + path);
            // The template is read fresh on each call, so filling the returned builder never
            // changes a later copy.
            return new StringBuilder(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read template " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the values under their placeholders ({@code %key%}).
     */
    protected Map<String, Object> toFillMap(Map<String, Object> values) {
        Map<String, Object> fill = new HashMap<>();
        // Example: {name=Ann} becomes {%name%=Ann}.
        values.forEach((key, value) -> fill.put("%" + key + "%", value));
        return fill;
    }

    /**
     * Renders a list: the list view's start, one {@code pattern/pattern_<list>_listitem.html} per
     * row (the values that are maps, in the order of their keys' numbers) and the end; the other
     * values (texts such as counts) fill the placeholders of the whole list and, with
     * {@code withHeader}, of {@code pattern/pattern_<list>_header.html} before it.
     */
    protected StringBuilder renderList(Map<String, Object> rows, String listName, boolean withHeader) {
        List<String> keys = new ArrayList<>();
        Map<String, Object> meta = new HashMap<>();
        rows.forEach((key, value) -> {
            // Map values are rows. Everything else fills placeholders across the whole list at the
            // end.
            if (value instanceof Map) keys.add(key); else meta.put("%" + key + "%", value);
        });
        // Keys of digits only are compared as numbers, so 2 comes before 10. Otherwise the keys
        // are compared as text.
        keys.sort((a, b) -> a.matches("\\d+") && b.matches("\\d+") ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b));
        StringBuilder list = withHeader ? loadPattern("pattern/pattern_" + listName + "_header.html") : new StringBuilder();
        list.append(loadPattern("pattern/pattern_listview_start.html"));
        // Fills the header and start, which are all the list holds so far. %count% is the number
        // of rows.
        StringUtil.fillTemplate(list, Map.of("%listview%", listName, "%count%", keys.size()));
        for (String key : keys) {
            StringBuilder item = loadPattern("pattern/pattern_" + listName + "_listitem.html");
            @SuppressWarnings("unchecked")
            Map<String, Object> row = (Map<String, Object>) rows.get(key);
            StringUtil.fillTemplate(item, toFillMap(row));
            list.append(item);
        }
        list.append(loadPattern("pattern/pattern_listview_end.html"));
        // This runs last, over the whole list with the rows included, so a placeholder left in a
        // row can still take a meta value.
        StringUtil.fillTemplate(list, meta);
        return list;
    }

    /**
     * The user who makes the request: the portal's log-in, with his rights from his roles.
     */
    protected static class CurrentUser {

        private final LoginSession session;

        CurrentUser(LoginSession session) {
            this.session = session;
        }

        /**
         * @return whether the user's roles grant the right (an operation name).
         */
        public boolean hasRight(String right, MailSender mailSender, Connection conn) throws BadRequestException {
            try {
                // Each call asks the user repository again. A ServiceException keeps its status in
                // the BadRequestException.
                return session.hasRight(right, DaoFactory.get(UserRepository.class), conn);
            } catch (ServiceException e) {
                throw new BadRequestException(e.getMessage(), e.getStatus(), e);
            }
        }

        public String getUserName() {
            return session.getUserName();
        }

        /**
         * @return the name of the user's SecSign ID.
         */
        public String getSecSignId() {
            // The same value as getUserName(): the log-in's user name is the account name.
            return session.getUserName();
        }
    }

    /**
     * The settings of the page's request.
     */
    protected class PageConfig {

        /**
         * @return the password policy: none (see {@link PasswordChecker}).
         */
        public Object getPasswordPolicy() {
            return null;
        }

        /**
         * @return the file uploaded under the field's name, or null.
         */
        public UploadedFile getUploadedFile(String field) {
            // Only the first file of the field is used; any others are ignored.
            List<UploadedFile> files = params.getUploadedFiles(field, false);
            return files.isEmpty() ? null : files.get(0);
        }
    }
}
