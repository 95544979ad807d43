package welroren.secsignersigg;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.*;
import welroren.user.bo.UserRole;

/**
 * Starts the server: reads the settings file named by the first argument (default
 * {@code server.properties}), opens the main and the portal database, creates the server hub, sets
 * up the dependency resolver, starts the setup-wizard web server and its connection-test server,
 * registers the roles, creates the initial administrator, starts the portal HTTP server and the
 * scheduler of the jobs, and runs until the program is stopped.
 */
public class ServerStart {

    /**
     * The server's settings.
     */
    final Properties settings;

    /**
     * The main database.
     */
    ConnectionPool mainDatabase;

    /**
     * The portal database (portaldb).
     */
    ConnectionPool portalDatabase;

    /**
     * The server hub.
     */
    MailSender hub;

    /**
     * The setup-wizard web server and its connection-test server (null without their port settings).
     */
    SetupWizardWebServer setupWizard;

    SetupWizardConnectionTestWebServer connectionTest;

    /**
     * Runs the scheduled jobs on their org schedules.
     */
    JobScheduler scheduler;

    /**
     * Whether the inheritable config handlers are registered; they are registered once.
     */
    private static boolean handlersRegistered;

    /**
     * The portal HTTP server (null without its port setting).
     */
    PortalWebServer portal;

    private final CountDownLatch stopped = new CountDownLatch(1);

    ServerStart(Properties settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws Exception {
        // Without an argument the settings come from the working directory.
        String file = args.length > 0 ? args[0] : "server.properties";
        ServerStart server = new ServerStart(readSettings(Path.of(file)));
        try {
            server.start();
        } catch (Exception e) {
            Log.error(e, "The server could not start");
            server.stop();
            System.exit(1);
        }
        // The hook is added only after a successful start.
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Log.info("Server started with the settings of " + file);
        // The main thread waits here until stop counts the latch down.
        server.stopped.await();
    }

    static Properties readSettings(Path file) throws IOException {
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            settings.load(in);
        }
        return settings;
    }

    /**
     * Opens the databases, creates the server hub and starts the web servers and the scheduler.
     */
    void start() throws SQLException, IOException, JobException, ScheduleException {
        // The databases open first because the hub is built with both. The later steps use the
        // hub, and the scheduler comes last.
        mainDatabase = ConnectionPool.open(settings, "main", "/schema.sql");
        portalDatabase = ConnectionPool.open(settings, "portaldb", "/portaldb/schema.sql");
        hub = new MailSender(settings, Map.of("main", mainDatabase, "portaldb", portalDatabase));
        Log.info("Server hub ready; services are resolved from the package welroren");
        registerHandlers();
        importSmsSettings();
        setupWizard = listen(new SetupWizardWebServer(), "setupwizard.port");
        connectionTest = listen(new SetupWizardConnectionTestWebServer(false), "setupwizard.connectiontest.port");
        AbstractRoleDefinition.register(hub, new TenantAdministratorRole(), new FidoAdministratorRole(), new UserAdminRole(), new UserGroupAdminRole(),
                new UserSignatureImageEditorRole(), new SupportAccountRole(), new SamlAdminRole(), new RegistrationAuthoritySoftKeyAdminRole());
        createInitialAdministrator();
        portal = listen(new PortalWebServer(), "portal.http.port");
        listenPortalClients();
        scheduler = new JobScheduler(hub, List.of(new DeleteExternalUserDataJob(), new DeleteInactiveSecSignIdProfilesJob(),
                new LockInactiveUsersJob(), new DeleteOldUsageHistoryJob(), new DeleteOldTransactionHistoryJob(),
                new DeleteOldWorkflowsJob(), new DeleteOldWorkflowAttachmentsJob(), new DeleteOldWorkflowLogsJob(),
                new DeleteOldWorkflowDataJob(), new DeleteOldWorkflowFilesJob(), new DeleteOldWorkflowEntriesJob(),
                new DeactivateFixedSignatureImagesJob()));
        scheduler.start(hub.getConfig().getSchedulerPollSeconds());
    }

    /**
     * Creates the administrator that the settings name ({@code admin.name}, {@code admin.password})
     * when the database has no user yet: user 1 of organization 1, a tenant administrator.
     */
    private void createInitialAdministrator() throws SQLException, JobException, ScheduleException {
        String password = hub.getConfig().getAdminPassword();
        Connection con = mainDatabase.getConnection();
        try {
            // Returns when no admin password is set or any SecSign ID is already counted, so a
            // restart does not add the administrator again.
            if (password == null || DaoFactory.get(SecSignIdDao.class).count(new SecSignID(), con) > 0) return;
            createUser(con, 1L, 1L, hub.getConfig().getAdminName(), password, BaseRestResource.ADMINISTRATOR, TenantRole.TENANT_ADMIN.getRole(),
                    FidoAdministratorRole.NAME);
            Log.info("Created the administrator " + hub.getConfig().getAdminName());
        } finally {
            // Released in every case, also when a step above throws.
            mainDatabase.release(con);
        }
    }

