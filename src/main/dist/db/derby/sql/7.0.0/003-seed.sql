-- Rows the server reads without ever creating them.

-- SystemConfiguration.PROP_SHEET_ID: the property sheet that holds the system settings.
INSERT INTO ps_prop_sheet (id, name) VALUES ('00000000-0000-0000-0000-000000000001', 'System Configuration');;

-- Repository.acquireLock("CommitLock") takes a row lock on this row to serialize commits.
INSERT INTO vc_commit_lock (name) VALUES ('CommitLock');;

-- One row, so "select 1 from Dummy where exists (...)" and the pool test query return a row.
INSERT INTO ds_dummy (dummy) VALUES ('dummy');;

-- A new database has no data in the old formats, so the background upgraders are done.
INSERT INTO vc_update_tracking (update_name, completed) VALUES ('VCCompressedData', 'Y');;
INSERT INTO vc_update_tracking (update_name, completed) VALUES ('SourceConfigPropSecurity', 'Y');;

-- The fixed HA lock rows (HALockManager.tryLock/lock refuse a lock whose row does not exist).
-- ServerConstants cleanup, sync, plugin and webhook locks:
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('30000000-0000-0000-0000-000070000000', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('30000000-0000-0000-0000-000070000001', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('30000000-0000-0000-0000-000070000002', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('30000000-0000-0000-0000-000070000003', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('30000000-0000-0000-0000-000070000004', NULL, 0, NULL);;
-- ServerConstants record-metadata generator locks:
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('40000000-0000-0000-0000-000080000001', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('40000000-0000-0000-0000-000080000002', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('40000000-0000-0000-0000-000080000003', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('40000000-0000-0000-0000-000080000004', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('40000000-0000-0000-0000-000080000005', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('40000000-0000-0000-0000-000080000006', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('40000000-0000-0000-0000-000080000007', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('40000000-0000-0000-0000-000080000008', NULL, 0, NULL);;
-- UDeployServer upgrader and probe locks, UDWorkflowTraceUpgraderHALocking:
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('7a737eee-5d56-4b50-9a50-4b9186a5be8f', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('9290d41b-16a1-438a-ab38-6f778359caf2', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('52b121a1-d098-4b12-afcd-2e0216fbdf8d', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('f4a690b8-a0c2-4060-9a69-46a97bfaa060', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('d4bc5913-9c7b-496e-8696-769a79b065dd', NULL, 0, NULL);;
-- Audit, artifact and task cleanup, agent topology, licence tracking:
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('0f77567e-c82f-46bb-906e-0b4634aa3ff2', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('b08e4edf-9ebc-4f1e-915d-b68f9c79e9d2', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('b8a15f32-85e5-4975-8750-6670c4856ff7', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('0e49e80c-664a-4577-8bfe-65495669b171', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('0ab87db1-997c-db04-4404-371912ab09af', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('1d34091c-0192-ccb7-d4af-001cd7b89aab', NULL, 0, NULL);;
INSERT INTO hlk_lock (id, owner, last_locked_heartbeat, locked_date) VALUES ('4ef618f3-d742-48f7-b0bb-f4bdecdf0dcb', NULL, 0, NULL);;
