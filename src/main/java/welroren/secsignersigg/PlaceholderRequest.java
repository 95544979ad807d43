package welroren.secsignersigg;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import welroren.bo.OrgConfig;
import welroren.secsignerext.*;

/**
 * A portal request which provides default template placeholder values.
 * <p>
 * Overrides the following methods:
 * getDefaultPlaceholders: To supply the default template values
 * getRequestContext: To use a request context for the base URL
 * createTemplateRequest: To use PlaceholderResolver for resolving template values
 */
public class PlaceholderRequest extends TemplatePortalRequest
{
	private String baseUrl;

	/**
	 * One unmodifiable map is shared by every request, and getDefaultPlaceholders returns that
	 * same map on each call.
	 */
	private static final Map<String, String> PLACEHOLDERS;

	/**
	 * Keys and values to provide for the placeholders inside templates (for example, the version string).
	 */
	static
	{
		Map<String, String> temp = new HashMap<>();
		// The key includes the percent signs around the name.
		temp.put("%secsignidserverversion%", "preview");

		PLACEHOLDERS = Collections.unmodifiableMap(temp);
	}

	/**
	 * Construct the request. Passes the parameters to the superclass.
	 *
	 * @param baseUrl        the base path
	 * @param exchange       the context information of the request
	 * @param params         the request parameters
	 * @param context        base web resource path
	 * @param portalId       the portal
	 * @param session        the session related to the request, can be null
	 */
	public PlaceholderRequest(final String baseUrl, final PortalExchange exchange, final RequestParams params, final RequestContext context, final Long portalId, final BaseSession session)
	{
		super(exchange, params, context, portalId, session);
		// Only stored here. It is read again on every call of getRequestContext and
		// createSessionTemplate.
		this.baseUrl = baseUrl;
	}

	/**
	 * Get the default string constants on this portal.
	 */
	@Override
	public Map<String, String> getDefaultPlaceholders()
	{
		return PLACEHOLDERS;
	}

	/**
	 * Returns a request context for the base URL.
	 */
	@Override
	public RequestContext getRequestContext()
	{
		// A new context is built on each call from the normalized base URL, with no certificate
		// path. The context passed to the constructor is not what this returns.
		return new EmptyRequestContext(StringUtil.normalizePath(baseUrl), null);
	}

	/**
	 * Creates the page for the base URL with the data of this request.
	 */
	public AbstractPatternPage createSessionTemplate() throws ClassNotFoundException, InstantiationException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		// The page class is chosen by baseUrl, not by the request's own URL, and the page gets the
		// context from getRequestContext.
		return PatternPageFactory.createPage(PatternPageFactory.loadPageClass(baseUrl), getExchange(), getRequestParams(), getRequestContext(), getPortalId(), getBaseSession());
	}

	/**
	 * Returns the resolver for template values.
	 *
	 * @param configMap the portal configuration data
	 * @param config    the organization configuration
	 */
	public TemplateValueResolver createTemplateRequest(final Map<String, ?> configMap, final OrgConfig config)
	{
		// The resolver uses the request's domain and reads its values from configMap as given.
		return new PlaceholderResolver(getDomainId(), configMap, config);
	}

	/**
	 * Resolves template values from the given configuration map and falls back to the supplied values
	 * when nothing is configured.
	 */
	private class PlaceholderResolver extends TemplateValueResolver
	{
		private Map<String, Object> values;

		public PlaceholderResolver(final Long domain, final Map<String, ?> value, final OrgConfig config)
		{
			super(domain);
			// The cast is unchecked. The caller's map is used without a copy, so later changes to
			// it show up here.
			this.values = (Map<String, Object>) value;
			// orgConfig is the inherited field that resolveValue checks.
			this.orgConfig = config;
		}

		/**
		 * Override the value resolver for more explicit fallback behavior.
		 *
		 * @param domain     the domain
		 * @param value      the config object
		 * @param db         the DB connection
		 * @param fallbackFn the fallback path
		 */
		@Override
		protected String resolveValue(final Long domain, final String value, final Connection db, final Supplier<String> fallbackFn)
		{
			// Without an org config or a domain there is no path, and the fallback runs without
			// reading the map.
			final String path = OrgConfigPaths.getPath(orgConfig, domain);
			// The path is the inner key and value is the outer one. For example, value "title"
			// with domain 42 reads values["title"]["42"]["value"].
			return path == null ? fallbackFn.get() : lookupNestedValue(values, path, value, fallbackFn);
		}

		/**
		 * Looks up the value in the configuration map, falling back to the default value.
		 *
		 * @param inherit  the path to follow
		 * @param constant the constant defining the string value
		 * @param label    the attribute to retrieve
		 */
		@Override
		protected String resolveFallback(final String inherit, final String constant, final String label)
		{
			// This reads values[label][inherit]["value"]. If any level is missing, resolveDefault
			// supplies the value for the constant and label.
			return this.lookupNestedValue(this.values, inherit, label, () -> {
				return resolveDefault(constant, label);
			});
		}

		/**
		 * <p>Attempts to retrieve a nested value from a map using the provided keys. If the value is found, it returns the entry "value" of the nested map; otherwise, it calls the provided fallback supplier
		 *
		 * @param data      the root map containing the nested data
		 * @param firstKey  the key for the second-level nested map
		 * @param secondKey the key for the first-level nested map
		 * @param fallback  a supplier that provides a fallback value if the nested data could not be resolved
		 * @return the resolved string value, or the value from the fallback supplier if resolution fails
		 */
		protected String lookupNestedValue(final Map<String, Object> data, final String firstKey, final String secondKey, final Supplier<String> fallback)
		{
			// secondKey selects the outer map and firstKey the inner one.
			Map<String, Object> firstLevel = MapUtil.getMap(data, secondKey);
			if (firstLevel == null)
			{
				return fallback.get();
			}

			Map<String, Object> secondLevel = MapUtil.getMap(firstLevel, firstKey);
			if (secondLevel == null)
			{
				return fallback.get();
			}

			final String found = MapUtil.getString(secondLevel, new String[]{"value"});
			// Only null falls back. An empty string is returned as found.
			return found == null ? fallback.get() : found;
		}
	}

	/**
	 * A request context for the given base path.
	 */
	private class EmptyRequestContext extends RequestContext
	{
		/**
		 * Adds nothing to RequestContext. It exists so that getRequestContext can construct a
		 * context.
		 */
		protected EmptyRequestContext(final String basePath, final String certificatePath)
		{
			super(basePath, certificatePath);
		}
	}
}
