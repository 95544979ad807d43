-- The main database: tables are created here where they do not exist yet.

-- Users (their SecSign IDs), their roles and settings; address books.
CREATE TABLE IF NOT EXISTS SecSignID (id BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, userIdId BIGINT, secSignId VARCHAR(255) UNIQUE, password VARCHAR(255), userTypeId INT);
CREATE TABLE IF NOT EXISTS UserRole (id BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, userId BIGINT, role VARCHAR(255));
CREATE TABLE IF NOT EXISTS UserSetting (id BIGINT AUTO_INCREMENT PRIMARY KEY, userId BIGINT, name VARCHAR(255), "VALUE" VARCHAR(4000));
CREATE TABLE IF NOT EXISTS IdProfile (id BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, userIdId BIGINT, extLdapDirId BIGINT,
    emailAddress VARCHAR(255), title VARCHAR(255), firstName VARCHAR(255), lastName VARCHAR(255), department VARCHAR(255), companyName VARCHAR(255),
    emailAddressPublic BOOLEAN, titlePublic BOOLEAN, firstNamePublic BOOLEAN, lastNamePublic BOOLEAN, departmentPublic BOOLEAN, companyNamePublic BOOLEAN);
CREATE TABLE IF NOT EXISTS ContactDirectory (id BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, userId BIGINT, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS ContactDirEntry (id BIGINT AUTO_INCREMENT PRIMARY KEY, contactDirectoryId BIGINT, secSignId VARCHAR(255), emailAddress VARCHAR(255),
    title VARCHAR(255), firstName VARCHAR(255), lastName VARCHAR(255), department VARCHAR(255), companyName VARCHAR(255), additionalInfo VARCHAR(4000));
