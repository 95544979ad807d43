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
    signProtocols BOOLEAN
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
    orgId BIGINT
);
CREATE TABLE IF NOT EXISTS ExternalUser (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT,
    lastActivity TIMESTAMP
);
CREATE TABLE IF NOT EXISTS IdProfile (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    orgId BIGINT,
    lastActivity TIMESTAMP
);
