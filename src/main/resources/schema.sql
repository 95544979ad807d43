-- The main database: tables are created here where they do not exist yet.

-- Org configs: user settings and workflow settings (periods in days)
CREATE TABLE IF NOT EXISTS UserConfig (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT,
    delProfileAftrIna INT,
    delExtUserAftrIna INT,
    lockAfterInactive INT,
    dltUsageHistOlder INT,
    dltTransHistOlder INT
);
CREATE TABLE IF NOT EXISTS WorkflowConf (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT,
    deleteFinishedWorkflowsAfter INT,
    deleteUnfinishedWorkflowsAfter INT,
    deleteAttachmentsAfter INT,
    deleteLogsAfter INT,
    deleteBlobDataAfter INT,
    deleteContentDataAfter INT,
    deleteFilesAfter INT,
    deleteEntriesAfter INT,
    deleteArchivedEntriesAfter INT,
    certValidation BOOLEAN,
    certRevocationCheck BOOLEAN,
    timestampEnabled BOOLEAN,
    protocolTimestampEnabled BOOLEAN,
    signDocuments BOOLEAN,
    signProtocols BOOLEAN,
    tenantSearchEnabled BOOLEAN,
    contingentSearchEnabled BOOLEAN,
    addressbookSearchEnabled BOOLEAN
);

