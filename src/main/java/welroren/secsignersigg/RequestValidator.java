/*
 * Checks the parameters of an incoming portal request before it is handled, and returns the
 * numeric request code when the parameters pass. validateRequest first runs checks common to all
 * requests: the parameter set is present, a 'request' name is well formed, 'secsignid' or 'secret'
 * is present, a 'requestid' is allowed and a session is present. It then maps the name to a code
 * with PortalRequestHandler.getRequestCode and switches on that code to check the parameter count
 * and the format of named parameters. The private helpers check a single value and throw
 * BadRequestException. The methods are static and keep no state between calls. Some failures are
 * first written to the error log by logRequestFailure, which masks passwords and secrets.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import welroren.secsignerext.*;

/**
 * Request Validator class.
 * This class hosts static methods that check the header parameters of specified requests.
 * If any constraint is invalidated a BadRequestException is thrown.
 *
 * @see BadRequestException
 *
 */
final public class RequestValidator
{

    /**
     * Check the request, identified by the parameter 'request', for the
     * correct number of parameters and the correct formats of the parameters.
     *
     * If any check fails the exception BadRequestException is thrown.
     * If all checks complete without an exception then the function return the
     * request code of the request.
     *
     * @param requestParams The headers received from the client.
     * @param session The session through which the header was received.
     * @param remoteAddress The address of the client.
     * @return request code of the SecSign ID Server, or -1 if the header cannot be checked
     * @throws BadRequestException
     *                 If one of the checks fails.
     */
    static public int validateRequest(RequestParams requestParams, BaseSession session, InetAddress remoteAddress) throws BadRequestException
    {
      // The start time is taken here only for the final debug message about how long the checks
      // took. Early returns and thrown exceptions never reach that message.
      long start = System.currentTimeMillis();

      // A missing parameter set cannot be checked, so the method returns -1 instead of throwing.
      // Callers must treat -1 as "not checked" and not as a request code.
      if (requestParams == null)
      {
        Log.debug("Check of request header values cannot be done. Request header is null.");
        return -1;
      }

      // An empty parameter set also gives -1. None of the early -1 returns go through
      // logRequestFailure; each writes only a debug line.
      if (requestParams.getParameterCount() < 1)
      {
        Log.debug("Check of request header values cannot be done. Request header has no parameters.");
        return -1;
      }

      // The header should contain at least either a 'request' parameter or a 'secsignid' parameter.
      String secSignID = requestParams.getParameter("secsignid");
      // Both values are read before the combined check. secSignID is used again later for the text
      // check and the debug message.
      String request = requestParams.getParameter("request");
      // -1 is returned only when both are missing. If just one is missing, the method goes on and
      // may throw.
      if (secSignID == null && request == null)
      {
        Log.debug("Check of request header values cannot be done. Neither a secsignid nor a request parameter exist.");
        return -1;
      }

      // A header without the 'request' field is always rejected.
      if (request == null)
      {
        // The branch never returns normally. The scan below only decides which of two error codes,
        // 1000012 or 1000009, the exception carries.
        Log.info("Parameters exist in header but 'request' parameter is missing. Will check whether parameter contain timestamp from portal.");
        // The limit is in milliseconds and is compared with the difference between the current
        // time and the value of a digit-named parameter.
        int RECENT_DIFF_MSEC = 20000;  // 20 seconds
        // Look for a parameter whose name is a number and whose value is a timestamp.
        boolean isTimestampOutOfRange = false;
        // The first parameter whose name is all digits sets this flag, and the loop condition then
        // stops the scan. Only that one parameter is examined, and which one comes first depends
        // on the iteration order of the name set.
        boolean isParamSet = false;
        Set<String> hNames = requestParams.getParameterNames();
        // The loop also stops early once a timestamp is found out of range. Because the flag above
        // is set for every digit-named parameter, in practice the scan ends at the first such name
        // either way.
        for (Iterator<String> hIt = hNames.iterator(); hIt.hasNext() && !isParamSet && !isTimestampOutOfRange;)
        {
          String nextHeaderName = hIt.next();
          // String.matches needs the whole name to match. "123" qualifies, but "a123" and "12x" do
          // not, and an empty name fails because '+' needs at least one digit.
          if (nextHeaderName.matches("[0-9]+"))
          {
            String hValue = requestParams.getParameter(nextHeaderName);
            // Date.getTime gives epoch milliseconds, so the parameter value must be in the same
            // unit for the difference to mean anything.
            long currentTime = new Date().getTime();
            // A value that is not a number is refused with a BadRequestException.
            long requestTimestamp = parseLongParameter(hValue, nextHeaderName, request);
            // A positive difference means the timestamp lies in the past. Example: a current time
            // of 1000000 and a value of 995000 give 5000, which is inside 1..20000. A value 25000
            // ms old gives 25000 and is out of range. A value equal to the current time gives 0,
            // and a future value gives a negative number; both are also out of range.
            long diff = currentTime - requestTimestamp;
            // The flag is set before the range test, so a stale or future timestamp still counts
            // as found. The range flag alone then decides between the two errors.
            isParamSet = true;

            // The timestamp is out of range if it is older than 20 seconds or not in the past.
            if (diff > RECENT_DIFF_MSEC || diff < 1)
              isTimestampOutOfRange = true;
          }
        }
        // Only a digit-named parameter holding a recent past timestamp leads to code 1000012.
        // Having no such parameter, or having one with a stale or future value, leads to 1000009.
        if (isTimestampOutOfRange == false && isParamSet == true)
        {
          // The failure is logged with the masked parameter list before the exception is raised,
          // so the details reach the error log even if the caller does not log the exception.
          logRequestFailure("Parameters exist in header but 'request' parameter is missing. Assuming multiple logins in one browser window session.",
                            session, requestParams, remoteAddress);
          throw new BadRequestException("Parameters exist in header but 'request' parameter is missing. Assuming multiple logins in one browser window session.",
                                        1000012);
        }
        else
        {
          // Same logging step as above, followed by the generic missing-request code 1000009.
          logRequestFailure("Parameters exist in header but 'request' parameter is missing.", session, requestParams, remoteAddress);
          throw new BadRequestException("Parameters exist in header but 'request' parameter is missing.", 1000009);
        }
      }
      // Check the request parameter. It should not be empty and should
      // contain only alphabetical characters.
      int MAX_REQUEST_LEN = 34;
      // The length is checked before the characters. A 35-character name is rejected at once, and
      // an empty name is rejected next; both length failures carry code 1000010.
      int rqLen = request.length();
      if (rqLen > MAX_REQUEST_LEN)
        throw new BadRequestException("Parameter 'request' is to long (len=" + rqLen + ").", 1000010);
      // An empty but present 'request' value reaches this point as a string of length 0.
      if (rqLen < 1)
        throw new BadRequestException("Parameter 'request' is empty.", 1000010);

      // Character.isLetter accepts any Unicode letter, not only ASCII letters. A digit,
      // underscore, space or punctuation mark causes code 1000008. These 'request' checks throw
      // without calling logRequestFailure.
      for (int i = 0; i < rqLen; ++i)
      {
        char rqc = request.charAt(i);
        if (Character.isLetter(rqc) == false)
          throw new BadRequestException("Parameter 'request' contains illegal character: " + request, 1000008);
      }


      // secSignID may be null at this point, and string concatenation then prints "null" in the
      // debug line.
      Log.debug("Check of received SecSign ID request '" + request + "' sent by SecSign ID '" + secSignID + "'.");

      // secret is read once here. The 7003 case below relies on this value instead of reading the
      // parameter again.
      String secret = requestParams.getParameter("secret");

      // Either the 'secsignid' or the 'secret' parameter must exist.
      if (secSignID == null && secret == null)
      {
        // Here 'request' is known to be valid. A request that names no SecSign ID must carry a
        // secret instead, or it is logged and rejected with code 1000009.
        logRequestFailure("Parameters exist in header but neither 'secsign' nor 'secret' parameter could be found.", session, requestParams, remoteAddress);
        throw new BadRequestException("Parameters exist in header but neither 'secsign' nor 'secret' parameter could be found.", 1000009);
      }


      /**
       * If the 'secsignid' parameter exist then check whether it is not empty and
       * contains valid characters.
       */

      if (secSignID != null)
      {
        // An empty secsignid needs its own check. checkTextParameter would accept an empty string,
        // because its character loop has nothing to examine.
        if (secSignID.length() < 1)
        {
          logRequestFailure("Parameter 'secsignid' is empty.", session, requestParams, remoteAddress);
          throw new BadRequestException("Parameter 'secsignid' is empty.", 1000010);
        }

        // With allowList set to false, a comma after the first character is rejected with code
        // 1000007. Otherwise the value must be at most 100 characters of letters, digits, spaces
        // and '-', '_', '.' or '@'.
        checkTextParameter(secSignID, false, "secsignid", request);
      }


      // -----------------------------------------------------------------------------------------------
      /**
       *  Now check for the correct number of parameters and correct formats for these parameters.
       */

      int req = PortalRequestHandler.getRequestCode(request);
      // The count covers every parameter, including 'request' itself and 'secsignid' or 'secret'.
      // So every per-request count in the switch below includes those too.
      int numParams = requestParams.getParameterCount();

      // The 'requestid' parameter is only allowed with some requests.
      if (requestParams.getParameter("requestid") != null &&
          (req != 10002 && req != 10003 && req != 6103))
      {
        // A 'requestid' with any code other than the three allowed above is logged and rejected
        // with code 1000010. The filter runs before the switch, so the 10002 and 10003 cases can
        // require 'requestid' without re-checking the code.
        logRequestFailure("Request ID found in header but wrong request '" + request + "'.", session, requestParams, remoteAddress);
        throw new BadRequestException("Request ID found in header but wrong request '" + request + "'", 1000010);
      }


      // Check whether the request needs a session or not.
      if (req != 3000 && req != 4000 &&
          req != 10001 && req != 7003 &&
          session == null)
      {
        // Every request code except the four listed needs a session. This includes codes the
        // switch does not know, which are otherwise only given a warning.
        logRequestFailure("Session must not be null for request '" + request + "'.", session, requestParams, remoteAddress);
        throw new BadRequestException("Session must not be null for request '" + request + "'", 1000013);
      }

      String value;
      // Most cases check the exact or allowed range of parameter counts first (code 1000014), then
      // the presence and format of specific parameters. Exceptions built without a code use the
      // single-argument constructor. A parameter a case does not name is only counted, never
      // inspected.
      switch(req)
      {
        // Exactly two parameters are needed, and no named parameter is inspected.
        case 3000:
        {
          if (numParams != 2)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          break;
        }
        case 4000:
        {
          // Two, three or four parameters are accepted, with no further checks.
          if (numParams != 2 && numParams != 3 && numParams != 4)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          break;
        }
        case 5000:
        {
          if (numParams != 4)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          // Only the presence of secsignidtocheck is required. Its content is not checked.
          value = requestParams.getParameter("secsignidtocheck");
          if (value == null)
            throw new BadRequestException("Missing secsignidcheck parameter for request '" + request + "'.");
          break;
        }
        case 5001:
        {
          // Three or four parameters are accepted. filesize is optional, but when present it must
          // parse as a long; the parsed value is thrown away.
          if (numParams < 3 || numParams > 4)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("filesize");
          if (value != null)
            parseLongParameter(value, "filesize", request);
          break;
        }
        case 6000:
        case 6003:
        case 6004:
        case 6020:
        case 6050:
        case 6058:
        case 6070:
        case 6308:
        case 7102:
        case 7105:
        case 8002:
        case 8003:
        {
          // The listed codes share one rule: exactly three parameters and no named parameter
          // checked.
          if (numParams != 3)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          break;
        }
        case 6001:
        case 60001:
        case 6002:
        case 6006:
        {
          // Four parameters are needed, and folderid must be present. It must hold one decimal ID
          // or a comma-separated list of them.
          if (numParams != 4)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("folderid");
          checkNumericParameter(value, "folderid", request);
          break;
        }
        case 6005:
        {
          if (numParams != 4)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          // 'actions' must be present and pass the boolean check, which also accepts a
          // comma-separated list.
          value = requestParams.getParameter("actions");
          checkBooleanParameter(value, "actions", request);
          break;
        }
        case 6007:
        case 6110:
        case 6112:
        case 6113:
        {
          if (numParams != 4)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          // fileid must be present and hold a single numeric ID or a list of them.
          value = requestParams.getParameter("fileid");
          checkNumericParameter(value, "fileid", request);
          break;
        }
        case 6021:
        case 6023:
        {
          if (numParams != 4)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          // draftid must be present but may hold any value, including an empty string.
          value = requestParams.getParameter("draftid");
          if (value == null)
            throw new BadRequestException("Missing draft id parameter for request '" + request + "'.");
          break;
        }
        case 6022:
        {
          // Eleven parameters are needed. draftid, msgid, textnote and fileid are only checked for
          // presence, apart from the format check on fileid below.
          if (numParams != 11)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("draftid");
          if (value == null)
            throw new BadRequestException("Missing message id parameter for request '" + request + "'.");
          value = requestParams.getParameter("msgid");
          if (value == null)
            throw new BadRequestException("Missing message id parameter for request '" + request + "'.");
          value = requestParams.getParameter("subject");
          if (value == null)
            throw new BadRequestException("Missing subject parameter for request '" + request + "'.");
          // The subject may be empty but may not be longer than 255 characters. A 256-character
          // subject is rejected.
          if (value.length() > 255)
            throw new BadRequestException("Parameter 'subject' for request '" + request + "' is to long (len=" + value.length() + ").");
          value = requestParams.getParameter("textnote");
          if (value == null)
            throw new BadRequestException("Missing textnote parameter for request '" + request + "'.");
          value = requestParams.getParameter("fileid");
          if (value == null)
            throw new BadRequestException("Missing document id parameter for request '" + request + "'.");
          // fileid must be present, but an empty value is allowed. A non-empty value must pass the
          // numeric ID check.
          if (!value.isEmpty())
            checkNumericParameter(value, "fileid", request);
          break;
        }
        case 6051:
        case 6052:
        {
          if (numParams != 4)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);

          value = requestParams.getParameter("receiver");
          if (value == null)
            throw new BadRequestException("Missing 'receiver' parameter for request '" + request + "'.");
          // The receiver may be a comma-separated list. Each item is limited to 100 characters
          // from the allowed text set.
          checkTextParameter(value, true, "receiver", request);
          break;
        }
        case 6053:
        case 6400:
        {
          if (numParams != 4)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          // keywords only has to be present. Its content is not checked.
          value = requestParams.getParameter("keywords");
          if (value == null)
            throw new BadRequestException("Missing keywords parameter for request '" + request + "'.");
          break;
        }
        case 6054:
        {
          // 21 parameters are needed. The nine profile fields below are checked only for presence,
          // and the nine matching visibility flags must pass the boolean check.
          if (numParams != 21)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("firstname");
          if (value == null)
            throw new BadRequestException("Missing 'firstname' parameter for request '" + request + "'.");
          value = requestParams.getParameter("middlename");
          if (value == null)
            throw new BadRequestException("Missing 'middlename' parameter for request '" + request + "'.");
          value = requestParams.getParameter("familyname");
          if (value == null)
            throw new BadRequestException("Missing 'familyname' parameter for request '" + request + "'.");
          value = requestParams.getParameter("email");
          if (value == null)
            throw new BadRequestException("Missing parameter 'email' for request '" + request + "'.");
          value = requestParams.getParameter("company");
          if (value == null)
            throw new BadRequestException("Missing 'company' parameter for request '" + request + "'.");
          value = requestParams.getParameter("city");
          if (value == null)
            throw new BadRequestException("Missing 'city' parameter for request '" + request + "'.");
          value = requestParams.getParameter("statename");
          if (value == null)
            throw new BadRequestException("Missing 'statename' parameter for request '" + request + "'.");
          value = requestParams.getParameter("zipcode");
          if (value == null)
            throw new BadRequestException("Missing 'zipcode' parameter for request '" + request + "'.");
          value = requestParams.getParameter("country");
          if (value == null)
            throw new BadRequestException("Missing 'country' parameter for request '" + request + "'.");

          // Each visibility flag is required; a missing flag throws inside checkBooleanParameter.
          value = requestParams.getParameter("firstname_visibility");
          checkBooleanParameter(value, "firstname_visibility", request);
          value = requestParams.getParameter("middlename_visibility");
          checkBooleanParameter(value, "middlename_visibility", request);
          value = requestParams.getParameter("familyname_visibility");
          checkBooleanParameter(value, "familyname_visibility", request);
          value = requestParams.getParameter("email_visibility");
          checkBooleanParameter(value, "email_visibility", request);
          value = requestParams.getParameter("company_visibility");
          checkBooleanParameter(value, "company_visibility", request);
          value = requestParams.getParameter("city_visibility");
          checkBooleanParameter(value, "city_visibility", request);
          value = requestParams.getParameter("statename_visibility");
          checkBooleanParameter(value, "statename_visibility", request);
          value = requestParams.getParameter("zipcode_visibility");
          checkBooleanParameter(value, "zipcode_visibility", request);
          value = requestParams.getParameter("country_visibility");
          checkBooleanParameter(value, "country_visibility", request);
          break;
        }
        case 6055:
        {
          // 17 parameters are needed: thirteen boolean settings and a language.
          if (numParams != 17)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("msgrcv");
          checkBooleanParameter(value, "msgrcv", request);
          value = requestParams.getParameter("newsletter");
          checkBooleanParameter(value, "newsletter", request);
          value = requestParams.getParameter("signuploads");
          checkBooleanParameter(value, "signuploads", request);
          value = requestParams.getParameter("storeorigdoc");
          checkBooleanParameter(value, "storeorigdoc", request);
          value = requestParams.getParameter("showhelp");
          checkBooleanParameter(value, "showhelp", request);
          value = requestParams.getParameter("emptyfolderhelp");
          checkBooleanParameter(value, "emptyfolderhelp", request);
          value = requestParams.getParameter("contenthelp");
          checkBooleanParameter(value, "contenthelp", request);
          value = requestParams.getParameter("mobilehelp");
          checkBooleanParameter(value, "mobilehelp", request);
          value = requestParams.getParameter("ipadhelp");
          checkBooleanParameter(value, "ipadhelp", request);
          value = requestParams.getParameter("iphonehelp");
          checkBooleanParameter(value, "iphonehelp", request);
          value = requestParams.getParameter("invaccepted");
          checkBooleanParameter(value, "invaccepted", request);
          value = requestParams.getParameter("shareinv");
          checkBooleanParameter(value, "shareinv", request);
          value = requestParams.getParameter("writeshare");
          checkBooleanParameter(value, "writeshare", request);
          value = requestParams.getParameter("language");
          // The language is required and must be exactly "en" or "de".
          checkLanguage(value, request);
          break;
        }
        case 6056:
        {
          if (numParams != 5)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          // pwd only has to be present. Its value is not inspected here.
          value = requestParams.getParameter("pwd");
          if (value == null)
            throw new BadRequestException("Missing pwd parameter for request '" + request + "'.");
          break;
        }
        case 6057:
        {
          if (numParams != 4)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("id");
          // id must parse as a long. The parsed value is not used; only its validity matters.
          parseLongParameter(value, "id", request);
          break;
        }
        case 6071:
        {
          if (numParams != 5)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          // grpname only has to be present in this case. The length limit applies only in case
          // 6073.
          value = requestParams.getParameter("grpname");
          if (value == null)
            throw new BadRequestException("Missing 'grpname' parameter for request '" + request + "'.");
          value = requestParams.getParameter("grpmembers");
          if (value == null)
            throw new BadRequestException("Missing 'grpmembers' parameter for request '" + request + "'.");
          // The member list is checked as a comma-separated text list with the same limits as
          // receivers.
          checkTextParameter(value, true, "receiver", request);
          break;
        }
        case 6072:
        {
          if (numParams != 4)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("grpid");
          // grpid must be present and numeric.
          checkNumericParameter(value, "grpid", request);
          break;
        }
        case 6073:
        {
          if (numParams != 5)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("grpid");
          checkNumericParameter(value, "grpid", request);
          value = requestParams.getParameter("grpname");
          if (value == null)
            throw new BadRequestException("Missing 'grpname' parameter for request '" + request + "'.");
          // The group name must have 1 to 255 characters. An empty name and a 256-character name
          // are both rejected.
          if (value.isEmpty() || value.length() > 255)
            throw new BadRequestException("Parameter 'grpname' for request '" + request + "' has wrong length (" + value.length() + ").");
          break;
        }
        case 6074:
        case 6075:
        {
          if (numParams != 5)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("grpid");
          checkNumericParameter(value, "grpid", request);
          value = requestParams.getParameter("grpmembers");
          // grpmembers is required. A null value throws inside checkTextParameter, so no separate
          // null test is needed here.
          checkTextParameter(value, true, "grpmembers", request);
          break;
        }
        case 6102:
        case 6103:
        {
          // Any count from 4 to 33 inclusive is accepted, and folderid must be a numeric ID or
          // list.
          if (numParams < 4 || numParams > 33)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("folderid");
          checkNumericParameter(value, "folderid", request);
          break;
        }
        case 6105:
        {
          // Five or six parameters are accepted. The extra sixth one is expected to be the 'view'
          // flag checked below.
          if (numParams != 5 && numParams != 6)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("fileid");
          checkNumericParameter(value, "fileid", request);
          value = requestParams.getParameter("tsp");
          // tsp must parse as a long. The value is parsed only to reject malformed input.
          parseLongParameter(value, "tsp", request);
          // 'view' is required and checked only when six parameters are present. With five
          // parameters it is not looked up.
          if (numParams == 6)
          {
            value = requestParams.getParameter("view");
            checkBooleanParameter(value, "view", request);
          }
          break;
        }
        case 6106:
        {
          if (numParams != 5)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("fileid");
          checkNumericParameter(value, "fileid", request);
          // markasdeleted must be present and boolean, alongside a numeric fileid.
          value = requestParams.getParameter("markasdeleted");
          checkBooleanParameter(value, "markasdeleted", request);
          break;
        }
        case 6107:
        {
          if (numParams != 5)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("fileid");
          checkNumericParameter(value, "fileid", request);
          value = requestParams.getParameter("parentfolderid");
          checkNumericParameter(value, "parentfolderid", request);
          break;
        }
        case 6108:
        case 6109:
        {
          if (numParams != 5)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("fileid");
          checkNumericParameter(value, "fileid", request);
          value = requestParams.getParameter("folderid");
          checkNumericParameter(value, "folderid", request);
          break;
        }
        case 6111:
        {
          if (numParams != 5)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("fileid");
          checkNumericParameter(value, "fileid", request);
          value = requestParams.getParameter("name");
          if (value == null)
            throw new BadRequestException("Missing document name parameter for request '" + request + "'.");
          // The document name must be present and may be up to 255 characters, and it may be
          // empty.
          if (value.length() > 255)
            throw new BadRequestException("Parameter 'name' for request '" + request + "' is to long (len=" + value.length() + ").");
          break;
        }
        case 6160:
        {
          if (numParams != 6)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("id");
          // id must be numeric. label and type are only checked for presence.
          checkNumericParameter(value, "id", request);
          value = requestParams.getParameter("label");
          if (value == null)
            throw new BadRequestException("Missing label parameter for request '" + request + "'.");
          value = requestParams.getParameter("type");
          if (value == null)
            throw new BadRequestException("Missing type parameter for request '" + request + "'.");
          break;
        }
        case 6200:
        case 6205:
        {
          if (numParams != 5)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("folderid");
          checkNumericParameter(value, "folderid", request);
          value = requestParams.getParameter("name");
          if (value == null)
            throw new BadRequestException("Missing folder name parameter for request '" + request + "'.");
          // The folder name follows the same rule as document names: present, and at most 255
          // characters.
          if (value.length() > 255)
            throw new BadRequestException("Parameter 'name' for request '" + request + "' is to long (len=" + value.length() + ").");
          break;
        }
        case 6201:
        {
          if (numParams != 5)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("folderid");
          checkNumericParameter(value, "folderid", request);
          value = requestParams.getParameter("markasdeleted");
          checkBooleanParameter(value, "markasdeleted", request);
          break;
        }
        case 6202:
        case 6203:
        {
          if (numParams != 5)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("folderid");
          checkNumericParameter(value, "folderid", request);
          value = requestParams.getParameter("parentfolderid");
          checkNumericParameter(value, "parentfolderid", request);
          break;
        }
        case 6300:
        {
          // Ten to 41 parameters are accepted, which leaves room for optional parameters that are
          // counted but not inspected.
          if (numParams < 10 || numParams > 41)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("to");
          // to, cc and bcc must each be present, and each may be a list. An empty string passes,
          // because it yields one empty item with nothing to reject.
          checkTextParameter(value, true, "to", request);
          value = requestParams.getParameter("cc");
          checkTextParameter(value, true, "cc", request);
          value = requestParams.getParameter("bcc");
          checkTextParameter(value, true, "bcc", request);
          value = requestParams.getParameter("subject");
          if (value == null)
            throw new BadRequestException("Missing subject parameter for request '" + request + "'.");
          if (value.length() > 255)
            throw new BadRequestException("Parameter 'subject' for request '" + request + "' is to long (len=" + value.length() + ").");
          value = requestParams.getParameter("textnote");
          if (value == null)
            throw new BadRequestException("Missing textnote parameter for request '" + request + "'.");
          value = requestParams.getParameter("draftid");
          if (value == null)
            throw new BadRequestException("Missing draft id parameter for request '" + request + "'.");
          // draftid, msgid and fileid must all be present, but each may be empty. Only non-empty
          // values go through the numeric check.
          if (!value.isEmpty())
            checkNumericParameter(value, "draftid", request);
          value = requestParams.getParameter("msgid");
          if (value == null)
            throw new BadRequestException("Missing message id parameter for request '" + request + "'.");
          if (!value.isEmpty())
            checkNumericParameter(value, "msgid", request);
          value = requestParams.getParameter("fileid");
          if (value == null)
            throw new BadRequestException("Missing document id parameter for request '" + request + "'.");
          if (!value.isEmpty())
            checkNumericParameter(value, "fileid", request);
          break;
        }
        case 6301:
        {
          if (numParams != 4)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          // msgid only has to be present for this code. Its format is not checked.
          value = requestParams.getParameter("msgid");
          if (value == null)
            throw new BadRequestException("Missing folder id parameter for request '" + request + "'.");
          break;
        }
        case 6302:
        {
          if (numParams != 6)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("msgid");
          checkNumericParameter(value, "msgid", request);
          value = requestParams.getParameter("deleteattach");
          checkBooleanParameter(value, "deleteattach", request);
          value = requestParams.getParameter("markasdeleted");
          checkBooleanParameter(value, "markasdeleted", request);
          break;
        }
        case 6303:
        {
          if (numParams != 5)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("msgid");
          checkNumericParameter(value, "msgid", request);
          value = requestParams.getParameter("parentfolderid");
          checkNumericParameter(value, "parentfolderid", request);
          break;
        }
        case 6304:
        case 6305:
        {
          if (numParams != 5)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("msgid");
          checkNumericParameter(value, "msgid", request);
          value = requestParams.getParameter("folderid");
          checkNumericParameter(value, "folderid", request);
          break;
        }
        case 6306:
        {
          if (numParams != 4)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("time");
          // 'time' must parse as a long. The value itself is not range-checked.
          parseLongParameter(value, "time", request);
          break;
        }
        case 6307:
        {
          if (numParams != 5)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("msgid");
          checkNumericParameter(value, "msgid", request);
          value = requestParams.getParameter("markasread");
          checkBooleanParameter(value, "markasread", request);
          break;
        }
        case 6500:
        {
          if (numParams != 5)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          // Exactly one of folderid and fileid must be present, and the present one must be
          // numeric. Example: folderid "12" with no fileid passes. Both present gives the "must be
          // not null" error, and neither present gives the "must have a value" error.
          String folderid = requestParams.getParameter("folderid");
          if (folderid != null)
            checkNumericParameter(folderid, "folderid", request);
          String fileid = requestParams.getParameter("fileid");
          if (fileid != null)
            checkNumericParameter(fileid, "fileid", request);
          if (folderid != null && fileid != null)
            throw new BadRequestException("Either folder id or document id must be not null for request '" + request + "'.");
          if (folderid == null && fileid == null)
            throw new BadRequestException("Either folder id or document id must have a value for request '" + request + "'.");
          value = requestParams.getParameter("allversions");
          checkBooleanParameter(value, "allversions", request);
          break;
        }
        case 6501:
        {
          if (numParams != 5)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          String folderid = requestParams.getParameter("folderid");
          if (folderid != null)
            checkNumericParameter(folderid, "folderid", request);
          String fileid = requestParams.getParameter("fileid");
          if (fileid != null)
            checkNumericParameter(fileid, "fileid", request);
          if (folderid != null && fileid != null)
            throw new BadRequestException("Either folder id or document id must be not null for request '" + request + "'.");
          if (folderid == null && fileid == null)
            throw new BadRequestException("Either folder id or document id must have a value for request '" + request + "'.");
          // Same folder-or-document rule as above, plus a required textnote that may hold any
          // text.
          value = requestParams.getParameter("textnote");
          if (value == null)
            throw new BadRequestException("Missing textnote parameter for request '" + request + "'.");
          break;
        }
        case 6502:
        {
          if (numParams != 6)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("noteid");
          // noteid must be present and numeric before the folder-or-document rule is applied.
          checkNumericParameter(value, "fileid", request);
          String folderid = requestParams.getParameter("folderid");
          if (folderid != null)
            checkNumericParameter(folderid, "folderid", request);
          String fileid = requestParams.getParameter("fileid");
          if (fileid != null)
            checkNumericParameter(fileid, "fileid", request);
          if (folderid != null && fileid != null)
            throw new BadRequestException("Either folder id or document id must be not null for request '" + request + "'.");
          if (folderid == null && fileid == null)
            throw new BadRequestException("Either folder id or document id must have a value for request '" + request + "'.");
          value = requestParams.getParameter("textnote");
          if (value == null)
            throw new BadRequestException("Missing textnote parameter for request '" + request + "'.");
          break;
        }
        case 6503:
        {
          if (numParams != 5)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("noteid");
          checkNumericParameter(value, "fileid", request);
          String folderid = requestParams.getParameter("folderid");
          if (folderid != null)
            checkNumericParameter(folderid, "folderid", request);
          String fileid = requestParams.getParameter("fileid");
          if (fileid != null)
            checkNumericParameter(fileid, "fileid", request);
          if (folderid != null && fileid != null)
            throw new BadRequestException("Either folder id or document id must be not null for request '" + request + "'.");
          if (folderid == null && fileid == null)
            throw new BadRequestException("Either folder id or document id must have a value for request '" + request + "'.");
          break;
        }
        case 7000:
        {
          if (numParams != 9)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          // sharedaccesslnkid must be present. An empty value is allowed, and a non-empty value
          // must be numeric.
          value = requestParams.getParameter("sharedaccesslnkid");
          if (value == null)
            throw new BadRequestException("Missing sharedaccesslnkid parameter for request '" + request + "'.");
          if (!value.isEmpty())
            checkNumericParameter(value, "sharedaccesslnkid", request);

          String folderid = requestParams.getParameter("folderid");
          String fileid = requestParams.getParameter("fileid");
          // When folderid is absent, fileid must be present and numeric, and the reverse also
          // holds. If both are absent, the fileid check runs first and throws for the missing
          // fileid.
          if (folderid == null)
            checkNumericParameter(fileid, "fileid", request);
          if (fileid == null)
            checkNumericParameter(folderid, "folderid", request);
          value = requestParams.getParameter("secret");
          if (value == null)
            throw new BadRequestException("Missing secret parameter for request '" + request + "'.");

          value = requestParams.getParameter("pwd");
          if (value == null)
            throw new BadRequestException("Missing pwd parameter for request '" + request + "'.");

          // Retention period in minutes: from 4 hours to 4 weeks, or exactly 3 years.
          String rpstr = requestParams.getParameter("retentionperiod");
          // Worked bounds: 240 minutes is 4 hours, 28*24*60 is 40320 and 365*3*24*60 is 1576800.
          // So 300 passes, 100 and 50000 are rejected, and 1576800 passes. A non-numeric value
          // fails inside parseLongParameter before this test.
          long rp = parseLongParameter(rpstr, "retentionperiod", request);
          if (rp < 240 || (rp > 28*24*60 && rp != 365*3*24*60))
            throw new BadRequestException("Parameter 'retentionperiod' has invalid value: " + rpstr);

          // canwrite is read inline and must be present and boolean.
          checkBooleanParameter(requestParams.getParameter("canwrite"), "canwrite", request);
          break;
        }
        case 7001:
        {
          // Eight parameters are needed. The five below are checked only for presence, not for
          // content.
          if (numParams != 8)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("textnote");
          if (value == null)
            throw new BadRequestException("Missing textnote parameter for request '" + request + "'.");
          value = requestParams.getParameter("name");
          if (value == null)
            throw new BadRequestException("Missing name parameter for request '" + request + "'.");
          value = requestParams.getParameter("subject");
          if (value == null)
            throw new BadRequestException("Missing subject parameter for request '" + request + "'.");

          value = requestParams.getParameter("sharedaccesslink");
          if (value == null)
            throw new BadRequestException("Missing sharedaccesslink parameter for request '" + request + "'.");
          value = requestParams.getParameter("mailsharedaccess");
          if (value == null)
            throw new BadRequestException("Missing mailsharedaccess parameter for request '" + request + "'.");
          break;
        }
        case 7002:
        {
          if (numParams != 4)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("sharedaccesslnkid");
          checkNumericParameter(value, "sharedaccesslnkid", request);
          break;
        }
        case 7003:
        {
          // Two, three or five parameters are accepted. This code is one of those that may arrive
          // without a session.
          if (numParams != 2 && numParams != 3 && numParams != 5)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          // All four optional parameters are read first, because which of them must be present
          // depends on the count checked below.
          String rtype = requestParams.getParameter("resourcetype");
          String rid = requestParams.getParameter("resourceid");
          String password = requestParams.getParameter("pwd");
          String encr = requestParams.getParameter("encr");
          // The secret comes from the earlier lookup. For this code it is required even when a
          // secsignid is present.
          if (secret == null)
            throw new BadRequestException("Missing secret parameter for request '" + request + "'.");
          // The secret must have a length of 32 characters.
          if (secret.length() != 32)
            throw new BadRequestException("Parameter secret in request '" + request + "' has wrong length (" + secret.length() + ").");


          // Now check the number of values versus the present parameters.
          if (numParams == 3)
          {
            // With three parameters, either pwd or encr is enough. With two parameters, nothing
            // beyond the secret is checked.
            if (password == null && encr == null)
              throw new BadRequestException("Missing password for request '" + request + "'.");
          }
          else if (numParams == 5)
          {
            // With five parameters, the resource type, the resource id and encr must all be
            // present. pwd is not required in this case.
            if (rtype == null || rid == null || encr == null)
              throw new BadRequestException("Missing either resource id or resource type parameter for request '" + request + "'.");
          }
          break;
        }
        case 7100:
        {
          // Ten parameters are needed: a numeric folderid, a receiver list, and five required
          // boolean permission flags.
          if (numParams != 10)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("folderid");
          checkNumericParameter(value, "folderid", request);
          value = requestParams.getParameter("receiver");
          if (value == null)
            throw new BadRequestException("Missing 'receiver' parameter for request '" + request + "'.");
          checkTextParameter(value, true, "receiver", request);

          value = requestParams.getParameter("canread");
          checkBooleanParameter(value, "canread", request);
          value = requestParams.getParameter("canwrite");
          checkBooleanParameter(value, "canwrite", request);
          value = requestParams.getParameter("candelete");
          checkBooleanParameter(value, "candelete", request);
          value = requestParams.getParameter("canshare");
          checkBooleanParameter(value, "canshare", request);
          value = requestParams.getParameter("ispublic");
          checkBooleanParameter(value, "ispublic", request);
          break;
        }
        case 7101:
        {
          // Eight parameters are needed: a numeric folderid and four boolean flags. There is no
          // canshare flag in this case.
          if (numParams != 8)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("folderid");
          checkNumericParameter(value, "folderid", request);

          value = requestParams.getParameter("canread");
          checkBooleanParameter(value, "canread", request);
          value = requestParams.getParameter("canwrite");
          checkBooleanParameter(value, "canwrite", request);
          value = requestParams.getParameter("candelete");
          checkBooleanParameter(value, "candelete", request);
          value = requestParams.getParameter("ispublic");
          checkBooleanParameter(value, "ispublic", request);
          break;
        }
        case 7103:
        {
          if (numParams != 6)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("folderid");
          checkNumericParameter(value, "folderid", request);

          value = requestParams.getParameter("invstate");
          if (value == null)
            throw new BadRequestException("Missing 'invstate' for request '" + request + "'.");
          // The comparison is exact and case-sensitive, so "Accepted" or "DENIED" is rejected.
          if (!value.equals("accepted") && !value.equals("denied"))
            throw new BadRequestException("Parameter 'invstate' for request '" + request + "' has invalid value (" + value + ".");

          value = requestParams.getParameter("ispublic");
          checkBooleanParameter(value, "ispublic", request);
          break;
        }
        case 7104:
        {
          if (numParams != 6)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("folderid");
          checkNumericParameter(value, "folderid", request);

          value = requestParams.getParameter("receiver");
          if (value == null)
            throw new BadRequestException("Missing 'receiver' parameter for request '" + request + "'.");
          checkTextParameter(value, true, "receiver", request);

          value = requestParams.getParameter("ispublic");
          checkBooleanParameter(value, "ispublic", request);
          break;
        }
        case 8000:
        {
          // Only the count of six is enforced for this code.
          if (numParams != 6)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          break;
        }
        case 8001:
        {
          // Six to 12 parameters are accepted. 'position' must parse as a long, and "history
          // position" is used only in the error message.
          if (numParams < 6 || numParams > 12)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("position");
          parseLongParameter(value, "history position", request);
          value = requestParams.getParameter("name");
          if (value == null)
            throw new BadRequestException("Missing folder name parameter for request '" + request + "'.");
          // The name must be present and at most 255 characters, and it may be empty.
          if (value.length() > 255)
            throw new BadRequestException("Parameter 'name' for request '" + request + "' is to long (len=" + value.length() + ").");
          value = requestParams.getParameter("id");
          if (value == null)
            throw new BadRequestException("Missing id parameter for request '" + request + "'.");
          // Only ids longer than 3 characters are checked.
          if (value.length() > 3)
            checkNumericParameter(value, "id", request);
          // folderid is optional. Like id above, a value of up to three characters is accepted
          // without a format check. Example: "abc" passes, while "abcd" must be numeric and is
          // rejected.
          value = requestParams.getParameter("folderid");
          if (value != null)
            if (value.length() > 3)
              checkNumericParameter(value, "folderid", request);
          break;
        }
        case 10001:
        {
          // Five to seven parameters are accepted. apimethod needs the required prefix,
          // servicename and serviceaddress must be present, and showaccesspass is optional.
          if (numParams < 5 || numParams > 7)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          checkApiMethod(requestParams.getParameter("apimethod"), request);
          value = requestParams.getParameter("servicename");
          if (value == null)
            throw new BadRequestException("Parameter is missing for request '" + request + "'.");
          value = requestParams.getParameter("serviceaddress");
          if (value == null)
            throw new BadRequestException("Parameter is missing for request '" + request + "'.");
          value = requestParams.getParameter("pluginname");
          String showaccesspass = requestParams.getParameter("showaccesspass");
          if (showaccesspass != null)
          {
            // showaccesspass is checked as a boolean only when it is present, so leaving it out is
            // allowed.
            checkBooleanParameter(showaccesspass, "showaccesspass", request);
          }
          break;
        }
        case 10002:
        {
          // Five or six parameters are accepted. This is one of the codes the earlier filter
          // allows to carry 'requestid', and here it is required.
          if (numParams < 5 || numParams > 6)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          checkApiMethod(requestParams.getParameter("apimethod"), request);

          value = requestParams.getParameter("requestid");
          // requestid must be exactly 48 or 64 hexadecimal characters.
          checkHexParameter(value, "requestid", request);

          value = requestParams.getParameter("authsessionid");
          // authsessionid must be present and parse as a long.
          checkAuthSessionId(value, request);
          break;
        }
        case 10003:
        {
          // Four or five parameters are accepted, with the same three checks as case 10002.
          if (numParams != 4 && numParams != 5)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          checkApiMethod(requestParams.getParameter("apimethod"), request);

          value = requestParams.getParameter("requestid");
          checkHexParameter(value, "requestid", request);

          value = requestParams.getParameter("authsessionid");
          checkAuthSessionId(value, request);
          break;
        }
        case 20002:
        {
          // email only has to be present. Its format is not checked.
          if (numParams != 4)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("email");
          if (value == null)
            throw new BadRequestException("Missing parameter 'email' for request '" + request + "'.");
          break;
        }
        case 60000:
        {
          // Five to 34 parameters are accepted. folderid must be numeric, and secret must be
          // present.
          if (numParams < 5 || numParams > 34)
            throw new BadRequestException("Number of parameter for request '" + request + "' is wrong. num=" + numParams, 1000014);
          value = requestParams.getParameter("folderid");
          checkNumericParameter(value, "folderid", request);
          value = requestParams.getParameter("secret");
          if (value == null)
            throw new BadRequestException("Missing secret parameter for request '" + request + "'.");
          value = requestParams.getParameter("encr");
          break;
        }

        // A code with no case of its own gets only the general checks above and a warning. Its
        // code is still returned as valid.
        default:
          Log.warn("Request check for '" + request + "' not implemented yet.");
          break;
      }

