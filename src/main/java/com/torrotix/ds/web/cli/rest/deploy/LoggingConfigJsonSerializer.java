/*
 * Converts a LoggingConfig to and from JSON in which each log carries its rotation settings and a
 * nested array of its loggers. Serialization walks the map from config.toMap() and writes one
 * object per log, with that log's logger list inside it. Deserialization parses the text and
 * builds an empty LoggingConfig with the top-level dates. It then adds each log followed by that
 * log's loggers, checking values as it goes and turning any parse or rule failure into a
 * JsonDeserializationException. Both directions use the same key names, so serialized output can
 * be read back.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.util.json.ErrorLengthLimitedJSONTokenizer;
import com.torrotix.commons.util.json.JettisonUtils;
import com.torrotix.ds.subsys.deploy.logging.LevelMode;
import com.torrotix.ds.subsys.deploy.logging.LogConfig;
import com.torrotix.ds.subsys.deploy.logging.LogName;
import com.torrotix.ds.subsys.deploy.logging.LoggerConfig;
import com.torrotix.ds.subsys.deploy.logging.LoggerName;
import com.torrotix.ds.subsys.deploy.logging.LoggingConfig;
import com.torrotix.ds.subsys.deploy.logging.RotationMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class LoggingConfigJsonSerializer {
    /**
     * One shared instance. The serializer keeps no per-call state, so callers use this instance
     * instead of creating their own.
     */
    public static final LoggingConfigJsonSerializer INSTANCE = new LoggingConfigJsonSerializer();

    private static final String LOGS = "logs";

    private static final String NAME = "name";
    private static final String LEVEL = "level";
    private static final String DELETABLE = "deletable";
    private static final String LOG_MUTABLE = "logMutable";
    private static final String CREATED_DATE = "createdDate";
    private static final String MODIFIED_DATE = "modifiedDate";

    private static final String ROTATION = "rotation";
    private static final String FILE_COUNT = "fileCount";
    private static final String FILE_MEGABYTES = "fileMegabytes";
    private static final String ENABLED = "enabled";
    private static final String ENABLED_MUTABLE = "enabledMutable";
    private static final String ROTATION_MUTABLE = "rotationMutable";
    private static final String LOGGERS = "loggers";
    private static final String MAIN = "main";
    private static final String ROOT = "root";

    private final JettisonUtils utils = JettisonUtils.INSTANCE;

    public JSONObject serializeLoggingConfig(LoggingConfig config) {
        try {
            Map<LogConfig, List<LoggerConfig>> map = config.toMap();
            JSONObject object = new JSONObject();
            // Entries appear in the logs array in the iteration order of the map that toMap
            // returned.
            object.put(LOGS, serializeLoggingConfigMap(map));
            object.put(CREATED_DATE, config.getCreatedDate());
            object.put(MODIFIED_DATE, config.getModifiedDate());
            return object;
        } catch (JSONException e) {
            // this should never happen
            throw new RuntimeException("can't construct valid json", e);
        }
    }

    // -------------------------
    // deserialization
    // -------------------------

    public LoggingConfig deserializeLoggingConfig(String json) throws JsonDeserializationException {
        try {
            JSONObject object = new JSONObject(new ErrorLengthLimitedJSONTokenizer(json));
            return deserializeLoggingConfigObject(object);
        } catch (JSONException e) {
            // Syntax errors and missing or mistyped fields both surface as JSONException, and they
            // are rethrown here so that callers handle a single checked type.
            throw new JsonDeserializationException(e.getMessage(), e);
        }
    }

    private LoggingConfig deserializeLoggingConfigObject(JSONObject object)
            throws JSONException, JsonDeserializationException {
        JSONArray array = utils.getArray(object, LOGS);
        long createdDate = utils.optLongNotNull(object, CREATED_DATE);
        long modifiedDate = utils.optLongNotNull(object, MODIFIED_DATE);
        // The dates are read first and then overwritten when their key is absent, so whatever
        // optLongNotNull yields for a missing key is never kept. A config sent without dates is
        // stamped with the current time.
        if (!object.has(CREATED_DATE)) {
            createdDate = System.currentTimeMillis();
        }
        if (!object.has(MODIFIED_DATE)) {
            modifiedDate = System.currentTimeMillis();
        }
        // The config starts empty, and deserializeLogsArray fills its lists in place, so logs and
        // loggers keep the order they have in the JSON arrays.
        LoggingConfig config = new LoggingConfig(new ArrayList<LogConfig>(),
                new ArrayList<LoggerConfig>(), createdDate, modifiedDate);
        deserializeLogsArray(config, array);
        return config;
    }

    private void deserializeLogsArray(LoggingConfig config, JSONArray array)
            throws JSONException, JsonDeserializationException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = utils.getObject(array, i);
            deserializeLog(config, object);
        }
    }

    private void deserializeLog(LoggingConfig config, JSONObject object)
            throws JSONException, JsonDeserializationException {
        LogName name = getLogName(object);
        RotationMode rotation = getRotation(object);
        int fileCount = utils.getInt(object, FILE_COUNT);
        boolean enabled = utils.getBoolean(object, ENABLED);
        JSONArray loggers = utils.getArray(object, LOGGERS);

        // Each optional key's presence is recorded apart from its value, so the matching setter
        // below runs only when the key was sent. An absent key leaves the LogConfig default in
        // place instead of the helper's fallback value.
        boolean fileMegabytesPresent = object.has(FILE_MEGABYTES);
        int fileMegabytes;
        // For example, SIZE rotation without fileMegabytes fails on the get call, while any other
        // mode without it simply skips setFileMegabytes below.
        if (rotation == RotationMode.SIZE) {
            // require mb property
            fileMegabytes = utils.getInt(object, FILE_MEGABYTES);
        } else {
            // optional mb property
            fileMegabytes = utils.optInt(object, FILE_MEGABYTES);
        }

        boolean deletablePresent = object.has(DELETABLE);
        boolean deletable = utils.optBooleanNotNull(object, DELETABLE);

        boolean enabledMutablePresent = object.has(ENABLED_MUTABLE);
        boolean enabledMutable = utils.optBooleanNotNull(object, ENABLED_MUTABLE);

        boolean rotationMutablePresent = object.has(ROTATION_MUTABLE);
        boolean rotationMutable = utils.optBooleanNotNull(object, ROTATION_MUTABLE);

        boolean createdDatePresent = object.has(CREATED_DATE);
        long createdDate = utils.optLongNotNull(object, CREATED_DATE);

        boolean modifiedDatePresent = object.has(MODIFIED_DATE);
        long modifiedDate = utils.optLongNotNull(object, MODIFIED_DATE);

        boolean mainPresent = object.has(MAIN);
        boolean main = utils.optBooleanNotNull(object, MAIN);

        // This range check runs after all fields have been read, so a missing required field is
        // reported before a bad count. Counts of 1 and 99 pass, while 0 and 100 are rejected.
        if (fileCount < 1 || fileCount > 99) {
            throw new JsonDeserializationException(String.format(
                    "invalid file count: log=[%s] count=%d", name, fileCount));
        }

        LogConfig log = new LogConfig(name);
        log.setEnabled(enabled);
        log.setRotation(rotation);
        log.setFileCount(fileCount);
        if (fileMegabytesPresent) {
            // Only a supplied size is checked: 0 or a negative value is rejected, and an absent
            // size is never validated.
            if (fileMegabytes < 1) {
                throw new JsonDeserializationException(String.format(
                        "invalid file megabytes: log=[%s] megabytes=%d", name, fileMegabytes));
            }
            log.setFileMegabytes(fileMegabytes);
        }
        if (deletablePresent) {
            log.setDeletable(deletable);
        }
        if (enabledMutablePresent) {
            log.setEnabledMutable(enabledMutable);
        }
        if (rotationMutablePresent) {
            log.setRotationMutable(rotationMutable);
        }
        if (createdDatePresent) {
            log.setCreatedDate(createdDate);
        }
        if (modifiedDatePresent) {
            log.setModifiedDate(modifiedDate);
        }
        // Main log status is decided by LogConfig, not set from JSON. The flag can only confirm
        // that status, so main=true on an ordinary log, or false on the main one, is rejected
        // instead of applied.
        if (mainPresent && (log.isMainLog() != main)) {
            throw new JsonDeserializationException(String.format(
                    "invalid main log status: log=[%s] main=%s", name, main));
        }
        // The log is added before its loggers are read, and each LoggerConfig is given this log.
        // If a logger fails, the exception abandons the partly built config, which is local and
        // never returned.
        config.getLogs().add(log);
        deserializeLoggerArray(config, log, loggers);
    }

    private LogName getLogName(JSONObject object) throws JSONException, JsonDeserializationException {
        String string = utils.getString(object, NAME);
        if (!LogName.isValid(string)) {
            throw new JsonDeserializationException(
                    "invalid log name: " + string);
        }
        return new LogName(string);
    }

    private RotationMode getRotation(JSONObject object) throws JSONException, JsonDeserializationException {
        String string = utils.getString(object, ROTATION);
        try {
            // valueOf needs the exact constant name, which matches the name() written during
            // serialization. Any other spelling, including a different letter case, becomes a
            // JsonDeserializationException.
            return RotationMode.valueOf(string);
        } catch (IllegalArgumentException e) {
            throw new JsonDeserializationException(
                    "invalid rotation: " + string, e);
        }
    }

    private void deserializeLoggerArray(LoggingConfig config, LogConfig log, JSONArray array)
            throws JSONException, JsonDeserializationException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = utils.getObject(array, i);
            deserializeLogger(config, log, object);
        }
    }

    private void deserializeLogger(LoggingConfig config, LogConfig log, JSONObject object)
            throws JSONException, JsonDeserializationException {
        LoggerName name = getLoggerName(object);
        LevelMode level = getLevel(object);

        boolean deletablePresent = object.has(DELETABLE);
        boolean deletable = utils.optBooleanNotNull(object, DELETABLE);

        boolean logMutablePresent = object.has(LOG_MUTABLE);
        boolean logMutable = utils.optBooleanNotNull(object, LOG_MUTABLE);

        boolean createdDatePresent = object.has(CREATED_DATE);
        long createdDate = utils.optLongNotNull(object, CREATED_DATE);

        boolean modifiedDatePresent = object.has(MODIFIED_DATE);
        long modifiedDate = utils.optLongNotNull(object, MODIFIED_DATE);

        boolean rootPresent = object.has(ROOT);
        boolean root = utils.optBooleanNotNull(object, ROOT);

        LoggerConfig logger = new LoggerConfig(log, name, level);
        if (deletablePresent) {
            logger.setDeletable(deletable);
        }
        if (logMutablePresent) {
            logger.setLogMutable(logMutable);
        }
        if (createdDatePresent) {
            logger.setCreatedDate(createdDate);
        }
        if (modifiedDatePresent) {
            logger.setModifiedDate(modifiedDate);
        }
        // Root status is handled like main log status: LoggerConfig decides it, and a
        // contradicting root flag is rejected.
        if (rootPresent && (logger.isRootLogger() != root)) {
            throw new JsonDeserializationException(String.format(
                    "invalid root logger status: log=[%s] root=%s", name, root));
        }
        // Loggers go into the config's flat logger list, and the link to their log is held by the
        // LoggerConfig itself.
        config.getLoggers().add(logger);
    }

    private LoggerName getLoggerName(JSONObject object) throws JSONException, JsonDeserializationException {
        String string = utils.getString(object, NAME);
        if (!LoggerName.isValid(string)) {
            throw new JsonDeserializationException(
                    "invalid logger name: " + string);
        }
        return new LoggerName(string);
    }

    private LevelMode getLevel(JSONObject object) throws JSONException, JsonDeserializationException {
        String string = utils.getString(object, LEVEL);
        try {
            // Levels are parsed the same way as rotation modes, so only exact constant names are
            // accepted.
            return LevelMode.valueOf(string);
        } catch (IllegalArgumentException e) {
            throw new JsonDeserializationException(
                    "invalid level: " + string, e);
        }
    }

    // -------------------------
    // serialization
    // -------------------------

    private JSONArray serializeLoggingConfigMap(Map<LogConfig, List<LoggerConfig>> map)
            throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<LogConfig, List<LoggerConfig>> e : map.entrySet()) {
            array.put(serializeLogAndLoggerList(e));
        }
        return array;
    }

    private JSONObject serializeLogAndLoggerList(Map.Entry<LogConfig, List<LoggerConfig>> entry)
            throws JSONException {
        LogConfig log = entry.getKey();
        JSONObject object = new JSONObject();
        object.put(NAME, log.getName());
        object.put(ROTATION, log.getRotation().name());
        object.put(FILE_COUNT, log.getFileCount());
        // fileMegabytes is written for every rotation mode, so reading this output back always
        // takes the branch that checks and sets the size.
        object.put(FILE_MEGABYTES, log.getFileMegabytes());
        object.put(ENABLED, log.isEnabled());
        object.put(DELETABLE, log.isDeletable());
        object.put(ENABLED_MUTABLE, log.isEnabledMutable());
        object.put(ROTATION_MUTABLE, log.isRotationMutable());
        object.put(CREATED_DATE, log.getCreatedDate());
        object.put(MODIFIED_DATE, log.getModifiedDate());
        // MAIN here and ROOT in serializeLogger are never applied on reading; they are only
        // compared with what LogConfig and LoggerConfig report.
        object.put(MAIN, log.isMainLog());
        object.put(LOGGERS, serializeLoggerList(entry.getValue()));
        return object;
    }

    private JSONArray serializeLoggerList(List<LoggerConfig> loggers)
            throws JSONException {
        JSONArray array = new JSONArray();
        for (LoggerConfig c : loggers) {
            array.put(serializeLogger(c));
        }
        return array;
    }

    private JSONObject serializeLogger(LoggerConfig logger)
            throws JSONException {
        JSONObject object = new JSONObject();
        // Logger names are written with toString, and levels are written with name() so that
        // getLevel can parse them back.
        object.put(NAME, logger.getName().toString());
        object.put(LEVEL, logger.getLevel().name());
        object.put(DELETABLE, logger.isDeletable());
        object.put(LOG_MUTABLE, logger.isLogMutable());
        object.put(CREATED_DATE, logger.getCreatedDate());
        object.put(MODIFIED_DATE, logger.getModifiedDate());
        object.put(ROOT, logger.isRootLogger());
        return object;
    }

}
