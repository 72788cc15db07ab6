/*
 * Adds an HA copy of an existing log4j rolling file appender: the copy writes JSON-template
 * records into a separate HA log directory and is attached to the same logger as the original.
 * create checks the logger and the appender, then picks a subclass by appender type, or returns
 * null. createAndAddAppender then has the subclass build the inner rolling appender, wraps it in a
 * non-blocking AsyncAppender and registers both with the configuration. The inner appender copies
 * the original manager's rollover count and size trigger, falling back to two backups and 50 MiB
 * files when there is nothing to copy.
 */
package com.torrotix.container.tomcat;

import com.torrotix.commons.util.logging.DeployXmlConfiguration;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.appender.AsyncAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.layout.template.json.JsonTemplateLayout;

abstract class HAAppenderHelper {

    /**
     * The prefixes keep the wrapper name and the inner name apart from each other and from the
     * original, e.g. base "cleanup" gives "__ha_cleanup" and "__ha_inner_cleanup".
     */
    private static final String HA = "__ha_";
    private static final String INNER = "__ha_inner_";

    protected final Configuration config;
    protected final Path haLogDirectory;
    protected final LoggerConfig targetLogger;

    /**
     * These are fallback backup count and per-file byte limit, used only when the original
     * strategy or trigger yields nothing to copy; 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    protected final int max;
    protected final long size;

    /**
     * Returns null rather than throwing when there is no HA directory, when no logger is
     * configured under exactly that name, or when the named appender is missing or is neither
     * rolling type; a null config, logger name or appender name still throws NullPointerException.
     */
    static HAAppenderHelper create(Configuration config, Path haLogDirectory, String targetLogger, String targetAppender) {
        Objects.requireNonNull(config);
        Objects.requireNonNull(targetLogger);
        Objects.requireNonNull(targetAppender);

        if (haLogDirectory == null) {
            return null;
        }

        LoggerConfig logger = config.getLoggerConfig(targetLogger);
        // getLoggerConfig falls back to the nearest configured ancestor for a name it does not
        // know, so the name check rejects that fallback and the HA appender goes only onto the
        // logger asked for.
        if (logger==null || !logger.getName().equals(targetLogger)) {
            return null;
        }

        Appender appender = config.getAppender(targetAppender);
        if (appender instanceof RollingRandomAccessFileAppender) {
            return new ForRollingRandomAccessFileAppender(config, haLogDirectory, logger, (RollingRandomAccessFileAppender) appender);
        }
        else if (appender instanceof RollingFileAppender) {
            return new ForRollingFileAppender(config, haLogDirectory, logger, (RollingFileAppender) appender);
        }

        return null;
    }

    protected HAAppenderHelper(Configuration config, Path haLogDirectory, LoggerConfig targetLogger) {
        this.config = Objects.requireNonNull(config);
        this.haLogDirectory = Objects.requireNonNull(haLogDirectory);
        this.targetLogger = Objects.requireNonNull(targetLogger);

        max = 2;
        size = 50 * 1024 * 1024;
    }

    /**
     * Repeat calls are harmless: once the wrapper name is on the logger, the method returns
     * without building anything.
     */
    public void createAndAddAppender() {
        String haAppenderName = createHaAppenderName();
        if (targetLogger.getAppenders().containsKey(haAppenderName)) {
            return;
        }

        Appender innerAppender = createInnerAppender();
        // The wrapper reaches the inner appender by name only, with no level or filter on the
        // reference.
        AppenderRef ref = AppenderRef.createAppenderRef(innerAppender.getName(), null, null);

        AsyncAppender.Builder<?> builder = AsyncAppender.newBuilder();
        builder.setConfiguration(config);
        builder.setName(haAppenderName);
        builder.setAppenderRefs(new AppenderRef[]{ref});
        // Non-blocking, so callers logging through the target logger are not made to wait when the
        // async queue is full.
        builder.setBlocking(false);

        AsyncAppender appender = builder.build();
        // The inner appender is registered before the wrapper, so the name the wrapper refers to
        // exists in the configuration; the wrapper is then attached to the logger with no level
        // and no filter.
        config.addAppender(innerAppender);
        config.addAppender(appender);
        targetLogger.addAppender(appender, null, null);
    }

    
    /**
     * Subclass hooks read the name, file and manager from the original appender and build an inner
     * appender of the same type.
     */
    abstract protected String getBaseName();
    abstract protected Appender createInnerAppender();
    abstract protected String getFileName();
    abstract protected RollingFileManager getManager();

    protected RolloverStrategy createRollover() {
        return copy(getManager().getRolloverStrategy(), max);
    }

    protected TriggeringPolicy createTriggering() {
        return copy(getManager().getTriggeringPolicy(), size);
    }

    /**
     * The HA copy always uses a UTF-8 JSON template layout, whatever layout the original has.
     */
    protected Layout<? extends Serializable> createLayout() {
        return JsonTemplateLayout
                .newBuilder()
                .setConfiguration(config)
                .setCharset(StandardCharsets.UTF_8)
                .setEventTemplateUri(DeployXmlConfiguration.PREFERRED_JSON_TEMPLATE_URI)
                .build();
    }

    /**
     * Only the last element of the original path is kept and placed in the HA directory, e.g.
     * logs/app.log with HA directory /ha/s1 gives /ha/s1/app.log.
     */
    protected String createFileName() {
        Path name = Paths.get(getFileName()).getFileName();
        return haLogDirectory.resolve(name).toString();
    }