      // Since all values check out the request code can be returned.
      long stop = System.currentTimeMillis();
      // Reached only when no check has thrown.
      Log.debug("Check of request header values for request '" + request + "' done in " + (stop - start) + " milliseconds.");
      // The returned code is the value from getRequestCode, so callers can dispatch on it without
      // parsing the name again.
      return req;
    }




//*****************************************************************************************************************
    // Private helper methods

//-----------------------------------------------------------------------------------------------
        /**
         * Check the hex parameter.
         * The hex parameter is either 64 characters long or 48 characters long.
         *
         * @param hexparam
         *                 The hex encoded parameter.
         * @param paramName
         *                 The name of parameter.
         * @param request
         *                 The request name. Used is error messages.
         * @throws  throws BadRequestException
         *                 if the parameter has an invalid value.
         */
        private static void checkHexParameter(String hexparam, String paramName, String request) throws BadRequestException
        {
          // A null value is rejected with a message that names the request but not the parameter.
          if (hexparam == null)
            throw new BadRequestException("Parameter is missing for request '" + request + "'.");
          // Only the exact lengths 48 and 64 are accepted. For example, a 50-character value is
          // rejected before its characters are examined.
          if (hexparam.length() != 64 && hexparam.length() != 48)
            throw new BadRequestException("Parameter " + paramName + " in request '" + request + "' has wrong length (" + hexparam.length() + ").");

          // Upper- and lower-case hex digits are both accepted. Any other character, such as a
          // space or a '-', is rejected.
          final String hexChars = "0123456789ABCDEFabcdef";
          for (int i=0; i < hexparam.length(); ++i)
          {
            char hexChar = hexparam.charAt(i);
            if (hexChars.indexOf(hexChar) < 0)
              throw new BadRequestException("Parameter " + paramName + " in request '" + request + "' contains an illegal character (" + hexparam + ").");
          }
        }


