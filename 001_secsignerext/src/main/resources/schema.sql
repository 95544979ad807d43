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
