-- Tables, keys and indexes of the entities registered in PersistenceConfig, as Hibernate 5.6
-- generates them for Derby (DerbyTenSevenDialect). Unsized LOB columns use Derby's default size,
-- the sec_action name is unique per resource type (the same name exists for several types), and
-- the tables whose version column plain SQL reads and increments have one. Left out: the unique keys
-- on the users of ds_resource_bin_metadata and ds_server_ks_import_task (a user bins many resources
-- and imports many keystores), and the keys of rt_deployment_request.app_process_request_id and the
-- prop_sheet_id of rt_property_context and rt_property_context_group_map, whose targets the history
-- cleanup deletes first. A string column whose entity allows more than 255 characters (its
-- @Length max; ps_prop_value and ps_prop_def keep 4000 before moving to the clob) has that size.
-- Also left out: the keys of ds_snapshot_to_version (snapshot_id, version_id) and
-- ds_snapshot_config_version (snapshot_id, path); a copy from another snapshot writes its new rows
-- before it deletes the old ones.
create table cal_blackout (
    id varchar(255) not null,
    version bigint default 0 not null,
    end_date bigint,
    name varchar(255),
    start_date bigint,
    calendar_id varchar(255),
    primary key (id)
);;

create table cal_calendar (
    id varchar(255) not null,
    version bigint default 0 not null,
    primary key (id)
);;

create table cal_entry (
    id varchar(255) not null,
    version bigint default 0 not null,
    cancelled char(1),
    event_data clob,
    fired char(1),
    name varchar(255),
    scheduled_date bigint,
    primary key (id)
);;

create table cal_entry_to_calendar (
    entry_id varchar(255) not null,
    calendar_id varchar(255) not null
);;

create table cal_maintenance_blackout (
    id varchar(255) not null,
    version bigint default 0 not null,
    end_date bigint,
    fired char(1),
    name varchar(255),
    start_date bigint,
    primary key (id)
);;

create table cal_recurring_entry (
    id varchar(255) not null,
    version bigint default 0 not null,
    event_data clob,
    name varchar(255),
    recurrence_pattern varchar(255),
    scheduled_date bigint,
    primary key (id)
);;

create table cal_recurring_entry_to_cal (
    calendar_id varchar(255) not null,
    recurring_entry_id varchar(255) not null
);;

create table ds_agent (
    id varchar(255) not null,
    version bigint default 0 not null,
    sec_resource_id varchar(255),
    agent_version varchar(255),
    comm_version integer,
    date_created bigint,
    delete_on_shutdown char(1),
    description varchar(255),
    endpoint_id varchar(255),
    error_data clob,
    features bigint,
    ghosted_date bigint,
    impersonation_force char(1),
    impersonation_group varchar(255),
    impersonation_password varchar(255),
    impersonation_sudo char(1),
    impersonation_user varchar(255),
    is_zos char(1),
    last_contact bigint,
    last_properties_hash integer,
    license_type varchar(255),
    licensed char(1),
    name varchar(255),
    relay_id varchar(255),
    last_status varchar(255),
    unavailable char(1),
    working_directory varchar(255),
    agn_prop_sheet_id varchar(255),
    agn_conf_temp_id varchar(255),
    primary key (id)
);;

create table ds_agent_add_pin_task (
    alias varchar(255) not null,
    allow_unknown_host char(1) not null,
    cert_fp varchar(255) not null,
    host varchar(255) not null,
    issuer varchar(255) not null,
    not_after bigint not null,
    not_before bigint not null,
    pubkey_fp varchar(255) not null,
    subject varchar(255) not null,
    id varchar(255) not null,
    primary key (id)
);;

create table ds_agent_crypto_settings (
    id varchar(255) not null,
    cert clob,
    cert_modified_date bigint,
    pubkey_modified_date bigint,
    primary key (id)
);;

create table ds_agent_inst_java_task (
    pkg_name varchar(255) not null,
    id varchar(255) not null,
    primary key (id)
);;

create table ds_agent_java (
    metadata_id varchar(255) not null,
    name varchar(255) not null,
    active char(1) not null,
    config char(1) not null,
    version integer default 0 not null,
    usable char(1) not null,
    java_vendor varchar(255),
    java_version varchar(255),
    primary key (metadata_id, name)
);;

create table ds_agent_maint_task (
    id varchar(255) not null,
    created_date bigint,
    modified_date bigint,
    status varchar(255) not null,
    version bigint,
    agent_id varchar(255) not null,
    primary key (id)
);;

create table ds_agent_metadata (
    id varchar(255) not null,
    active_java_home varchar(1024),
    active_java_vendor varchar(255),
    active_java_version varchar(255),
    agent_ch varchar(255),
    agent_home varchar(1024),
    agent_ip varchar(255),
    agent_port integer,
    agent_remote_ip varchar(255),
    agent_remote_port integer,
    config_java_home varchar(1024),
    config_java_vendor varchar(255),
    config_java_version varchar(255),
    cpu varchar(255),
    hw_addr varchar(255),
    hw_fp varchar(255),
    host_name varchar(255),
    invoc_id varchar(255),
    invoc_time bigint,
    java_home_limit integer,
    os varchar(255),
    pid integer,
    plugin_list_version bigint,
    property_cookie varchar(255),
    server_ch varchar(255),
    server_id varchar(255),
    server_ip varchar(255),
    srv_pin_host_limit integer not null,
    srv_pin_per_host_limit integer not null,
    server_port integer,
    server_remote_ip varchar(255),
    server_remote_port integer,
    verify_server_ident char(1) not null,
    primary key (id)
);;

create table ds_agent_pool (
    id varchar(255) not null,
    version bigint default 0 not null,
    sec_resource_id varchar(255),
    description varchar(255),
    ghosted_date bigint,
    name varchar(255),
    primary key (id)
);;

create table ds_agent_relay (
    id varchar(255) not null,
    version bigint default 0 not null,
    sec_resource_id varchar(255),
    comm_version integer,
    description varchar(255),
    endpoint_id varchar(255),
    hostname varchar(255),
    jms_port integer,
    last_contact bigint,
    name varchar(255),
    cert clob,
    cert_modified_date bigint,
    pubkey_modified_date bigint,
    relay_hostname varchar(255),
    relay_version varchar(255),
    status varchar(255),
    primary key (id)
);;

create table ds_agent_relay_url (
    metadata_id varchar(255) not null,
    url varchar(255)
);;

create table ds_agent_remove_pin_task (
    host varchar(255) not null,
    pubkey_fp varchar(255) not null,
    id varchar(255) not null,
    primary key (id)
);;

create table ds_agent_request_record (
    id varchar(255) not null,
    version bigint default 0 not null,
    agent_id varchar(255),
    request_id varchar(255),
    primary key (id)
);;

create table ds_agent_server_pin (
    host varchar(255) not null,
    metadata_id varchar(255) not null,
    pubkey_fp varchar(255) not null,
    cert_fp varchar(255) not null,
    issuer varchar(255) not null,
    not_after bigint not null,
    not_before bigint not null,
    subject varchar(255) not null,
    version integer default 0 not null,
    primary key (host, metadata_id, pubkey_fp)
);;

create table ds_agent_server_url (
    metadata_id varchar(255) not null,
    url varchar(255)
);;

create table ds_agent_set_java_task (
    java_home varchar(1024) not null,
    id varchar(255) not null,
    primary key (id)
);;

create table ds_agent_test_result (
    id varchar(255) not null,
    test_result varchar(2000),
    primary key (id)
);;

create table ds_agent_to_pool (
    pool_id varchar(255) not null,
    agent_id varchar(255) not null,
    primary key (pool_id, agent_id)
);;

create table ds_agent_to_tag (
    agent_id varchar(255) not null,
    tag_id varchar(255) not null,
    primary key (agent_id, tag_id)
);;

create table ds_agent_uinst_java_task (
    pkg_name varchar(255) not null,
    id varchar(255) not null,
    primary key (id)
);;

create table ds_agent_usage (
    id varchar(255) not null,
    count integer,
    time_stamp bigint,
    type varchar(255),
    primary key (id)
);;

create table ds_agent_usage_tracking (
    id varchar(255) not null,
    window_end bigint,
    window_start bigint,
    type varchar(255),
    watermark integer,
    primary key (id)
);;

create table ds_agn_conf_temp (
    id varchar(255) not null,
    version bigint default 0 not null,
    sec_resource_id varchar(255),
    date_created bigint,
    description varchar(255),
    date_modified bigint,
    name varchar(255),
    threshold integer,
    primary key (id)
);;

create table ds_agn_conf_temp_relay_url (
    conf_temp_id varchar(255) not null,
    url varchar(255)
);;

create table ds_agn_conf_temp_server_url (
    conf_temp_id varchar(255) not null,
    url varchar(255)
);;

create table ds_app_webhook (
    id varchar(255) not null,
    version bigint default 0 not null,
    url varchar(4000),
    url_hash varchar(255),
    webhook_template_id varchar(255),
    application_id varchar(255),
    primary key (id)
);;

create table ds_app_webhook_to_env (
    webhook_id varchar(255) not null,
    environment_id varchar(255) not null,
    primary key (webhook_id, environment_id)
);;

create table ds_application (
    id varchar(255) not null,
    version bigint default 0 not null,
    sec_resource_id varchar(255),
    date_created bigint,
    description varchar(255),
    enforce_complete_snapshots char(1),
    ghosted_date bigint,
    last_modified bigint,
    name varchar(255),
    only_changed_versions char(1),
    template_id varchar(255),
    template_version integer,
    use_wizard char(1),
    calendar_id varchar(255),
    notification_scheme_id varchar(255),
    created_by_user varchar(255),
    primary key (id)
);;

create table ds_application_to_component (
    component_id varchar(255) not null,
    application_id varchar(255) not null
);;

create table ds_application_to_tag (
    application_id varchar(255) not null,
    tag_id varchar(255) not null,
    primary key (application_id, tag_id)
);;

create table ds_audit_entry (
    id varchar(255) not null,
    version bigint default 0 not null,
    created_date bigint,
    deletable char(1),
    description varchar(255),
    event_type varchar(255),
    ip_address varchar(255),
    obj_id varchar(255),
    obj_name varchar(255),
    obj_type varchar(255),
    status varchar(255),
    user_id varchar(255),
    user_name varchar(255),
    primary key (id)
);;

create table ds_cloud_connection (
    id varchar(255) not null,
    version bigint default 0 not null,
    sec_resource_id varchar(255),
    description varchar(1000),
    ghosted_date bigint,
    name varchar(255),
    password varchar(255),
    url varchar(255),
    username varchar(255),
    prop_sheet_id varchar(255),
    prop_sheet_def_id varchar(255),
    primary key (id)
);;

create table ds_comp_ver_int_rec (
    id varchar(255) not null,
    primary key (id)
);;

create table ds_component (
    id varchar(255) not null,
    version bigint default 0 not null,
    sec_resource_id varchar(255),
    cleanup_count_to_keep integer,
    cleanup_days_to_keep integer,
    date_created bigint,
    default_version_type varchar(255),
    description varchar(255),
    ghosted_date bigint,
    ignore_qualifiers integer,
    import_automatically char(1),
    integration_agent_id varchar(255),
    integration_failed char(1),
    integration_tag_id varchar(255),
    last_modified bigint,
    name varchar(255),
    source_config_plugin varchar(255),
    template_id varchar(255),
    template_version integer,
    component_type varchar(255),
    use_vfs char(1),
    calendar_id varchar(255),
    resource_role_id varchar(255),
    created_by_user varchar(255),
    primary key (id)
);;

