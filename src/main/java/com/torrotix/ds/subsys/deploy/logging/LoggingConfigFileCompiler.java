/*
 * Renders a LoggingConfig into Log4j 2 XML configuration bytes encoded as UTF-8. Each call creates
 * a Compiler that finds the root logger and main log and groups loggers by log. It then writes a
 * console appender and one rolling file appender per enabled log, followed by the loggers section.
 * Loggers of the main log rely on inheritance from the root logger, while loggers of other enabled
 * logs write only to their own appender. Names and file names are XML-escaped, while levels,
 * counts and sizes are written as they are.
 */
package com.torrotix.ds.subsys.deploy.logging;

import static java.util.Objects.requireNonNull;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class LoggingConfigFileCompiler {

    public byte[] compile(LoggingConfig config) {
        // The outer class holds no state. All per-call state lives in a new Compiler's fields.
        return new Compiler(config).compile();
    }

    private static String escapeXml(Object value) {
        // null becomes the text "null". For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    private class Compiler {

        private LoggingConfig config;
        private Map<LogConfig,List<LoggerConfig>> configMap;
        private Writer writer;

        private LoggerConfig rootLogger;
        private LogConfig mainLog;

        Compiler(LoggingConfig config) {
            this.config = requireNonNull(config);
        }

        byte[] compile() {
            // A missing root logger or main log fails with IllegalLoggingConfigException before
            // anything is written.
            rootLogger = config.findLogger(LoggingConfig.ROOT_LOGGER_NAME).orElseThrow(() -> new IllegalLoggingConfigException("no root logger"));
            mainLog = config.findLog(LoggingConfig.MAIN_LOG_NAME).orElseThrow(() -> new IllegalLoggingConfigException("no main log"));

            configMap = config.toMap();

            try (ByteArrayOutputStream out = new ByteArrayOutputStream();
                 Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
                // Kept in a field so println can write without the writer being passed through
                // every method.
                this.writer = writer;

                println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                println("<Configuration strict=\"true\" monitorInterval=\"5\" status=\"OFF\">");

                writeAppenders();
                writeLoggers();

                println("</Configuration>");

                // BufferedWriter and OutputStreamWriter may still hold characters, so they are
                // flushed before reading out. The try-with-resources close only happens after the
                // return value is computed.
                writer.flush();
                return out.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        private void writeAppenders() throws IOException {
            println("  <Appenders>");

            writeConsoleAppender();

            for (LogConfig c : configMap.keySet()) {
                writeAppender(c);
            }

            println("  </Appenders>");
        }

        private void writeConsoleAppender() throws IOException {
            println("    <Appender type=\"Console\" name=\"STDOUT\" target=\"SYSTEM_OUT\">");
            println("      <Layout");
            println("        type=\"PatternLayout\"");
            println("        charset=\"${sys:logging.console.charset}\"");
            println("        pattern=\"%d{yyyy-MM-dd HH:mm:ss,SSS zzz} %-5p %t %c - %m%n\"/>");
            println("    </Appender>");
        }

        private void writeLoggers() throws IOException {
            println("  <Loggers>");

            writeRootLogger();
            writeMainLogLoggers();
            writeOtherLoggers();

            println("  </Loggers>");
        }

        private void writeRootLogger() throws IOException {
            println("    <Root level=\"" + rootLogger.getLevel() + "\">");
            println("      <AppenderRef ref=\"" + escapeXml(rootLogger.getLog().getName()) + "\"/>");
            println("    </Root>");
        }

        private void writeMainLogLoggers() throws IOException {
            for (LoggerConfig c : configMap.get(mainLog)) {
                // The root logger is written separately, so this skip avoids a second element for
                // it when it belongs to the main log.
                if (c == rootLogger) continue;
                // These carry no AppenderRef, so under Log4j 2's default additivity their events
                // go to the root logger's appender.
                println("    <Logger name=\"" + escapeXml(c.getName()) + "\" level=\"" + c.getLevel() + "\"/>");
            }
        }

        private void writeOtherLoggers() throws IOException {
            for (Map.Entry<LogConfig,List<LoggerConfig>> e : configMap.entrySet()) {
                LogConfig log = e.getKey();
                // Disabled logs get no appender, so their loggers are left out rather than
                // referencing an appender name that does not exist.
                if (!log.isEnabled()) {
                    continue;
                }
                if (log == mainLog) {
                    continue;
                }
                for (LoggerConfig c : e.getValue()) {
                    writeOtherLogger(c);
                }
            }
        }

        private void writeOtherLogger(LoggerConfig c) throws IOException {
            // additivity="false" keeps these events out of the root logger's appender, so they
            // land only in their own log.
            println("    <Logger name=\"" + escapeXml(c.getName()) + "\" level=\"" + c.getLevel() + "\" additivity=\"false\">");
            println("      <AppenderRef ref=\"" + escapeXml(c.getLog().getName()) + "\"/>");
            println("    </Logger>");
        }

        private void writeAppender(LogConfig log) throws IOException {
            if (!log.isEnabled()) {
                return;
            }
            println("    <Appender");
            println("        type=\"RollingRandomAccessFile\"");
            println("        name=\"" + escapeXml(log.getName()) + "\"");
            // Paths are relative, resolved against the process working directory.
            println("        fileName=\"../var/log/" + escapeXml(log.getFileName()) + "\"");
            writeFilePattern(log);
            println("      <Layout type=\"JsonTemplateLayout\" charset=\"UTF-8\" eventTemplateUri=\"classpath:com/torrotix/commons/util/logging/deploy-json-template.json\"/>");
            writeRotationPolicy(log);
            // The stored file count caps the number of rolled files kept.
            println("      <DefaultRolloverStrategy max=\"" + log.getFileCount() + "\" fileIndex=\"min\"/>");
            println("    </Appender>");
        }

        private void writeFilePattern(LogConfig log) throws IOException {
            // Prints the closing > of the Appender start tag, so this attribute must stay last.
            println("        filePattern=\"../var/log/" + escapeXml(log.getRotationFilePattern()) + "\">");
        }

        private void writeRotationPolicy(LogConfig log) throws IOException {
            println("      <Policies>");
            RotationMode rotation = log.getRotation();
            if (rotation == RotationMode.SIZE) {
                // A file megabytes value of 10 gives size="10 MB".
                println("        <SizeBasedTriggeringPolicy size=\"" + log.getFileMegabytes() + " MB\"/>");
            } else {
                // Every rotation mode other than SIZE rolls on a time basis, with interval 1.
                println("        <TimeBasedTriggeringPolicy interval=\"1\" modulate=\"true\"/>");
            }
            println("      </Policies>");
        }

        private void println(String s) throws IOException {
            writer.write(s);
            // Always writes "\n", whatever the platform line separator is.
            writer.write("\n");
        }
    }
}
