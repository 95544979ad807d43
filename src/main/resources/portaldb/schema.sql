-- The portal database (portaldb): tables are created here where they do not exist yet.

-- The portal store of the SecSign IDs (SecSignIdService)
CREATE TABLE IF NOT EXISTS Folder (id BIGINT AUTO_INCREMENT PRIMARY KEY, parentId BIGINT, sender VARCHAR(255), name VARCHAR(1024),
    type BIGINT, label INT, sortType INT, sortOrder BIGINT, lastSeen TIMESTAMP, creationDate TIMESTAMP, deletionDate TIMESTAMP);
CREATE TABLE IF NOT EXISTS SdeDocument (id BIGINT AUTO_INCREMENT PRIMARY KEY, folderId BIGINT, messageId BIGINT, name VARCHAR(1024),
    size BIGINT, owner VARCHAR(255), creator VARCHAR(255), sender VARCHAR(255), label INT, content VARBINARY, contentHash VARBINARY(64),
    hashValue VARBINARY(1024), creationDate TIMESTAMP, deletionDate TIMESTAMP, version INT, firstVersionId BIGINT);
-- messages and drafts take their ids from one sequence: a message's id is no other draft's id
CREATE SEQUENCE IF NOT EXISTS MessageIds;
CREATE TABLE IF NOT EXISTS SdeMessage (id BIGINT DEFAULT NEXT VALUE FOR MessageIds PRIMARY KEY, folderId BIGINT, owner VARCHAR(255), sender VARCHAR(255),
    subject VARCHAR(255), text VARBINARY, replyToId BIGINT, label INT, "READ" BOOLEAN, creationDate TIMESTAMP, deletionDate TIMESTAMP);
CREATE TABLE IF NOT EXISTS MessageReceiver (id BIGINT AUTO_INCREMENT PRIMARY KEY, messageId BIGINT, secSignId VARCHAR(255), role INT);
CREATE TABLE IF NOT EXISTS MessageDraft (id BIGINT DEFAULT NEXT VALUE FOR MessageIds PRIMARY KEY, owner VARCHAR(255), messageId BIGINT, subject VARCHAR(1024),
    text VARBINARY, fileIds VARCHAR(4096), creationDate TIMESTAMP);
CREATE TABLE IF NOT EXISTS DraftReceiver (id BIGINT AUTO_INCREMENT PRIMARY KEY, draftId BIGINT, secSignId VARCHAR(255), role INT);
CREATE TABLE IF NOT EXISTS Note (id BIGINT AUTO_INCREMENT PRIMARY KEY, folderId BIGINT, documentId BIGINT, sender VARCHAR(255),
    text VARBINARY, creationDate TIMESTAMP, "READ" BOOLEAN);
CREATE TABLE IF NOT EXISTS FolderAccess (id BIGINT AUTO_INCREMENT PRIMARY KEY, folderId BIGINT, owner VARCHAR(255), receiver VARCHAR(255),
    acceptState INT, publicFlag BOOLEAN, mayRead BOOLEAN, mayWrite BOOLEAN, mayDelete BOOLEAN, mayShare BOOLEAN, creationDate TIMESTAMP);
CREATE TABLE IF NOT EXISTS SharedAccess (id BIGINT AUTO_INCREMENT PRIMARY KEY, secret VARCHAR(64), password VARCHAR(255), sender VARCHAR(255),
    documentId BIGINT, messageId BIGINT, folderId BIGINT, name VARCHAR(1024), url VARCHAR(2048), canWrite BOOLEAN, retentionPeriod INT,
    creationDate TIMESTAMP);
CREATE TABLE IF NOT EXISTS SecSignIdGroup (id BIGINT AUTO_INCREMENT PRIMARY KEY, owner VARCHAR(255), name VARCHAR(255));
CREATE TABLE IF NOT EXISTS GroupMember (id BIGINT AUTO_INCREMENT PRIMARY KEY, groupId BIGINT, secSignId VARCHAR(255));
CREATE TABLE IF NOT EXISTS AddressBookEntry (id BIGINT AUTO_INCREMENT PRIMARY KEY, owner VARCHAR(255), secSignId VARCHAR(255), note VARCHAR(1024));
CREATE TABLE IF NOT EXISTS ContactEntry (id BIGINT AUTO_INCREMENT PRIMARY KEY, secSignId VARCHAR(255),
    firstName VARCHAR(255), firstNameVisible BOOLEAN, middleName VARCHAR(255), middleNameVisible BOOLEAN, familyName VARCHAR(255),
    familyNameVisible BOOLEAN, company VARCHAR(255), companyVisible BOOLEAN, email VARCHAR(255), emailVisible BOOLEAN, city VARCHAR(255),
    cityVisible BOOLEAN, stateName VARCHAR(255), stateNameVisible BOOLEAN, zipCode VARCHAR(20), zipCodeVisible BOOLEAN, country VARCHAR(255),
    countryVisible BOOLEAN, emailVerified BOOLEAN, notifyOnMessage BOOLEAN, notifyOnShareInvitation BOOLEAN, notifyOnWriteShare BOOLEAN,
    notifyOnInvitationAccepted BOOLEAN, showHelp BOOLEAN, showEmptyFolderHelp BOOLEAN, showContentHelp BOOLEAN, showMobileHelp BOOLEAN,
    showIpadHelp BOOLEAN, showIphoneHelp BOOLEAN, newsletter BOOLEAN, signUploads BOOLEAN, storeOriginalDocument BOOLEAN, language VARCHAR(16));
CREATE TABLE IF NOT EXISTS FolderStatusHstry (id BIGINT AUTO_INCREMENT PRIMARY KEY, owner VARCHAR(255), name VARCHAR(1024), changeType INT,
    modifiedBy VARCHAR(255), "DATE" TIMESTAMP, detail VARCHAR(1024), folderId BIGINT, "COUNT" INT);
CREATE TABLE IF NOT EXISTS DocStatusHstry (id BIGINT AUTO_INCREMENT PRIMARY KEY, owner VARCHAR(255), name VARCHAR(1024), changeType INT,
    modifiedBy VARCHAR(255), "DATE" TIMESTAMP, detail VARCHAR(1024), documentId BIGINT, folderId BIGINT, messageId BIGINT, size BIGINT);
CREATE TABLE IF NOT EXISTS Referrer (id BIGINT AUTO_INCREMENT PRIMARY KEY, referrerKey VARCHAR(64), clientAddress VARCHAR(64),
    userAgent VARCHAR(1024), referer VARCHAR(255), creationDate TIMESTAMP);
-- the soft keys of the SecSign IDs, as uploaded and for the server's signatures (PKCS#12)
CREATE TABLE IF NOT EXISTS UserCertificate (id BIGINT AUTO_INCREMENT PRIMARY KEY, secSignId VARCHAR(255), certificate VARBINARY(16384),
    privateKey VARBINARY(32768), signingKey VARBINARY(32768));
-- the binary portal protocol: the starters of the portal, the encryption certificates of the SecSign IDs
CREATE TABLE IF NOT EXISTS ApprovedStarter (id BIGINT AUTO_INCREMENT PRIMARY KEY, emailAddress VARCHAR(255), modulusFingerprint VARBINARY(64),
    shareFileName VARCHAR(255));
CREATE TABLE IF NOT EXISTS EncryptionCertificate (id BIGINT AUTO_INCREMENT PRIMARY KEY, secSignId VARCHAR(255), certificate VARBINARY(16384));