create table ds_component_to_tag (
    component_id varchar(255) not null,
    tag_id varchar(255) not null,
    primary key (component_id, tag_id)
);;

create table ds_copied_activity (
    id varchar(255) not null,
    version bigint default 0 not null,
    activity_data blob,
    date_created bigint,
    label varchar(255),
    user_id varchar(255),
    primary key (id)
);;

create table ds_cspointer (
    version_id varchar(255) not null,
    blob_id varchar(255),
    created_date bigint,
    modified_date bigint,
    version bigint,
    primary key (version_id)
);;

create table ds_deployment_trigger (
    id varchar(255) not null,
    version bigint default 0 not null,
    application_process_id varchar(255),
    component_id varchar(255),
    environment_id varchar(255),
    user_id varchar(255),
    primary key (id)
);;

create table ds_discovery_execution (
    id varchar(255) not null,
    acked char(1),
    action varchar(255),
    auth_token varchar(255),
    end_time bigint,
    request_time bigint,
    start_time bigint,
    status varchar(255),
    agent_id varchar(255),
    command_id varchar(255),
    resource_id varchar(255),
    primary key (id)
);;

create table ds_dummy (
    dummy varchar(255) not null,
    primary key (dummy)
);;

create table ds_environment (
    id varchar(255) not null,
    version bigint default 0 not null,
    sec_resource_id varchar(255),
    allow_process_drafts char(1),
    cleanup_count_to_keep integer,
    cleanup_days_to_keep integer,
    color varchar(255),
    description varchar(255),
    enable_process_history_cleanup char(1),
    exempt_process_ids varchar(255),
    external_approval_process varchar(255),
    ghosted_date bigint,
    history_days_to_keep bigint,
    instance_id varchar(255),
    last_modified bigint,
    lock_snapshots char(1),
    name varchar(255),
    no_self_approvals char(1),
    index_order integer,
    require_approvals char(1),
    require_snapshot char(1),
    compliancy_on_load char(1),
    snapshot_days_to_keep bigint,
    snapshot_lock_type varchar(255),
    template_id varchar(255),
    template_version integer,
    use_system_default_days char(1),
    application_id varchar(255),
    calendar_id varchar(255),
    approval_agent varchar(255),
    approval_agent_pool varchar(255),
    gate_id varchar(255),
    resource_template_id varchar(255),
    primary key (id)
);;

create table ds_environment_draft_usage (
    environment_id varchar(255) not null,
    component_id varchar(255) not null
);;

create table ds_environment_gate (
    id varchar(255) not null,
    version bigint default 0 not null,
    gate clob,
    primary key (id)
);;

create table ds_environment_to_resource (
    resource_id varchar(255) not null,
    environment_id varchar(255) not null
);;

create table ds_ext_environment (
    id varchar(255) not null,
    version bigint default 0 not null,
    date_created bigint,
    ext_blueprint_id varchar(255),
    ext_blueprint_name varchar(255),
    ext_blueprint_url varchar(255),
    ext_blueprint_version varchar(255),
    ext_configuration_id varchar(255),
    ext_configuration_name varchar(255),
    ext_configuration_version varchar(255),
    ext_id varchar(255),
    ghosted_date bigint,
    name varchar(255),
    environment_id varchar(255),
    integration_provider_id varchar(255),
    prop_sheet_id varchar(255),
    primary key (id)
);;

create table ds_frontend_server (
    id varchar(255) not null,
    active_date bigint,
    connected_date bigint,
    created_date bigint,
    ghosted_date bigint,
    hostname varchar(255),
    ip_address varchar(255),
    port integer,
    server_id varchar(255),
    primary key (id)
);;

create table ds_history_cleanup_record (
    id varchar(255) not null,
    version bigint default 0 not null,
    date_cleanup_finished bigint,
    date_cleanup_started bigint,
    deployments_deleted integer,
    total_deployments_for_cleanup integer,
    primary key (id)
);;

create table ds_integration_provider (
    classname varchar(31) not null,
    id varchar(255) not null,
    version bigint default 0 not null,
    date_created bigint,
    description varchar(4000),
    ghosted_date bigint,
    name varchar(255),
    prop_sheet_id varchar(255),
    primary key (id)
);;

create table ds_java_package (
    id varchar(255) not null,
    cpu varchar(255) not null,
    created_date bigint,
    version bigint,
    pkg_format varchar(255) not null,
    name varchar(255) not null,
    os varchar(255) not null,
    size_on_disk bigint,
    java_version varchar(255) not null,
    primary key (id)
);;

create table ds_lock (
    id varchar(255) not null,
    version bigint default 0 not null,
    acquired char(1),
    acquirer varchar(255),
    date_created bigint,
    failure_continuation varchar(255),
    success_continuation varchar(255),
    lockable varchar(255),
    primary key (id)
);;

create table ds_lockable (
    id varchar(255) not null,
    version bigint default 0 not null,
    lock_name varchar(4000),
    max_permits integer,
    primary key (id)
);;

create table ds_log (
    id varchar(255) not null,
    created_date bigint,
    deletable char(1),
    enabled char(1),
    enabled_mutable char(1),
    file_count integer,
    file_megabytes integer,
    modified_date bigint,
    name varchar(255) not null,
    rotation varchar(255) not null,
    rotation_mutable char(1),
    version integer,
    primary key (id)
);;

create table ds_logger (
    id varchar(255) not null,
    created_date bigint,
    deletable char(1),
    log_level varchar(255) not null,
    log_id_mutable char(1),
    modified_date bigint,
    name varchar(255) not null,
    version integer,
    log_id varchar(255) not null,
    primary key (id)
);;

create table ds_notification_entry (
    id varchar(255) not null,
    version bigint default 0 not null,
    resource_role_id varchar(255),
    resource_type_id varchar(255),
    role_id varchar(255),
    template_name varchar(255),
    entry_type varchar(255),
    notification_scheme_id varchar(255),
    primary key (id)
);;

create table ds_notification_scheme (
    id varchar(255) not null,
    version bigint default 0 not null,
    description varchar(255),
    name varchar(255),
    primary key (id)
);;

create table ds_pipeline (
    id varchar(255) not null,
    version bigint default 0 not null,
    exe_count integer,
    name varchar(255),
    application_id varchar(255),
    primary key (id)
);;

create table ds_pipeline_block (
    id varchar(255) not null,
    environment_name varchar(255),
    stage_id varchar(255),
    block_index integer,
    primary key (id)
);;

create table ds_pipeline_process (
    id varchar(255) not null,
    process_name varchar(255),
    block_id varchar(255),
    process_index integer,
    primary key (id)
);;

create table ds_pipeline_stage (
    id varchar(255) not null,
    name varchar(255),
    pipeline_id varchar(255),
    stage_index integer,
    primary key (id)
);;

create table ds_plugin_task_request (
    dialogue_id varchar(255) not null,
    version bigint default 0 not null,
    acked char(1),
    activity_name varchar(255),
    activity_trace_id varchar(255),
    agent_id varchar(255),
    failure_continuation varchar(255),
    last_resend_time bigint,
    property_context_id varchar(255),
    request_time bigint,
    resend_message blob,
    success_continuation varchar(255),
    workflow_id varchar(255),
    primary key (dialogue_id)
);;

create table ds_plugin_usage_metadata (
    id varchar(255) not null,
    component_template_id varchar(255),
    component_template_name varchar(255),
    process_id varchar(255),
    process_name varchar(255),
    process_type varchar(255),
    persistent_record_id varchar(255) not null,
    command_id varchar(255),
    component_id varchar(255),
    primary key (id)
);;

create table ds_pref_java_package (
    id varchar(255) not null,
    cpu varchar(255) not null,
    created_date bigint,
    os varchar(255) not null,
    version bigint,
    primary key (id)
);;

create table ds_process_lock (
    id varchar(255) not null,
    version bigint default 0 not null,
    process_id varchar(255),
    user_id varchar(255),
    primary key (id)
);;

create table ds_process_webhook (
    id varchar(255) not null,
    version bigint default 0 not null,
    url varchar(4000),
    url_hash varchar(255),
    process_id varchar(255),
    webhook_template_id varchar(255),
    primary key (id)
);;

create table ds_recent_report (
    id varchar(255) not null,
    version bigint default 0 not null,
    last_run bigint,
    report_name varchar(255),
    report_type varchar(255),
    user_id varchar(255),
    primary key (id)
);;

create table ds_relay_test_result (
    id varchar(255) not null,
    test_result varchar(2000),
    primary key (id)
);;

create table ds_request_audit_entry (
    id varchar(255) not null,
    version bigint default 0 not null,
    date_created bigint,
    duration bigint,
    full_url varchar(4000),
    method varchar(255),
    short_url varchar(255),
    user_id varchar(255),
    primary key (id)
);;

create table ds_res_role_allowed_parent (
    id varchar(255) not null,
    allowed_name varchar(255),
    foldername varchar(255),
    allowed_parent_id varchar(255),
    resource_role_id varchar(255),
    primary key (id)
);;

create table ds_res_role_default_child (
    resource_role_id varchar(255) not null,
    child_folder_name varchar(255)
);;

create table ds_resource (
    id varchar(255) not null,
    version bigint default 0 not null,
    sec_resource_id varchar(255),
    description varchar(256),
    discovery_failed char(1),
    ghosted_date bigint,
    impersonation_force char(1),
    impersonation_group varchar(256),
    impersonation_password varchar(256),
    impersonation_sudo char(1),
    impersonation_user varchar(256),
    inherit_team char(1),
    name varchar(255),
    path varchar(255),
    prototype char(1),
    agent_id varchar(255),
    agent_pool_id varchar(255),
    component_tag_id varchar(255),
    parent_id varchar(255),
    resource_template_id varchar(255),
    role_id varchar(255),
    primary key (id)
);;

create table ds_resource_bin_metadata (
    id varchar(255) not null,
    binned_date bigint,
    binned_user varchar(255) not null,
    primary key (id)
);;

create table ds_resource_role (
    id varchar(255) not null,
    version bigint default 0 not null,
    default_name_property varchar(255),
    description varchar(255),
    ghosted_date bigint,
    name varchar(255),
    special_type varchar(255),
    prop_sheet_def_id varchar(255),
    primary key (id)
);;

create table ds_resource_template (
    id varchar(255) not null,
    version bigint default 0 not null,
    sec_resource_id varchar(255),
    description varchar(1000),
    ghosted_date bigint,
    name varchar(255),
    application_id varchar(255),
    parent_id varchar(255),
    prop_sheet_id varchar(255),
    prop_sheet_def_id varchar(255),
    primary key (id)
);;

create table ds_resource_to_tag (
    resource_id varchar(255) not null,
    tag_id varchar(255) not null,
    primary key (resource_id, tag_id)
);;

create table ds_secret_store (
    id varchar(255) not null,
    version bigint default 0 not null,
    sec_resource_id varchar(255),
    description varchar(4000),
    name varchar(255),
    primary key (id)
);;

