-- The special resource roles ResourceSyncService.getDynamicGroupRole/getAgentPlaceholderRole read by
-- name (ResourceAPIHelper.saveResource gives them to resources saved with "dynamic" or
-- "agentPlaceholder": true, as createWithPrototypes does), each with the role property its callers
-- read: "rules" (Resource.getResourceConditions) and "agentNamePatterns" (saveResource, TemplateSyncher).
INSERT INTO ps_prop_sheet_def (id, version, name) VALUES ('7b4c3479-8558-459c-97e4-5d57dc9bf817', 0, 'Dynamic Group');;
INSERT INTO ps_prop_def (id, version, name, property_type, required, hidden, prop_sheet_def_id, index_order) VALUES ('ce80a666-3c22-4eb8-960d-6ed8a42788f3', 0, 'rules', 'TEXTAREA', 'N', 'N', '7b4c3479-8558-459c-97e4-5d57dc9bf817', 0);;
INSERT INTO ds_resource_role (id, version, ghosted_date, name, special_type, prop_sheet_def_id) VALUES ('a56800f5-e838-4820-b1b0-adc16c1d4f8c', 0, 0, 'Dynamic Group', 'DYNAMIC_GROUP', '7b4c3479-8558-459c-97e4-5d57dc9bf817');;
INSERT INTO ps_prop_sheet_def (id, version, name) VALUES ('c274cb48-2ccd-43e4-810e-b829ac2d6dc1', 0, 'Agent Placeholder');;
INSERT INTO ps_prop_def (id, version, name, property_type, required, hidden, prop_sheet_def_id, index_order) VALUES ('be60e132-38a3-4cf3-9b5d-da9614158ef1', 0, 'agentNamePatterns', 'TEXTAREA', 'N', 'N', 'c274cb48-2ccd-43e4-810e-b829ac2d6dc1', 0);;
INSERT INTO ds_resource_role (id, version, ghosted_date, name, special_type, prop_sheet_def_id) VALUES ('11572a1e-88f2-45f3-b20f-cf0932f4f734', 0, 0, 'Agent Placeholder', 'AGENT_PLACEHOLDER', 'c274cb48-2ccd-43e4-810e-b829ac2d6dc1');;