-- Scheduled jobs: the schedules per org, and the users and data that the clean-up jobs delete
CREATE TABLE IF NOT EXISTS OrgSchedule (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT,
    jobName VARCHAR(255),
    scheduleName VARCHAR(255),
    started BOOLEAN DEFAULT FALSE,
    intervalSeconds BIGINT DEFAULT 86400,
    lastRun TIMESTAMP
);
CREATE TABLE IF NOT EXISTS UserId (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT,
    userIdTypeId INT, personId BIGINT
);
CREATE TABLE IF NOT EXISTS ExternalUser (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT,
    lastActivity TIMESTAMP,
    emailAddress VARCHAR(255), emailAddressSha256 VARCHAR(64), userIdId BIGINT, firstName VARCHAR(255), lastName VARCHAR(255), mobilePhoneNr VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS IdProfile (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT,
    lastActivity TIMESTAMP,
    userIdId BIGINT, extLdapDirId BIGINT,
    emailAddress VARCHAR(255), title VARCHAR(255), firstName VARCHAR(255), lastName VARCHAR(255), department VARCHAR(255), companyName VARCHAR(255),
    emailAddressPublic BOOLEAN, titlePublic BOOLEAN, firstNamePublic BOOLEAN, lastNamePublic BOOLEAN, departmentPublic BOOLEAN, companyNamePublic BOOLEAN,
    country VARCHAR(255), state VARCHAR(255), city VARCHAR(255), zipCode VARCHAR(255), address1 VARCHAR(255), adObjectGUID VARCHAR(64)
);

-- Orgs and their tenants (parentId), with the default org; the inheritance settings of the tenants
CREATE TABLE IF NOT EXISTS Org (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    parentId BIGINT
);
MERGE INTO Org (id) KEY (id) VALUES (1);
CREATE TABLE IF NOT EXISTS OrgInheritConfig (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT,
    configName VARCHAR(64),
    configTypeId BIGINT,
    inheritMode BIGINT,
    pageScheme BOOLEAN,
    devFlag BOOLEAN,
    dataproc VARCHAR(255),
    "VALUE" VARCHAR(4000)
);
CREATE TABLE IF NOT EXISTS OrgInheritAction (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT,
    actionType VARCHAR(64),
    enabled BOOLEAN
);

-- User groups, their members (login types), group templates and generic groups; login types
CREATE TABLE IF NOT EXISTS UserGroup (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT,
    name VARCHAR(255),
    parentId BIGINT
);
CREATE TABLE IF NOT EXISTS UserGroupMember (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    userGroupId BIGINT,
    loginType BIGINT
);
CREATE TABLE IF NOT EXISTS GroupTemplate (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT
);
CREATE TABLE IF NOT EXISTS GroupTemplateMember (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    templateId BIGINT,
    userGroupId BIGINT
);
CREATE TABLE IF NOT EXISTS GenericUserGroup (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT,
    refType BIGINT,
    userGroupId BIGINT
);
CREATE TABLE IF NOT EXISTS LoginType (
    id BIGINT AUTO_INCREMENT PRIMARY KEY
);

-- Inheritable org configs: sign-up, ID profile, workflow settings, PKI, annotations, Stripe, SMS
CREATE TABLE IF NOT EXISTS SignUpConf (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT,
    usecase BIGINT,
    loginTypeIds VARCHAR(255),
    userGroupIds VARCHAR(4000),
    pubSignUpPath BIGINT
);
CREATE TABLE IF NOT EXISTS SignUpItem (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    signUpConfId BIGINT,
    name VARCHAR(255),
    columnIndex BIGINT
);
CREATE TABLE IF NOT EXISTS SignUpConfLink (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    signUpConfId BIGINT,
    orgId BIGINT
);
CREATE TABLE IF NOT EXISTS IdProfileConf (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT
);
CREATE TABLE IF NOT EXISTS WorkflowSettings (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT,
    name VARCHAR(255),
    "VALUE" VARCHAR(4000)
);
CREATE TABLE IF NOT EXISTS SoftSignUnit (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT,
    userId BIGINT,
    certProfileId BIGINT,
    email VARCHAR(255),
    keyName VARCHAR(255),
    certificate VARBINARY(16384),
    keyStore VARBINARY(16384),
    active BOOLEAN
);
CREATE TABLE IF NOT EXISTS RemoteSigProv (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT,
    kind BIGINT,
    active BOOLEAN
);
CREATE TABLE IF NOT EXISTS SigAnnotation (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT,
    signerIconImg VARBINARY, backgroundImg VARBINARY
);
CREATE TABLE IF NOT EXISTS StripeConfig (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT
);
CREATE TABLE IF NOT EXISTS SmsProvConfig (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT,
    webSmsMaxSmsPerMsg BIGINT,
    dateChanged TIMESTAMP,
    webSmsAccessToken VARCHAR(4000),
    nexmoApiKey VARCHAR(4000),
    nexmoReqSigSecret VARCHAR(4000),
    senderNameOrNmbr VARCHAR(255)
);

-- Users (their SecSign IDs), their roles and settings; address books.
CREATE TABLE IF NOT EXISTS SecSignID (id BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, userIdId BIGINT, secSignId VARCHAR(255) UNIQUE, password VARCHAR(255), userTypeId INT, extProfileId BIGINT);
CREATE TABLE IF NOT EXISTS UserRole (id BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, userId BIGINT, role VARCHAR(255));
CREATE TABLE IF NOT EXISTS UserSetting (id BIGINT AUTO_INCREMENT PRIMARY KEY, userId BIGINT, name VARCHAR(255), "VALUE" VARCHAR(4000));
CREATE TABLE IF NOT EXISTS ContactDirectory (id BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, userId BIGINT, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS ContactDirEntry (id BIGINT AUTO_INCREMENT PRIMARY KEY, contactDirectoryId BIGINT, secSignId VARCHAR(255), emailAddress VARCHAR(255),
    title VARCHAR(255), firstName VARCHAR(255), lastName VARCHAR(255), department VARCHAR(255), companyName VARCHAR(255), additionalInfo VARCHAR(4000));
-- OpenID Connect provider: its clients and the users' mobile devices
CREATE TABLE IF NOT EXISTS OidcClient (id BIGINT AUTO_INCREMENT PRIMARY KEY, clientId VARCHAR(255) UNIQUE, clientSecret VARCHAR(255), redirectUri VARCHAR(2000), pkceRequired BOOLEAN);
CREATE TABLE IF NOT EXISTS MobileDevice (id BIGINT AUTO_INCREMENT PRIMARY KEY, secSignIdId BIGINT, deviceName VARCHAR(255));

-- Users, inboxes and workflows
CREATE TABLE IF NOT EXISTS SmtpInboxClient (id BIGINT AUTO_INCREMENT PRIMARY KEY, inboxConfigId BIGINT, address VARCHAR(255));
CREATE TABLE IF NOT EXISTS Pin (id BIGINT AUTO_INCREMENT PRIMARY KEY, userIdId BIGINT, orgId BIGINT, extAccountName VARCHAR(255));
CREATE TABLE IF NOT EXISTS Person (id BIGINT AUTO_INCREMENT PRIMARY KEY, title VARCHAR(255), firstName VARCHAR(255), lastName VARCHAR(255), emailAddress VARCHAR(255));
CREATE TABLE IF NOT EXISTS WflActionOption (id BIGINT AUTO_INCREMENT PRIMARY KEY, workflowActionId BIGINT, actionTypeId BIGINT, accessTypeId BIGINT, sigApprovalTypeId BIGINT, dfltAlternative INT);
CREATE TABLE IF NOT EXISTS Workflow (id BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT);
CREATE TABLE IF NOT EXISTS WorkflowManager (id BIGINT AUTO_INCREMENT PRIMARY KEY, workflowId BIGINT, userIdId BIGINT);
CREATE TABLE IF NOT EXISTS WorkflPfManager (id BIGINT AUTO_INCREMENT PRIMARY KEY, workflPfId BIGINT, userIdId BIGINT);
CREATE TABLE IF NOT EXISTS WorkflPortfolio (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), startedDate TIMESTAMP, status INT, transactionId VARCHAR(255));
CREATE TABLE IF NOT EXISTS WorkflPfStep (id BIGINT AUTO_INCREMENT PRIMARY KEY, workflPfId BIGINT, actionListId BIGINT, processed BOOLEAN, lastModified TIMESTAMP);
CREATE TABLE IF NOT EXISTS WflPfStepSigner (id BIGINT AUTO_INCREMENT PRIMARY KEY, workflPfId BIGINT, workflPfStepId BIGINT, displayName VARCHAR(255), userTypeId INT, emailAddress VARCHAR(255), placeholder BOOLEAN);
CREATE TABLE IF NOT EXISTS WorkflPortfolioHistory (id BIGINT AUTO_INCREMENT PRIMARY KEY, workflPfId BIGINT, actionType BIGINT, "TIMESTAMP" TIMESTAMP);
CREATE TABLE IF NOT EXISTS PFViewSettings (id BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, modifiedDate TIMESTAMP, viewSettingType INT, scope VARCHAR(32), enabled BOOLEAN, title VARCHAR(255), details VARCHAR(4000),
    generalInfoShown BOOLEAN, signatoriesShown BOOLEAN, actionsShown BOOLEAN, downloadShown BOOLEAN, shareShown BOOLEAN);
CREATE TABLE IF NOT EXISTS QRCodeView (id BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, viewId VARCHAR(64) UNIQUE, type VARCHAR(64), version VARCHAR(16), details VARCHAR(4000));

-- Signing layer: the address of a profile; the certificate profiles of the user certificates made at login
CREATE TABLE IF NOT EXISTS UserCertProfileId (id BIGINT AUTO_INCREMENT PRIMARY KEY, serverId BIGINT, email VARCHAR(255), certProfileId BIGINT);
CREATE TABLE IF NOT EXISTS CertProfile (id BIGINT AUTO_INCREMENT PRIMARY KEY, signType INT, keyLength BIGINT);
CREATE TABLE IF NOT EXISTS ActiveSoftSign (id BIGINT AUTO_INCREMENT PRIMARY KEY, serverId BIGINT, signUnitId BIGINT);
CREATE TABLE IF NOT EXISTS CertServiceMgr (id BIGINT AUTO_INCREMENT PRIMARY KEY, serverId BIGINT, active BOOLEAN, signUnitId BIGINT,
    url VARCHAR(2048), policyId VARCHAR(255), secret VARCHAR(255), pin VARCHAR(255));
CREATE TABLE IF NOT EXISTS ContingentUser (id BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, userIdId BIGINT);
CREATE TABLE IF NOT EXISTS ExtUserGroup (id BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS ExtLdapDir (id BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, connectorId BIGINT, keyAttribute VARCHAR(64), searchAttributes VARCHAR(255));
CREATE TABLE IF NOT EXISTS LdapConnector (id BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, type INT, url VARCHAR(255), bindDn VARCHAR(255), bindPassword VARCHAR(255));
-- settings import and export (SettingsImportExportHandler)
CREATE TABLE IF NOT EXISTS ConfigImpExport (id BIGINT AUTO_INCREMENT PRIMARY KEY, created TIMESTAMP, isImport BOOLEAN, ownerOrgId BIGINT, data VARBINARY);
CREATE TABLE IF NOT EXISTS CnfgImpExpTables (id BIGINT AUTO_INCREMENT PRIMARY KEY, configImpExportId BIGINT, tableName VARCHAR(255));
CREATE TABLE IF NOT EXISTS UsrGrpExtGrpMap (id BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, genericUserGroupId BIGINT, extUserGroupId BIGINT);
CREATE TABLE IF NOT EXISTS GenGrpHierarchy (id BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, parentId BIGINT, childId BIGINT);
CREATE TABLE IF NOT EXISTS WorkflowPreset (id BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS WflPresetGrps (id BIGINT AUTO_INCREMENT PRIMARY KEY, presetId BIGINT, groupId BIGINT);
-- Admin pattern pages: external person data of the SecSign IDs
CREATE TABLE IF NOT EXISTS ExtPersonData (id BIGINT AUTO_INCREMENT PRIMARY KEY, secSignIdId BIGINT, extProfileId BIGINT, typeId BIGINT, content VARCHAR(4000));
CREATE TABLE IF NOT EXISTS FidoSettings (id BIGINT AUTO_INCREMENT PRIMARY KEY, serverId BIGINT, regTimeout BIGINT, threadSleep BIGINT, nextUpdate TIMESTAMP,
    lastUpdate TIMESTAMP, metaDataToc VARBINARY(100000000), userVerification VARCHAR(50), attConveyancePref VARCHAR(50), mdUpdateInterval BIGINT, allowEd25519 BOOLEAN,
    allowAttTypeNone BOOLEAN, allowAttTypeBasic BOOLEAN, allowAttTypeAttCa BOOLEAN, allowAttTypeSelf BOOLEAN, allowAttTypeAnnCa BOOLEAN,
    onlyDevicesWithMD BOOLEAN, onlyFidoCertified BOOLEAN);
CREATE TABLE IF NOT EXISTS AllowedAaguid (id BIGINT AUTO_INCREMENT PRIMARY KEY, serverId BIGINT, aaguid VARCHAR(255));
CREATE TABLE IF NOT EXISTS FidoCredential (id BIGINT AUTO_INCREMENT PRIMARY KEY, userId BIGINT, attestationKeyId VARCHAR(255));
-- Certificate+OCSP data sets (CertOcspSearchHelper): the stored OCSP responses and CRLs, certificate names, trusted CAs
CREATE TABLE IF NOT EXISTS CertOcspResp (id BIGINT AUTO_INCREMENT PRIMARY KEY, ocspCertIDIssuerId BIGINT, certPubKeyAlgId BIGINT,
    certSigAlgId BIGINT, certHashAlgId BIGINT, trustedCAId BIGINT, baseOcspCrtIDIssId BIGINT, ocspCertStatus BIGINT, ocspSigAlgId BIGINT,
    ocspHashAlgId BIGINT, ocspCrtSigAlgId BIGINT, ocspCrtHashAlgId BIGINT, certTspSigAlgId BIGINT, certTspHashAlgId BIGINT,
    certTspMsgImpAlgId BIGINT, ocspTspSigAlgId BIGINT, ocspTspHashAlgId BIGINT, ocspTspMsgImpAlgId BIGINT, ocspRevocationReasonId BIGINT,
    certSerialNumber VARCHAR(255), certPubKeyHex VARCHAR(255), baseCertSerialNum VARCHAR(255), isAttribCert BOOLEAN, isCrtKUDigSig BOOLEAN,
    isCrtKUNonRep BOOLEAN, isCrtKUKeyEnc BOOLEAN, isCrtKUDataEnc BOOLEAN, isCrtKUKeyAgr BOOLEAN, isCrtKUKeyCertSign BOOLEAN,
    isCrtKUCrlSign BOOLEAN, isCrtKUEncipherOnly BOOLEAN, isCrtKUDecipherOnly BOOLEAN, isCrtKUTspSign BOOLEAN, isCrtKUOcspSign BOOLEAN,
    isCrtKUTslSign BOOLEAN, isCrtKUTlsClientAuth BOOLEAN, isCrtKUEmailSig BOOLEAN, isRootCert BOOLEAN, isExportable BOOLEAN,
    certValidNotAfter TIMESTAMP, certValidNotBefore TIMESTAMP, ocspThisUpdate TIMESTAMP, ocspNextUpdate TIMESTAMP, ocspProducedAt TIMESTAMP,
    ocspRevocationTime TIMESTAMP, ocspResp VARBINARY(10000000), crlResponse BOOLEAN,
    certEvidenceExpire TIMESTAMP, ocspEvidenceExpire TIMESTAMP);
CREATE TABLE IF NOT EXISTS UsrCrtNameAttr (id BIGINT AUTO_INCREMENT PRIMARY KEY, ocspCertIDIssuerId BIGINT, certSerialNumber VARCHAR(255), typeId BIGINT, oid VARCHAR(255), "VALUE" VARCHAR(4000));
CREATE TABLE IF NOT EXISTS TrustedCA (id BIGINT AUTO_INCREMENT PRIMARY KEY, trustedCaId BIGINT, name VARCHAR(255));
