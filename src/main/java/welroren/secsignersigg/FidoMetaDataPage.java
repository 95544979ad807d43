/*
 * Serves FIDO authenticator metadata as an HTML page in two modes: with two path parameters it
 * looks up one metadata statement, and without them it lists entries from the stored table of
 * contents (TOC), filtered by optional request values. doGet does the database work and leaves its
 * output in the shared results map under either "metadata" or "metadatalist". buildPage then reads
 * that map to choose and fill a template, so doGet must run first. The metadata right is required
 * in every case except when the looked-up credential belongs to the current user. POST and DELETE
 * are refused.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.FidoCredential;
import welroren.secsignerext.*;

public class FidoMetaDataPage extends AbstractPatternPage {

    @Override
    protected Set<Integer> getParamSet() {
        return readOnlyParamSet;
    }

    @Override
    protected void doGet(MailSender mailSender, Connection conn) throws SQLException, ProcessingException, BadRequestException {
        // fidoCred and ownCredential are only filled in the "Credential/<id>" form; ownCredential
        // lets the owner of a credential see its metadata without holding the metadata right.
        FidoCredential fidoCred = null;
        boolean ownCredential = false;
        // The credential has to be loaded before the rights check, because ownership decides
        // whether the right is needed at all. A missing credential ends the request early with a
        // not-found marker rather than an error.
        if (hasParams() && getParamCount() == 2 && "Credential".equalsIgnoreCase(getParam(0))) {
            Long credId = getLongParam(1);
            fidoCred = new FidoCredentialDao(mailSender, getDataSource()).findCredential(credId, conn);
            if (fidoCred == null) {
                Log.warn("Can't find meta data");
                // Boolean.FALSE under "metadata" is the marker that buildPage turns into the
                // not-found template.
                results.put("metadata", Boolean.FALSE);
                return;
            } else if (currentUser.getSecSignId() != null && fidoCred.getUserId().equals(findSecSignId(currentUser.getSecSignId(), true, mailSender, conn).getUserId())) {
                ownCredential = true;
            }
        }
        // Every other request, including lookups by AAGUID, AAID or key identifier, needs the
        // metadata right or fails with a 403.
        if (!ownCredential && !currentUser.hasRight("welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData", mailSender, conn)) {
            throw new BadRequestException("User '" + currentUser.getUserName() + "' is not allowed to get FIDO meta data info.", 403);
        }
        // Detail mode: the first parameter names the lookup kind, compared ignoring case, and the
        // second holds the value. For example, "AAGUID/<aaguid>" goes to findByAaguid with the raw
        // AAGUID text.
        if (hasParams() && getParamCount() == 2) {
            try {
                JsonObject metaDataObject = null;
                if ("AAGUID".equalsIgnoreCase(getParam(0))) {
                    metaDataObject = FidoMetaDataDao.findByAaguid(getParam(1), false, conn);
                } else if ("AAID".equalsIgnoreCase(getParam(0))) {
                    metaDataObject = FidoMetaDataDao.findByAaid(getParam(1), false, conn);
                } else if ("AttestationCertificateKeyIdentifier".equalsIgnoreCase(getParam(0))) {
                    metaDataObject = FidoMetaDataDao.findByAttestationKeyId(getParam(1), false, conn);
                } else if ("Credential".equalsIgnoreCase(getParam(0))) {
                    // A credential without an attestation key identifier leaves metaDataObject
                    // null, so it is reported as not found.
                    if (fidoCred != null && fidoCred.getAttestationKeyId() != null) {
                        metaDataObject = FidoMetaDataDao.findByAttestationKeyId(fidoCred.getAttestationKeyId(), false, conn);
                    }
                } else {
                    // Any other first parameter is rejected here; the catch below wraps this
                    // exception too, so it reaches the caller as a 400 with this one as its cause.
                    throw new BadRequestException("Wrong Parameter", 400);
                }
                // A found statement is wrapped in FidoMetaData for buildPage; no match stores the
                // same FALSE marker as a missing credential.
                if (metaDataObject != null) {
                    results.put("metadata", new FidoMetaData(metaDataObject));
                } else {
                    Log.warn("Can't find meta data");
                    results.put("metadata", Boolean.FALSE);
                }
            } catch (Exception ex) {
                throw new BadRequestException("Wrong Parameter", 400, ex);
            }
            // Detail mode ends here, so the list code below only runs when there are not exactly
            // two parameters.
            return;
        }
        // List mode always requires the metadata right, since there is no credential whose
        // ownership could stand in for it.
        if (!currentUser.hasRight("welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData", mailSender, conn)) {
            throw new BadRequestException("User '" + currentUser.getUserName() + "' is not allowed to get FIDO meta data info.", 403);
        }

        // Each filter is an optional request value; a missing one stays null and does not restrict
        // the list.
        String name = getStringValue(new String[]{"name"});
        String protocol = getStringValue(new String[]{"protocol"});
        String uvm = getStringValue(new String[]{"uvm"});
        String extension = getStringValue(new String[]{"extension"});
        String supportsBioEnrollment = getStringValue(new String[]{"supports-biometric-enrollment"});
        String supportsCredMgmt = getStringValue(new String[]{"supports-credential-management"});
        String supportsBuiltInUV = getStringValue(new String[]{"supports-built-in-user-verification"});
        String certifiedLevel = getStringValue(new String[]{"certified"});

        // Keys "0", "1", ... hold the rows, and three meta keys are added after the loop; the
        // whole map goes to renderList.
        Map<String, Object> filteredMetaDataList = new HashMap<>();
        try {
            // With no stored TOC the map stays empty and an empty list is rendered.
            JsonObject metaDataObject = FidoMetaDataDao.loadToc(conn);
            if (metaDataObject != null) {
                JsonArray entries = metaDataObject.getArray("entries");
                // Entries are only parsed into FidoMetaData when at least one filter is set, so an
                // unfiltered listing reads the raw JSON alone.
                boolean filter = name != null || protocol != null || uvm != null || extension != null || supportsBioEnrollment != null || supportsCredMgmt != null || supportsBuiltInUV != null || certifiedLevel != null;
                for (int i = 0; i < entries.size(); i++) {
                    if (filter) {
                        FidoMetaData fidoMetaData = new FidoMetaData(entries.get(i));
                        MetaDataEntry entry = fidoMetaData.getEntry();
                        // Filters combine with AND: each set criterion that fails skips the entry.
                        // Protocol, biometric enrollment, credential management and built-in UV
                        // must match exactly, ignoring case. uvm and extension only need to appear
                        // as substrings; for example, uvm "finger" keeps an entry whose
                        // verification details contain "FINGERPRINT".
                        if (protocol != null && !protocol.equalsIgnoreCase(entry.getProtocolFamily())) {
                            continue;
                        } else if (uvm != null && !entry.getUserVerificationDetails().toLowerCase().contains(uvm.toLowerCase())) {
                            continue;
                        } else if (extension != null && !entry.getExtensions().toLowerCase().contains(extension.toLowerCase())) {
                            continue;
                        } else if (supportsBioEnrollment != null && !supportsBioEnrollment.equalsIgnoreCase(entry.getBioEnroll())) {
                            continue;
                        } else if (supportsCredMgmt != null && !supportsCredMgmt.equalsIgnoreCase(entry.getCredMgmt())) {
                            continue;
                        } else if (supportsBuiltInUV != null && !supportsBuiltInUV.equalsIgnoreCase(entry.getUv())) {
                            continue;
                        } else if (certifiedLevel != null) {
                            if (certifiedLevel.equalsIgnoreCase("any") && !fidoMetaData.isCertLevelAny()) {
                                continue;
                            } else if (certifiedLevel.equalsIgnoreCase("l1") && !fidoMetaData.isCertLevelL1()) {
                                continue;
                            } else if (certifiedLevel.equalsIgnoreCase("l1plus") && !fidoMetaData.isCertLevelL1Plus()) {
                                continue;
                            } else if (certifiedLevel.equalsIgnoreCase("l2") && !fidoMetaData.isCertLevelL2()) {
                                continue;
                            } else if (certifiedLevel.equalsIgnoreCase("l2plus") && !fidoMetaData.isCertLevelL2Plus()) {
                                continue;
                            } else if (certifiedLevel.equalsIgnoreCase("l3") && !fidoMetaData.isCertLevelL3()) {
                                continue;
                            } else if (certifiedLevel.equalsIgnoreCase("l3plus") && !fidoMetaData.isCertLevelL3Plus()) {
                                continue;
                            }
                        }

                        // The name filter keeps an entry if the value occurs in its identifier
                        // (case-sensitive, checking aaid first, then aaguid, then key identifiers)
                        // or in its description ignoring case. For example, "yubi" matches the
                        // description "YubiKey 5".
                        if (name != null) {
                            boolean skipEntry = true;
                            JsonObject entryObject = entries.get(i);
                            if (entryObject.has("aaid")) {
                                String aaid = entryObject.getString("aaid");
                                if (aaid.contains(name)) {
                                    skipEntry = false;
                                }
                            } else if (entryObject.has("aaguid")) {
                                String aaguid = entryObject.getString("aaguid");
                                if (aaguid.contains(name)) {
                                    skipEntry = false;
                                }
                            } else if (entryObject.has("attestationCertificateKeyIdentifiers")) {
                                JsonArray keyIds = entryObject.getArray("attestationCertificateKeyIdentifiers");
                                // Key identifiers are searched in the list's string form, such as
                                // "[id1, id2]", so a name matching any one of them keeps the
                                // entry.
                                if (keyIds.toList().toString().contains(name)) {
                                    skipEntry = false;
                                }
                            }
                            JsonObject metaDataStatement = entryObject.getObject("metadataStatement");
                            String desc = metaDataStatement.getString("description");
                            if (desc.toLowerCase().contains(name.toLowerCase())) {
                                skipEntry = false;
                            }
                            if (skipEntry) {
                                continue;
                            }
                        }
                    }
                    // Builds the row's identifier and the "kind/value" path used to link to the
                    // detail view; an entry with none of the three identifier keys gets null for
                    // both.
                    String identifier = null;
                    String identifierUrlEncoded = null;
                    JsonObject entryObject = entries.get(i);
                    if (entryObject.has("aaid")) {
                        identifier = entryObject.getString("aaid");
                        // '#' is replaced by "%23" so it survives inside the URL path; for
                        // example, "abcd#0001" becomes "AAID/abcd%230001".
                        identifierUrlEncoded = "AAID" + "/" + identifier.replace("#", "%23");
                    } else if (entryObject.has("aaguid")) {
                        identifier = entryObject.getString("aaguid");
                        identifierUrlEncoded = "AAGUID" + "/" + identifier;
                    } else if (entryObject.has("attestationCertificateKeyIdentifiers")) {
                        // The shown identifier lists all key identifiers, but the link carries
                        // only the first, which findByAttestationKeyId then looks up in detail
                        // mode.
                        identifier = entryObject.getArray("attestationCertificateKeyIdentifiers").toList().toString();
                        identifierUrlEncoded = "AttestationCertificateKeyIdentifier" + "/" + (String) entryObject.getArray("attestationCertificateKeyIdentifiers").toList().get(0);
                    }

                    Map<String, String> entryMap = new HashMap<>();
                    entryMap.put("identifier", identifier);
                    entryMap.put("identifierUrlEncoded", identifierUrlEncoded);

                    JsonObject metaDataStatement = entryObject.getObject("metadataStatement");
                    String desc = metaDataStatement.getString("description");
                    entryMap.put("description", desc);

                    // Rows are keyed by the entry's index in the TOC, not by their position in the
                    // result, so filtered keys can be sparse, such as "0", "4", "9".
                    filteredMetaDataList.put(String.valueOf(i), entryMap);
                }

                // add meta info
                filteredMetaDataList.put("overallResultCount", String.valueOf(filteredMetaDataList.size()));
                filteredMetaDataList.put("resultListMaxLen", String.valueOf(filteredMetaDataList.size()));

                // This count covers all TOC entries regardless of filters, followed by the TOC's
                // "no" value and, when present, its legal header.
                String metaDataInfo = "Meta data for " + metaDataObject.getArray("entries").size() + " FIDO devices (MDS Version 3 No " + metaDataObject.getString("no") + ").";
                if (metaDataObject.has("legalHeader")) {
                    metaDataInfo += " " + metaDataObject.getString("legalHeader");
                }
                filteredMetaDataList.put("legalheader", metaDataInfo);
            }
        } catch (Exception ex) {
            // Any failure while loading or walking the TOC is logged and raised as a
            // BadRequestException carrying the original message.
            Log.error(ex);
            throw new BadRequestException("Can't load FIDO meta data: " + ex.getMessage(), ex);
        }

        results.put("metadatalist", filteredMetaDataList);
    }

    @Override
    public StringBuilder buildPage() {
        if (results.containsKey("metadata")) {
            if (results.get("metadata") instanceof Boolean) {
                return loadPattern("pattern/pattern_fido_metadata_notfound.html");
            }

            // Any non-Boolean value here is the FidoMetaData set by doGet, whose entry supplies
            // the detail template's placeholders.
            FidoMetaData fidoMetaData = (FidoMetaData) results.get("metadata");
            MetaDataEntry meta = fidoMetaData.getEntry();

            StringBuilder pattern = loadPattern("pattern/pattern_fido_metadata_details.html");
            Map<String, Object> values = new HashMap<>();
            values.put("%aaid%", meta.getAaid());
            values.put("%aaguid%", meta.getAaguid());
            values.put("%attestationCertificateKeyIdentifiers%", meta.getAttestationCertificateKeyIdentifiers());
            values.put("%description%", meta.getDescription());
            values.put("%protocolFamily%", meta.getProtocolFamily().toUpperCase());
            values.put("%authenticatorVersion%", meta.getAuthenticatorVersion());
            values.put("%authenticationAlgorithms%", meta.getAuthenticationAlgorithms());
            values.put("%publicKeyAlgAndEncodings%", meta.getPublicKeyAlgAndEncodings());
            values.put("%attestationTypes%", meta.getAttestationTypes());
            values.put("%keyProtection%", meta.getKeyProtection());
            values.put("%matcherProtection%", meta.getMatcherProtection());
            values.put("%cryptoStrength%", meta.getCryptoStrength());
            values.put("%attachmentHint%", meta.getAttachmentHint());
            values.put("%icon%", meta.getIcon());
            values.put("%userVerificationDetails%", StringUtil.toDisplayString(meta.getUserVerificationDetails()));
            values.put("%isKeyRestricted%", meta.isKeyRestricted());
            values.put("%isFreshUserVerificationRequired%", meta.isFreshUserVerificationRequired());
            values.put("%tc%", meta.getTc());
            values.put("%authenticatorGetInfo%", meta.getAuthenticatorGetInfo());
            values.put("%transports%", meta.getTransports());
            values.put("%extensions%", meta.getExtensions());
            values.put("%firmwareVersion%", meta.getFirmwareVersion());
            values.put("%versions%", meta.getVersions());
            values.put("%minPINLength%", meta.getMinPINLength());
            values.put("%pinUvAuthProtocols%", meta.getPinUvAuthProtocols());
            values.put("%certifications%", meta.getCertifications());
            values.put("%remainingDiscoverableCredentials%", meta.getRemainingDiscoverableCredentials());
            values.put("%rk%", meta.getRk());
            values.put("%plat%", meta.getPlat());
            values.put("%clientPin%", meta.getClientPin());
            values.put("%up%", meta.getUp());
            values.put("%uv%", meta.getUv());
            values.put("%largeBlobs%", meta.getLargeBlobs());
            values.put("%ep%", meta.getEp());
            values.put("%bioEnroll%", meta.getBioEnroll());
            values.put("%authnrCfg%", meta.getAuthnrCfg());
            values.put("%credMgmt%", meta.getCredMgmt());
            values.put("%setMinPINLength%", meta.getSetMinPINLength());
            values.put("%alwaysUv%", meta.getAlwaysUv());
            values.put("%rogueListURL%", fidoMetaData.getRogueListURL());
            values.put("%rogueListHash%", fidoMetaData.getRogueListHash());
            StringUtil.fillTemplate(pattern, values, false);

            StringBuilder statusReportsBuilder = new StringBuilder();
            List<StatusReport> statusReports = fidoMetaData.getStatusReports();
            // Sorts the status reports in place by their natural order before numbering them.
            statusReports.sort(null);
            for (int i = 0; i < statusReports.size(); i++) {
                StatusReport sr = statusReports.get(i);
                // Each report gets a fresh copy of its fragment template, numbered by its position
                // after sorting, and the filled fragments are joined into one block.
                StringBuilder reportPattern = loadPattern("pattern/pattern_fido_metadata_statusreport.html");
                Map<String, Object> srValues = new HashMap<>();
                srValues.put("%statusReport%", String.valueOf(i));
                srValues.put("%authenticatorStatus%", sr.getAuthenticatorStatus());
                srValues.put("%effectiveDate%", sr.getEffectiveDate());
                srValues.put("%authenticatorVersion%", sr.getAuthenticatorVersion());
                srValues.put("%certificate%", sr.getCertificate());
                srValues.put("%url%", sr.getUrl());
                srValues.put("%certificationDescriptor%", sr.getCertificationDescriptor());
                srValues.put("%certificateNumber%", sr.getCertificateNumber());
                srValues.put("%certificationPolicyVersion%", sr.getCertificationPolicyVersion());
                srValues.put("%certificationRequirementsVersion%", sr.getCertificationRequirementsVersion());
                StringUtil.fillTemplate(reportPattern, srValues);
                statusReportsBuilder.append(reportPattern);
            }
            // The joined block replaces the %statusReports% placeholder of the detail page.
            StringUtil.fillTemplate(pattern, Collections.singletonMap("%statusReports%", statusReportsBuilder.toString()), false);

            StringBuilder biometricStatusReportsBuilder = new StringBuilder();
            List<BiometricStatusReport> biometricStatusReports = fidoMetaData.getBiometricStatusReports();
            // A null list of biometric reports leaves the block empty, so %biometricStatusReports%
            // is replaced by an empty string.
            if (biometricStatusReports != null) {
                for (int i = 0; i < biometricStatusReports.size(); i++) {
                    BiometricStatusReport bsr = biometricStatusReports.get(i);
                    StringBuilder reportPattern = loadPattern("pattern/pattern_fido_metadata_biometricstatusreport.html");
                    Map<String, Object> srValues = new HashMap<>();
                    srValues.put("%statusReport%", String.valueOf(i));
                    srValues.put("%certLevel%", bsr.getCertLevel());
                    srValues.put("%effectiveDate%", bsr.getEffectiveDate());
                    srValues.put("%modality%", bsr.getModality());
                    srValues.put("%certificationDescriptor%", bsr.getCertificationDescriptor());
                    srValues.put("%certificateNumber%", bsr.getCertificateNumber());
                    srValues.put("%certificationPolicyVersion%", bsr.getCertificationPolicyVersion());
                    srValues.put("%certificationRequirementsVersion%", bsr.getCertificationRequirementsVersion());
                    StringUtil.fillTemplate(reportPattern, srValues);
                    biometricStatusReportsBuilder.append(reportPattern);
                }
            }
            StringUtil.fillTemplate(pattern, Collections.singletonMap("%biometricStatusReports%", biometricStatusReportsBuilder.toString()), false);
            // Runs the detail values over the page again, now that the report fragments have been
            // inserted into it.
            StringUtil.fillTemplate(pattern, values, false);

            return pattern;
        } else if (results.containsKey("metadatalist")) {
            Map<String, Object> filteredMetaDataList = (Map<String, Object>) results.get("metadatalist");
            // The list map from doGet is rendered by the base class's renderList under the
            // "fido_metadata" name.
            return renderList(filteredMetaDataList, "fido_metadata", true);
        }
        return null;
    }

    @Override
    protected void doPost(MailSender mailSender, Connection conn) throws BadRequestException {
        throw methodNotSupported();
    }

    @Override
    protected void doDelete(MailSender mailSender, Connection conn) throws BadRequestException {
        throw methodNotSupported();
    }

}
