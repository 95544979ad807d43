package welroren.secsignersigg;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.secsignerext.*;

/**
 * Handles the requests to the different endpoints
 * of our embedded OpenID Connect Identity Provider.
 *
 */
public class OidcEndpointHandler extends PortalRequestHandler
{

	protected OidcEndpointHandler(PortalExchange exchange, RequestParams requestParams, RequestContext requestContext, Long portalId, BaseSession baseSession)
	{
		super(exchange, requestParams, requestContext, portalId, baseSession);
	}

	@Override
	protected void processRequest()
	{
		executeOidcRequest();
	}

	/**
	 * Runs the endpoint inside one database connection. It commits when the handler returns,
	 * including after a handler has caught its own OidcException and sent an error response. It
	 * rolls back only when an exception escapes. The connection is always released.
	 */
	private final void executeOidcRequest()
	{
		MailSender mailSender = MailSender.getInstance();

		// Without the license flag the request ends here and no response is written.
		if (!mailSender.getLicense().isOidcProviderEnabled())
		{
			Log.error("The ability to provide a OIDC IdP is not enabled in the license file.");
			return;
		}

		Connection db = null;
		try
		{
			db = openConnection(mailSender);
			dispatchRequest(db);
			// The commit comes after the handler has written its response, so any exception
			// escaping the handler still undoes all database work of the request.
			mailSender.commit(db);

		} catch (Exception ex)
		{
			mailSender.rollback(db, "OpenID Connect request failed", ex);
			return;

		} finally
		{
			mailSender.release(db);
		}
	}

	/**
	 * Anything not matched here, including the authorize variants, LOGIN and unknown endpoints,
	 * goes to handleAuthorizationCodeRequest, which rejects what it does not know.
	 */
	private final void dispatchRequest(Connection db)
	{
		if (endpoint.isTokenEndpoint())
		{
			handleTokenRequest(db);
		}
		else if (endpoint.isUserInfoEndpoint())
		{
			handleUserInfo(db);
		}
		else if (endpoint.isDiscoveryEndpoint())
		{
			sendDiscoveryDocument();
		}
		else if (endpoint.isJwksEndpoint())
		{
			sendJwks();
		}
		else if (endpoint.isIntrospectionEndpoint())
		{
			handleTokenIntrospection();
		}
		else if (endpoint.isEndSessionEndpoint())
		{
			handleEndSession();
		}
		else
		{
			handleAuthorizationCodeRequest(db);
		}
	}

