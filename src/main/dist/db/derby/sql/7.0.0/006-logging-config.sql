-- The server's logging settings (ds_log / ds_logger), read by the logging panel and by
-- GenLogConfigTool, which needs the root logger "*" and the main log "deployserver". They match
-- the conf/server/log4j2.xml that server.sh writes: the main log and the cleanup log.
INSERT INTO ds_log (id, version, name, rotation, file_count, file_megabytes, enabled, deletable, enabled_mutable, rotation_mutable, created_date, modified_date)
    VALUES ('00000000-0000-0000-0000-0000000a0001', 0, 'deployserver', 'SIZE', 5, 50, 'Y', 'N', 'N', 'Y', 0, 0);;
INSERT INTO ds_log (id, version, name, rotation, file_count, file_megabytes, enabled, deletable, enabled_mutable, rotation_mutable, created_date, modified_date)
    VALUES ('00000000-0000-0000-0000-0000000a0002', 0, 'cleanup', 'SIZE', 2, 10, 'Y', 'N', 'Y', 'Y', 0, 0);;
INSERT INTO ds_logger (id, version, name, log_level, deletable, log_id_mutable, created_date, modified_date, log_id)
    VALUES ('00000000-0000-0000-0000-0000000b0001', 0, '*', 'INFO', 'N', 'N', 0, 0, '00000000-0000-0000-0000-0000000a0001');;
INSERT INTO ds_logger (id, version, name, log_level, deletable, log_id_mutable, created_date, modified_date, log_id)
    VALUES ('00000000-0000-0000-0000-0000000b0002', 0, 'com.torrotix.ds.cleanup', 'INFO', 'N', 'N', 0, 0, '00000000-0000-0000-0000-0000000a0002');;
