/*
 * Static logging facade that sends error, info, warn, debug and trace messages to a class-level
 * Logger and, for error and info, also appends a text block to a file named in the agent
 * configuration. Every public method catches its own exceptions, so a logging failure never
 * reaches the caller. Logger calls share one lock so the Start and End marker lines of an error
 * stay next to its message. A shared counter numbers the error blocks, and a per-origin counter
 * stops a repeating throwable from being output once its count passes MAX_ERRORS.
 */
package com.renmetec.iast.agent.utils.logger;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

@SuppressWarnings("squid:S1192") // Allow strings duplication in this class
public class LoggerWrapper {
    private static Logger logger = LoggerFactory.getLogger(LoggerWrapper.class);
    /**
     * Number shown in the Start and End markers; only logToCxFile advances it, after the file
     * write, so the logger markers and the file block of one error call carry the same number.
     */
    private static long errCnt = 0;
    /**
     * Maps a hash of the throw site plus message to how often tooManyErrors has seen it; entries
     * are only added or updated here, and access is guarded by locking the map itself.
     */
    private static HashMap<Integer,Integer> errorMap = new HashMap<>();
    /**
     * Count at which the mute notice is written; any higher count suppresses output for that
     * origin.
     */
    private static final int MAX_ERRORS = 20;
    private static final String TOO_MANY_ERRORS_MSG = "!!!This error will not be logged anymore!!!";
    private static Object sync = new Object();

    public static void error(String s, Throwable throwable){
        try
        {
            // The inner try lets the file write still run when the logger call fails, and the
            // outer try keeps a file failure from reaching the caller.
            try
            {
                if (logger.isErrorEnabled() && !tooManyErrors(throwable)) {
                    // Holding the shared lock keeps both marker lines around this message when
                    // several threads log at once.
                    synchronized (sync) {
                        logger.info("----------Handled Error (a) Start (" + errCnt  + ")");
                        logger.error(s, throwable);
                        logger.info("----------Handled Error (a) End (" + errCnt  + ")");
                    }
                }
            }
            catch (Exception ignored) { }
            // Runs even when the error level is disabled, so the file still receives the block.
            logToCxFile(s,throwable);
        }
        catch (Exception ignored) { }
    }

    public static void error(String s){
        try
        {
            try
            {
                // No throttling here: with no throwable, tooManyErrors would return false anyway.
                if (logger.isErrorEnabled()) {
                    synchronized (sync) {
                        logger.info("----------Handled Error (b) Start (" + errCnt  + ")");
                        logger.error(s);
                        logger.info("----------Handled Error (b) End (" + errCnt  + ")");
                    }
                }
            }
            catch (Exception ignored) { }
            logToCxFile(s, null);
        }
        catch (Exception ignored) { }
    }

    public static void error(String s, Object... args){
        try
        {
            try
            {
                if (logger.isErrorEnabled()) {
                    synchronized (sync) {
                        logger.info("----------Handled Error (c) Start (" + errCnt  + ")");
                        logger.error(s, args);
                        logger.info("----------Handled Error (c) End (" + errCnt  + ")");
                    }
                }
            }
            catch (Exception ignored) { }
            // The file copy receives the raw pattern s, without the arguments filled in.
            logToCxFile(s, null);
        }
        catch (Exception ignored) { }
    }

    public static void error(Throwable throwable){
        try
        {
            try
            {
                if (logger.isErrorEnabled() && !tooManyErrors(throwable)) {
                    synchronized (sync) {
                        logger.info("----------Handled Error (d) Start (" + errCnt  + ")");
                        logger.error(throwable.getMessage(),throwable);
                        logger.info("----------Handled Error (d) End (" + errCnt  + ")");
                    }
                }
            }
            catch (Exception ignored) { }
            // Checks the throttle again, so the file stops receiving this throwable once its count
            // passes MAX_ERRORS.
            logToCxFile(throwable.getMessage(), throwable);
        }
        catch (Exception ignored) { }
    }

    public static void info(String s,Object... args){
        try
        {
            try
            {
                if (logger.isInfoEnabled()) {
                    synchronized (sync) {
                        logger.info(s, args);
                    }
                }
            }
            catch (Exception ignored) { }
            // Calls logWriter directly, skipping both the throttle and the counter, so the block
            // carries the current errCnt without advancing it.
            logWriter(s, null);
        }
        catch (Exception ignored) { }
    }

    public static void info(String msg){
        try
        {
            try
            {
                if (logger.isInfoEnabled()) {
                    synchronized (sync) {
                        logger.info(msg);
                    }
                }
            }
            catch (Exception ignored) { }
            logWriter(msg,null);
        }
        catch (Exception ignored) { }
    }

    /**
     * Warn, debug and trace go only to the logger; nothing is written to the file.
     */
    public static void warn(String s){
        try {
            if (logger.isWarnEnabled()) {
                synchronized (sync) {
                    logger.warn(s);
                }
            }
        }
        catch (Exception ignored) { }
    }
    public static void warn(String s, Throwable t){
        try {
            if (logger.isWarnEnabled()) {
                synchronized (sync) {
                    logger.warn(s, t);
                }
            }
        }
        catch (Exception ignored) { }
    }
    public static void warn(String s, Object... args){
        try {
            if (logger.isWarnEnabled()) {
                synchronized (sync) {
                    logger.warn(s, args);
                }
            }
        }
        catch (Exception ignored) { }
    }