	/**
	 * Handles the browser steps of the code flow: authorize, login page, done and cancel. An
	 * OidcException that carries a redirect target sends the browser back to the client with a 303
	 * and deletes the session cookie. Without a target, an error page is shown.
	 */
	private final void handleAuthorizationCodeRequest(Connection db)
	{
		RequestParams requestParams = getRequestParams();

		try
		{
			if (endpoint.isAuthorizeEndpoint())
			{
				// log-in call from an OIDC client

				String state = requestParams.getParameter("state");

				String clientId = requestParams.getParameter("client_id");
				// Errors thrown before redirect_uri has been checked carry no redirect target. The
				// browser then sees an error page instead of being sent to an address not yet
				// matched against the client's configuration.
				if (null == clientId) throw new OidcException("OpenID Connect Authorization Code Flow's Authentication Request is missing the 'clientId' parameter.", 1, null, state);

				OidcClientFactory oidcClientDbFactory = new OidcClientFactory(MailSender.getInstance(), null);
				OidcClient oidcClient;
				try { oidcClient = oidcClientDbFactory.getClient(clientId, db);
				} catch (Exception ex) { throw new OidcException("Could not find a configured OpenID Connect client having the 'clientId' '" + clientId + "'.", 2, null, state, ex); }

				String redirectUri = requestParams.getParameter("redirect_uri");
				if (null == redirectUri) throw new OidcException("OpenID Connect Authorization Code Flow's Authentication Request is missing the 'redirect_uri' parameter.", 1, null, state);

				// The configured value is compared to redirect_uri as one exact string, so a list
				// or a prefix in the database never matches.
				String allowedRedirectUris = oidcClient.getRedirectUri();
				if (null == allowedRedirectUris) throw new OidcException("OpenID Connect Authorization Code Flow's Authentication Request cannot be processed since no allowed 'redirect_uri' was configured in the database for he 'clientId' '" + clientId + "'.", 6, null, state);

				// compare the allowed redirect URI to the redirect URI given as parameter.
				if (!allowedRedirectUris.equals(redirectUri)) throw new OidcException("OpenID Connect Authorization Code Flow's Authentication Request's 'redirect_uri' '" + redirectUri + "' does not match the allowed redirect URI '" + allowedRedirectUris + "' configured in the dashboard.", 1, null, state);

				Log.info("Received an OpenID Connect authorization request for the 'clientId' '" + clientId + "'. The configured " +
						"redirect_uri is '" + redirectUri + "'.");

				String scopeStr = requestParams.getParameter("scope");
				if (null == scopeStr) throw new OidcException("OpenID Connect Authorization Code Flow's Authentication Request is missing the 'scope' parameter.", 5, redirectUri, state);
				Log.debug("Scope of OpenID-authorize call: " + scopeStr);
				// The scope is split on single spaces and "openid" must match exactly. For
				// example, "openid profile" passes, but "OpenID profile" fails.
				String[] scopeValues = StringUtil.split(scopeStr, ' ');
				boolean foundScope = false;
				// an OIDC client always has to use the scope "openid" to opt for OIDC instead of simple OAuth2
				for (String scopeValue : scopeValues)
				{
					if (scopeValue.equals("openid"))
					{
						foundScope = true;
						break;
					}
				}
				if (!foundScope) throw new OidcException("OpenID Connect Authorization Code Flow's Authentication Request's 'scope' parameter must contain the value 'openid'. Scope was '" + scopeStr + "'.", 5, redirectUri, state);

				String responseType = requestParams.getParameter("response_type");
				if (null == responseType) throw new OidcException("OpenID Connect Authorization Code Flow's Authentication Request is missing the 'response_type' parameter.", 1, redirectUri, state);
				// Only the authorization code flow is supported.
				if (!responseType.equals("code")) throw new OidcException("OpenID Connect Authorization Code Flow's Authentication Request's 'response_type' parameter must have the value 'code' not '" + responseType + "'.", 4, redirectUri, state);

				String loginHint = requestParams.getParameter("login_hint");
				String nonce = requestParams.getParameter("nonce");

				String pkceCodeChallengeMethod = requestParams.getParameter("code_challenge_method");
				if (null != pkceCodeChallengeMethod)
				{
					// S256 is accepted in any letter case, and any other method such as plain is
					// rejected.
					if (!"S256".equalsIgnoreCase(pkceCodeChallengeMethod))
					{
						throw new OidcException("OpenID Connect Authorization Code flow's Authentication Request parameter 'code_challenge_method' has the unsupported value '" + pkceCodeChallengeMethod + "'. Only S256 is supported.", 1, redirectUri, state);
					}
				}
				String pkceCodeChallenge = requestParams.getParameter("code_challenge");
				if (null != pkceCodeChallenge)
				{
					// A challenge is accepted only together with a method.
					if (null == pkceCodeChallengeMethod) throw new OidcException("OpenID Connect Authorization Code flow's Authentication Request contains the parameter 'code_challenge' but is missing the parameter 'code_challenge_method'.", 1, redirectUri, state);
				}

				Log.debug("Check for existing OpenID Connect session");
				// An existing OidcSession is reused so a user already logged in can skip a new
				// log-in. Otherwise a new session is created.
				if(!(getSession() instanceof OidcSession))
				{
					try
					{
						Log.debug("Creating a new session with an OpenID connection.");

						// If the new session is not an OidcSession, the ClassCastException is
						// caught below and reported as error 6 with a redirect to the client.
						OidcSession oidcSession = (OidcSession) createSession(null, null, 2, true);
						oidcSession.startAuthorization(loginHint, nonce, pkceCodeChallenge, oidcClient, state);

					} catch (BadRequestException ex)
					{
						throw new OidcException("OpenID Connect Authorization Code Flow's Authentication Request failed to create a session.", 6, redirectUri, state, ex);

					} catch (Exception ex)
					{
						throw new OidcException("OpenID Connect Authorization Code Flow's Authentication Request failed to create a session due to '" + ex.getMessage() + "'.", 6, redirectUri, state, ex);
					}
				}
				else
				{
					Log.debug("OpenID Connect session exists, will try SSO");
					((OidcSession) getSession()).startAuthorization(loginHint, nonce, pkceCodeChallenge, oidcClient, state);
				}

				// redirect the browser to the OpenID Connect log-in
				redirect("/rest/login/v1/OIDC?" + getRequestParams().getQueryString(), 303, null);

			}
			else if (endpoint.isAuthorizeDoneEndpoint())
			{
				// SecSign ID log-in finished call

				Log.debug("Processing an OpenID-authorize-done call.");

				// get the open session requested in the log-in call above
				BaseSession session = getSession();
				if (!(session instanceof OidcSession)) throw new OidcException("OpenID Connect authorize done request did not find the session.", 6);

				// access the (OIDC related) fields of the session
				OidcSession oidcSession = (OidcSession) session;

				// access the OIDC client object
				OidcClient client = oidcSession.getOidcClient();
				if (client == null) throw new OidcException("OpenID Connect authorize done request did not find the OIDC client object.", 6);

				// get the data of the authentication session to verify the user.
				AuthSessionInfo authSessionInfo = oidcSession.getAuthSessionInfo();
				if (authSessionInfo == null) throw new OidcException("OpenID Connect authorize done request did not find the authentication session.", 6, client.getRedirectUri(), oidcSession.getState());

				int authSessionState = authSessionInfo.getState();
				if (authSessionState == 2
						|| authSessionState == 4
						|| authSessionState == 6)
				{
					// the user denied or canceled the session or the session timed out
					// redirect the user back to the redirect_uri with an error
					throw new OidcException("The user denied or canceled the SecSign ID log-in or it expired.", 3, client.getRedirectUri(), oidcSession.getState());
				}
				// Any state other than 3, including one that is still pending, is also reported to
				// the client as an error. The session cookie is deleted with that redirect.
				if (authSessionState != 3)
				{
					// the final session state is not known yet, this call is too early
					throw new OidcException("OpenID Connect authorize done request called too early. The user did not " +
						"complete the SecSign ID log-in yet.", 6, client.getRedirectUri(), oidcSession.getState());
				}

				// State 3 is the only path that issues an authorization code.
				finishAuthorization(oidcSession, db);
			}
			else if (endpoint.isAuthorizeCancelEndpoint())
			{
				// cancel call

				Log.debug("Processing an OpenID-authorize-cancel call.");

				// get the open session requested in the log-in call above
				BaseSession session = getSession();
				// With no OIDC session or no client there is no redirect target, so these errors
				// show an error page.
				if (!(session instanceof OidcSession)) throw new OidcException("OpenID Connect onboarding- or authorize-done request did not find the session.", 6);

				// access the (OIDC related) fields of the session
				OidcSession oidcSession = (OidcSession) session;

				// access the OIDC client object
				OidcClient client = oidcSession.getOidcClient();
				if (client == null) throw new OidcException("OpenID Connect onboarding done request did not find the OIDC client object.", 6);

				// get the authentication session object
				AuthSessionInfo authSessionInfo = oidcSession.getAuthSessionInfo();
				if (authSessionInfo == null) throw new OidcException("OpenID Connect authorize done request did not find the authentication session.", 6, client.getRedirectUri(), oidcSession.getState());

				// the user canceled the session in the browser. Redirect the user agent with an OIDC error response.
				Log.notice("OpenID Connect Authorization Code Flow session canceled by the browser.");

				// get the IP address of the current user - IPv4 or IPv6
				InetAddress userIPAddress = getClientAddress();

				// cancel the session
				AccountChecker accountMaintenance = getAccountChecker();
				try
				{
					accountMaintenance.cancelAuthSession(authSessionInfo.getSessionId(), userIPAddress, "OAuth", oidcSession.getSecSignId(), db);
				}
				catch (Exception ex)
				{
					// If cancelling fails, the exception leaves before invalidate, and the session
					// stays valid.
					throw new OidcException("OpenID Connect Authorization Code Flow's Authentication Request failed to check the SecSign ID authentication session state for session='" + oidcSession + "'.", 6, ex);
				}

				// The throw below is the normal way out: it carries the access_denied style error
				// redirect back to the client.
				oidcSession.invalidate();
				throw new OidcException("OpenID Connect Authorization Code Flow's Authentication Request canceled by the browser.", 3, client.getRedirectUri(), oidcSession.getState());
			}
			else if (endpoint.isLoginEndpoint())
			{
				// the log-in page that authorize redirected the browser to: starts the SecSign ID log-in of the session

				BaseSession session = getSession();
				if (!(session instanceof OidcSession)) throw new OidcException("OpenID Connect log-in page did not find the session.", 6);
				OidcSession oidcSession = (OidcSession) session;

				// the SecSign ID given to the page, else the login_hint of the authorization request
				String secSignId = getFirstParameter(new String[]{"secsignid", "login_hint"});
				String message = null;
				// A log-in is started only when none is running. Reloading the page while a log-in
				// is running just shows its state again.
				if (oidcSession.getAuthSessionInfo() == null && secSignId != null)
				{
					boolean registered = false;
					try
					{
						registered = getAccountChecker().isRegistered(secSignId, getDefaultAccountTypes(), db);
					}
					catch (Exception ex)
					{
						// A failed lookup is logged and treated like an unregistered ID, so the
						// user sees message 50000001 instead of an error page.
						Log.error(ex, "SecSign ID does not exist.");
					}
					if (registered) oidcSession.startAuthSession(secSignId);
					else message = ErrorFactory.createMessage(getRequestLocale(), 50000001, new String[]{ secSignId }).getText();
				}
				showLoginPage(oidcSession, message);
			}
			else
			{
				throw new OidcException("Unknown OpenID Connect URL called: " + endpoint, 1);
			}
		}
		catch (OidcException ex)
		{
			Log.error(ex, "OAuth error");

			if (ex.hasRedirect())
			{
				// redirect the user agent back to the OpenID Connect client app
				List<String> cookiesToDelete = new LinkedList<>();
				cookiesToDelete.add(BaseSession.getSessionCookieName());
				redirect(ex.getRedirectUrl(), 303, cookiesToDelete);
			}
			else
			{
				// Only this message is shown verbatim. All other errors without a redirect get the
				// generic localized text 50005001.
				if (ex.getMessage().contains("is not allowed to have an OAuth authorization code generated")) {
					showErrorPage(ex.getMessage(), ex, db);
				} else {
					showErrorPage(ErrorFactory.getMessage(ErrorFactory.getBundle(getLanguage()), 50005001), ex, db);
				}
			}
		}
	}