create table ds_server (
    id varchar(255) not null,
    version bigint default 0 not null,
    client_cert clob,
    client_cert_modified_date bigint,
    client_pubkey_modified_date bigint,
    created_date bigint,
    ghosted_date bigint,
    last_connection_date bigint,
    modified_date bigint,
    server_id varchar(255),
    server_cert clob,
    server_cert_modified_date bigint,
    server_pubkey_modified_date bigint,
    server_uri varchar(255),
    primary key (id)
);;

create table ds_server_connection (
    to_id varchar(255) not null,
    owner varchar(255) not null,
    from_id varchar(255) not null,
    created_date bigint,
    primary key (to_id, owner, from_id)
);;

create table ds_server_ks_import_task (
    id varchar(255) not null,
    created_date bigint not null,
    format varchar(255) not null,
    entry_pass varchar(255) not null,
    store_pass varchar(255) not null,
    modified_date bigint not null,
    status varchar(255) not null,
    version bigint default 0 not null,
    request_user_id varchar(255) not null,
    primary key (id)
);;

create table ds_snapshot (
    id varchar(255) not null,
    version bigint default 0 not null,
    config_locked char(1),
    date_created bigint,
    description varchar(255),
    ghosted_date bigint,
    last_modified bigint,
    name varchar(255),
    versions_locked char(1),
    application_id varchar(255),
    calendar_id varchar(255),
    prop_sheet_id varchar(255),
    created_by_user varchar(255),
    primary key (id)
);;

create table ds_snapshot_config_version (
    id varchar(255) not null,
    version bigint default 0 not null,
    path varchar(255),
    persistent_version integer,
    snapshot_id varchar(255),
    primary key (id)
);;

create table ds_snapshot_status (
    id varchar(255) not null,
    version bigint default 0 not null,
    date_created bigint,
    status_name varchar(256),
    created_by_user varchar(255),
    snapshot_id varchar(255),
    primary key (id)
);;

create table ds_snapshot_to_version (
    id varchar(255) not null,
    version bigint default 0 not null,
    index_order integer,
    version_id varchar(255),
    snapshot_id varchar(255),
    primary key (id)
);;

create table ds_snapshot_version_change (
    id varchar(255) not null,
    version bigint default 0 not null,
    change_type varchar(255),
    version_name varchar(255),
    date_created bigint,
    component_id varchar(255),
    version_id varchar(255),
    snapshot_id varchar(255),
    created_by_user varchar(255),
    primary key (id)
);;

create table ds_status (
    id varchar(255) not null,
    version bigint default 0 not null,
    color varchar(255),
    description varchar(255),
    ghosted_date bigint,
    name varchar(255),
    role_id varchar(255),
    status_type varchar(255),
    unique_status char(1),
    primary key (id)
);;

create table ds_sync (
    name varchar(255) not null,
    locked char(1),
    value varchar(255),
    primary key (name)
);;

create table ds_tag (
    id varchar(255) not null,
    version bigint default 0 not null,
    color varchar(255),
    description varchar(255),
    name varchar(255),
    object_type varchar(255),
    primary key (id)
);;

create table ds_vault_approle (
    id varchar(255) not null,
    version bigint default 0 not null,
    sec_resource_id varchar(255),
    name varchar(255),
    role_id long varchar,
    secret_id long varchar,
    secret_store_id varchar(255),
    primary key (id)
);;

create table ds_vault_secret_store (
    namespace varchar(4000),
    url varchar(4000) not null,
    id varchar(255) not null,
    primary key (id)
);;

create table ds_version (
    id varchar(255) not null,
    version bigint default 0 not null,
    archived char(1),
    date_created bigint,
    description varchar(255),
    importing char(1),
    last_modified bigint,
    name varchar(255),
    size_on_disk bigint,
    version_type varchar(255),
    component_id varchar(255),
    created_by_user varchar(255),
    primary key (id)
);;

create table ds_version_status (
    id varchar(255) not null,
    version bigint default 0 not null,
    date_created bigint,
    status_name varchar(256),
    created_by_user varchar(255),
    version_id varchar(255),
    primary key (id)
);;

create table ds_version_upgrade (
    id varchar(255) not null,
    version bigint default 0 not null,
    locked char(1),
    upgraded char(1),
    primary key (id)
);;

create table ds_vfs_repo_rec (
    id varchar(255) not null,
    primary key (id)
);;

create table ds_webhook_message (
    id varchar(255) not null,
    attempt_number integer,
    content_type varchar(255),
    message_body clob,
    next_attempt_time bigint,
    url varchar(4000),
    primary key (id)
);;

create table ds_webhook_template (
    id varchar(255) not null,
    version bigint default 0 not null,
    sec_resource_id varchar(255),
    body long varchar,
    description varchar(255),
    name varchar(255),
    type varchar(255),
    primary key (id)
);;

create table ds_z_inventory (
    id varchar(255) not null,
    version bigint default 0 not null,
    active char(1),
    deploy_time bigint,
    deploy_type varchar(255),
    file_name varchar(255),
    inactivate_time bigint,
    inputs clob,
    operation_type varchar(255),
    target varchar(1024),
    target_type varchar(255),
    upper_file_name varchar(255),
    version_name varchar(255),
    application_id varchar(255),
    component_id varchar(255),
    version_id varchar(255),
    environment_id varchar(255),
    primary key (id)
);;

create table hlk_lock (
    id varchar(255) not null,
    last_locked_heartbeat bigint not null,
    locked_date bigint,
    owner varchar(255),
    primary key (id)
);;

create table inv_desired_inventory (
    id varchar(255) not null,
    component_id varchar(255),
    date_created bigint,
    environment_id varchar(255),
    ghosted_date bigint,
    deployment_request_id varchar(255),
    role_id varchar(255),
    status varchar(255),
    version_id varchar(255),
    primary key (id)
);;

create table inv_env_prop_inventory (
    id varchar(255) not null,
    component_id varchar(255),
    date_created bigint,
    environment_id varchar(255),
    ghosted_date bigint,
    prop_version integer,
    deployment_request_id varchar(255),
    primary key (id)
);;

create table inv_resource_config_inventory (
    id varchar(255) not null,
    date_created bigint,
    ghosted_date bigint,
    prop_sheet_path varchar(255),
    prop_sheet_version integer,
    deployment_request_id varchar(255),
    resource_id varchar(255),
    primary key (id)
);;

create table inv_resource_inventory (
    id varchar(255) not null,
    component_id varchar(255),
    date_created bigint,
    ghosted_date bigint,
    deployment_request_id varchar(255),
    resource_id varchar(255),
    status varchar(255),
    version_id varchar(255),
    primary key (id)
);;

create table pl_command_to_resource_role (
    command_id varchar(255) not null,
    resource_role_id varchar(255) not null
);;

create table pl_plugin (
    id varchar(255) not null,
    version bigint default 0 not null,
    description varchar(4000),
    ghosted_date bigint,
    name varchar(255),
    plugin_hash varchar(255),
    plugin_id varchar(255),
    plugin_version bigint,
    release_version varchar(255),
    tag varchar(255),
    primary key (id)
);;

create table pl_plugin_command (
    id varchar(255) not null,
    version bigint default 0 not null,
    description varchar(4000),
    name varchar(255),
    sub_tag varchar(4000),
    type varchar(255),
    plugin_id varchar(255),
    prop_sheet_def_id varchar(255),
    primary key (id)
);;

create table pl_plugin_role (
    plugin_id varchar(255) not null,
    role_id varchar(255) not null
);;

create table pl_source_config_execution (
    id varchar(255) not null,
    acked char(1),
    agent_id varchar(255),
    auth_token varchar(255),
    component_id varchar(255),
    end_time bigint,
    input_properties clob,
    request_time bigint,
    start_time bigint,
    status varchar(255),
    task_info varchar(255),
    sec_user_id varchar(255),
    primary key (id)
);;

create table pl_source_config_plugin (
    id varchar(255) not null,
    version bigint default 0 not null,
    description varchar(4000),
    ghosted_date bigint,
    name varchar(255),
    plugin_hash varchar(255),
    plugin_id varchar(255),
    plugin_version bigint,
    release_version varchar(255),
    comp_prop_sheet_id varchar(255),
    import_prop_sheet_id varchar(255),
    primary key (id)
);;

create table ps_http_prop_info (
    id varchar(255) not null,
    version bigint default 0 not null,
    data_auth_type varchar(255),
    base_path varchar(255),
    data_format varchar(255),
    label_path varchar(255),
    password varchar(255),
    resolve_http_url varchar(255),
    url varchar(255),
    username varchar(255),
    value_path varchar(255),
    prop_def_id varchar(255) not null,
    primary key (id)
);;

create table ps_prop_def (
    id varchar(255) not null,
    version bigint default 0 not null,
    allowed_prop_sheet_def_id varchar(255),
    default_label varchar(4000),
    default_value varchar(4000),
    description varchar(4000),
    hidden char(1),
    label varchar(256),
    long_default_value clob,
    name varchar(256),
    pattern varchar(256),
    placeholder varchar(4000),
    required char(1),
    property_type varchar(255),
    prop_sheet_def_id varchar(255) not null,
    index_order integer not null,
    primary key (id)
);;

create table ps_prop_def_allowed_value (
    id varchar(255) not null,
    version bigint default 0 not null,
    label varchar(256),
    value varchar(4000),
    prop_def_id varchar(255) not null,
    index_order integer not null,
    primary key (id)
);;

create table ps_prop_sheet (
    id varchar(255) not null,
    version bigint default 0 not null,
    name varchar(256),
    prop_sheet_def_handle varchar(255),
    template_handle varchar(255),
    prop_sheet_def_id varchar(255),
    prop_sheet_group_id varchar(255),
    template_prop_sheet_id varchar(255),
    primary key (id)
);;

create table ps_prop_sheet_def (
    id varchar(255) not null,
    version bigint default 0 not null,
    description varchar(255),
    name varchar(255),
    template_handle varchar(255),
    prop_sheet_group_id varchar(255),
    template_prop_sheet_def_id varchar(255),
    primary key (id)
);;

create table ps_prop_sheet_group (
    id varchar(255) not null,
    version bigint default 0 not null,
    primary key (id)
);;

create table ps_prop_sheet_handle (
    id varchar(255) not null,
    version bigint default 0 not null,
    prop_sheet_handle varchar(255),
    prop_sheet_def_id varchar(255),
    primary key (id)
);;

create table ps_prop_value (
    id varchar(255) not null,
    version bigint default 0 not null,
    description varchar(4000),
    label varchar(4000),
    long_label clob,
    long_value clob,
    name varchar(255),
    secure char(1),
    value varchar(4000),
    prop_sheet_id varchar(255),
    primary key (id)
);;

create table rt_app_proc_req_to_version (
    id varchar(255) not null,
    version bigint default 0 not null,
    index_order integer,
    version_id varchar(255),
    app_process_request_id varchar(255),
    primary key (id)
);;

create table rt_app_process_request (
    id varchar(255) not null,
    version bigint default 0 not null,
    result varchar(255),
    submitted_time bigint,
    application_process_id varchar(255),
    application_process_version integer,
    description varchar(255),
    only_changed char(1),
    property_context_id varchar(255),
    trace_id varchar(255),
    user_id varchar(255),
    application_id varchar(255),
    approval_id varchar(255),
    calendar_entry_id varchar(255),
    environment_id varchar(255),
    external_approval_trace_id varchar(255),
    deployment_request_id varchar(255),
    snapshot_id varchar(255),
    primary key (id)
);;

