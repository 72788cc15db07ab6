-- Users the server acts as (UserLookup, SecuritySchemaHelper.*_USER_ID):
-- no-permissions user: owner of the auth tokens AgentControlManager.generateNoPermissionAuthToken gives
--   the agent for maintenance downloads (Java packages) and AutomationPluginExecutionService for steps;
--   it holds no role.
-- discovery and configure users: ResourceDiscoveryActivity and auto-configure run as them; they hold the
--   system role on the system team so they can create and change the resources they find.
INSERT INTO sec_user (id, name, actual_name, password, failed_attempts, ghosted_date, is_system, security_version, sec_authentication_realm_id) VALUES ('cb696ca8-108c-4418-8aee-8e8cc7482078', 'noPermissions', 'No Permissions', NULL, 0, 0, 'Y', 0, '20000000000000000000000000000001');;
INSERT INTO sec_user (id, name, actual_name, password, failed_attempts, ghosted_date, is_system, security_version, sec_authentication_realm_id) VALUES ('fcb9ec26-4f0d-4c8a-83df-2a55afcb7153', 'discovery', 'Discovery', NULL, 0, 0, 'Y', 0, '20000000000000000000000000000001');;
INSERT INTO sec_user (id, name, actual_name, password, failed_attempts, ghosted_date, is_system, security_version, sec_authentication_realm_id) VALUES ('79f349d5-0c10-476b-a8ca-35367cf689c9', 'configure', 'Configure', NULL, 0, 0, 'Y', 0, '20000000000000000000000000000001');;
INSERT INTO sec_user_role_on_team (id, sec_user_id, sec_role_id, sec_team_space_id) VALUES ('fcb9ec26-4f0d-4c8a-83df-2a55afcb7154', 'fcb9ec26-4f0d-4c8a-83df-2a55afcb7153', '20000000000000000000000000010001', '20000000000000000000000100000000');;
INSERT INTO sec_user_role_on_team (id, sec_user_id, sec_role_id, sec_team_space_id) VALUES ('79f349d5-0c10-476b-a8ca-35367cf689ca', '79f349d5-0c10-476b-a8ca-35367cf689c9', '20000000000000000000000000010001', '20000000000000000000000100000000');;