	/**
	 * Writes the log-in page. The message is HTML-escaped. The form has no method, so it submits
	 * by GET to the absolute LOGIN path with the secsignid parameter.
	 */
	private final void showLoginPage(OidcSession oidcSession, String message)
	{
		StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>SecSign ID log-in</title></head><body>\n");
		if (message != null) page.append("<p class=\"error\">").append(PortalResponse.html(message)).append("</p>\n");
		AuthSessionInfo authSessionInfo = oidcSession.getAuthSessionInfo();
		if (authSessionInfo == null)
		{
			page.append("<form action=\"").append(OidcEndpoint.LOGIN.path).append("\"><input name=\"secsignid\"><button>Log in</button></form>\n");
		}
		else
		{
			// the state of the authentication session (1 pending, 2 denied, 3 accepted) and the links that end the log-in
			String base = "/oidc/" + oidcSession.getOrgId() + "/";
			page.append("<p id=\"authsession\">").append(authSessionInfo.getState()).append("</p>\n<a href=\"").append(base).append(OidcEndpoint.AUTHORIZE_DONE.path)
					.append("\">Done</a>\n<a href=\"").append(base).append(OidcEndpoint.AUTHORIZE_CANCEL.path).append("\">Cancel</a>\n");
		}
		getExchange().respond(200, "text/html; charset=UTF-8", page.append("</body></html>\n").toString());
	}