create table rt_command (
    id varchar(255) not null,
    agent_id varchar(255),
    log_streaming_mode boolean,
    outcome varchar(255),
    state varchar(255),
    state_version integer,
    type varchar(255),
    command_data blob,
    primary key (id)
);;

create table rt_comp_process_request (
    id varchar(255) not null,
    version bigint default 0 not null,
    result varchar(255),
    submitted_time bigint,
    component_process_id varchar(255),
    component_process_version integer,
    continuation varchar(255),
    is_draft char(1),
    last_modified bigint,
    property_context_id varchar(255),
    trace_id varchar(255),
    user_id varchar(255),
    application_id varchar(255),
    approval_id varchar(255),
    calendar_entry_id varchar(255),
    environment_id varchar(255),
    external_approval_trace_id varchar(255),
    agent_id varchar(255),
    component_id varchar(255),
    version_id varchar(255),
    parent_request_id varchar(255),
    resource_id varchar(255),
    primary key (id)
);;

create table rt_deletable_trace (
    id varchar(255) not null,
    primary key (id)
);;

create table rt_deployment_request (
    id varchar(255) not null,
    version bigint default 0 not null,
    app_process_request_id varchar(255),
    primary key (id)
);;

create table rt_pipeline (
    id varchar(255) not null,
    version bigint default 0 not null,
    end_time bigint,
    outcome varchar(255),
    start_time bigint,
    status varchar(255),
    exe_count integer,
    user_name varchar(255),
    application_id varchar(255),
    definition_id varchar(255),
    sec_user_id varchar(255),
    primary key (id)
);;

create table rt_pipeline_block (
    id varchar(255) not null,
    version bigint default 0 not null,
    end_time bigint,
    outcome varchar(255),
    start_time bigint,
    status varchar(255),
    env_ref_id varchar(255),
    stage_id varchar(255),
    block_index integer,
    primary key (id)
);;

create table rt_pipeline_env_ref (
    id varchar(255) not null,
    version bigint default 0 not null,
    environment_name varchar(255),
    pipeline_id varchar(255),
    environment_id varchar(255),
    primary key (id)
);;

create table rt_pipeline_proc_ref (
    id varchar(255) not null,
    version bigint default 0 not null,
    process_id varchar(255),
    process_name varchar(255),
    process_version integer,
    pipeline_id varchar(255),
    application_id varchar(255),
    primary key (id)
);;

create table rt_pipeline_process (
    id varchar(255) not null,
    version bigint default 0 not null,
    end_time bigint,
    outcome varchar(255),
    start_time bigint,
    status varchar(255),
    block_id varchar(255),
    proc_ref_id varchar(255),
    request_id varchar(255),
    process_index integer,
    primary key (id)
);;

create table rt_pipeline_snap_ref (
    id varchar(255) not null,
    version bigint default 0 not null,
    snapshot_name varchar(255),
    pipeline_id varchar(255),
    snapshot_id varchar(255),
    primary key (id)
);;

create table rt_pipeline_stage (
    id varchar(255) not null,
    version bigint default 0 not null,
    end_time bigint,
    outcome varchar(255),
    start_time bigint,
    status varchar(255),
    name varchar(255),
    pipeline_id varchar(255),
    stage_index integer,
    primary key (id)
);;

create table rt_pipeline_ver_ref (
    id varchar(255) not null,
    version bigint default 0 not null,
    component_name varchar(255),
    version_name varchar(255),
    pipeline_id varchar(255),
    version_id varchar(255),
    primary key (id)
);;

create table rt_process_request (
    id varchar(255) not null,
    version bigint default 0 not null,
    result varchar(255),
    submitted_time bigint,
    process_path varchar(255),
    process_version integer,
    property_context_id varchar(255),
    trace_id varchar(255),
    user_id varchar(255),
    parent_application_request_id varchar(255),
    parent_component_request_id varchar(255),
    parent_request_id varchar(255),
    resource_id varchar(255),
    primary key (id)
);;

create table rt_property_context (
    id varchar(255) not null,
    version bigint default 0 not null,
    prop_sheet_id varchar(255),
    primary key (id)
);;

create table rt_property_context_group_map (
    id varchar(255) not null,
    version bigint default 0 not null,
    index_order bigint,
    prefix varchar(255),
    prop_sheet_handle varchar(255),
    prop_sheet_id varchar(255),
    property_context_id varchar(255),
    primary key (id)
);;

create table rt_stack_execution_record (
    id varchar(255) not null,
    version bigint default 0 not null,
    continuation varchar(255),
    last_updated bigint,
    resource_data clob,
    result varchar(255),
    stack_id varchar(255),
    app_process_request_id varchar(255),
    provider_id varchar(255),
    primary key (id)
);;

create table rt_unloadable_trace (
    id varchar(255) not null,
    primary key (id)
);;

create table rt_version_selector (
    id varchar(255) not null,
    version bigint default 0 not null,
    value varchar(255),
    component_id varchar(255),
    environment_id varchar(255),
    application_process_request_id varchar(255),
    snapshot_id varchar(255),
    primary key (id)
);;

create table sec_action (
    id varchar(255) not null,
    version bigint default 0 not null,
    cascading char(1),
    category varchar(255),
    description varchar(1024),
    name varchar(255),
    sec_resource_type_id varchar(255),
    primary key (id)
);;

create table sec_auth_nonce (
    id varchar(255) not null,
    expiration bigint,
    primary key (id)
);;

create table sec_auth_token (
    id varchar(255) not null,
    version bigint default 0 not null,
    metadata clob,
    date_created bigint,
    description varchar(1024),
    expiration bigint,
    token varchar(255),
    host varchar(255),
    os_user varchar(255),
    sec_user_id varchar(255),
    primary key (id)
);;

create table sec_auth_token_restriction (
    id varchar(255) not null,
    description varchar(255),
    ghosted_date bigint,
    name varchar(255),
    primary key (id)
);;

create table sec_authentication_realm (
    id varchar(255) not null,
    version bigint default 0 not null,
    allowed_attempts integer,
    description varchar(1024),
    ghosted_date bigint,
    login_module varchar(1024),
    name varchar(255),
    read_only char(1),
    sort_order integer,
    primary key (id)
);;

create table sec_authentication_realm_prop (
    name varchar(1024) not null,
    secure char(1),
    value varchar(255),
    sec_authentication_realm_id varchar(255) not null,
    primary key (name, sec_authentication_realm_id)
);;

create table sec_authn_realm_to_authz_realm (
    sec_authentication_realm_id varchar(255) not null,
    sec_authorization_realm_id varchar(255) not null,
    primary key (sec_authentication_realm_id, sec_authorization_realm_id)
);;

create table sec_authorization_realm (
    id varchar(255) not null,
    version bigint default 0 not null,
    authorization_module varchar(1024),
    description varchar(1024),
    ghosted_date bigint,
    name varchar(255),
    primary key (id)
);;

create table sec_authorization_realm_prop (
    name varchar(1024) not null,
    secure char(1),
    value varchar(255),
    sec_authorization_realm_id varchar(255) not null,
    primary key (name, sec_authorization_realm_id)
);;

create table sec_group (
    id varchar(255) not null,
    version bigint default 0 not null,
    name varchar(255),
    sec_authorization_realm_id varchar(255),
    primary key (id)
);;

create table sec_group_mapper (
    id varchar(255) not null,
    version bigint default 0 not null,
    name varchar(255),
    primary key (id)
);;

create table sec_group_mapping (
    id varchar(255) not null,
    regex varchar(255),
    replacement varchar(255),
    sec_group_mapper_id varchar(255),
    primary key (id)
);;

create table sec_group_role_on_team (
    id varchar(255) not null,
    version bigint default 0 not null,
    sec_group_id varchar(255),
    sec_role_id varchar(255),
    sec_team_space_id varchar(255),
    primary key (id)
);;

create table sec_resource (
    id varchar(255) not null,
    version bigint default 0 not null,
    name varchar(255),
    sec_resource_type_id varchar(255),
    primary key (id)
);;

create table sec_resource_for_team (
    id varchar(255) not null,
    sec_resource_id varchar(255),
    sec_resource_role_id varchar(255),
    sec_team_space_id varchar(255),
    primary key (id)
);;

create table sec_resource_role (
    id varchar(255) not null,
    version bigint default 0 not null,
    description varchar(1024),
    ghosted_date bigint,
    name varchar(255),
    sec_resource_type_id varchar(255),
    primary key (id)
);;

create table sec_resource_type (
    id varchar(255) not null,
    version bigint default 0 not null,
    name varchar(255),
    primary key (id)
);;

create table sec_role (
    id varchar(255) not null,
    version bigint default 0 not null,
    description varchar(1024),
    ghosted_date bigint,
    name varchar(255),
    primary key (id)
);;

create table sec_role_action (
    id varchar(255) not null,
    version bigint default 0 not null,
    sec_action_id varchar(255),
    sec_resource_role_id varchar(255),
    sec_role_id varchar(255),
    primary key (id)
);;

create table sec_team_space (
    id varchar(255) not null,
    description varchar(4000),
    name varchar(255),
    primary key (id)
);;

create table sec_user (
    id varchar(255) not null,
    version bigint default 0 not null,
    actual_name varchar(255),
    email varchar(255),
    failed_attempts integer,
    ghosted_date bigint,
    im_id varchar(255),
    last_ip_address varchar(255),
    is_system char(1),
    last_login_date bigint,
    name varchar(255),
    password varchar(255),
    phone_number varchar(255),
    security_version integer,
    sec_authentication_realm_id varchar(255),
    primary key (id)
);;

create table sec_user_property (
    id varchar(255) not null,
    version bigint default 0 not null,
    name varchar(255),
    value varchar(255),
    sec_user_id varchar(255),
    primary key (id)
);;

create table sec_user_role_on_team (
    id varchar(255) not null,
    version bigint default 0 not null,
    sec_role_id varchar(255),
    sec_team_space_id varchar(255),
    sec_user_id varchar(255),
    primary key (id)
);;

create table sec_user_to_group (
    sec_group_id varchar(255) not null,
    sec_user_id varchar(255) not null,
    primary key (sec_group_id, sec_user_id)
);;

create table sec_verb_to_url (
    id varchar(255) not null,
    url varchar(255),
    verb varchar(255),
    restriction_id varchar(255),
    primary key (id)
);;

create table top_hatimer (
    id varchar(255) not null,
    fired bigint,
    primary key (id)
);;

create table top_server2agent (
    id varchar(255) not null,
    from_server_id varchar(255),
    to_agent_id varchar(255),
    primary key (id)
);;

create table top_server2relay (
    id varchar(255) not null,
    from_server_id varchar(255),
    to_relay_id varchar(255),
    primary key (id)
);;

create table top_server2server (
    id varchar(255) not null,
    from_server_id varchar(255),
    to_server_id varchar(255),
    primary key (id)
);;