    public static void debug(String s){
        try {
            if (logger.isDebugEnabled()) {
                synchronized (sync) {
                    logger.debug(s);
                }
            }
        }
        catch (Exception ignored) { }
    }
    public static void debug(String s, Object... args){
        try {
            if (logger.isDebugEnabled()) {
                synchronized (sync) {
                    logger.debug(s, args);
                }
            }
        }
        catch (Exception ignored) { }
    }

    public static void trace(String s){
        try {
            if (logger.isTraceEnabled()) {
                synchronized (sync) {
                    logger.trace(s);
                }
            }
        }
        catch (Exception ignored) { }
    }

    public static boolean isTraceEnabled(){
        try {
            return logger.isTraceEnabled();
        }
        catch (Exception ignored) { }
        return false;
    }

    public static boolean isDebugEnabled(){
        try {
            return logger.isDebugEnabled();
        }
        catch (Exception ignored) { }
        return false;
    }

    public static boolean isInfoEnabled(){
        try {
            return logger.isInfoEnabled();
        }
        catch (Exception ignored) { }
        return false;
    }

    public static boolean isWarnEnabled(){
        try {
            return logger.isWarnEnabled();
        }
        catch (Exception ignored) { }
        return false;
    }

    public static boolean isErrorEnabled(){
        try {
            return logger.isErrorEnabled();
        }
        catch (Exception ignored) { }
        // Unlike the other level checks, a failing logger here reports true, so callers still
        // attempt error logging.
        return true;
    }


    /**
     * Appends one block (separator, Start marker with errCnt, timestamp, message, optional stack
     * trace, End marker, blank line) to the configured file, opening and closing the writers on
     * each call.
     */
    private static void logWriter(String message, Throwable e){
        try
        {
            String loggerFile = ConfigurationSetup.getConfig().getAgentConfig().getLoggerFileName();
            // A name of three or fewer characters after trimming counts as unset: "a.l" is
            // skipped, "a.log" is written.
            if (loggerFile != null && loggerFile.trim().length() > 3) {
                FileWriter fw = new FileWriter(loggerFile, true); //the true will append the new data
                BufferedWriter bw = new BufferedWriter(fw);
                PrintWriter out = new PrintWriter(bw);
                out.println("-------");

                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date date = new Date();

                out.println("----------Handled Error Start (" + errCnt  + ")");
                out.println(dateFormat.format(date));
                out.print(message);
                out.println("");

                if (e != null) e.printStackTrace(out);
                out.println("----------Handled Error End (" + errCnt  + ")");
                out.println("");
                out.flush();
                bw.flush();
                fw.flush();
                out.close();
                bw.close();
                fw.close();
            }
        }
        catch (Exception ignored) { }
  }

    private static void logToCxFile(String msg, Throwable ex){
        try
        {
            if (!tooManyErrors(ex)) {
                logWriter(msg, ex);
            }
            // Wraps before the increment, so the number after Long.MAX_VALUE is 1.
            if (errCnt == Long.MAX_VALUE) errCnt = 0;
            errCnt += 1;
        }
        catch (Exception ignored) { }
    }

    /**
     * Returns true only once a throwable's origin has been seen more than MAX_ERRORS times; a null
     * throwable always gives false.
     */
    private static boolean tooManyErrors(Throwable t){
        if(t == null){
            return false;
        }

        try{
            // The origin is the top stack frame (file, method, line) plus the message; an empty
            // stack trace throws here and the catch reports false.
            StackTraceElement ste = t.getStackTrace()[0];
            Integer errMessageHash = (ste.getFileName() + "|" + ste.getMethodName() + "|" + ste.getLineNumber() + "|" + t.getMessage()).toString().hashCode();
            Integer cnt = 1;
            synchronized (errorMap) {
                if(errorMap.containsKey(errMessageHash)){
                    int tmpCnt =  errorMap.get(errMessageHash);
                    // Saturates at Integer.MAX_VALUE so the count cannot wrap negative and an
                    // origin stays muted.
                    if (tmpCnt < Integer.MAX_VALUE){
                        cnt = tmpCnt + 1;
                    }else{
                        cnt = Integer.MAX_VALUE;
                    }
                }
                errorMap.put(errMessageHash,cnt);
            }
            // At exactly the limit the notice is output with the throwable and false is returned,
            // so this occurrence still appears; error(String, Throwable) and error(Throwable)
            // check once for the logger and again in logToCxFile, so each call adds two, e.g. the
            // tenth call reaches 19 then 20.
            if(cnt==MAX_ERRORS){
                logger.error(TOO_MANY_ERRORS_MSG, t);
                logWriter(TOO_MANY_ERRORS_MSG, t);
                return false;
            }else if(cnt>MAX_ERRORS){
                return  true;
            }
            return false;

        }catch (Exception e){
            return false;
        }
    }
}