	private final void finishAuthorization(OidcSession oidcSession, Connection db) throws OidcException
	{
		List<String> cookiesToDelete = new LinkedList<>();
		cookiesToDelete.add(BaseSession.getSessionCookieName());

		// The returned value is the full redirect URL to the client, with the code, not only the
		// code.
		String authorizationCode = createAuthorizationCodeRedirect(oidcSession, db);

		// The session cookie is deleted so this browser session no longer refers to the finished
		// OIDC session.
		redirect(authorizationCode, 302, cookiesToDelete);
	}

	/**
	 * Token endpoint. Client credentials come from HTTP basic authentication, or, only when no
	 * basic user name is sent, from the client_id and client_secret POST parameters. Every
	 * OidcException becomes a 400 response whose JSON has only "error".
	 */
	private final void handleTokenRequest(Connection db)
	{
		RequestParams requestParams = getRequestParams();
		MailSender sender = MailSender.getInstance();

		try
		{
			String clientId = requestParams.getBasicAuthUsername();
			String clientSecret = requestParams.getBasicAuthPassword();
			long expireTimeStampMillis;
			boolean refreshPossible;
			AccessTokenData accessTokenData;
			String pkceCodeVerifier = requestParams.getParameter("code_verifier");

			if (clientId == null)
			{
				// http basic authentication is not sent with the request, but maybe the client_id and
				// the client_secret as HTTP post parameters
				clientId = requestParams.getParameter("client_id");
				clientSecret = requestParams.getParameter("client_secret");

				if (null == clientId)
				{
					throw new OidcException("OAuth Access Token request denied since neither HTTP basic authentication nor client_id were found in the request.", 2);
				}
			}

			String grantType = requestParams.getParameter("grant_type");
			if (null == grantType) throw new OidcException("OAuth Access Token request is missing the 'grant_type' parameter.", 1);

			// get the client configuration and check the credentials
			OidcClientFactory oidcClientDbFactory = new OidcClientFactory(MailSender.getInstance(), null);
			OidcClient oidcClient;
			// A missing client is error 2, the same code as a wrong secret.
			try { oidcClient = oidcClientDbFactory.getClient(clientId, db);
			} catch (Exception ex) { throw new OidcException("Could not find a configured OpenID Connect client having the 'clientId' '" + clientId + "' for the client credentials grant ", 2, ex); }

			// the secret in the request must be the configured one (none when none is configured)
			if (!Objects.equals(oidcClient.getClientSecret(), clientSecret)) throw new OidcException("OAuth Access Token Request of client_id " + clientId + " denied since the configured " +
					"secret for this client is missing in the request or wrong.", 2);
			// Objects.equals lets a client with no configured secret pass without one. Each grant
			// below then demands its own credentials.
			switch (grantType)
			{
				case "client_credentials":
					{
						if (null == clientSecret) throw new OidcException("OAuth Access Token client_credentials request denied since no client secret was found in the request.", 2);

						// authentication in this case is purely by clientId and clientSecret, so no refresh token is issued
						String sid = clientId;
						String externalGuid = null;
						String nonce = null;
						String originalAuthorizationEndpointRequest = null;
						Boolean returnJwt = Boolean.FALSE;
						// The subject is the client id itself, so the SecSign ID lookup further
						// down searches for an ID of that name. A miss there is only logged.
						accessTokenData = new AccessTokenData(sid, clientId, externalGuid, nonce, originalAuthorizationEndpointRequest, oidcClient, returnJwt, null);

						// the expiration time of the access token in milliseconds since 1970: its lifetime from now
						expireTimeStampMillis = System.currentTimeMillis() + TokenStore.getInstance().getAccessTokenLifetime() * 1000L;

						refreshPossible = false;
						break;
					}
				case "authorization_code":
				{
					String code = requestParams.getParameter("code");
					if (null == code) throw new OidcException("OAuth Access Token Request is missing the 'code' parameter.", 1);

					String redirectUri = requestParams.getParameter("redirect_uri");
					if (null == redirectUri) throw new OidcException("OAuth Access Token Request is missing the 'redirect_uri' parameter.", 1);

					if (null == clientSecret && null == pkceCodeVerifier) throw new OidcException("OAuth Access Token authorization_code request denied since neither a client secret nor a PKCE code verifier were found in the request.", 2);
					if (oidcClient.isPkceRequired() && null == pkceCodeVerifier) throw new OidcException("OAuth Access Token authorization_code request of client_id " + clientId + " denied since this client must use PKCE but " +
							"code_verifier is missing in the request.", 2);

					// get the access token content from the pool.
					AuthorizationCodeData authorizationCodeData;
					// Redemption is keyed by both code and redirect_uri. A failure is logged and
					// rethrown, so it reaches the client as a 400.
					try { authorizationCodeData = TokenStore.getInstance().redeemAuthorizationCode(code, redirectUri);
					} catch (OidcException ex) {
						Log.error(ex, "Could not issue the OAuth access token");
						throw ex; }

					// get the referred data inside
					accessTokenData = authorizationCodeData.getAccessTokenData();

					// The client stored with the code replaces the one looked up by id. The
					// comparison below makes sure only the client the code was issued to can
					// redeem it.
					oidcClient = accessTokenData.getOidcClient();

					// the clientId in the request must match the clientId originally sent in the authorization request.
					if (!clientId.equals(oidcClient.getClientId())) throw new OidcException("OAuth Access Token Request of client_id " + clientId + " denied since this client_id not allowed.", 2);

					if (null != pkceCodeVerifier)
					{
						String codeChallenge = accessTokenData.getCodeChallenge();
						// verify the PKCE code challenge
						Sha256Digest sha256 = new Sha256Digest();
						// The verifier's ASCII bytes are hashed with SHA-256 and
						// base64url-encoded; the result must equal the stored challenge, compared
						// ignoring case.
						sha256.update(pkceCodeVerifier.getBytes(StandardCharsets.US_ASCII));
						byte[] digest = sha256.digest();
						String encoded = Base64Util.encodeUrlSafe(digest);
						if (!encoded.equalsIgnoreCase(codeChallenge))
						{
							Log.error("PKCS code challenge verification failed: " + encoded + " != " + codeChallenge + ".");
							// A failed PKCE check is reported as error 9, the same as an unknown
							// code.
							throw new OidcException("The OAuth authorization code " + code + " is unknown. No " +
									"access token can be returned for it.", 9);
						}

						Log.info("PKCE code challenge verified.");
					}

					// by definition a refresh token is possible
					refreshPossible = true;
					// The expiry comes from the code's data, not from now plus the lifetime.
					expireTimeStampMillis = authorizationCodeData.getExpiresAt();
					break;
				}
				case "refresh_token":
				{
					// make sure the client uses its client id and client secret
					if (null == clientSecret) throw new OidcException("OAuth Access Token refresh_token request denied since no client secret was found in the request.", 2);

					// we need a value for the refresh token to refresh the access token
					String refreshToken = requestParams.getParameter("refresh_token");
					if (null == refreshToken) throw new OidcException("OAuth Access Token request is missing the 'refresh_token' parameter.", 1);

					// get the access token content belonging to the refresh token from the pool.
					try { accessTokenData = TokenStore.getInstance().getByRefreshToken(refreshToken);
					} catch (OidcException ex) {
						Log.error(ex, "Could not refresh the OAuth access token");
						throw ex; }

					oidcClient = accessTokenData.getOidcClient();

					// the clientId in the request must match the clientId originally sent in the authorization request.
					if (!clientId.equals(oidcClient.getClientId())) throw new OidcException("OAuth Access Token request of client_id " + clientId + " denied since this client_id not allowed.", 2);

					// the expiration time of the new access token: its lifetime from now
					expireTimeStampMillis = System.currentTimeMillis() + TokenStore.getInstance().getAccessTokenLifetime() * 1000L;

					// but a refresh is possible
					refreshPossible = true;
					break;
				}
				default:
					throw new OidcException("OAuth Access Token Request's 'grant_type' parameter must have " +
							"the value 'authorization_code' or 'refresh_token' not '" + grantType + "'.",
							9);
			}

			// This check runs after every grant type. A disabled LDAP account ends the request
			// with error 3.
			if (accessTokenData.getLdapConfigUuid() != null)
			{
				// check if the account related to the session/request is not disabled
				LdapFactory ldapFactory = new LdapFactory(sender, null);

				LdapConfig config;
				try
				{
					config = ldapFactory.getConfig(accessTokenData.getLdapConfigUuid(), getRealm(), true, db);
				}
				catch (Exception ex)
				{
					throw new OidcException("Could not get the LDAP server configuration for the OAuth Access Token Request", 6, ex);
				}
				if (config == null)
				{
					throw new OidcException("Could not process the OAuth Access Token Request since the LDAP configuration has disappeared.", 6);
				}

				String username = accessTokenData.getSecSignId();
				try
				{
					// The OidcException thrown inside is not a ProcessingException, so it passes
					// the catch unchanged.
					if (config.isAccountDisabled(username))
					{
						throw new OidcException("Denying the OAuth Access Token Request since the LDAP account of the user '" + username + "' is disabled.", 3);
					}
				}
				catch (ProcessingException ex)
				{
					throw new OidcException("Denying the OAuth Access Token Request since it could not be checked if the LDAP account of the user '" + username + "' is disabled.", 3, ex);
				}
				finally
				{
					// The LDAP configuration is closed on every outcome of the check.
					config.close();
				}
			}

			String sid = accessTokenData.getSecSignId();
			Boolean returnJwt = accessTokenData.getReturnJwt();
			String externalGuid = accessTokenData.getExternalGuid();
			String nonce = accessTokenData.getNonce();

			MobileDevice[] devices = null;
			IdProfile profile = null;

			if (sid != null)
			{
				try
				{
					SecSignIDFactory sidFactory = new SecSignIDFactory(sender, getCallerContext());
					SecSignID secSignId = sidFactory.findSecSignId(sid, getPortalId(), true, db);

					// get the MobileDevices and the IDProfile of the user
					MobileDeviceFactory deviceFactory = sender.getDeviceFactory();
					devices = deviceFactory.getMobileDevices(secSignId, null, db);

					IdProfileFactory ipFactory = new IdProfileFactory(sender, getCallerContext());
					profile = ipFactory.getIdProfile(secSignId, db);
				}
				catch (Exception ex)
				{
					// Failure here does not stop issuing: the token is built with null devices and
					// profile.
					Log.error(ex);
					Log.warn("Can't get MobileDevices and IDProfile for SecSign ID " + sid);
				}
			}

			// compile the access token
			String idToken = DeviceInfoEncoder.encode(devices, profile);

			String accessToken = OidcTokenFactory.createAccessToken(sid, getPortalId(), returnJwt, externalGuid, expireTimeStampMillis, oidcClient, nonce, idToken, db);

			Map<String, Object> parameters = new HashMap<>();
			parameters.put("access_token", accessToken);
			parameters.put("token_type", "Bearer");
			parameters.put("expires_in", TokenStore.getInstance().getAccessTokenLifetime());

			String refreshToken = null;
			if (refreshPossible)
			{
				// for refresh tokens we generate an arbitrary character string
				byte[] refreshTokenRandomness = TokenStore.randomBytes(18);
				String refreshTokenString = new String(Base64Util.encode(refreshTokenRandomness, false), StandardCharsets.UTF_8);
				refreshToken = StringUtil.makeUrlSafe(refreshTokenString);

				// A refresh token is sent only for the authorization_code and refresh_token
				// grants. Each refresh issues a new one.
				parameters.put("refresh_token", refreshToken);
				parameters.put("refresh_expires_in", TokenStore.getInstance().getRefreshTokenLifetime());

				// The refresh ID token shall simply the same as the access token
				parameters.put("id_token", accessToken);
			}

			// store the new or updated access token
			Log.debug("Issuing access token" + (null != refreshToken ? ", refresh token and ID Token" : ""));
			// The token is stored before the response is sent, so the client can use it as soon as
			// it arrives.
			TokenStore.getInstance().store(accessTokenData, accessToken, refreshToken, expireTimeStampMillis);

			// compile the response
			jsonResponse = true;
			sendJson(JsonUtil.toJson(parameters));
		}
		catch (OidcException ex)
		{
			Log.error(ex, "OAuth Token endpoint failed");

			Map<String, Object> parameters = new HashMap<>();
			parameters.put("error", ex.getError());
			sendResponse(400, JsonUtil.toJson(parameters));
		}
	}