create table tsk_approval (
    id varchar(255) not null,
    version bigint default 0 not null,
    date_failed bigint,
    failed char(1),
    failed_comment varchar(4000),
    name varchar(255),
    failed_by_user varchar(255),
    prop_sheet_id varchar(255),
    started_by_user_id varchar(255),
    primary key (id)
);;

create table tsk_approval_to_task (
    approval_id varchar(255) not null,
    task_id varchar(255) not null
);;

create table tsk_promotion (
    id varchar(255) not null,
    version bigint default 0 not null,
    completed_by_user varchar(255),
    date_ended bigint,
    date_requested bigint,
    draft_process_version integer,
    component_process_id varchar(255),
    requested_by_user varchar(255),
    result varchar(255),
    primary key (id)
);;

create table tsk_task (
    classname varchar(31) not null,
    id varchar(255) not null,
    version bigint default 0 not null,
    task_comment varchar(4000),
    comment_prompt varchar(1024),
    comment_required char(1),
    date_ended bigint,
    date_started bigint,
    name varchar(255),
    status varchar(255),
    completed_by_user varchar(255),
    prop_sheet_id varchar(255),
    prop_sheet_def_id varchar(255),
    primary key (id)
);;

create table tsk_task_member_map (
    id varchar(255) not null,
    version bigint default 0 not null,
    sec_group_id varchar(255),
    sec_user_id varchar(255),
    task_id varchar(255),
    primary key (id)
);;

create table tsk_task_resource_role_map (
    id varchar(255) not null,
    version bigint default 0 not null,
    sec_resource_id varchar(255),
    sec_resource_role_id varchar(255),
    sec_role_id varchar(255),
    task_id varchar(255),
    primary key (id)
);;

create table vc_commit (
    id bigint not null,
    commit_comment varchar(1000),
    commit_time bigint,
    commit_user varchar(255),
    primary key (id)
);;

create table vc_commit_lock (
    name varchar(255) not null,
    primary key (name)
);;

create table vc_commit_path_entry (
    id varchar(255) not null,
    path varchar(255),
    entry_type varchar(255),
    commit_id bigint,
    primary key (id)
);;

create table vc_latest_version_entry (
    path varchar(255) not null,
    commit_id bigint,
    deleted char(1),
    directory varchar(255),
    relative_version integer,
    persistent_record_id varchar(255),
    primary key (path)
);;

create table vc_persistent_meta_gen_state (
    id varchar(255) not null,
    metadata_generator varchar(255),
    metadata_generator_version integer,
    newest_scanned_commit bigint,
    scan_end_commit bigint,
    primary key (id)
);;

create table vc_persistent_record (
    id varchar(255) not null,
    compressed_data blob,
    persistent_data clob,
    deleted char(1),
    directory varchar(255),
    path varchar(255),
    relative_version integer,
    commit_id bigint not null,
    primary key (id)
);;

create table vc_persistent_record_metadata (
    id varchar(255) not null,
    metadata_key varchar(255),
    metadata_generator varchar(255),
    metadata_value varchar(255),
    persistent_record_id varchar(255) not null,
    primary key (id)
);;

create table wf_dispatched_task (
    id varchar(255) not null,
    context_id varchar(255),
    dispatched char(1),
    method_name varchar(255),
    method_data blob,
    priority integer,
    workflow_id varchar(255),
    primary key (id)
);;

create table wf_workflow (
    id varchar(255) not null,
    workflow_data blob,
    primary key (id)
);;

create table wf_workflow_metadata (
    workflow_trace_id varchar(255) not null,
    duration_time bigint,
    end_time bigint,
    paused char(1),
    result varchar(255),
    start_time bigint,
    status varchar(255),
    warning_count integer,
    primary key (workflow_trace_id)
);;

create table wf_workflow_trace (
    id varchar(255) not null,
    compress_trace_data blob,
    workflow_trace_data clob,
    format integer,
    primary key (id)
);;
create unique index UK5soikk10m3f1l8il6dbvastf4 on ds_agent (name, ghosted_date);;

create unique index UKf17tw3imr4c0g3wasc5lm87um on ds_agent_pool (name, ghosted_date);;
create unique index UK8adfgy7dld3ajvk1vd71rlger on ds_application (name);;
create unique index UK_ds_java_package_name on ds_java_package (name);;
create unique index UKil67ui0r5dgb11qn3vc64kf2m on ds_cloud_connection (url, username, ghosted_date);;
create unique index UKcp5eddauao28t8tsovbpgwmht on ds_component (name);;
create unique index UK3x9j3wbpvgs3cs4drccr956jd on ds_deployment_trigger (component_id, application_process_id, environment_id);;
create unique index UK6seqbb2ohap3nh0x00bbcslnv on ds_environment (application_id, name);;
create unique index UK2djt0kyf8krd4licd51ydfvd8 on ds_lockable (lock_name);;
create unique index UKq6l5g50v3gem70thwepmu9s14 on ds_notification_scheme (name);;
create unique index UK96fntir5q57xf6bvs3o7yoie1 on ds_pipeline (application_id, name);;
create unique index UK47vn3u07v1rntxh5rvq6idxd5 on ds_process_lock (process_id);;
create unique index UKljw1fjkhf8wd67xqfo211rajo on ds_resource_role (name);;
create unique index UKbwe9hsjrfyvwix98n4nqrurhe on ds_resource_template (name, ghosted_date);;
create unique index UKsxrtmsd6l1yyomemci4v9a8g on ds_snapshot (name, application_id, ghosted_date);;
create unique index UK7mnfjbmx244h98iq26fiooasn on ds_snapshot_status (snapshot_id, status_name);;
create unique index UKlvvjg0fnqubsbakxl01vy7qhk on ds_status (name, status_type);;
create unique index UKmx8fth608dcylltkmp7kj62h6 on ds_tag (object_type, name);;
create unique index UKa3jtrv4h8fj3eby6kghkj6tkn on ds_version (component_id, name);;
create unique index UK3r2k7nwtdg7027c9bfx6k486q on ds_version_status (version_id, status_name);;
create unique index UKok5xixkla7cyqj2y78j02xfvf on ds_webhook_template (name);;
create unique index UKm85yknr42p9n9fr8uuv060dlf on inv_desired_inventory (environment_id, role_id, status);;
create unique index UKbbnoreuo55t0oay8ilfk3ibeb on inv_env_prop_inventory (environment_id, component_id);;
create unique index UKe784gtnx7h4i7swgmf3l52luv on inv_resource_config_inventory (resource_id, prop_sheet_path);;
create unique index UKo4c1gu40p8obknr4bobg19hhb on inv_resource_inventory (resource_id, status);;
create unique index UK72s5fvmoskftglbxachv62kax on pl_plugin (plugin_id, plugin_version);;
create unique index UK8djivt622ean0xd9yjepom6g2 on pl_plugin_command (plugin_id, name);;
create unique index UKn0yli21vkvafo4v7bc6j6tva9 on pl_source_config_plugin (plugin_id, plugin_version);;
create unique index UKqepev64cb773ll2l3xdb3fmg on ps_http_prop_info (prop_def_id);;
create unique index UKegr4co66xpe84ig62dx1370ht on rt_app_proc_req_to_version (app_process_request_id, version_id);;
create unique index UKqm8xno2k7bmpn2ohl3atavt86 on sec_action (name, sec_resource_type_id);;
create unique index UK4oeqs11ssfvqeinh300p714t on sec_auth_token (token);;
create unique index UKlpe848v0apgm5999su9ult8g4 on sec_auth_token_restriction (name);;
create unique index UKguptote973kgkhnbpyut1ny6f on sec_user_property (name, sec_user_id);;
create unique index UKt2o1qari0xvbitvpwabew3d0h on tsk_promotion (component_process_id, date_ended);;

alter table cal_blackout
    add constraint FKa3ln4eu3j0h0u8cjflu7y8s2v
    foreign key (calendar_id)
    references cal_calendar;;

alter table cal_entry_to_calendar
    add constraint FKgl7efdnnmg66p0u48djnxj3kr
    foreign key (calendar_id)
    references cal_calendar;;

alter table cal_entry_to_calendar
    add constraint FKh60dh5dteu708hapl7mnrli1v
    foreign key (entry_id)
    references cal_entry;;

alter table cal_recurring_entry_to_cal
    add constraint FKhit7k6qexd099wl3lgqsj91ns
    foreign key (recurring_entry_id)
    references cal_recurring_entry;;

alter table cal_recurring_entry_to_cal
    add constraint FK1ghu7gm1u7ldxhll31n9ctcgf
    foreign key (calendar_id)
    references cal_calendar;;

alter table ds_agent
    add constraint FKch7gyo36e9mvfm2d3mfitb9nj
    foreign key (agn_prop_sheet_id)
    references ps_prop_sheet;;

alter table ds_agent
    add constraint FK2i5uargxlfoamknwanb7k347t
    foreign key (agn_conf_temp_id)
    references ds_agn_conf_temp;;

alter table ds_agent_add_pin_task
    add constraint FKsi5vjvsyojbfi8toe32ubhsq5
    foreign key (id)
    references ds_agent_maint_task;;

alter table ds_agent_crypto_settings
    add constraint FK7pf1dyhb0d1p40gcf3m5736uh
    foreign key (id)
    references ds_agent;;

alter table ds_agent_inst_java_task
    add constraint FKktaekmrwrelphh77bh9k53l7x
    foreign key (id)
    references ds_agent_maint_task;;

alter table ds_agent_java
    add constraint FKcms3rn8903wmlag4xhu740uq6
    foreign key (metadata_id)
    references ds_agent_metadata;;

alter table ds_agent_maint_task
    add constraint FKqxoln8wuht2stls8fddjfmy6j
    foreign key (agent_id)
    references ds_agent;;

alter table ds_agent_metadata
    add constraint FKeaskhdu7scws0f8w2yog97rro
    foreign key (id)
    references ds_agent;;

alter table ds_agent_relay_url
    add constraint FKoufumfgc4eec28v1qk1f9g2k6
    foreign key (metadata_id)
    references ds_agent_metadata;;

alter table ds_agent_remove_pin_task
    add constraint FKfopnu47gvvjdl5o42qbr7oh4u
    foreign key (id)
    references ds_agent_maint_task;;

alter table ds_agent_server_pin
    add constraint FKb031hbm57sy3s9u5lxpdg5vi4
    foreign key (metadata_id)
    references ds_agent_metadata;;

alter table ds_agent_server_url
    add constraint FKem38r99xl7wpwj2wbgtldf2y3
    foreign key (metadata_id)
    references ds_agent_metadata;;

alter table ds_agent_set_java_task
    add constraint FK4avyyn5gkngyggb4hee2plw6n
    foreign key (id)
    references ds_agent_maint_task;;

alter table ds_agent_test_result
    add constraint FK26ci7ke1ymlvi7srp4ht52cv7
    foreign key (id)
    references ds_agent;;

alter table ds_agent_to_pool
    add constraint FKgevmy0q50w4v5v69sp623uovc
    foreign key (agent_id)
    references ds_agent;;

alter table ds_agent_to_pool
    add constraint FK4sislu4n0nho4pp58hj0plros
    foreign key (pool_id)
    references ds_agent_pool;;

alter table ds_agent_to_tag
    add constraint FKndrf27yff1xx11vxoor1ep5d9
    foreign key (tag_id)
    references ds_tag;;

