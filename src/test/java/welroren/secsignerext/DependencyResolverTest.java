/*
 * Checks DependencyResolver, which finds @Service classes under the "welroren" package, builds
 * them, fills their @Inject fields and registers them in the given registries. The nested classes
 * are fixtures, each built to exercise one rule, from scope and module limits to two
 * implementations of one interface. Each test builds its own registries, so no instance crosses
 * tests.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DependencyResolverTest {

    @Service(module = Module.PORTAL, scope = ScopeType.REQUEST)
    public static class PortalPage {
        @Inject
        SecSignExtension extension;
        @Inject
        EmptyExtensionService empty;
        String notInjected;
    }

    /**
     * Stateless, yet it injects EmptyExtensionService, which the resolver refuses as an illegal
     * scope dependency.
     */
    @Service(module = Module.IDSERVER, scope = ScopeType.STATELESS)
    public static class StatelessUsingRequest {
        @Inject
        EmptyExtensionService empty;
    }

    /**
     * An IDSERVER service that injects a PORTAL one, refused as an illegal module dependency.
     */
    @Service(module = Module.IDSERVER, scope = ScopeType.REQUEST)
    public static class IdServerUsingPortal {
        @Inject
        PortalPage page;
    }

    /**
     * First and Second both implement Twice, so looking up Twice alone is ambiguous.
     */
    public interface Twice {
    }

    @Service(module = Module.IDSERVER, scope = ScopeType.STATELESS)
    public static class First implements Twice {
    }

    @Service(module = Module.IDSERVER, scope = ScopeType.STATELESS)
    public static class Second implements Twice {
    }

    @Service(module = Module.IDSERVER, scope = ScopeType.STATELESS)
    public static class UsesTwice {
        @Inject
        Twice twice;
    }

    private static DependencyResolver resolver(ServiceRegistry... registries) throws ServiceException {
        // The registries keep the given order; in the first test the later one receives the
        // request-scoped services.
        return new DependencyResolver("welroren", new ArrayList<>(List.of(registries)));
    }

    @Test
    void resolvesTheProjectsServicesIntoInjectedFieldsAndRegistersThem() throws Exception {
        ServiceRegistry global = new ServiceRegistry();
        ServiceRegistry request = new ServiceRegistry();
        DependencyResolver resolver = resolver(global, request);

        PortalPage page = resolver.getService(PortalPage.class);

        assertInstanceOf(DefaultSecSignExtension.class, page.extension);
        assertNotNull(page.empty);
        assertNull(page.notInjected);
        // PortalPage and its resolved DefaultSecSignExtension land in the request registry, not
        // the global one, and a second lookup returns the same page.
        assertSame(page, request.getService(PortalPage.class));
        assertSame(page.extension, request.getService(SecSignExtension.class));
        assertNull(global.getService(PortalPage.class));
        assertSame(page, resolver.getService(PortalPage.class));
    }

    @Test
    void prefersRegisteredInstances() throws Exception {
        ServiceRegistry global = new ServiceRegistry();
        EmptyExtensionService registered = new EmptyExtensionService();
        // An instance already in a registry is injected instead of a newly built one.
        global.register(EmptyExtensionService.class, registered);

        PortalPage page = resolver(global, new ServiceRegistry()).getService(PortalPage.class);

        assertSame(registered, page.empty);

        Second second = new Second();
        // Registering Second under Twice settles what would be ambiguous, so UsesTwice gets that
        // very instance.
        global.register(Twice.class, second);
        assertSame(second, resolver(global, new ServiceRegistry()).getService(UsesTwice.class).twice);
    }

    @Test
    void refusesDependenciesAgainstScopeAndModuleRules() throws Exception {
        DependencyException scope = assertThrows(DependencyException.class,
                () -> resolver(new ServiceRegistry()).getService(StatelessUsingRequest.class));
        // The reason sits two causes deep in the DependencyException.
        assertTrue(scope.getCause().getCause().getMessage().contains("Illegal scope dependency"));

        DependencyException module = assertThrows(DependencyException.class,
                () -> resolver(new ServiceRegistry()).getService(IdServerUsingPortal.class));
        assertTrue(module.getCause().getCause().getMessage().contains("Illegal module dependency"));
    }

    @Test
    void refusesAmbiguousAndMissingImplementations() throws Exception {
        DependencyException ambiguous = assertThrows(DependencyException.class,
                () -> resolver(new ServiceRegistry()).getService(Twice.class));
        assertInstanceOf(AmbiguousServiceException.class, ambiguous.getCause());
        // The same lookup yields an implementation when the resolver is built with a package list
        // and the third argument true.
        assertInstanceOf(Twice.class, new DependencyResolver(List.of("welroren"), new ArrayList<>(List.of(new ServiceRegistry())), true)
                .getService(Twice.class));
        // Runnable has no @Service implementation under the package, so the lookup fails.
        assertThrows(ServiceException.class, () -> resolver(new ServiceRegistry()).getService(Runnable.class));
    }

    @Test
    void replacingARegisteredServiceRepointsTheFieldsThatHoldIt() throws Exception {
        ServiceRegistry registry = new ServiceRegistry();
        PortalPage page = resolver(registry).getService(PortalPage.class);
        EmptyExtensionService replacement = new EmptyExtensionService();
        registry.register(StatelessUsingRequest.class, new StatelessUsingRequest());

        // Replacing a registered service also repoints the field of the page built earlier, not
        // just the registry entry.
        registry.register(EmptyExtensionService.class, replacement);

        assertSame(replacement, page.empty);
        assertSame(replacement, registry.getService(EmptyExtensionService.class));
    }
}