//-----------------------------------------------------------------------------------------------
        /**
         * Check the Authentication Session ID parameter.
         * The Authentication Session ID is a long number that is encoded as a String.
         *
         * @param authSessionId
         *                 The authentication session ID.
         * @param request
         *                 The request name. Used is error messages.
         * @throws  throws BadRequestException
         *                 if the parameter has an invalid value.
         */
        private static void checkAuthSessionId(String authSessionId, String request) throws BadRequestException
        {
          // Delegates so that a null value gives a "missing" error and a malformed value gives a
          // "not a valid number" error. The parsed value is discarded.
          parseLongParameter(authSessionId, "authsessionid", request);
        }


//-----------------------------------------------------------------------------------------------
        /**
         * Check the API method.
         * The API method must start with the name "SecSignIDApi_".
         *
         * @param apimethod
         *                 The the API method parameter.
         * @param request
         *                 The request name. Used is error messages.
         * @throws  throws BadRequestException
         *                 if the parameter has an invalid value.
         */
        private static void checkApiMethod(String apimethod, String request) throws BadRequestException
        {
          // A missing apimethod is rejected with a message that names the request but not the
          // parameter.
          if (apimethod == null)
            throw new BadRequestException("Parameter is missing for request '" + request + "'.");

          final String expectedMethod = "SecSignIDApi_";
          // startsWith is case-sensitive, and anything may follow the prefix, including nothing at
          // all.
          if (apimethod.startsWith(expectedMethod) == false)
            throw new BadRequestException("Parameter apimethod in request '" + request + "' has invalid value (" + apimethod + ").");
        }