alter table ds_agent_to_tag
    add constraint FKaygqdeao4heocspkj2cd133sc
    foreign key (agent_id)
    references ds_agent;;

alter table ds_agent_uinst_java_task
    add constraint FK6dwec5xwdgotcsqq7ybmy2p3b
    foreign key (id)
    references ds_agent_maint_task;;

alter table ds_agn_conf_temp_relay_url
    add constraint FK5pya1oofn4hfgekvl41n1ou8f
    foreign key (conf_temp_id)
    references ds_agn_conf_temp;;

alter table ds_agn_conf_temp_server_url
    add constraint FKiaymiymhhc4akufw0w44iw4bo
    foreign key (conf_temp_id)
    references ds_agn_conf_temp;;

alter table ds_app_webhook
    add constraint FK3c0o8g283w8qyy4kioc3oldxb
    foreign key (webhook_template_id)
    references ds_webhook_template;;

alter table ds_app_webhook
    add constraint FKtko0lawxauljlpsole9ep1yyf
    foreign key (application_id)
    references ds_application;;

alter table ds_app_webhook_to_env
    add constraint FKrx5are8fpy1sfy10eiaywxwp7
    foreign key (environment_id)
    references ds_environment;;

alter table ds_app_webhook_to_env
    add constraint FK8l8y55vr3voh8tabe7aswon7y
    foreign key (webhook_id)
    references ds_app_webhook;;

alter table ds_application
    add constraint FKh4q7elb0fxbxnhuquebse4qfl
    foreign key (calendar_id)
    references cal_calendar;;

alter table ds_application
    add constraint FKgh3swn6wy9ic9asx3yjmiovvy
    foreign key (notification_scheme_id)
    references ds_notification_scheme;;

alter table ds_application
    add constraint FKddt47t6ka2nau742shmy9pfvd
    foreign key (created_by_user)
    references sec_user;;

alter table ds_application_to_component
    add constraint FKkeoxmxrcgntr0352y3ucwggjp
    foreign key (application_id)
    references ds_application;;

alter table ds_application_to_component
    add constraint FKov9xr2oa9cskjxd9qx8cbuicq
    foreign key (component_id)
    references ds_component;;

alter table ds_application_to_tag
    add constraint FK960q4n6eqddi4881plualx9vm
    foreign key (tag_id)
    references ds_tag;;

alter table ds_application_to_tag
    add constraint FK24xpf8v06968bqq12npdrry5k
    foreign key (application_id)
    references ds_application;;

alter table ds_audit_entry
    add constraint FKgdi1msq6er81nhqenkk3rf148
    foreign key (user_id)
    references sec_user;;

alter table ds_cloud_connection
    add constraint FK5qmwtmaocs2sjvu4vdsxgvm1g
    foreign key (prop_sheet_id)
    references ps_prop_sheet;;

alter table ds_cloud_connection
    add constraint FK7yn0ih6h15xgasusq54qpe4yy
    foreign key (prop_sheet_def_id)
    references ps_prop_sheet_def;;

alter table ds_component
    add constraint FK2lk5otogp4wdul6ooxlkrakps
    foreign key (calendar_id)
    references cal_calendar;;

alter table ds_component
    add constraint FKgoqd8e355renc7e2tds3o26ym
    foreign key (resource_role_id)
    references ds_resource_role;;

alter table ds_component
    add constraint FKc2d7sxt72d1jb4wg21gq3p4oy
    foreign key (created_by_user)
    references sec_user;;

alter table ds_component_to_tag
    add constraint FK7vlg4pjj691o8qf4ykoi6mvde
    foreign key (tag_id)
    references ds_tag;;

alter table ds_component_to_tag
    add constraint FKlh2pvcs5yd1hy93av56nx6t7d
    foreign key (component_id)
    references ds_component;;

alter table ds_cspointer
    add constraint FKft7ogt0t0g7s4h20i2k35b3nw
    foreign key (version_id)
    references ds_java_package;;

alter table ds_deployment_trigger
    add constraint FKl1qo1kwh9c918yxvy01qubw43
    foreign key (component_id)
    references ds_component;;

alter table ds_deployment_trigger
    add constraint FKnc6b9tho94r35568e6j3ooa9m
    foreign key (environment_id)
    references ds_environment;;

alter table ds_deployment_trigger
    add constraint FK9kvoa7y0vlq6yd3crbvqnag89
    foreign key (user_id)
    references sec_user;;

alter table ds_discovery_execution
    add constraint FKljg3fma6d0s3yojt9ogejby8e
    foreign key (agent_id)
    references ds_agent;;

alter table ds_discovery_execution
    add constraint FKtd4vjvhn6ms2l4llr6fnvpa5x
    foreign key (command_id)
    references pl_plugin_command;;

alter table ds_discovery_execution
    add constraint FKt7e10y2bs9bp72gwwet0j3pox
    foreign key (resource_id)
    references ds_resource;;

alter table ds_environment
    add constraint FKb5gaaappl0ta84539jaxek5h1
    foreign key (application_id)
    references ds_application;;

alter table ds_environment
    add constraint FKnb5tuct4ia84tfv88ch7uyx7
    foreign key (calendar_id)
    references cal_calendar;;

alter table ds_environment
    add constraint FKanuq4r0bclwi1x310682qkesv
    foreign key (approval_agent)
    references ds_agent;;

alter table ds_environment
    add constraint FK6r7n1u8stnsd33dp70unfwms4
    foreign key (approval_agent_pool)
    references ds_agent_pool;;

alter table ds_environment
    add constraint FKau2vjt4e106sglvnc53hsgaw8
    foreign key (gate_id)
    references ds_environment_gate;;

alter table ds_environment
    add constraint FKcc0xl69srbql72c77pj8656w9
    foreign key (resource_template_id)
    references ds_resource_template;;

alter table ds_environment_draft_usage
    add constraint FK689bewfus6gv06htjfbcpgl94
    foreign key (component_id)
    references ds_component;;

alter table ds_environment_draft_usage
    add constraint FK91wcjqde8wfqosgkx0ih5gd9l
    foreign key (environment_id)
    references ds_environment;;

alter table ds_environment_to_resource
    add constraint FK6sbq5pf34wfk46t2vhq6og3o4
    foreign key (environment_id)
    references ds_environment;;

alter table ds_environment_to_resource
    add constraint FK8ipwybs6hroxyftq9yvln8xag
    foreign key (resource_id)
    references ds_resource;;

alter table ds_ext_environment
    add constraint FKmxvp2qpqu3cjqpghpcr302p5b
    foreign key (environment_id)
    references ds_environment;;

alter table ds_ext_environment
    add constraint FK7iu648gdgmmbx61kmsdi2xwgu
    foreign key (integration_provider_id)
    references ds_integration_provider;;

alter table ds_ext_environment
    add constraint FK1m2p87tlcfkboqd5wng9gm7wb
    foreign key (prop_sheet_id)
    references ps_prop_sheet;;

alter table ds_integration_provider
    add constraint FK21jjhk099i59vnip1r5kje9yd
    foreign key (prop_sheet_id)
    references ps_prop_sheet;;

alter table ds_lock
    add constraint FKk4soka23yyohjbyx1pm710vh0
    foreign key (lockable)
    references ds_lockable;;

alter table ds_logger
    add constraint FKm9dtm67ya7vopdblw9di1taow
    foreign key (log_id)
    references ds_log;;

alter table ds_notification_entry
    add constraint FKe4scobdramng7j3wy1wwpe8jh
    foreign key (notification_scheme_id)
    references ds_notification_scheme;;

alter table ds_pipeline
    add constraint FKh9vbxcssydf9be6u4lnhaul9s
    foreign key (application_id)
    references ds_application;;

alter table ds_pipeline_block
    add constraint FKf6jc5pog2l85asl4k9lw5s3mu
    foreign key (stage_id)
    references ds_pipeline_stage;;

alter table ds_pipeline_process
    add constraint FKbtqqytgrantn287967i8cc6is
    foreign key (block_id)
    references ds_pipeline_block;;

alter table ds_pipeline_stage
    add constraint FK4mdl3pa50hbfgugr3h1bmsxvm
    foreign key (pipeline_id)
    references ds_pipeline;;

alter table ds_plugin_usage_metadata
    add constraint FKji0hinjsxmqlabpryti7mq7iw
    foreign key (persistent_record_id)
    references vc_persistent_record;;

alter table ds_plugin_usage_metadata
    add constraint FKr8cmis48lkis9qim8g151l6v4
    foreign key (command_id)
    references pl_plugin_command;;

alter table ds_plugin_usage_metadata
    add constraint FK361cw0fd00n75sdje1v9s3xh4
    foreign key (component_id)
    references ds_component;;

alter table ds_pref_java_package
    add constraint FKd8o7ypdx79kk0m5u4aerl2djy
    foreign key (id)
    references ds_java_package;;

alter table ds_process_lock
    add constraint FKb1o9lkqvpm12oawwd8lmb0j42
    foreign key (user_id)
    references sec_user;;

alter table ds_process_webhook
    add constraint FK8mdmek48cxo1hlr0hpx3camwj
    foreign key (webhook_template_id)
    references ds_webhook_template;;

alter table ds_request_audit_entry
    add constraint FKc767oe0xnc26peo5nr5blvos4
    foreign key (user_id)
    references sec_user;;

alter table ds_res_role_allowed_parent
    add constraint FKp78ilk4mdtgho4cbvf9uwoqop
    foreign key (allowed_parent_id)
    references ds_resource_role;;

alter table ds_res_role_allowed_parent
    add constraint FKk39tieg5674a3t7j6lr12rxkj
    foreign key (resource_role_id)
    references ds_resource_role;;

alter table ds_res_role_default_child
    add constraint FKs4y4uj4dqk2s3jvtvxgq9oo9y
    foreign key (resource_role_id)
    references ds_resource_role;;

alter table ds_resource
    add constraint FK3ut2pjnhx3jrkkj6wf07stp3m
    foreign key (agent_id)
    references ds_agent;;

alter table ds_resource
    add constraint FK4o6xvgrrxedv0wprf5p0rcqh0
    foreign key (agent_pool_id)
    references ds_agent_pool;;

alter table ds_resource
    add constraint FKdk7mrqxdyccgwfo17ordki5x3
    foreign key (component_tag_id)
    references ds_tag;;

alter table ds_resource
    add constraint FKoext02i93tu0nh6koi7v6cyqs
    foreign key (parent_id)
    references ds_resource;;

alter table ds_resource
    add constraint FKa2l0w4y7dach4fanxyf20gix2
    foreign key (resource_template_id)
    references ds_resource_template;;

alter table ds_resource
    add constraint FKrcod603eygxwmu1vffyvqu4qw
    foreign key (role_id)
    references ds_resource_role;;

alter table ds_resource_bin_metadata
    add constraint FK20jajdddr6s01rrcpmxio6ngo
    foreign key (binned_user)
    references sec_user;;

alter table ds_resource_bin_metadata
    add constraint FKr8by326iaok7a30ya4428vxk2
    foreign key (id)
    references ds_resource;;

alter table ds_resource_role
    add constraint FKiiq0r5vbkngrof8mmoqs21pld
    foreign key (prop_sheet_def_id)
    references ps_prop_sheet_def;;

