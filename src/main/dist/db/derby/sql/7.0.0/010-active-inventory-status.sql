-- The inventory status "Active" that the process templates' steps and inventory checks name
-- (ComponentProcessCLIResource / ApplicationProcessCLIResource templates,
-- SnapshotEnvironmentCompliancyReport.DEFAULT_STATUS): an application process's inventory check of
-- status "Active" refuses to start without it.
INSERT INTO ds_status (id, version, color, description, ghosted_date, name, role_id, status_type, unique_status) VALUES ('00000000-0000-0000-0000-000000000011', 0, '#7F1C7D', 'Active inventory status', 0, 'Active', NULL, 'INVENTORY', 'N');;
