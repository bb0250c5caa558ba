/*
 * Serves as the handler behind proxy loggers. On each call, it forwards the logging method to a
 * target logger chosen at that moment. When the trace context has an application name and a
 * nonzero scan id, and slf4j is backed by logback, calls go to a per-scan logger. That logger
 * writes either to the console or to its own rolling file, and it is cached in a static map. In
 * every other case, calls go to the ordinary logger named at construction. Before the first lookup
 * in each handler, logback's StatusPrinter is given a new PrintStream.
 */
package com.renmetec.iast.agent.utils.logger;

import com.renmetec.iast.agent.configuration.AgentConfig;
import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.repackaged.logback.classic.LoggerContext;
import com.renmetec.repackaged.logback.classic.encoder.PatternLayoutEncoder;
import com.renmetec.repackaged.logback.classic.spi.ILoggingEvent;
import com.renmetec.repackaged.logback.core.ConsoleAppender;
import com.renmetec.repackaged.logback.core.rolling.RollingFileAppender;
import com.renmetec.repackaged.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import com.renmetec.repackaged.logback.core.util.FileSize;
import com.renmetec.repackaged.logback.core.util.StatusPrinter;
import com.renmetec.repackaged.slf4j.ILoggerFactory;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoggerProxyInvocationHandler implements InvocationHandler {
    private static final String LOG_TO_CONSOLE_PROPERTY = "cx.logToConsole";
    private static final String LOG_TO_CONSOLE_TRUE_VAL = "true";

    private static boolean logToConsole = false;
    /**
     * Per-scan loggers, keyed by "<application>.<scanId>" and shared by all handler instances.
     * Entries are never removed.
     */
    private static final ConcurrentMap<String, com.renmetec.repackaged.slf4j.Logger> loggers = new ConcurrentHashMap<>();
    private final String logName;
    /**
     * An instance field, so each handler sets the StatusPrinter stream once, on its own first
     * call.
     */
    private boolean printStreamDefined;
    static {
        // The property is read once, when the class loads, and any casing of "true" enables
        // console output.
        if(LOG_TO_CONSOLE_TRUE_VAL.equalsIgnoreCase(System.getProperty(LOG_TO_CONSOLE_PROPERTY))){
            logToConsole = true;
        }
    }

    LoggerProxyInvocationHandler(String name) {
        this.logName = name;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Every Logger method is replayed on whichever logger getLogger picks for this particular
        // call.
        return method.invoke(getLogger(), args);
    }

    private com.renmetec.repackaged.slf4j.Logger getLogger() {
        if (!printStreamDefined) {
            setPrintStream();
        }
        ILoggerFactory loggerFactory = com.renmetec.repackaged.slf4j.LoggerFactory.getILoggerFactory();

        TraceContext traceContext = TraceContextFactory.container.get();
        if (traceContext != null && traceContext.getApplicationName() != null &&
                traceContext.getScanId() != 0 && loggerFactory instanceof LoggerContext) {
            LoggerContext loggerContext = (LoggerContext)loggerFactory;
            // Drops the application name up to and including its first '/'. For example,
            // "web/shop" with scan id 42 gives "shop.42", and "shop" gives the same.
            String name = traceContext.getApplicationName().indexOf('/') != -1 ?
                    traceContext.getApplicationName().substring(traceContext.getApplicationName().indexOf('/') + 1)
                    : traceContext.getApplicationName();
            name += "." + traceContext.getScanId();
            com.renmetec.repackaged.slf4j.Logger logger = loggers.get(name);
            if(logger == null){
                //New scan logger.
                loggers.putIfAbsent(name, createLogger(loggerContext, name, traceContext.getApplicationName()));
                logger = loggers.get(name);
            }

            return logger;
        }

        // Used without a scan context or without a logback backend, so logging still works outside
        // scans.
        return loggerFactory.getLogger(logName);
    }

    private void setPrintStream() {
        printStreamDefined = true;
        StatusPrinter.setPrintStream(new PrintStream());

    }

    private com.renmetec.repackaged.slf4j.Logger createLogger(LoggerContext loggerContext, String fileName, String applicationName) {
        com.renmetec.repackaged.logback.classic.Logger logger = loggerContext.getLogger(fileName);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        // In console mode each line is prefixed with the scan name, for example "[cx-agent
        // shop.42] ". File output has no prefix, since the file name already identifies the scan.
        encoder.setPattern((logToConsole ? "[cx-agent " + fileName + "] " : "") + "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] - %msg%n");
        encoder.start();

        // With additivity off, scan events reach only the appender added below, not the appenders
        // of parent or root loggers.
        logger.setAdditive(false);

        if(logToConsole){
            ConsoleAppender logConsoleAppender = new ConsoleAppender();
            logConsoleAppender.setContext(loggerContext);
            logConsoleAppender.setName("console");
            logConsoleAppender.setEncoder(encoder);
            logConsoleAppender.start();
            logger.addAppender(logConsoleAppender);
        } else{
            AgentConfig agentConfig = ConfigurationSetup.getConfig().getAgentConfig();
            // The directory is built from ${iast.agent.files}, the configured scan log path and
            // the full application name. parseFilePath then resolves the placeholder.
            String filePath = parseFilePath("${iast.agent.files}/" + agentConfig.getScanLogPath() + "/" + applicationName);
            String fileExtension = ".log";
            if(agentConfig.isScanLogModeDebug()) {
                fileExtension = ".dbg";
            }
            RollingFileAppender<ILoggingEvent> rollingFile = new RollingFileAppender<>();
            rollingFile.setContext(loggerContext);
            rollingFile.setName(fileName + ".file.appender");
            // The active file is named "<name>.<LOG_ID>.log", or ".dbg" in debug mode. For
            // example, "shop.42.<LOG_ID>.log".
            rollingFile.setFile(filePath + File.separator + fileName + "." + LogbackFileIdPropertyDefiner.LOG_ID + fileExtension);
            rollingFile.setAppend(true);

            SizeAndTimeBasedRollingPolicy rollingPolicy = new SizeAndTimeBasedRollingPolicy();
            // Files roll daily and whenever one reaches 30MB; %i counts the pieces within a day.
            // At most 10 days are kept, with 300MB in total, and old files are pruned when the
            // policy starts.
            rollingPolicy.setFileNamePattern(filePath + File.separator + fileName + "." + LogbackFileIdPropertyDefiner.LOG_ID + ".%d{yyyy-MM-dd}.%i" + fileExtension);
            rollingPolicy.setMaxFileSize(FileSize.valueOf("30MB"));
            rollingPolicy.setMaxHistory(10);
            rollingPolicy.setTotalSizeCap(FileSize.valueOf("300MB"));
            rollingPolicy.setCleanHistoryOnStart(true);
            // The policy needs its parent appender and context set before start. The appender in
            // turn needs the started policy before its own start.
            rollingPolicy.setParent(rollingFile);
            rollingPolicy.setContext(loggerContext);
            rollingPolicy.start();

            rollingFile.setRollingPolicy(rollingPolicy);
            rollingFile.setEncoder(encoder);

            rollingFile.start();
            logger.addAppender(rollingFile);
        }

        return logger;
    }

    private String parseFilePath(String filePath) {
        String result = filePath;
        Pattern pattern = Pattern.compile("(\\$\\{[^}]*\\})");
        Matcher matcher = pattern.matcher(filePath);
        // Each ${name} placeholder is replaced by the system property of that name, or else by the
        // environment variable. For example, with iast.agent.files set to X,
        // "${iast.agent.files}/logs/shop" becomes "X/logs/shop".
        while(matcher.find()) {
            String match = matcher.group(1);
            String property = match.replace("${", "").replace("}", "");
            // An empty "${}" is skipped, and a placeholder with no value stays in the path
            // unchanged.
            if(!property.isEmpty()) {
                String value = System.getProperty(property);
                if(value == null) {
                    value = System.getenv().get(property);
                }
                if(value != null) {
                    result = result.replace(match, value);
                }
            }
        }
        return result;
    }
}