alter table ds_resource_template
    add constraint FKbg29tjwd6ufvo0es3u16mloyg
    foreign key (application_id)
    references ds_application;;

alter table ds_resource_template
    add constraint FK2wljdo5nr26vv1chtwx6ijr66
    foreign key (parent_id)
    references ds_resource_template;;

alter table ds_resource_template
    add constraint FK6lpet08ee2bkqytpkpvncac3r
    foreign key (prop_sheet_id)
    references ps_prop_sheet;;

alter table ds_resource_template
    add constraint FK8k4asysec3d1tc73mli09ajqk
    foreign key (prop_sheet_def_id)
    references ps_prop_sheet_def;;

alter table ds_resource_to_tag
    add constraint FKrurtbe89rpbjtsnmqqygt7owh
    foreign key (tag_id)
    references ds_tag;;

alter table ds_resource_to_tag
    add constraint FKhsjt4t1stonmltinmcnt8ygkq
    foreign key (resource_id)
    references ds_resource;;

alter table ds_server_ks_import_task
    add constraint FK5v705gslkc0b8l0awwgvs86vp
    foreign key (request_user_id)
    references sec_user;;

alter table ds_snapshot
    add constraint FKk2tglryetl8vo44x1yghyyxuu
    foreign key (application_id)
    references ds_application;;

alter table ds_snapshot
    add constraint FK4cyyasguyrm0evg5i3fkgfdta
    foreign key (calendar_id)
    references cal_calendar;;

alter table ds_snapshot
    add constraint FKe6n30ookwtw9vyvy0rx0c3osj
    foreign key (prop_sheet_id)
    references ps_prop_sheet;;

alter table ds_snapshot
    add constraint FKg27arex07axggkl71q3vtiq7d
    foreign key (created_by_user)
    references sec_user;;

alter table ds_snapshot_config_version
    add constraint FKh3hfeiqlmqw0bbouah8ot8nv8
    foreign key (snapshot_id)
    references ds_snapshot;;

alter table ds_snapshot_status
    add constraint FK8caxfoqq2ep9wvomi1oiai6y3
    foreign key (snapshot_id)
    references ds_snapshot;;

alter table ds_snapshot_to_version
    add constraint FK20lg81v8chhsn7g3yb4e0wf46
    foreign key (version_id)
    references ds_version;;

alter table ds_snapshot_to_version
    add constraint FKj8d10e2h2og5blyruyirpnyye
    foreign key (snapshot_id)
    references ds_snapshot;;

alter table ds_snapshot_version_change
    add constraint FKs44g34eq22eog9770in3e38bv
    foreign key (component_id)
    references ds_component;;

alter table ds_snapshot_version_change
    add constraint FKcjciwoalu0a4tx20idkw6c5gp
    foreign key (snapshot_id)
    references ds_snapshot;;

alter table ds_snapshot_version_change
    add constraint FKi3bv2yqboxagk5e3i8gp81mun
    foreign key (created_by_user)
    references sec_user;;

alter table ds_vault_approle
    add constraint FKoa3nfjnrofwu707p35s4tmwmx
    foreign key (secret_store_id)
    references ds_vault_secret_store;;

alter table ds_vault_secret_store
    add constraint FKqga1jmlj2oj8sfbe42je9kirc
    foreign key (id)
    references ds_secret_store;;

alter table ds_version
    add constraint FKgpmepy9a0uasccerbu6offyu6
    foreign key (component_id)
    references ds_component;;

alter table ds_version
    add constraint FKf624yqlhkgjqf4vlf46ha3po1
    foreign key (created_by_user)
    references sec_user;;

alter table ds_version_status
    add constraint FKcw96q04egod9n81277kisiuop
    foreign key (version_id)
    references ds_version;;

alter table ds_z_inventory
    add constraint FK212w7g0tlgyttj7qf102cm3c8
    foreign key (application_id)
    references ds_application;;

alter table ds_z_inventory
    add constraint FKgkcdi1wgfyfb4ldng4kvywebe
    foreign key (component_id)
    references ds_component;;

alter table ds_z_inventory
    add constraint FKe74mwx34euk39vxpc04gvx9x7
    foreign key (version_id)
    references ds_version;;

alter table ds_z_inventory
    add constraint FKgb69qmi89wbsq3s19ql1cnioo
    foreign key (environment_id)
    references ds_environment;;

alter table pl_command_to_resource_role
    add constraint FK90uk4gmh9ila5naan472ln59
    foreign key (resource_role_id)
    references ds_resource_role;;

alter table pl_command_to_resource_role
    add constraint FKexyuvdqhstspws89lrq8vcow0
    foreign key (command_id)
    references pl_plugin_command;;

alter table pl_plugin_command
    add constraint FKbd5uu9dnvjcuvfmrik9mhte2y
    foreign key (plugin_id)
    references pl_plugin;;

alter table pl_plugin_command
    add constraint FK9dx2wj429n00xwhchuy31mmnp
    foreign key (prop_sheet_def_id)
    references ps_prop_sheet_def;;

alter table pl_plugin_role
    add constraint FK56a074uv2elhcwmup4qupesmp
    foreign key (role_id)
    references ds_resource_role;;

alter table pl_plugin_role
    add constraint FK118j57cewjpwkx6pyf50sq4mh
    foreign key (plugin_id)
    references pl_plugin;;

alter table pl_source_config_execution
    add constraint FKderimomdamymb8h2ffdrrkgje
    foreign key (sec_user_id)
    references sec_user;;

alter table pl_source_config_plugin
    add constraint FKt6ujs3b54eanudvp3wx0muqfp
    foreign key (comp_prop_sheet_id)
    references ps_prop_sheet_def;;

alter table pl_source_config_plugin
    add constraint FKido2f9qt7bu9wigbw7uanqwpy
    foreign key (import_prop_sheet_id)
    references ps_prop_sheet_def;;

alter table ps_http_prop_info
    add constraint FKmadfab9hqkscught1l4017pfb
    foreign key (prop_def_id)
    references ps_prop_def;;

alter table ps_prop_def
    add constraint FK7f8l5s6c2bsvwr4jmxai3tvrg
    foreign key (prop_sheet_def_id)
    references ps_prop_sheet_def;;

alter table ps_prop_def_allowed_value
    add constraint FKotkwru0nwxwac0ecn3yys0qwg
    foreign key (prop_def_id)
    references ps_prop_def;;

alter table ps_prop_sheet
    add constraint FKegtmefx8vhyrtmapiolq1t1b9
    foreign key (prop_sheet_def_id)
    references ps_prop_sheet_def;;

alter table ps_prop_sheet
    add constraint FK4v2nwk6757i7cqjgmc5rp1qbi
    foreign key (prop_sheet_group_id)
    references ps_prop_sheet_group;;

alter table ps_prop_sheet
    add constraint FKs50idggmo98xhandji9swo2iy
    foreign key (template_prop_sheet_id)
    references ps_prop_sheet;;

alter table ps_prop_sheet_def
    add constraint FK1p2xuv2m405ttfpdsu7lcwl9g
    foreign key (prop_sheet_group_id)
    references ps_prop_sheet_group;;

alter table ps_prop_sheet_def
    add constraint FKr7uabr1jkkpt0dvn1a1oe6dxt
    foreign key (template_prop_sheet_def_id)
    references ps_prop_sheet_def;;

alter table ps_prop_sheet_handle
    add constraint FK5dnadh0o6f1b5bfwxvp2td3wo
    foreign key (prop_sheet_def_id)
    references ps_prop_sheet_def;;

alter table ps_prop_value
    add constraint FKr1pkqlneveik4xuattrbnsyl
    foreign key (prop_sheet_id)
    references ps_prop_sheet;;

alter table rt_app_proc_req_to_version
    add constraint FKhrlci9tlbi4taa415ja1etxmv
    foreign key (version_id)
    references ds_version;;

alter table rt_app_proc_req_to_version
    add constraint FK893qlmrhisuh90drs1a3uvp8s
    foreign key (app_process_request_id)
    references rt_app_process_request;;

alter table rt_app_process_request
    add constraint FKp8v06367yup7gln61nsgegcow
    foreign key (property_context_id)
    references rt_property_context;;

alter table rt_app_process_request
    add constraint FKl1cjygcok0fe9dvcnverne04r
    foreign key (user_id)
    references sec_user;;

alter table rt_app_process_request
    add constraint FKr9qgnbhhev95re61m9bnh7fu8
    foreign key (application_id)
    references ds_application;;

alter table rt_app_process_request
    add constraint FKqa8kvxqnkcgswc3vwdhkt3xbl
    foreign key (approval_id)
    references tsk_approval;;

alter table rt_app_process_request
    add constraint FKhgupkq2r0wk9enaveqq6g1jme
    foreign key (calendar_entry_id)
    references cal_entry;;

alter table rt_app_process_request
    add constraint FKsmihjq1vewfiw8l5m6tpaoigt
    foreign key (environment_id)
    references ds_environment;;

alter table rt_app_process_request
    add constraint FK50xchvpn5tjx15tqj4ijq9vw5
    foreign key (deployment_request_id)
    references rt_deployment_request;;

alter table rt_app_process_request
    add constraint FKqd534i21w6twt4rnkgev75jon
    foreign key (snapshot_id)
    references ds_snapshot;;

alter table rt_comp_process_request
    add constraint FKcv5ta2k2jj1uvrnw6ydrm3dsj
    foreign key (property_context_id)
    references rt_property_context;;

alter table rt_comp_process_request
    add constraint FKb124ye4rqv8lbc44i5apstvss
    foreign key (user_id)
    references sec_user;;

alter table rt_comp_process_request
    add constraint FKhuf3skkby1gooybqw5ugimm4b
    foreign key (application_id)
    references ds_application;;

alter table rt_comp_process_request
    add constraint FKc33hvjmajh79lpga13f4te8e5
    foreign key (approval_id)
    references tsk_approval;;

alter table rt_comp_process_request
    add constraint FKxrn875mf1cnxks4ihq08t2pc
    foreign key (calendar_entry_id)
    references cal_entry;;

alter table rt_comp_process_request
    add constraint FKb86695yn4d7ke8rwk5dmqkf1k
    foreign key (environment_id)
    references ds_environment;;

alter table rt_comp_process_request
    add constraint FK78a8lwmn5usnxmjrrflpxl83b
    foreign key (agent_id)
    references ds_agent;;

alter table rt_comp_process_request
    add constraint FKbvmvnccdu2x34cjk1hqcvgqy0
    foreign key (component_id)
    references ds_component;;

alter table rt_comp_process_request
    add constraint FKl677n8jcjyekmfe7alphuu4ra
    foreign key (version_id)
    references ds_version;;

alter table rt_comp_process_request
    add constraint FKpq7q6ucnfsg7li05gfqiwmply
    foreign key (parent_request_id)
    references rt_app_process_request;;

alter table rt_comp_process_request
    add constraint FK7oav262xn914wlrp2t5dv5r7p
    foreign key (resource_id)
    references ds_resource;;

alter table rt_pipeline
    add constraint FKib4w24dy8x1bhimqrduniwk2r
    foreign key (application_id)
    references ds_application;;

alter table rt_pipeline
    add constraint FKspisie5lwr96b9cpbtuusltxs
    foreign key (definition_id)
    references ds_pipeline;;

