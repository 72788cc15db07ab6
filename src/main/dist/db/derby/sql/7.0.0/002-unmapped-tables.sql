-- Tables the code reads and writes through plain SQL only (no entity maps them).

-- Stamp of the installed product version (ServerVersionRecordFactory, DatabaseAccess); row
-- 00000000-0000-0000-0000-000000000000 must equal installed.version for the server to start.
CREATE TABLE ds_database_version (
    id varchar(255) NOT NULL,
    stamp varchar(255),
    PRIMARY KEY (id)
);;

-- Legacy environment gate conditions read by EnvironmentGateDBUpgrader and cleared by
-- EnvironmentFactory when an environment is deleted.
CREATE TABLE ds_env_ver_condition (
    environment_id varchar(255) NOT NULL,
    value varchar(4000)
);;
CREATE INDEX ds_env_ver_cond_env_id ON ds_env_ver_condition (environment_id);;

-- Completion flags of the background data upgraders (VCCompressionUpgradeFactory,
-- ComponentSourceConfigPropertyUpgrade); they only update existing rows.
CREATE TABLE vc_update_tracking (
    update_name varchar(255) NOT NULL,
    completed char(1) NOT NULL,
    PRIMARY KEY (update_name)
);;

-- Per-record progress of ComponentSourceConfigPropertyUpgrade; a duplicate id must violate a
-- constraint.
CREATE TABLE vc_prop_update (
    id varchar(255) NOT NULL,
    updated char(1) NOT NULL,
    PRIMARY KEY (id)
);;

-- Plugins used by an application process request (DeployRuntimeFactory's plugin filter).
CREATE TABLE rp_app_req_plugin (
    app_request_id varchar(255) NOT NULL,
    plugin_name varchar(255) NOT NULL,
    PRIMARY KEY (app_request_id, plugin_name)
);;
ALTER TABLE rp_app_req_plugin ADD CONSTRAINT rp_app_req_plugin_fk_req
    FOREIGN KEY (app_request_id) REFERENCES rt_app_process_request (id) ON DELETE CASCADE;;