//-----------------------------------------------------------------------------------------------
        /**
         * Check the language parameter.
         * The language parameter can only be "en" or "de".
         *
         * @param lang
         *                 The the language parameter.
         * @param request
         *                 The request name. Used is error messages.
         * @throws  throws BadRequestException
         *                 if the parameter has an invalid value.
         */
        private static void checkLanguage(String lang, String request) throws BadRequestException
        {
          // A missing language is rejected before the value comparison.
          if (lang == null)
            throw new BadRequestException("Missing parameter 'language' for request '" + request + "'.");

          // The comparison is exact and case-sensitive, so "EN" or "de " with a trailing space is
          // rejected.
          if (lang.equals("en") == false && lang.equals("de") == false)
            throw new BadRequestException("Parameter 'language' for request '" + request + "' has invalid value (" + lang + ").");
        }


//-----------------------------------------------------------------------------------------------
        /**
         * Check the numeric ID parameter.
         * The parameter is a decimal ID or a comma separated list of decimal IDs.
         *
         * @param param
         *                 The the parameter.
         * @param paramName
         *                  The name of parameter.
         * @param request
         *                 The request name. Used is error messages.
         * @throws  throws BadRequestException
         *                 if the parameter has an invalid value.
         */
        private static void checkNumericParameter(String param, String paramName, String request) throws BadRequestException
        {
          // Check whether parameter is a single ID or a comma separated list. Each ID must be a
          // decimal number of at most 23 characters.
          final int MAX_ID_WIDTH = 23;
          // Only the ASCII digits count as decimal. Non-ASCII digits that Character.isDigit would
          // accept are rejected.
          final String decimalChars = "0123456789";

          // A missing parameter is the only case in which this method rejects a value without
          // looking at its characters.
          if (param == null)
            throw new BadRequestException("Parameter '" + paramName + "' is missing for request '" + request + "'.");

          String[] idArray;
          // Splitting happens only when a comma appears after the first character. A leading comma
          // leaves the string whole, and that comma is then rejected as an illegal character.
          if (param.indexOf(',') > 0)
            idArray = StringUtil.split(param, ',');
          else
          {
            idArray = new String[1];
            idArray[0] = param;
          }

          for (String id : idArray)
          {
            // Null or empty items are skipped. As a result, an empty parameter or an empty list
            // item passes without error.
            if (id != null && id.isEmpty() == false)
            {
              // The limit applies to each item on its own. The IDs are not parsed as numbers, so
              // the only size limit is the 23-character width.
              if (id.length() > MAX_ID_WIDTH)
                throw new BadRequestException("Unencrypted parameter " + paramName + " in request '" + request + "' has wrong length (" + id.length() + "  id: " + param + ").");
              for (int i=0; i < id.length(); ++i)
              {
                // Any non-digit is rejected unless it is '_' at index 3. Example: "123_45" passes,
                // while "12_345" and "1234_5" are rejected. A second '_' anywhere else is also
                // rejected.
                if (decimalChars.indexOf(id.charAt(i)) < 0)
                  if (i == 3 && id.charAt(i) == '_')
                    continue; // '_' is allowed at the fourth position.
                  else
                    throw new BadRequestException("Unencrypted parameter " + paramName + " in request '" + request + "' contains an illegal character (" + id + ").");
              }
            }
          }
        }