alter table rt_pipeline
    add constraint FKrsrpbs3b5okt3bvouejwrthkr
    foreign key (sec_user_id)
    references sec_user;;

alter table rt_pipeline_block
    add constraint FKqd4d3b382r60uj7pm3e6h1q2s
    foreign key (env_ref_id)
    references rt_pipeline_env_ref;;

alter table rt_pipeline_block
    add constraint FKpma4ciwub96ei93i02jsx5jj4
    foreign key (stage_id)
    references rt_pipeline_stage;;

alter table rt_pipeline_env_ref
    add constraint FKlbrk63vlshvyr1m1oovtywme1
    foreign key (pipeline_id)
    references rt_pipeline;;

alter table rt_pipeline_env_ref
    add constraint FKqm3quhr4jfi2d5l2hok4twr4e
    foreign key (environment_id)
    references ds_environment;;

alter table rt_pipeline_proc_ref
    add constraint FKs6x8w49njbmsqaq6m6xmqnboq
    foreign key (pipeline_id)
    references rt_pipeline;;

alter table rt_pipeline_proc_ref
    add constraint FKo7mpob2haf0u2nvc4g8pye81a
    foreign key (application_id)
    references ds_application;;

alter table rt_pipeline_process
    add constraint FKnef5ce560fycc2ubisyj6on5m
    foreign key (block_id)
    references rt_pipeline_block;;

alter table rt_pipeline_process
    add constraint FKchcu3stw1puk25ana2nns4hk5
    foreign key (proc_ref_id)
    references rt_pipeline_proc_ref;;

alter table rt_pipeline_process
    add constraint FKk2r8rg4796tmm5s05jga1u1of
    foreign key (request_id)
    references rt_deployment_request;;

alter table rt_pipeline_snap_ref
    add constraint FKoak6akw09utcs4ysq0snsguei
    foreign key (pipeline_id)
    references rt_pipeline;;

alter table rt_pipeline_snap_ref
    add constraint FKear0n532u62tmivhk2xjig925
    foreign key (snapshot_id)
    references ds_snapshot;;

alter table rt_pipeline_stage
    add constraint FKpvjnedlbmgfaynpdypj8x5dqm
    foreign key (pipeline_id)
    references rt_pipeline;;

alter table rt_pipeline_ver_ref
    add constraint FKp16btuxrmb4nwrmnqdyuueyls
    foreign key (pipeline_id)
    references rt_pipeline;;

alter table rt_pipeline_ver_ref
    add constraint FKo0u2r8cy5kwp0fhg6pc3wj4dd
    foreign key (version_id)
    references ds_version;;

alter table rt_process_request
    add constraint FKn6b90oixgt8kxnpl9clsubfh1
    foreign key (property_context_id)
    references rt_property_context;;

alter table rt_process_request
    add constraint FKleg7h7f9qv81b4o41861r40h8
    foreign key (user_id)
    references sec_user;;

alter table rt_process_request
    add constraint FKnotnsrxbqpa7sa181hvostw09
    foreign key (parent_application_request_id)
    references rt_app_process_request;;

alter table rt_process_request
    add constraint FKoxsvddahtde6d7tuqt2t9mp3
    foreign key (parent_component_request_id)
    references rt_comp_process_request;;

alter table rt_process_request
    add constraint FKrwutbje6vv520q6tf8wmtkrw0
    foreign key (parent_request_id)
    references rt_process_request;;

alter table rt_process_request
    add constraint FK2g4cyobjr8u6oo1jpos67253x
    foreign key (resource_id)
    references ds_resource;;

alter table rt_property_context_group_map
    add constraint FKt4obvla1lfdw6juxv67mp2rwi
    foreign key (property_context_id)
    references rt_property_context;;

alter table rt_stack_execution_record
    add constraint FK5a373yw3jjhq8isrrrw1uqbaj
    foreign key (app_process_request_id)
    references rt_app_process_request;;

alter table rt_stack_execution_record
    add constraint FK2xl3n18alya6j3s3jvw4rrqw8
    foreign key (provider_id)
    references ds_integration_provider;;

alter table rt_version_selector
    add constraint FKrrb3re77e0ac3y2veaful1q74
    foreign key (component_id)
    references ds_component;;

alter table rt_version_selector
    add constraint FKb9wcke5y3ar0odudspf9w53kq
    foreign key (environment_id)
    references ds_environment;;

alter table rt_version_selector
    add constraint FKjrc6fhp1kw4lg4djb7i4sv3bp
    foreign key (application_process_request_id)
    references rt_app_process_request;;

alter table rt_version_selector
    add constraint FKsa0c9bx1hh38qsos3f785vc86
    foreign key (snapshot_id)
    references ds_snapshot;;

alter table sec_action
    add constraint FKntie682nnkwlrmr7xyo70af7
    foreign key (sec_resource_type_id)
    references sec_resource_type;;

alter table sec_auth_token
    add constraint FK25b9k5gycniayvajkbahfp6v4
    foreign key (sec_user_id)
    references sec_user;;

alter table sec_authentication_realm_prop
    add constraint FKaht6n32bdid0l6tn5eiimcdqv
    foreign key (sec_authentication_realm_id)
    references sec_authentication_realm;;

alter table sec_authn_realm_to_authz_realm
    add constraint FKfv486nkehjdocq3ondrm9sqq1
    foreign key (sec_authorization_realm_id)
    references sec_authorization_realm;;

alter table sec_authn_realm_to_authz_realm
    add constraint FKesxqrxdpj7t381wimidn2f053
    foreign key (sec_authentication_realm_id)
    references sec_authentication_realm;;

alter table sec_authorization_realm_prop
    add constraint FK859cuxxkr32f03yo2gyam63oy
    foreign key (sec_authorization_realm_id)
    references sec_authorization_realm;;

alter table sec_group
    add constraint FK8y0oy00lsckvgsxmd0xa2c3my
    foreign key (sec_authorization_realm_id)
    references sec_authorization_realm;;

alter table sec_group_mapping
    add constraint FKrb75f54j52nn64j3q4kk7h9y8
    foreign key (sec_group_mapper_id)
    references sec_group_mapper
    on delete cascade;;

alter table sec_group_role_on_team
    add constraint FKbjpmgp823vq8k35d7hvp012gp
    foreign key (sec_group_id)
    references sec_group;;

alter table sec_group_role_on_team
    add constraint FK39h89s8m1kd7vdr6udb2ndiil
    foreign key (sec_role_id)
    references sec_role;;

alter table sec_group_role_on_team
    add constraint FK5ofqqye61ghgbgno3quef06rj
    foreign key (sec_team_space_id)
    references sec_team_space;;

alter table sec_resource
    add constraint FK4obu6k9xidxxnycn943g8qfjg
    foreign key (sec_resource_type_id)
    references sec_resource_type;;

alter table sec_resource_for_team
    add constraint FK40p4l0tgr7tb9i4y2a3r121kv
    foreign key (sec_resource_id)
    references sec_resource;;

alter table sec_resource_for_team
    add constraint FKgco1xnl2v0haev6wr6p0mnb67
    foreign key (sec_resource_role_id)
    references sec_resource_role;;

alter table sec_resource_for_team
    add constraint FKi3cqjvopitxkvu5utndafygav
    foreign key (sec_team_space_id)
    references sec_team_space;;

alter table sec_resource_role
    add constraint FK4ccw6wajqfcvb6xfj96cay4xf
    foreign key (sec_resource_type_id)
    references sec_resource_type;;

alter table sec_role_action
    add constraint FK3gii9ld3fj1p1rrtiw5w0jac4
    foreign key (sec_action_id)
    references sec_action;;

alter table sec_role_action
    add constraint FKcvwvkql8relplosl3es4ytrio
    foreign key (sec_resource_role_id)
    references sec_resource_role;;

alter table sec_role_action
    add constraint FKqgnhibxaqa6deoy3jxlbopjy7
    foreign key (sec_role_id)
    references sec_role;;

alter table sec_user
    add constraint FK1rsyg2e09dqd2yj78ct7oh3b0
    foreign key (sec_authentication_realm_id)
    references sec_authentication_realm;;

alter table sec_user_property
    add constraint FKrsvkqp052n3qp5yr91ert8iu6
    foreign key (sec_user_id)
    references sec_user;;

alter table sec_user_role_on_team
    add constraint FKtevyb6ox7kqfawtt26qk5sjnq
    foreign key (sec_role_id)
    references sec_role;;

alter table sec_user_role_on_team
    add constraint FKdrsut2o9aa0u7x9xvwuya9cgn
    foreign key (sec_team_space_id)
    references sec_team_space;;

alter table sec_user_role_on_team
    add constraint FKv4huy744gdkxy9utvv2gd88f
    foreign key (sec_user_id)
    references sec_user;;

alter table sec_user_to_group
    add constraint FKlx45w7ll4mtuqjmyava5jlb2o
    foreign key (sec_user_id)
    references sec_user;;

alter table sec_user_to_group
    add constraint FKea1tbu1xsjcxn5r4aj58raryq
    foreign key (sec_group_id)
    references sec_group;;

alter table sec_verb_to_url
    add constraint FK8gnmfcr41oywu7e0y38q69bij
    foreign key (restriction_id)
    references sec_auth_token_restriction;;

alter table tsk_approval
    add constraint FKs61v3e9n8uq9qbvggoxqd7po0
    foreign key (failed_by_user)
    references sec_user;;

alter table tsk_approval
    add constraint FKok5ubi2v5e06u43bqq4q0jr6y
    foreign key (prop_sheet_id)
    references ps_prop_sheet;;

alter table tsk_approval
    add constraint FKl5e5no2sdpvy58gy79q46h0rk
    foreign key (started_by_user_id)
    references sec_user;;

alter table tsk_approval_to_task
    add constraint FKjo5c4fmql23kkywich7a8qttq
    foreign key (task_id)
    references tsk_task;;

alter table tsk_approval_to_task
    add constraint FKtb5nof0xp9gshkah4anh5octl
    foreign key (approval_id)
    references tsk_approval;;

alter table tsk_task
    add constraint FKmrbjv42c163jcd0yc0rallde5
    foreign key (prop_sheet_id)
    references ps_prop_sheet;;

alter table tsk_task
    add constraint FKpjlkch4oj9sp2opgvvrsbxkyy
    foreign key (prop_sheet_def_id)
    references ps_prop_sheet_def;;

alter table tsk_task_member_map
    add constraint FK13b7xm5sl7bw9d4n97hf0i2hw
    foreign key (task_id)
    references tsk_task;;

alter table tsk_task_resource_role_map
    add constraint FKk8qnxurohqetmiu7ek34yr9lx
    foreign key (task_id)
    references tsk_task;;

alter table vc_commit_path_entry
    add constraint FKcxj8lbogx63ncdeuusu76jtna
    foreign key (commit_id)
    references vc_commit;;

alter table vc_latest_version_entry
    add constraint FKb8epyxhaevgwok6wiyb41e0m6
    foreign key (persistent_record_id)
    references vc_persistent_record;;

alter table vc_persistent_record
    add constraint FKh409mbgiednme179af28753jw
    foreign key (commit_id)
    references vc_commit;;

alter table vc_persistent_record_metadata
    add constraint FK4965etuuawsjyxl2lust534lr
    foreign key (persistent_record_id)
    references vc_persistent_record;;
