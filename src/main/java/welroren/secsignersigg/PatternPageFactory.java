package welroren.secsignersigg;

import java.lang.reflect.InvocationTargetException;

import welroren.secsignerext.*;

/**
 * Finds and makes the admin pages: the page of the URL {@code /rest/v2/<Name>[/...]} is the class
 * {@code welroren.secsignersigg.<Name>Page}.
 */
public final class PatternPageFactory {

    /**
     * The path under which the pages are.
     */
    public static final String PREFIX = "/rest/v2/";

    private PatternPageFactory() {
    }

    /**
     * @return the page class of the URL.
     * @throws ClassNotFoundException when the URL names no page.
     */
    public static Class<? extends AbstractPatternPage> loadPageClass(String url) throws ClassNotFoundException {
        // For example, "/rest/v2/Users/12" gives the name Users and the class
        // welroren.secsignersigg.UsersPage.
        String path = StringUtil.normalizePath(url);
        String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length()).split("/")[0] : "";
        // A URL outside PREFIX gives an empty name and fails here. Only letters, digits and
        // underscores pass, so the name cannot contain a dot and the class is always looked up in
        // this package.
        if (!name.matches("\\w+")) throw new ClassNotFoundException("No page at " + url);
        Class<?> page = Class.forName(PatternPageFactory.class.getPackageName() + "." + name + "Page");
        // A class of the package that is not a page is reported the same way as a missing one.
        if (!AbstractPatternPage.class.isAssignableFrom(page)) throw new ClassNotFoundException("No page at " + url);
        return page.asSubclass(AbstractPatternPage.class);
    }

    /**
     * @return a new page of the class for the request.
     */
    public static AbstractPatternPage createPage(Class<? extends AbstractPatternPage> pageClass, PortalExchange exchange, RequestParams params,
            RequestContext context, Long portalId, BaseSession session)
            throws InstantiationException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The page class needs a no-argument constructor. The request data reach it through init,
        // which does not get portalId.
        AbstractPatternPage page = pageClass.getDeclaredConstructor().newInstance();
        page.init(exchange, params, context, session);
        return page;
    }
}