//-----------------------------------------------------------------------------------------------
        /**
         * Check the text parameter.
         * The text may contain letters, digits, blanks and the characters '-', '_', '.' and '@'.
         *
         * @param param
         *                 The the parameter.
         * @param allowList
         *                 true if the parameter is allowed to contain a comma separated list.
         * @param paramName
         *                 The name of parameter.
         * @param request
         *                 The request name. Used is error messages.
         * @throws  throws BadRequestException
         *                 if the parameter has an invalid value.
         */
        private static void checkTextParameter(String param, boolean allowList, String paramName, String request) throws BadRequestException
        {
          // The width limit applies to each list item, not to the whole parameter string.
          final int MAX_PARAM_WIDTH = 100;
          final String textChars = "-_.@";

          // A missing parameter is rejected here. Callers that check for null themselves do so to
          // give a more specific message.
          if (param == null)
            throw new BadRequestException("Missing parameter " + paramName + " for request '" + request + "'.");

          // If the parameter contains the delimiter character then it must be a list.
          String[] idArray;
          // As in the numeric check, only a comma after the first character triggers list
          // handling. A leading comma goes to the character check below and is rejected there.
          if (param.indexOf(',') > 0)
          {
            // A list in a parameter that must be a single value is rejected with code 1000007, the
            // same code used for illegal characters.
            if (allowList == false)
              throw new BadRequestException("Parameter '" + paramName + "' in request " + request + " contains illegal character: " + param, 1000007);
            idArray = StringUtil.split(param, ',');
          }
          else
          {
            idArray = new String[1];
            idArray[0] = param;
          }

          for (String id : idArray)
          {
            // Each item is measured separately, so "a,b" with two short items passes even if the
            // whole string is long. An item of 101 characters gives code 1000010.
            if (id.length() > MAX_PARAM_WIDTH)
              throw new BadRequestException("Parameter '" + paramName + "' is to long (len=" + id.length() + ").", 1000010);

            for (int i = 0; i < id.length(); ++i)
            {
              char c = id.charAt(i);
              // Character.isLetterOrDigit accepts Unicode letters and digits. Example: "a.b-c_d 1"
              // passes, while "a+b" or "a/b" is rejected with code 1000007.
              if (!Character.isLetterOrDigit(c) && c != ' ' && textChars.indexOf(c) < 0)
                throw new BadRequestException("Parameter '" + paramName + "' in request " + request + " contains illegal character: " + id, 1000007);
            }
          }
        }