    /**
     * Backups take the rollover index as a suffix, e.g. /ha/s1/app.log.1 and /ha/s1/app.log.2.
     */
    protected String createFilePattern() {
        return createFileName() + ".%i";
    }

    protected String createInnerAppenderName() {
        return INNER + getBaseName();
    }

    protected String createHaAppenderName() {
        return HA + getBaseName();
    }

    /**
     * Takes the original max index when the original is a DefaultRolloverStrategy and otherwise
     * uses the fallback, then raises anything below 1 to 1: max index 7 gives 7, 0 gives 1, and
     * any other strategy type gives 2.
     */
    private RolloverStrategy copy(RolloverStrategy strategy, int max) {
        if (strategy instanceof DefaultRolloverStrategy) {
            DefaultRolloverStrategy defaultStrategy = (DefaultRolloverStrategy) strategy;
            max = defaultStrategy.getMaxIndex();
        }

        if (max < 1) {
            max = 1;
        }

        return DefaultRolloverStrategy.newBuilder().withMax(String.valueOf(max)).build();
    }

    /**
     * Never returns null: when the original policy yields nothing to copy, a size trigger with the
     * fallback byte limit is used instead.
     */
    private TriggeringPolicy copy(TriggeringPolicy tp, long size) {
        tp = copy0(tp, size);
        if (tp == null) {
            tp = SizeBasedTriggeringPolicy.createPolicy(String.valueOf(size));
        }
        return tp;
    }

    /**
     * Only size-based and composite policies are copied; a size policy keeps its own byte limit,
     * and every other policy type gives null here.
     */
    private TriggeringPolicy copy0(TriggeringPolicy tp, long size) {
        if (tp instanceof CompositeTriggeringPolicy) {
            return copyComposite0((CompositeTriggeringPolicy) tp, size);
        }
        if (tp instanceof SizeBasedTriggeringPolicy) {
            SizeBasedTriggeringPolicy t = (SizeBasedTriggeringPolicy) tp;
            size = t.getMaxFileSize();
            return SizeBasedTriggeringPolicy.createPolicy(String.valueOf(size));
        }
        return null;
    }

    /**
     * Each child goes through copy rather than copy0, so a child of any other type becomes a size
     * trigger with the fallback limit; e.g. a time policy plus a 10 MB size policy become two size
     * triggers, 50 MiB and 10 MB.
     */
    private TriggeringPolicy copyComposite0(CompositeTriggeringPolicy tp, long size) {
        TriggeringPolicy[] policies = tp.getTriggeringPolicies();
        List<TriggeringPolicy> tlist = new ArrayList<>(policies.length);
        for (TriggeringPolicy t : policies) {
            t = copy(t, size);
            if (t != null) {
                tlist.add(t);
            }
        }
        return CompositeTriggeringPolicy.createPolicy(tlist.toArray(new TriggeringPolicy[0]));
    }

    /**
     * This variant serves RollingRandomAccessFileAppender originals and builds an inner appender
     * of that same type.
     */
    private static class ForRollingRandomAccessFileAppender extends HAAppenderHelper {

        final protected RollingRandomAccessFileAppender base;
        ForRollingRandomAccessFileAppender(Configuration config, Path haLogDirectory, LoggerConfig target, RollingRandomAccessFileAppender base) {
            super(config, haLogDirectory, target);
            this.base = Objects.requireNonNull(base);
        }

        @Override
        protected String getBaseName() {
            return base.getName();
        }

        @Override
        protected String getFileName() {
            return base.getFileName();
        }

        @Override
        protected RollingFileManager getManager() {
            return base.getManager();
        }

        @Override
        protected RollingRandomAccessFileAppender createInnerAppender() {
            RollingRandomAccessFileAppender.Builder<?> rfabuilder = RollingRandomAccessFileAppender.newBuilder();
            rfabuilder.setConfiguration(config);
            rfabuilder.setName(createInnerAppenderName());
            rfabuilder.setLayout(createLayout());
            rfabuilder.withFileName(createFileName());
            rfabuilder.withFilePattern(createFilePattern());
            rfabuilder.withStrategy(createRollover());
            rfabuilder.withPolicy(createTriggering());

            return rfabuilder.build();
        }
    }

    /**
     * This variant serves RollingFileAppender originals and builds an inner appender of that same
     * type.
     */
    private static class ForRollingFileAppender extends HAAppenderHelper {

        final protected RollingFileAppender base;
        ForRollingFileAppender(Configuration config, Path haLogDirectory, LoggerConfig target, RollingFileAppender base) {
            super(config, haLogDirectory, target);
            this.base = Objects.requireNonNull(base);
        }

        @Override
        protected String getBaseName() {
            return base.getName();
        }

        @Override
        protected String getFileName() {
            return base.getFileName();
        }

        @Override
        protected RollingFileManager getManager() {
            return base.getManager();
        }

        @Override
        protected RollingFileAppender createInnerAppender() {
            RollingFileAppender.Builder<?> rfabuilder = RollingFileAppender.newBuilder();
            rfabuilder.setConfiguration(config);
            rfabuilder.setName(createInnerAppenderName());
            rfabuilder.setLayout(createLayout());
            rfabuilder.withFileName(createFileName());
            rfabuilder.withFilePattern(createFilePattern());
            rfabuilder.withStrategy(createRollover());
            rfabuilder.withPolicy(createTriggering());

            return rfabuilder.build();
        }
    }
}