	private final void sendDiscoveryDocument()
	{
		// OIDC client calls the discovery document at this endpoint.

		// the interface is a JSON structure with key-value pairs
		Long orgId = getPortalId();

		try
		{
			// compile the discovery document
			Map<String, Object> parameters = new HashMap<>();

			// important endpoints the OIDC clients needs to know from the discovery document
			parameters.put("issuer", TokenStore.getTokenEndpointUrl(orgId));
			parameters.put("authorization_endpoint", TokenStore.getAuthorizationEndpointUrl(orgId));
			parameters.put("token_endpoint", TokenStore.getTokenEndpointUrl(orgId));
			parameters.put("userinfo_endpoint", TokenStore.getUserInfoEndpointUrl(orgId));
			parameters.put("end_session_endpoint", TokenStore.getEndSessionEndpointUrl(orgId));
			parameters.put("jwks_uri", TokenStore.getJwksUrl(orgId));

			// supported features
			parameters.put("scopes_supported", Arrays.asList("openid", "onboarding"));
			parameters.put("response_types_supported", Collections.singletonList("code"));
			parameters.put("grant_types_supported", Collections.singletonList("authorization_code"));
			parameters.put("subject_types_supported", Collections.singletonList("public"));
			parameters.put("id_token_signing_alg_values_supported", Collections.singletonList("RS256"));
			parameters.put("token_endpoint_auth_methods_supported", Collections.singletonList("client_secret_basic"));
			parameters.put("display_values_supported", Collections.singletonList("page"));
			parameters.put("claim_types_supported", Collections.singletonList("normal"));
			parameters.put("claims_supported", Collections.singletonList("sub"));
			parameters.put("ui_locales_supported", Collections.singletonList("en"));
			parameters.put("claims_parameter_supported", Boolean.FALSE);
			parameters.put("request_parameter_supported", Boolean.FALSE);
			parameters.put("request_uri_parameter_supported", Boolean.FALSE);
			parameters.put("require_request_uri_registration", Boolean.FALSE);

			// compile the response
			jsonResponse = true;
			sendJson(JsonUtil.toJson(parameters));

		}
		catch (OidcException ex)
		{
			Log.error(ex, "OpenID Provider Configuration Request failed");

			Map<String, Object> parameters = new HashMap<>();
			parameters.put("error", ex.getError());
			sendJson(JsonUtil.toJson(parameters));
		}
	}

