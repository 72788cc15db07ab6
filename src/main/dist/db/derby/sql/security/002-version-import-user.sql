-- The user version imports run as (UserLookup.getVersionImportUser, SecuritySchemaHelper.VERSION_IMPORT_USER_ID):
-- SourceConfigExecutionService makes the import's auth token for it, restricted to the import endpoints.
-- It holds the system role on the system team so those endpoints let it create versions.
INSERT INTO sec_user (id, name, actual_name, password, failed_attempts, ghosted_date, is_system, security_version, sec_authentication_realm_id) VALUES ('3bc38da4-4811-4aa6-bef3-05d87d34d0b5', 'versionImport', 'Version Import', NULL, 0, 0, 'Y', 0, '20000000000000000000000000000001');;
INSERT INTO sec_user_role_on_team (id, sec_user_id, sec_role_id, sec_team_space_id) VALUES ('3bc38da4-4811-4aa6-bef3-05d87d34d0b6', '3bc38da4-4811-4aa6-bef3-05d87d34d0b5', '20000000000000000000000000010001', '20000000000000000000000100000000');;