    /**
     * Creates a user: his SecSign ID with the password's hash, and his roles.
     */
    static void createUser(Connection con, Long orgId, Long userIdId, String name, String password, int userType, String... roles)
            throws SQLException, JobException, ScheduleException {
        SecSignID user = new SecSignID();
        user.setOrgId(orgId);
        user.setUserIdId(userIdId);
        user.setSecSignId(name);
        // Only the hash of the password is stored.
        user.setPassword(PasswordChecker.hash(password));
        user.setUserTypeId(userType);
        DaoFactory.get(SecSignIdDao.class).insert(user, con);
        // One UserRole row per role, duplicates included. With no roles only the SecSign ID is
        // inserted.
        for (String role : roles) {
            UserRole userRole = new UserRole();
            userRole.setOrgId(orgId);
            userRole.setUserId(userIdId);
            userRole.setRole(role);
            DaoFactory.get(UserRepository.class).insert(userRole, con);
        }
    }

    /**
     * Starts the web server on the address of {@code web.host} and the port that the settings give
     * under the key; without that key the server is not started.
     */
    private <T extends WebServer> T listen(T server, String portKey) throws IOException {
        String port = settings.getProperty(portKey);
        // The caller keeps null in its field, and stop skips it.
        if (port == null) {
            Log.info(server.getName() + " not started: the settings give no " + portKey);
            return null;
        }
        // Without web.host the servers listen only on the loopback address.
        String host = settings.getProperty("web.host", "127.0.0.1");
        // A port value that is not a whole number, apart from surrounding spaces, throws
        // NumberFormatException and fails the start.
        server.listen(host, Integer.parseInt(port.trim()));
        Log.info(server.getName() + " listening on " + host + ":" + server.getLocalPort());
        return server;
    }

    /**
     * Registers the inheritable config and action handlers, once per program run.
     */
    private static synchronized void registerHandlers() {
        // The flag is static, so a second ServerStart in the same program skips this. It is set
        // only after a successful registration, so a failed one is tried again.
        if (handlersRegistered) return;
        OrgInheritanceService.registerHandlers();
        handlersRegistered = true;
        Log.info("Registered the handlers of the " + ConfigType.values().length + " inheritable config types and "
                + SignUpType.values().length + " inheritable action type");
    }

    /**
     * Imports the {@code sms.*} settings into the SMS provider config of the default org, through
     * the request services like a request; once, while that table is empty.
     */
    private void importSmsSettings() throws SQLException, JobException {
        Connection con = mainDatabase.getConnection();
        try {
            // The SMS service is resolved as within a request, so it needs a request-scoped
            // registry on this connection. The finally closes it even on failure.
            hub.initRequestScopedDependencyRegistry(con, null);
            hub.getService(SmsProvConfService.class).importSmsProvConfigFromProperties();
        } catch (ServiceException | DependencyException e) {
            // Wrapped so that start's throws clause covers it.
            throw new JobException("Could not import the SMS settings: " + e.getMessage(), e);
        } finally {
            hub.closeRequestScopedDependencyRegistry();
            mainDatabase.release(con);
        }
    }

    /**
     * Closes what the start opened.
     */
    void stop() {
        // A zero count means stop already ran, so a second call does nothing.
        if (stopped.getCount() == 0) return;
        // The listeners close first so no new work arrives. The databases close last because the
        // others use them.
        if (portal != null) portal.close();
        closePortalClients();
        if (connectionTest != null) connectionTest.close();
        if (setupWizard != null) setupWizard.close();
        if (scheduler != null) scheduler.stop();
        if (portalDatabase != null) portalDatabase.close();
        if (mainDatabase != null) mainDatabase.close();
        Log.info("Server stopped");
        stopped.countDown();
    }

    // ---- the binary portal protocol ----

    /**
     * The listener of the Portal Desktop and Api clients (null without {@code portal.client.port}).
     */
    java.net.ServerSocket portalClients;

    /**
     * Listens for the clients of the binary portal protocol on the address of {@code web.host} and
     * the port of {@code portal.client.port}; each client is served by a {@link PortalClientHandler}
     * on its own thread.
     */
    private void listenPortalClients() throws IOException {
        String port = settings.getProperty("portal.client.port");
        if (port == null) {
            Log.info("Portal client listener not started: the settings give no portal.client.port");
            return;
        }
        String host = settings.getProperty("web.host", "127.0.0.1");
        // Backlog 50, bound to the address of web.host only.
        java.net.ServerSocket listener = new java.net.ServerSocket(Integer.parseInt(port.trim()), 50, java.net.InetAddress.getByName(host));
        portalClients = listener;
        PortalService service = (PortalService) hub.getPortalService();
        Thread accept = new Thread(() -> {
            // The loop ends once closePortalClients closes the listener. The accept then throws,
            // and that error is not logged because the listener is closed.
            while (!listener.isClosed()) {
                try {
                    // Each client runs on its own thread, so a slow client does not block the
                    // accept loop.
                    new Thread(new PortalClientHandler(service, listener.accept(), null), "portal client").start();
                } catch (IOException e) {
                    if (!listener.isClosed()) Log.error(e, "Could not accept a portal client");
                }
            }
        }, "portal client listener");
        // A daemon thread does not keep the program alive after the main thread ends.
        accept.setDaemon(true);
        accept.start();
        Log.info("Portal client listener listening on " + host + ":" + listener.getLocalPort());
    }

    private void closePortalClients() {
        try {
            // Closing the listener also ends a blocked accept.
            if (portalClients != null) portalClients.close();
        } catch (IOException e) {
            Log.error(e, "Could not close the portal client listener");
        }
    }
}
