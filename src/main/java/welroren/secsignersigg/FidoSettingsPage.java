/*
 * Shows and changes the FIDO registration settings stored for this server, together with its list
 * of allowed AAGUIDs. doGet loads the settings into the shared results map, adding a one-line
 * summary of the stored metadata TOC, and buildPage fills the settings template from that map.
 * doPost either downloads a fresh TOC from the FIDO metadata service when called with the single
 * parameter "UpdateMetaData", or saves the posted form values. When a new TOC is stored, the next
 * update date comes from the TOC's own "nextUpdate" if the update interval is 0, and from the
 * interval otherwise. GET and POST need a valid session and the matching right; DELETE is refused.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.webauthn4j.data.AttestationConveyancePreference;
import com.webauthn4j.data.UserVerificationRequirement;

import welroren.mobile.bo.FidoSettings;
import welroren.secsignerext.*;

public class FidoSettingsPage extends AbstractPatternPage {

    @Override
    protected Set<Integer> getParamSet() {
        return paramSet;
    }

    @Override
    protected void doGet(MailSender mailSender, Connection conn) throws BadRequestException {
        // The session is checked before parameters and rights, so an invalid session fails first.
        checkSession(mailSender, conn);
        if (hasParams()) {
            throw unsupportedParams();
        } else if (!currentUser.hasRight("welroren.secsignid.rest.v2.FIDOSettings.getFidoSettings", mailSender, conn)) {
            throw new BadRequestException("User '" + currentUser.getUserName() + "' is not allowed to get FIDO settings info.", 403);
        }
        FidoSettingsDao fidoSettingsDao = new FidoSettingsDao(mailSender, getDataSource());
        try {
            // Settings are loaded and saved by server id, so each server works on its own
            // settings.
            FidoSettings settings = fidoSettingsDao.load(MailSender.getInstance().getServerId(conn), conn);
            results.put("regTimeout", settings.getRegTimeout());
            results.put("threadSleep", settings.getThreadSleep());
            results.put("nextUpdate", settings.getNextUpdate());
            results.put("lastUpdate", settings.getLastUpdate());
            // The summary is only built when a TOC is stored; without one the template gets an
            // empty string.
            if (settings.getMetaDataToc() != null) {
                JsonObject metaDataObject = FidoMetaDataDao.loadToc(conn);
                String metaDataInfo = "Meta data for " + metaDataObject.getArray("entries").size() + " FIDO devices available (MDS Version 3 No " + metaDataObject.getString("no") + ").";
                if (metaDataObject.has("legalHeader")) {
                    metaDataInfo += " " + metaDataObject.getString("legalHeader");
                }
                results.put("metaDataTOC", metaDataInfo);
            } else {
                results.put("metaDataTOC", "");
            }
            results.put("userVerification", settings.getUserVerification());
            results.put("attConveyancePref", settings.getAttConveyancePref());
            results.put("mdUpdateInterval", settings.getMdUpdateInterval());
            results.put("allowEd25519", settings.getAllowEd25519());
            results.put("allowAttTypeNone", settings.getAllowAttTypeNone());
            results.put("allowAttTypeBasic", settings.getAllowAttTypeBasic());
            results.put("allowAttTypeAttCa", settings.getAllowAttTypeAttCa());
            results.put("allowAttTypeSelf", settings.getAllowAttTypeSelf());
            results.put("allowAttTypeAnnCa", settings.getAllowAttTypeAnnCa());
            results.put("onlyDevicesWithMD", settings.getOnlyDevicesWithMD());
            results.put("onlyFidoCertified", settings.getOnlyFidoCertified());

            // Allowed AAGUIDs are shown as one comma-separated string, such as "aaguid-1,
            // aaguid-2", the same format doPost splits back into a list; with none the field is
            // empty.
            String aaguids = "";
            AllowedAaguidDao allowedAaguidDao = new AllowedAaguidDao(mailSender, getDataSource());
            List<String> allowedAaguids = allowedAaguidDao.loadAllowed(MailSender.getInstance().getServerId(conn), conn);
            if (!allowedAaguids.isEmpty()) {
                aaguids = StringUtil.join(allowedAaguids, ", ");
            }
            results.put("allowedAaguids", aaguids);
        } catch (Exception ex) {
            throw new BadRequestException("User '" + currentUser.getUserName() + "' is not allowed to get FIDO Settings.", 403, ex);
        }
    }

    @Override
    public StringBuilder buildPage() {
        StringBuilder pattern = loadPattern("pattern/pattern_fidosettings.html");
        // Each results entry fills its matching placeholder through toFillMap.
        StringUtil.fillTemplate(pattern, toFillMap(results));
        return pattern;
    }

    @Override
    protected void doPost(MailSender mailSender, Connection conn) throws BadRequestException {
        checkSession(mailSender, conn);
        // The update right is checked before either path, so neither the download nor a form save
        // can run without it.
        if (!currentUser.hasRight("welroren.secsignid.rest.v2.FIDOSettings.updateFidoSettings", mailSender, conn)) {
            throw new BadRequestException("User '" + currentUser.getUserName() + "' is not allowed to update FIDO settings info.", 403);
        } else if (hasParams() && getParamCount() == 1 && getParam(0).equalsIgnoreCase("UpdateMetaData")) {
            Log.info("Trying to download FIDO Meta Data");
            try {
                FidoSettingsDao fidoSettingsDao = new FidoSettingsDao(MailSender.getInstance(), null);
                FidoSettings settings = fidoSettingsDao.load(MailSender.getInstance().getServerId(conn), conn);
                // fetch the TOC from the FIDO metadata service
                HttpFetchResponse fetchResponse = HttpFetcher.fetch("https://mds.fidoalliance.org", mailSender.getConfig().isUseJdkUrlConnection(), mailSender.getProxyHost(), mailSender.getProxyPort(), mailSender.getProxyUser(), false);
                byte[] tocContent = fetchResponse.getBody();
                // Parsing comes before setMetaDataToc, so a response that fails to parse throws
                // before anything is saved.
                JsonObject newMetaDataObject = FidoMetaDataParser.parse(tocContent, false);
                settings.setMetaDataToc(tocContent);
                settings.setLastUpdate(new Date());
                Long mdUpdateInterval = settings.getMdUpdateInterval();
                // An interval of 0 means the TOC's own "nextUpdate" is used, read as an English
                // yyyy-MM-dd date; any other value is turned into a date by DateUtil.fromInterval.
                if (mdUpdateInterval.longValue() == 0) {
                    String nextUpdate = newMetaDataObject.getString("nextUpdate");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    Date nextUpdateDate = sdf.parse(nextUpdate);
                    settings.setNextUpdate(nextUpdateDate);
                } else {
                    Date nextUpdateDate = DateUtil.fromInterval(mdUpdateInterval.intValue());
                    settings.setNextUpdate(nextUpdateDate);
                }
                // The cache is only refreshed after the new TOC is saved; a failure anywhere in
                // this path is logged and returned with its message.
                fidoSettingsDao.save(settings, conn);
                Log.info("Successfully downloaded FIDO Meta Data");
                FidoMetaDataDao.refreshCache(conn);
            } catch (Exception ex) {
                Log.error(ex, "Can't download FIDO Meta Data");
                throw new BadRequestException("Can't download FIDO Meta Data: " + ex.getMessage(), ex);
            }
        } else {
            String regTimeout = getStringValue(new String[]{"regTimeout"});
            String threadSleep = getStringValue(new String[]{"threadSleep"});

            // userVerification and attConveyancePref arrive as numeric codes, mapped to WebAuthn
            // strings further down.
            int userVerification = getIntValue(new String[]{"userVerification"});

            int attestationConveyancePref = getIntValue(new String[]{"attConveyancePref"});

            Long mdUpdateInterval = getLongValue(new String[]{"mdUpdateInterval"});
            // A missing interval becomes 0, which selects the TOC's own next update date below.
            if (mdUpdateInterval == null) {
                mdUpdateInterval = 0L;
            }

            Boolean allowEd25519 = getBoolValue(new String[]{"allowEd25519"});
            Boolean allowAttTypeNone = getBoolValue(new String[]{"allowAttTypeNone"});
            Boolean allowAttTypeBasic = getBoolValue(new String[]{"allowAttTypeBasic"});
            Boolean allowAttTypeAttCa = getBoolValue(new String[]{"allowAttTypeAttCa"});
            Boolean allowAttTypeSelf = getBoolValue(new String[]{"allowAttTypeSelf"});
            Boolean allowAttTypeAnnCa = getBoolValue(new String[]{"allowAttTypeAnnCa"});
            Boolean onlyDevicesWithMD = getBoolValue(new String[]{"onlyDevicesWithMD"});
            Boolean onlyFidoCertified = getBoolValue(new String[]{"onlyFidoCertified"});

            UploadedFile uploadedFile = config().getUploadedFile("metaDataTocFile");
            // An uploaded TOC file is stored in place of the current one; without an upload the
            // stored TOC stays in use.
            byte[] tocContent = uploadedFile == null ? null : uploadedFile.getBytes();

            Log.info("Updating FIDO Settings: regTimeout=" + regTimeout + " threadSleep=" + threadSleep + " metaDataToc=" + tocContent + " userVerification=" + userVerification + " attConveyancePref=" + attestationConveyancePref + " mdUpdateInterval=" + mdUpdateInterval + " alloweEd25519=" + allowEd25519);
            try {
                FidoSettingsDao fidoSettingsDao = new FidoSettingsDao(mailSender, getDataSource());
                FidoSettings settings = fidoSettingsDao.load(MailSender.getInstance().getServerId(conn), conn);
                // A missing or empty timeout keeps the stored value; a non-numeric one throws
                // NumberFormatException, which the catch below reports as a 403.
                if (regTimeout != null && !regTimeout.isEmpty()) {
                    settings.setRegTimeout(Long.parseLong(regTimeout));
                }
                if (threadSleep != null && !threadSleep.isEmpty()) {
                    settings.setThreadSleep(Long.parseLong(threadSleep));
                }
                // Same steps as the download path: parse first, store the bytes, stamp lastUpdate,
                // then derive nextUpdate.
                if (tocContent != null) {
                    JsonObject newMetaDataObject = FidoMetaDataParser.parse(tocContent, false);
                    settings.setMetaDataToc(tocContent);
                    settings.setLastUpdate(new Date());
                    if (mdUpdateInterval.longValue() == 0) {
                        String nextUpdate = newMetaDataObject.getString("nextUpdate");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                        Date nextUpdateDate = sdf.parse(nextUpdate);
                        settings.setNextUpdate(nextUpdateDate);
                    } else {
                        Date nextUpdateDate = DateUtil.fromInterval(mdUpdateInterval.intValue());
                        settings.setNextUpdate(nextUpdateDate);
                    }
                    Log.info("Successfully parsed uploaded FIDO Meta Data TOC");
                } else {
                    // based on config's lastUpdate
                    JsonObject metaDataObject = FidoMetaDataDao.loadToc(conn);
                    if (metaDataObject != null) {
                        if (mdUpdateInterval.longValue() == 0) {
                            String nextUpdate = metaDataObject.getString("nextUpdate");
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                            Date nextUpdateDate = sdf.parse(nextUpdate);
                            settings.setNextUpdate(nextUpdateDate);
                        } else {
                            Date lastUpdate = settings.getLastUpdate();
                            if (lastUpdate == null) {
                                lastUpdate = new Date();
                            }
                            Date nextUpdateDate = DateUtil.fromInterval(lastUpdate, mdUpdateInterval.intValue());
                            settings.setNextUpdate(nextUpdateDate);
                        }
                    }
                }

                // validates the parameters and transforms them
                List<String> invalidParams = new LinkedList<>();
                // The allow and restriction flags are set from the posted values on every save,
                // without a check for missing ones.
                settings.setAllowEd25519(allowEd25519);
                settings.setAllowAttTypeNone(allowAttTypeNone);
                settings.setAllowAttTypeBasic(allowAttTypeBasic);
                settings.setAllowAttTypeAttCa(allowAttTypeAttCa);
                settings.setAllowAttTypeSelf(allowAttTypeSelf);
                settings.setAllowAttTypeAnnCa(allowAttTypeAnnCa);
                settings.setOnlyDevicesWithMD(onlyDevicesWithMD);
                settings.setOnlyFidoCertified(onlyFidoCertified);
                settings.setMdUpdateInterval(mdUpdateInterval);

                String strUserVerification = null;
                // Codes 2, 3 and 4 select REQUIRED, PREFERRED and DISCOURAGED; any other code
                // stores null and records "userVerification" as invalid.
                switch (userVerification) {
                    case 2:
                        strUserVerification = UserVerificationRequirement.REQUIRED.getValue();
                        break;
                    case 3:
                        strUserVerification = UserVerificationRequirement.PREFERRED.getValue();
                        break;
                    case 4:
                        strUserVerification = UserVerificationRequirement.DISCOURAGED.getValue();
                        break;
                    default:
                        invalidParams.add("userVerification");
                }
                settings.setUserVerification(strUserVerification);

                String strAttestationConveyanceType = null;
                // Codes 2 to 5 select NONE, INDIRECT, DIRECT and ENTERPRISE; any other code stores
                // null and records "attConveyancePref" as invalid.
                switch (attestationConveyancePref) {
                    case 2:
                        strAttestationConveyanceType = AttestationConveyancePreference.NONE.getValue();
                        break;
                    case 3:
                        strAttestationConveyanceType = AttestationConveyancePreference.INDIRECT.getValue();
                        break;
                    case 4:
                        strAttestationConveyanceType = AttestationConveyancePreference.DIRECT.getValue();
                        break;
                    case 5:
                        strAttestationConveyanceType = AttestationConveyancePreference.ENTERPRISE.getValue();
                        break;
                    default:
                        invalidParams.add("attConveyancePref");
                }
                settings.setAttConveyancePref(strAttestationConveyanceType);

                // Invalid codes do not stop the save; their names are handed to the settings
                // object instead.
                if (!invalidParams.isEmpty()) {
                    settings.setInvalidParams(invalidParams.toArray(new String[0]));
                }

                fidoSettingsDao.save(settings, conn);
                AllowedAaguidDao allowedAaguidDao = new AllowedAaguidDao(mailSender, getDataSource());

                // The posted list is split on commas, trimmed and lowercased, so "AB-01, cd-02"
                // becomes ["ab-01", "cd-02"]. An empty field gives one empty entry, and a missing
                // field gives an empty list.
                List<String> aaguids = new LinkedList<>();
                String aaguidsString = getStringValue(new String[]{"allowedAaguids"});
                if (aaguidsString != null) {
                    for (String aaguid: aaguidsString.split(",")) {
                        aaguids.add(aaguid.trim().toLowerCase());
                    }
                }
                // The AAGUID list is saved after the settings, each through its own DAO.
                allowedAaguidDao.saveAllowed(MailSender.getInstance().getServerId(conn), aaguids, conn);
            } catch (Exception ex) {
                // Any failure in the save path, a bad number or date included, is reported as a
                // 403 with the cause attached.
                throw new BadRequestException("User '" + currentUser.getUserName() + "' is not allowed to update FIDO Settings.", 403, ex);
            }
        }
    }

    @Override
    protected void doDelete(MailSender mailSender, Connection conn) throws BadRequestException {
        throw methodNotSupported();
    }

}
