package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import welroren.bo.Org;

/**
 * The server hub: the settings and what the server shares between requests. The start creates
 * the one instance; {@code MailSender} is the same hub seen from the portal part.
 */
public class ServerContext {

    /**
     * Volatile, so a hub set on the starting thread is seen by request threads; each new
     * ServerContext replaces it.
     */
    private static volatile ServerContext instance;

    /**
     * The server's settings.
     */
    private final ServerConfig config;

    /**
     * The database pools by name ("main", "portaldb").
     */
    private final Map<String, ConnectionPool> databases;

    /**
     * The services that live as long as the server.
     */
    private final ServiceRegistry globalRegistry = new ServiceRegistry();

    /**
     * The services of the request that the current thread serves.
     */
    private final ThreadLocal<ServiceRegistry> requestRegistry = new ThreadLocal<>();

    /**
     * The settings file as the web servers read it.
     */
    private final SmsProperties properties;

    /**
     * Creates the hub and makes it the current one.
     */
    public ServerContext(Properties settings, Map<String, ConnectionPool> databases) {
        this.config = new ServerConfig(settings);
        this.databases = databases;
        this.properties = new SmsProperties(settings);
        // Registered globally, so the resolver can hand the hub itself out as a service.
        globalRegistry.register(ServerContext.class, this);
        // Published last, so a thread that reads it through current() sees every field already
        // assigned.
        instance = this;
    }

    /**
     * Starts the services of a request on the current thread: they get the request's connection
     * and session.
     *
     * @return the registry of the request.
     */
    public ServiceRegistry initRequestScopedDependencyRegistry(Connection con, SessionManager session) {
        ServiceRegistry registry = new ServiceRegistry();
        registry.register(Connection.class, con);
        // Without a session, only the Connection is registered for this request.
        if (session != null) registry.register(SessionManager.class, session);
        // This replaces any registry left on this thread. closeRequestScopedDependencyRegistry
        // must follow the request, or the registry stays on the thread.
        requestRegistry.set(registry);
        return registry;
    }

    /**
     * Ends the services of the current thread's request.
     */
    public void closeRequestScopedDependencyRegistry() {
        requestRegistry.remove();
    }

    /**
     * Resolves a service for the current thread's request, see {@link DependencyResolver}.
     */
    public <T> T getService(Class<T> serviceClass) throws ServiceException, DependencyException {
        // Arrays.asList accepts the null that requestRegistry.get() returns outside a request; the
        // global registry is always listed first.
        List<ServiceRegistry> registries = new ArrayList<>(Arrays.asList(globalRegistry, requestRegistry.get()));
        // A new resolver is built on every call, with the package prefix "welroren"; the false
        // flag is passed as it stands.
        return new DependencyResolver(List.of("welroren"), registries, false).getService(serviceClass);
    }

    /**
     * @return the address book service of the current thread's request.
     */
    public ContactDirectoryService getContactDirectoryService() throws ServiceException {
        try {
            return getService(ContactDirectoryService.class);
        } catch (DependencyException e) {
            // DependencyException is wrapped, so callers only have to handle ServiceException.
            throw new ServiceException(e.getMessage(), e);
        }
    }

    public AccessChecker getAccessChecker() {
        return new AccessChecker(this);
    }

    public static ServerContext current() {
        return instance;
    }

    public static ServerContext getInstance() {
        return instance;
    }

    public ServerConfig getConfig() {
        return config;
    }

    /**
     * @return the pool of the database of that name.
     */
    public ConnectionPool getDatabase(String name) {
        return databases.get(name);
    }

    public SmsProperties getProperties() {
        return properties;
    }

    /**
     * @return the server features, which the settings switch on.
     */
    public ServerConfig getFeatures() {
        return config;
    }

    public SealService getSealService() {
        return new SealService();
    }

    /**
     * @return the id of the default org: the first org that is no tenant, or null.
     */
    public Long getDefaultOrgId(Connection con) throws SQLException {
        for (Org org : DaoFactory.get(OrgDao.class).findByPattern(new Org(), con)) {
            // An org without a parent counts as no tenant; when there are several, the first in
            // the DAO's order wins.
            if (org.getParentId() == null) return org.getId();
        }
        return null;
    }

    // --- workflow and portfolio services ---

    private final WorkerPool workerPool = new WorkerPool();

    /**
     * @return the threads for work beside the requests, e.g. deleting files of the document store.
     */
    public WorkerPool getWorkerPool() {
        return workerPool;
    }

    /**
     * @return the workflow configs of the orgs.
     */
    public WorkflowConfCache getWorkflowConfCache() {
        // A new object is created on every call, like the access checker, seal service and
        // licence, so these getters keep nothing between calls.
        return new WorkflowConfCache(this);
    }

    // --- signing layer (user certificates at login) ---

    /**
     * @return the server's licence; there is none, so no licensed option is on.
     */
    public LicenseInfo getLicense() {
        return new LicenseInfo();
    }

    /**
     * @return the session of the server's stored sign units, for the current thread's request.
     */
    public SignUnitSession getSignUnitSession() {
        return signingService(SignUnitSession.class);
    }

    /**
     * @return the server's internal CA, for the current thread's request.
     */
    public CertificateService getCertificateService() {
        return signingService(CertificateService.class);
    }

    private <T> T signingService(Class<T> serviceClass) {
        try {
            return getService(serviceClass);
        } catch (ServiceException | DependencyException e) {
            // Checked resolution errors become unchecked, so the signing getters declare no
            // exceptions.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