	private final void sendJwks()
	{
		// The JSON Web Key Set object containing the one public key

		Map<String, Object> parameters = new HashMap<>();

		// convert the public key for the verification of this server's signatures to a JWK object
		Map<String, Object> jwkParameters = JwkUtil.toJwk(TokenStore.getInstance().getSigningKey().getPublicKey(), "sig", TokenStore.getInstance().getKeyId(), false);

		// add the single public key to the JWKS parameters
		parameters.put("keys", Collections.singletonList(jwkParameters));

		jsonResponse = true;
		sendJson(JsonUtil.toJson(parameters));
	}

	/**
	 * Token introspection. Bad basic credentials end in a 401, while missing ones end in an error
	 * JSON. Only access tokens are looked up, and any lookup failure gives "active": false, not an
	 * error.
	 */
	private final void handleTokenIntrospection()
	{
		RequestParams requestParams = getRequestParams();

		try
		{
			// the client authenticates with HTTP basic authentication
			UserId authentication;
			try
			{
				authentication = authenticateClient(false);
			}
			catch (ProcessingException ex)
			{
				String logMessage = "Invalid HTTP basic authentication. ";
				Log.error(logMessage + ex.getMessage());
				this.sendAuthenticationFailure(401, logMessage, true);
				return;
			}

			// A null authentication means no basic authentication was sent. Bad credentials were
			// already answered above.
			if (authentication == null) throw new OidcException("OAuth 2.0 Token Introspection Request denied since no HTTP basic authentication was found in the request.", 2);

			String token = requestParams.getParameter("token");
			if (null == token) throw new OidcException("OAuth 2.0 Token Introspection Request is missing the 'token' parameter.", 1);

			boolean active = false;

			// "active": whether or not the presented token is currently active.
			try
			{
				AccessTokenData accessTokenData = TokenStore.getInstance().getByAccessToken(token);
				active = true;
				OidcClient oidcClient = accessTokenData.getOidcClient();
			}
			catch (OidcException ex)
			{
				// not active are we
				active = false;

				String logmessage = "The OAuth access token queried at the introspection endpoint is not valid: " + ex.getMessage();
				Log.notice(logmessage);
			}

			// compile the response
			Map<String, Object> parameters = new HashMap<>();
			// The response holds only "active"; no other token details are returned.
			parameters.put("active", active);

			jsonResponse = true;
			sendJson(JsonUtil.toJson(parameters));
		}
		catch (OidcException ex)
		{
			Log.error(ex, "OAuth 2.0 Token Introspection endpoint failed");

			jsonResponse = true;
			sendJson(JsonUtil.toJson(Collections.singletonMap("error", ex.getError())));
		}
	}