//-----------------------------------------------------------------------------------------------
        /**
         * Check the boolean parameter.
         * The parameter is a boolean value or a comma separated list of boolean values.
         *
         * @param param
         *                 The the parameter.
         * @param paramName
         *                 The name of parameter.
         * @param request
         *                 The request name. Used is error messages.
         * @throws  throws BadRequestException
         *                 if the parameter has an invalid value.
         */
        private static void checkBooleanParameter(String param, String paramName, String request) throws BadRequestException
        {
          // Every caller's boolean parameter is therefore required. Optional flags are checked for
          // null by their callers before calling this method.
          if (param == null)
            throw new BadRequestException("Missing parameter " + paramName + " for request '" + request + "'.");

          String[] idArray;
          // A comma after the first character makes the value a list, and each item is then
          // checked separately.
          if (param.indexOf(',') > 0)
            idArray = StringUtil.split(param, ',');
          else
          {
            idArray = new String[1];
            idArray[0] = param;
          }

          for (String id : idArray)
          {
            // StringUtil.isBoolean decides which spellings count as boolean. The error message
            // shows the whole parameter rather than only the failing item.
            if (!StringUtil.isBoolean(id))
              throw new BadRequestException("Parameter " + paramName + " for request '" + request + "' has invalid value (" + param + ").");
          }
        }


