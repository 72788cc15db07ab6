-- The Agent Relay resource type needs a create action: a relay that connects for the first time is
-- created by RelayFactory.createRelay, whose security resource goes through
-- SecuritySchemaHelper.assertCreateActionWithoutTeams (getCreateAction: an action named "Create ...").
INSERT INTO sec_action (id, name, description, cascading, category, sec_resource_type_id) VALUES ('20000000000000000000000000220006', 'Create Agent Relays', NULL, 'N', NULL, '20000000000000000000000000000114');;
INSERT INTO sec_role_action (id, sec_role_id, sec_action_id, sec_resource_role_id) VALUES ('470e4ec6-3cb8-4b96-b5f2-f9aaed4b7e90', '20000000000000000000000000010001', '20000000000000000000000000220006', NULL);;