	private final void handleEndSession()
	{
		// OIDC client calls this endpoint to end the users session.

		// check if ability to act as an OIDC server is ensured by a valid license
		MailSender sender = MailSender.getInstance();

		if (!sender.getLicense().isOidcProviderEnabled())
		{
			Log.error("The ability to provide a OIDC IdP is not enabled in the license file.");
			return;
		}

		// The first parameter of each name is used.
		String postLogoutRedirectUri = getFirstParameter(new String[]{"post_logout_redirect_uri"});
		String idTokenHint = getFirstParameter(new String[]{"id_token_hint"});
		// the browser goes back only to the redirect URI registered for the client that the id token hint was issued to
		String registeredRedirectUri = null;
		if (idTokenHint != null && !idTokenHint.isEmpty())
		{
			// An unknown or expired hint leaves the registered URI null, which sends the browser
			// to "/".
			try { registeredRedirectUri = TokenStore.getInstance().getByAccessToken(idTokenHint).getOidcClient().getRedirectUri();
			} catch (OidcException ex) { /* an unknown or expired hint names no client */ }
			// Without a session, the hint only selects the redirect target and the token is kept.
			if (getSession() != null)
			{
				try
				{
					AccessTokenData tokenData = TokenStore.getInstance().getByAccessToken(idTokenHint);

					// The session is logged out only when it belongs to the token's SecSign ID.
					// The token is removed either way.
					if(tokenData.getSecSignId().equals(getSession().getUsername()))
					{
						logout(getSession(), null);
					}

					TokenStore.getInstance().remove(tokenData, idTokenHint, null);
				}
				catch (OidcException ex)
				{
					Log.error(ex, "OAuth 2.0 End Session endpoint failed");

					jsonResponse = true;
					sendJson(JsonUtil.toJson(Collections.singletonMap("error", ex.getError())));
					return;
				}
			}
		}
		else
		{
			// Without a hint, the current session is logged out.
			logout(getSession(), null);
		}

		// redirect: to the post logout redirect URI only when it is the one registered for the client, else to the start page
		if (postLogoutRedirectUri == null || postLogoutRedirectUri.isEmpty() || !postLogoutRedirectUri.equals(registeredRedirectUri))
		{
			redirect("/", 303, null);
		}
		else
		{
			// Reached only when the URI equals the client's registered redirect URI exactly.
			redirect(postLogoutRedirectUri, 303, null);
		}
	}