//-----------------------------------------------------------------------------------------------
        /**
         * Check whether the string parameter is a valid number.
         *
         * @param value
         *                 The the parameter.
         * @param paramName
         *                 The name of parameter displayed in error messages.
         * @param request
         *                 The request name. Used is error messages.
         * @return long value.
         * @throws  throws BadRequestException
         *                 if the parameter has an invalid value.
         */
        private static long parseLongParameter(String value, String paramName, String request) throws BadRequestException
        {
          // A missing value gets its own message, separate from the parse failure below.
          if (value == null)
            throw new BadRequestException("Missing parameter " + paramName + " for request '" + request + "'.");

          try
          {
            // Long.parseLong accepts an optional leading '+' or '-'. Example: "42" gives 42 and
            // "-7" gives -7, while "4.2", " 42", an empty string or a value beyond the long range
            // throw and are converted below.
            return Long.parseLong(value);
          }
          catch (Exception e)
          {
            // The original exception is kept as the cause, so the parse error stays visible next
            // to the BadRequestException.
            throw new BadRequestException("Parameter '" + paramName + "' is not a valid number: " + value, e);
          }
        }


//-----------------------------------------------------------------------------------------------
        /**
         * Log a message with detailed information about the request failure.
         *
         * @param m message to log
         * @param s request session
         * @param rp request parameter
         * @param ra client address
         */
        private static void logRequestFailure(String m, BaseSession s, RequestParams rp, InetAddress ra)
        {
          // Output the values for debugging. Passwords and secrets are masked.
          Set<String> headerNames = rp.getParameterNames();
          // Collects the parameters as "name=value" pairs, in the iteration order of the name set.
          StringBuilder allHNames = new StringBuilder();
          for (Iterator<String> it = headerNames.iterator(); it.hasNext();)
          {
            String hName = it.next();
            // The values of pwd and secret are replaced by "***". All other values are logged
            // exactly as received.
            if ("pwd".equals(hName) || "secret".equals(hName))
              allHNames.append(hName).append("=").append("***");
            else
              allHNames.append(hName).append("=").append(rp.getParameter(hName));
            // The separator is added only when another name follows, so the list has no trailing
            // ", ".
            if (it.hasNext())
              allHNames.append(", ");

          }
          StringBuilder msg = new StringBuilder(m);
          msg.append(" (params: ").append(allHNames).append(")");
          // The session id is appended only when a session exists. Some failures are logged before
          // a missing session is rejected, so s may be null here.
          if (s != null)
            msg.append(" in session '").append(s.getSessionId()).append("'.");
          // Host and user agent are always appended, and rp is used without a null check. This
          // holds for the callers here, because validateRequest returns early on a null parameter
          // set.
          msg.append(" (host: ").append(rp.getHost()).append(")");
          if (ra != null)
            msg.append(" (client address: ").append(ra).append(")");

          msg.append(" (user agent: ").append(rp.getUserAgent()).append(")");
          // The whole message is written as one error entry.
          Log.error(msg.toString());
        }

}
