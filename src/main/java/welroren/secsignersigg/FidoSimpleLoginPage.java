/*
 * Checks a SecSign ID's password, posted as "secsignid" and "password", and on success returns
 * user details for the FIDO login flow. POST requires the login right and then runs verifyPassword
 * in its lenient mode, which reports a wrong password as "pwdcorrect" false; callers can instead
 * ask it to throw 401 errors. The result map replaces the page's results. GET does nothing and
 * DELETE is refused.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExtPersonData;
import welroren.secsignerext.*;

public class FidoSimpleLoginPage extends AbstractPatternPage implements ExtLinkRequestHandler {

    @Override
    protected void doGet(MailSender mailSender, Connection conn) {
    }

    @Override
    protected void doPost(MailSender mailSender, Connection conn) throws BadRequestException {
        if (hasParams()) {
            throw unsupportedParams();
        } else {
            // The returned map replaces results as a whole rather than adding to it.
            results = checkSimpleLogin(mailSender, conn);
        }
    }

    @Override
    protected void doDelete(MailSender mailSender, Connection conn) throws BadRequestException {
        throw methodNotSupported();
    }

    private final Map<String, Object> checkSimpleLogin(MailSender mailSender, Connection conn) throws BadRequestException {
        if (!currentUser.hasRight("welroren.secsignid.rest.v2.Login.login", mailSender, conn)) {
            throw new BadRequestException("User '" + currentUser.getUserName() + "' is not allowed to check simple login for a secsign id.", 403);
        }
        return verifyPassword(false, mailSender, conn);
    }

    /**
     * The flag picks the failure style: true raises 401 BadRequestExceptions, while false returns
     * the map with "pwdcorrect" still false. A BadRequestException from the password checker
     * passes through whichever flag is set.
     */
    final Map<String, Object> verifyPassword(boolean throwException, MailSender mailSender, Connection conn) throws BadRequestException {
        Map<String, Object> resultMap = new HashMap<>();
        // Starts at false so every early return reports a failed check.
        resultMap.put("pwdcorrect", Boolean.FALSE);

        String secSignIdUsername = getStringValue(new String[]{"secsignid"});
        String password = getStringValue(new String[]{"password"});
        if (secSignIdUsername != null && password != null) {
            Log.debug("Verify posted data 'password' for SecSign ID '" + secSignIdUsername + "'.");
            SecSignID secSignId = findSecSignId(secSignIdUsername, false, mailSender, conn);
            // An unknown SecSign ID gives the same result and message as a wrong password.
            if (secSignId == null) {
                Log.warn("No SecSignID with username '" + secSignIdUsername + "' to verify password for request " + getRequestId());
                if (throwException) {
                    throw new BadRequestException("Password is not correct for SecSign ID '" + secSignIdUsername + "'.", 401);
                }
                return resultMap;
            }
            try {
                // The 401 code is only handed to the checker in the throwing mode; null is passed
                // otherwise.
                Integer errorCode = null;
                if (throwException) {
                    errorCode = 401;
                }
                resultMap.put("pwdcorrect", getPasswordChecker().checkPassword(secSignId, password, getRemoteAddress(), config().getPasswordPolicy(), true, true, true, true, errorCode, conn));
            } catch (BadRequestException ex) {
                throw ex;
            } catch (Exception ex) {
                Log.error(ex);
                if (throwException) {
                    throw new BadRequestException("Password is not correct for SecSign ID '" + secSignIdUsername + "'.", 401, ex);
                }
            }

            if ((Boolean) resultMap.get("pwdcorrect")) {
                // User info and the external person id are best effort: their errors are logged
                // and the success result is still returned.
                try {
                    resultMap.putAll(createHelper(FidoUserInfo.class, this).loadUserInfo(secSignId.getId(), false, mailSender, conn));
                } catch (Exception ex) {
                    Log.error(ex);
                }
                // add external person id
                ExtPersonLookup lookup = new ExtPersonLookup(mailSender, getDataSource());
                ExtPersonData extPersonData = null;
                try {
                    Long extProfileID = secSignId.getExtProfileId();
                    // Looks up the external person data with the ID's profile id and the fixed 14L
                    // argument; no data or null content leaves "extpersonid" null.
                    extPersonData = lookup.findExtPersonData(secSignId.getId(), extProfileID, 14L, conn);
                } catch (Exception ex) {
                    Log.error(ex);
                }
                if (extPersonData != null && extPersonData.getContent() != null) {
                    resultMap.put("extpersonid", extPersonData.getContent());
                } else {
                    resultMap.put("extpersonid", null);
                }
                return resultMap;
            } else {
                if (throwException) {
                    throw new BadRequestException("Password is not correct for SecSign ID '" + secSignIdUsername + "'.", 401);
                }
                return resultMap;
            }
        } else {
            Log.warn("Either secsign id username or password has not been specified. Therefor posted data cannot be verified.");
            if (throwException) {
                throw new BadRequestException("Password is not correct for SecSign ID '" + secSignIdUsername + "'.", 401);
            }
            return resultMap;
        }
    }

    @Override
    protected Set<Integer> getParamSet() {
        return paramSet;
    }

}