	/**
	 * UserInfo endpoint. It needs a Bearer access token. Every UserInfoException becomes an
	 * unauthorized response with the exception's HTTP status.
	 */
	private final void handleUserInfo(Connection db)
	{
		RequestParams requestParams = getRequestParams();
		try
		{
			// the credentials are sent as Authorization header
			String[] authorizationHeaderFields = requestParams.getHeaders("Authorization");
			if (null == authorizationHeaderFields) throw new UserInfoException("OAuth UserInfo Request is missing the 'Authorization' header.", 1);
			// only the first Authorization header in the request is used
			String authorizationHeaderValue = authorizationHeaderFields[0];
			// The "Bearer" prefix is case-sensitive, and the rest is trimmed; for example, "Bearer
			// abc" gives "abc".
			if (!authorizationHeaderValue.startsWith("Bearer")) throw new UserInfoException("OAuth UserInfo Request' 'Authorization' header does not start with 'Bearer': " + authorizationHeaderValue, 1);

			// get the external GUID of the access token the client uses to access its userinfo.
			AccessTokenData accessTokenData;
			try
			{
				String accessToken = authorizationHeaderValue.substring("Bearer".length()).trim();
				accessTokenData = TokenStore.getInstance().getByAccessToken(accessToken);
			}
			catch (OidcException ex)
			{
				throw new UserInfoException("Could not retrieve the external GUID of the SecSign ID at the UserInfo endpoint: " + ex.getMessage(), 2, ex);
			}

			// the client has to be the one who got the access token
			OidcClient oidcClient = accessTokenData.getOidcClient();

			// compile the response
			Map<String, Object> parameterMap = new HashMap<>();

			Claim[] allClaims = null;
			try
			{
				allClaims = OidcTokenFactory.getClaims(oidcClient, accessTokenData.getSecSignId(), getRealm(), db);
			}
			catch (ProcessingException | BadRequestException ex)
			{
				throw new UserInfoException("Could not assemble the claims for the OpenID Connect UserInfo endpoint has been configured for the client " + oidcClient.getClientId(), 2, ex);
			}

			// mandatory (and unique) claim
			boolean subScopeFound = false;
			for (Claim claim : allClaims)
			{
				// The check ignores case, but the map key keeps the claim's own spelling.
				if ("sub".equalsIgnoreCase(claim.getName())) subScopeFound = true;
				// If claims share a name, the later one overwrites the earlier.
				parameterMap.put(claim.getName(), claim.getValue());
			}
			String guidOfSid = accessTokenData.getExternalGuid();
			if (null != guidOfSid)
			{
				// The external GUID overrides any configured "sub" claim.
				parameterMap.put("sub", guidOfSid);
				subScopeFound = true;
			}
			if (!subScopeFound)
				throw new UserInfoException("No value for the 'sub' claim for the OpenID Connect UserInfo endpoint has been configured for the client " + oidcClient.getClientId(), 2);

			jsonResponse = true;
			sendJson(JsonUtil.toJson(parameterMap));
		}
		catch (UserInfoException ex)
		{
			String logMessage = "Query at my OpenID Userinfo endpoint failed";
			Log.error(logMessage + ": " + ex.getMessage());

			// respond to the REST call
			String errorResponse = "error=\"" + ex.getError() + "\"";
			sendUnauthorizedResponse(ex.getHttpStatus(), null, errorResponse);
		}
	}
}
