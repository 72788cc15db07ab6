-- The stored logging configuration (ds_log, ds_logger) that /cli/systemConfiguration/loggingConfig
-- reads and changes and from which LoggingSystemManager generates conf/server/log4j2.xml.
-- LoggingConfigFileCompiler needs the main log "deployserver" (LoggingConfig.MAIN_LOG_NAME) and the
-- root logger "*" (LoggingConfig.ROOT_LOGGER_NAME); neither may be deleted, the main log is always
-- on and the root logger stays in the main log. Rotation as in server.sh's log4j2.xml.
INSERT INTO ds_log (id, created_date, deletable, enabled, enabled_mutable, file_count, file_megabytes,
                    modified_date, name, rotation, rotation_mutable, version)
    VALUES ('6a0f3d52-8c1e-4b7a-9e25-1d4c7b8a0f01', 0, 'N', 'Y', 'N', 5, 50, 0, 'deployserver', 'SIZE', 'Y', 0);;
INSERT INTO ds_logger (id, created_date, deletable, log_level, log_id_mutable, modified_date, name, version, log_id)
    VALUES ('6a0f3d52-8c1e-4b7a-9e25-1d4c7b8a0f02', 0, 'N', 'INFO', 'N', 0, '*', 0, '6a0f3d52-8c1e-4b7a-9e25-1d4c7b8a0f01');;
-- The cleanup log: the cleanup events log to "cleanup" (the appender HA logging relays,
-- ServerXmlConfigurationFactory) through the logger com.torrotix.ds.cleanup, as in server.sh.
INSERT INTO ds_log (id, created_date, deletable, enabled, enabled_mutable, file_count, file_megabytes,
                    modified_date, name, rotation, rotation_mutable, version)
    VALUES ('6a0f3d52-8c1e-4b7a-9e25-1d4c7b8a0f03', 0, 'N', 'Y', 'Y', 2, 10, 0, 'cleanup', 'SIZE', 'Y', 0);;
INSERT INTO ds_logger (id, created_date, deletable, log_level, log_id_mutable, modified_date, name, version, log_id)
    VALUES ('6a0f3d52-8c1e-4b7a-9e25-1d4c7b8a0f04', 0, 'N', 'INFO', 'N', 0, 'com.torrotix.ds.cleanup', 0, '6a0f3d52-8c1e-4b7a-9e25-1d4c7b8a0f03');;
