/*
 * Runs after logging calls on Log4j 2, java.util.logging and other types named like Logger, Log or
 * Category, and reports logged values that StringUtils.isBasedOnInput accepts to
 * TaintSinkPropagation. Message advices pass the bound message, plus the index of the first
 * argument to scan, to a helper. That helper formats Message objects or invokes suppliers and ends
 * in onLogObject. Entry and exit advices check their values directly. Values collected by
 * addIfTaintedValue, which may also set the login-audit flag, and values checked directly all
 * reach propagateSink, which builds a MethodInvocationData for the call. Every advice clears
 * shouldTrace while working, sets it back in finally, and records its elapsed time.
 */
package com.renmetec.iast.agent.aspects.original.logger;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StackUtil;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Declares no fields; each advice works only on its arguments, the agent configuration and the
 * trace context from TraceContextFactory.container.
 */
@Aspect
public class ImplementLoggerAspect {

    /*
    LOG4J2
     */

    @After(value = "args(message, ..) && (execution(* *..*Logger+.trace(String, ..))     || execution(* *..*Logger+.debug(String, ..))     || execution(* *..*Logger+.error(String, ..))     || execution(* *..*Logger+.fatal(String, ..))     || execution(* *..*Logger+.info(String, ..))     || execution(* *..*Logger+.warn(String, ..))     || execution(* *..*Logger+.warning(String, ..))     || execution(* *..*Logger+.severe(String, ..))     || execution(* *..*Logger+.config(String, ..))     || execution(* *..*Logger+.fine(String, ..))     || execution(* *..*Logger+.finer(String, ..))     || execution(* *..*Logger+.finest(String, ..))) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "message")
    public void logStringAdvice(String message, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        // Matches trace through finest on subtypes of any type whose name ends in Logger, where
        // the first parameter is a String bound as message. As @After advice it runs once the
        // logger call finishes, whether it returned or threw. Index 1 makes onLogObject scan what
        // follows the message: info("id {} from {}", a, b) has args ["id {} from {}", a, b], so a
        // and b are checked. The start time is taken first so the statistic covers the whole
        // advice.
        long start = System.nanoTime();
        try {
            // With returnImmediately set, the advice skips all analysis. The return still passes
            // through finally, so shouldTrace is set to true and the elapsed time is recorded on
            // this path too.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            // shouldTrace is cleared while the message is analysed and set again in finally,
            // however the try block ends. The finally block writes true rather than whatever value
            // the flag held before.
            TraceContextFactory.container.get().shouldTrace = false;
            onLogString(message, 1, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            // Any Exception from the analysis, such as a NullPointerException from a null message
            // object or a failing reflective call, is written through LoggerWrapper and swallowed,
            // so the logging caller never sees it. Errors are not caught here.
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            // Elapsed nanoseconds for this advice are added to the trace context's statistics
            // under LOG_STR_01.
            TraceContextFactory.container.get().addAspectStatistic("LOG_STR_01", (System.nanoTime() - start));
        }
    }

    /**
     * Matches log and printf whose first two parameters are a type named like *Level and a String.
     * The message is args[1], so index 2 scans the format arguments: log(level, "id={}", id)
     * checks the message and then only id.
     */
    @After(value = "args(level, message, ..) && (execution(* *..*Logger+.log(*..*Level, String, ..))     || execution(* *..*Logger+.printf(*..*Level, String, ..)))&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "level, message")
    public void logStringAdvice(Object level, String message, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogString(message, 2, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_STR_02", (System.nanoTime() - start));
        }
    }

    /**
     * Marker-first variants of the level methods. The message sits at args[1], as in the Level
     * form, hence the same index 2.
     */
    @After(value = "args(marker, message, ..) && (execution(* *..*Logger+.trace(*..*Marker, String, ..))     || execution(* *..*Logger+.debug(*..*Marker, String, ..))     || execution(* *..*Logger+.error(*..*Marker, String, ..))     || execution(* *..*Logger+.fatal(*..*Marker, String, ..))     || execution(* *..*Logger+.info(*..*Marker, String, ..))     || execution(* *..*Logger+.warn(*..*Marker, String, ..))) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "marker, message")
    public void logStringWithMarkerAdvice(Object marker, String message, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogString(message, 2, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_STR_03", (System.nanoTime() - start));
        }
    }

    /**
     * Level and Marker precede the String, so the message is args[2] and scanning of further
     * arguments starts at index 3.
     */
    @After(value = "args(level, marker, message, ..) && (execution(* *..*Logger+.log(*..*Level, *..*Marker, String, ..))     || execution(* *..*Logger+.printf(*..*Level, *..*Marker, String, ..)))&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "level, marker, message")
    public void logStringWithMarkerAdvice(Object level, Object marker, String message, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogString(message, 3, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_STR_04", (System.nanoTime() - start));
        }
    }

    /**
     * Matches log(Marker, String, int, String, ...), where the bound level is an int rather than a
     * Level type. The message is args[3], so index 4 scans only what follows it; fqcn and the
     * other leading arguments are never checked.
     */
    @After(value = "args(marker, fqcn, level, message, ..) && execution(* *..*Logger+.log(*..*Marker, String, int, String, ..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "marker, fqcn, level, message")
    public void logStringWithDetailsAdvice(Object marker, String fqcn, int level, String message, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogString(message, 4, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_STR_05", (System.nanoTime() - start));
        }
    }

    /*
    JUL
     */

    @After(value = "args(level, sourceClass, sourceMethod, message, ..) && execution(* *..*Logger+.logp(*..*Level, String, String, String, ..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "level, sourceClass, sourceMethod, message")
    public void logpAdvice(Object level, String sourceClass, String sourceMethod, String message, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        // Matches logp(level, sourceClass, sourceMethod, message, ...). The message is args[3] and
        // index 4 scans any trailing parameters; sourceClass and sourceMethod are bound but not
        // checked.
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogString(message, 4, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_STR_06", (System.nanoTime() - start));
        }
    }

    /**
     * Matches logrb(level, sourceClass, sourceMethod, ...) with only three arguments bound, so the
     * message is read by position from the join point below.
     */
    @After(value = "args(level, sourceClass, sourceMethod, ..) && execution(* *..*Logger+.logrb(*..*Level, String, String, ..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "level, sourceClass, sourceMethod")
    public void logrbAdvice(Object level, String sourceClass, String sourceMethod, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            Object[] args = joinPoint.getArgs();
            // message is the 5th parameter
            if (args.length > 4) {
                // String.valueOf turns a null message into the text "null". Index 5 scans what
                // follows: logrb(level, c, m, bundle, "x {0}", p) checks "x {0}" and then p. Calls
                // with four or fewer arguments analyse nothing.
                String message = String.valueOf(args[4]);
                onLogString(message, 5, joinPoint, enclosingStaticPart);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_STR_07", (System.nanoTime() - start));
        }
    }

    /*
    APACHE
     */

    @After(value = "args(message, ..) && (execution(* *..*Log*+.trace(Object, ..))     || execution(* *..*Log*+.debug(Object, ..))     || execution(* *..*Log*+.error(Object, ..))     || execution(* *..*Log*+.fatal(Object, ..))     || execution(* *..*Log*+.info(Object, ..))     || execution(* *..*Log*+.warn(Object, ..))) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "message")
    public void logObjectAdvice(Object message, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        // Matches the six level methods that take an Object first, on any type whose name contains
        // Log, which also covers *Logger types. The Object message goes to onLogObject as it is,
        // and later arguments are scanned from index 1.
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogObject(message, 1, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_OBJ_01", (System.nanoTime() - start));
        }
    }

    /**
     * The fully qualified Log4j 2 Level in the pattern limits this to Log4j 2. The message is
     * args[1], so scanning starts at index 2.
     */
    @After(value = "args(level, message, ..) && execution(* *..*Logger+.log(org.apache.logging.log4j.Level, Object, ..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "level, message")
    public void logObjectAdvice(Object level, Object message, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogObject(message, 2, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_OBJ_02", (System.nanoTime() - start));
        }
    }

    /**
     * Log4j 2 Marker with an Object message has the same positions as the Level form, so the index
     * is 2.
     */
    @After(value = "args(marker, message, ..) && (execution(* *..*Logger+.trace(org.apache.logging.log4j.Marker, Object, ..))     || execution(* *..*Logger+.debug(org.apache.logging.log4j.Marker, Object, ..))     || execution(* *..*Logger+.error(org.apache.logging.log4j.Marker, Object, ..))     || execution(* *..*Logger+.fatal(org.apache.logging.log4j.Marker, Object, ..))     || execution(* *..*Logger+.info(org.apache.logging.log4j.Marker, Object, ..))     || execution(* *..*Logger+.warn(org.apache.logging.log4j.Marker, Object, ..))) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "marker, message")
    public void logObjectWithMarkerAdvice(Object marker, Object message, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogObject(message, 2, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_OBJ_03", (System.nanoTime() - start));
        }
    }

    /**
     * Level and Marker precede the Object message at args[2], so further arguments are scanned
     * from 3.
     */
    @After(value = "args(level, marker, message, ..) && execution(* *..*Logger+.log(org.apache.logging.log4j.Level, org.apache.logging.log4j.Marker, Object, ..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "level, marker, message")
    public void logObjectWithMarkerAdvice(Object level, Object marker, Object message, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogObject(message, 3, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_OBJ_04", (System.nanoTime() - start));
        }
    }

    // with log4j Message

    @After(value = "args(message, ..) && (execution(* *..*Logger+.trace(org.apache.logging.log4j.message.Message, ..))     || execution(* *..*Logger+.debug(org.apache.logging.log4j.message.Message, ..))     || execution(* *..*Logger+.error(org.apache.logging.log4j.message.Message, ..))     || execution(* *..*Logger+.fatal(org.apache.logging.log4j.message.Message, ..))     || execution(* *..*Logger+.info(org.apache.logging.log4j.message.Message, ..))     || execution(* *..*Logger+.warn(org.apache.logging.log4j.message.Message, ..))) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "message")
    public void logMessageAdvice(Object message, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        // Matches level methods that take a Log4j 2 Message. onLogMessage calls
        // getFormattedMessage, so the text after parameter substitution is what gets checked,
        // followed by the raw arguments from index 1 onward.
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogMessage(message, 1, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_MSG_01", (System.nanoTime() - start));
        }
    }

    /**
     * Level then Message puts the message at args[1], so scanning starts at index 2.
     */
    @After(value = "args(level, message, ..) && execution(* *..*Logger+.log(org.apache.logging.log4j.Level, org.apache.logging.log4j.message.Message, ..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "level, message")
    public void logMessageAdvice(Object level, Object message, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogMessage(message, 2, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_MSG_02", (System.nanoTime() - start));
        }

    }

    /**
     * Marker then Message gives the same positions as the Level form, so the index is 2.
     */
    @After(value = "args(marker, message, ..) && (execution(* *..*Logger+.trace(org.apache.logging.log4j.Marker, org.apache.logging.log4j.message.Message, ..))     || execution(* *..*Logger+.debug(org.apache.logging.log4j.Marker, org.apache.logging.log4j.message.Message, ..))     || execution(* *..*Logger+.error(org.apache.logging.log4j.Marker, org.apache.logging.log4j.message.Message, ..))     || execution(* *..*Logger+.fatal(org.apache.logging.log4j.Marker, org.apache.logging.log4j.message.Message, ..))     || execution(* *..*Logger+.info(org.apache.logging.log4j.Marker, org.apache.logging.log4j.message.Message, ..))     || execution(* *..*Logger+.warn(org.apache.logging.log4j.Marker, org.apache.logging.log4j.message.Message, ..))) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "marker, message")
    public void logMessageWithMarkerAdvice(Object marker, Object message, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogMessage(message, 2, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_MSG_03", (System.nanoTime() - start));
        }
    }

    /**
     * Level, Marker and Message place the message at args[2], so scanning starts at index 3.
     */
    @After(value = "args(level, marker, message, ..) && execution(* *..*Logger+.log(org.apache.logging.log4j.Level, org.apache.logging.log4j.Marker, org.apache.logging.log4j.message.Message, ..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "level, marker, message")
    public void logMessageWithMarkerAdvice(Object level, Object marker, Object message, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogMessage(message, 3, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_MSG_04", (System.nanoTime() - start));
        }
    }

    // with message supplier
    @After(value = "args(messageSupplier, ..) && (execution(* *..*Logger+.trace(org.apache.logging.log4j.util.MessageSupplier, ..))     || execution(* *..*Logger+.debug(org.apache.logging.log4j.util.MessageSupplier, ..))     || execution(* *..*Logger+.error(org.apache.logging.log4j.util.MessageSupplier, ..))     || execution(* *..*Logger+.fatal(org.apache.logging.log4j.util.MessageSupplier, ..))     || execution(* *..*Logger+.info(org.apache.logging.log4j.util.MessageSupplier, ..))     || execution(* *..*Logger+.warn(org.apache.logging.log4j.util.MessageSupplier, ..))) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "messageSupplier")
    public void logMessageSupplierAdvice(Object messageSupplier, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        // Matches level methods that take a Log4j 2 MessageSupplier. onLogMessageSupplier invokes
        // its get() after the logger call has finished, in addition to any call the logger itself
        // made. The resulting Message is then formatted and checked.
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogMessageSupplier(messageSupplier, 1, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_MSG_SUP_01", (System.nanoTime() - start));
        }
    }

    /**
     * Level then MessageSupplier puts the supplier at args[1], so scanning starts at index 2.
     */
    @After(value = "args(level, messageSupplier, ..) && execution(* *..*Logger+.log(org.apache.logging.log4j.Level, org.apache.logging.log4j.util.MessageSupplier, ..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "level, messageSupplier")
    public void logMessageSupplierAdvice(Object level, Object messageSupplier, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogMessageSupplier(messageSupplier, 2, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_MSG_SUP_02", (System.nanoTime() - start));
        }
    }

    /**
     * Marker then MessageSupplier gives the same positions as the Level form, so the index is 2.
     */
    @After(value = "args(marker, messageSupplier, ..) && (execution(* *..*Logger+.trace(org.apache.logging.log4j.Marker, org.apache.logging.log4j.util.MessageSupplier, ..))     || execution(* *..*Logger+.debug(org.apache.logging.log4j.Marker, org.apache.logging.log4j.util.MessageSupplier, ..))     || execution(* *..*Logger+.error(org.apache.logging.log4j.Marker, org.apache.logging.log4j.util.MessageSupplier, ..))     || execution(* *..*Logger+.fatal(org.apache.logging.log4j.Marker, org.apache.logging.log4j.util.MessageSupplier, ..))     || execution(* *..*Logger+.info(org.apache.logging.log4j.Marker, org.apache.logging.log4j.util.MessageSupplier, ..))     || execution(* *..*Logger+.warn(org.apache.logging.log4j.Marker, org.apache.logging.log4j.util.MessageSupplier, ..))) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "marker, messageSupplier")
    public void logMessageSupplierWithMarkerAdvice(Object marker, Object messageSupplier, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogMessageSupplier(messageSupplier, 2, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_MSG_SUP_03", (System.nanoTime() - start));
        }
    }

    /**
     * Level, Marker and MessageSupplier place the supplier at args[2], so scanning starts at index
     * 3.
     */
    @After(value = "args(level, marker, messageSupplier, ..) && execution(* *..*Logger+.log(org.apache.logging.log4j.Level, org.apache.logging.log4j.Marker, org.apache.logging.log4j.util.MessageSupplier, ..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "level, marker, messageSupplier")
    public void logMessageSupplierWithMarkerAdvice(Object level, Object marker, Object messageSupplier, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogMessageSupplier(messageSupplier, 3, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_MSG_SUP_04", (System.nanoTime() - start));
        }
    }

    // with log4j supplier
    @After(value = "args(supplier, ..) && (execution(* *..*Logger+.trace(org.apache.logging.log4j.util.Supplier, ..))     || execution(* *..*Logger+.debug(org.apache.logging.log4j.util.Supplier, ..))     || execution(* *..*Logger+.error(org.apache.logging.log4j.util.Supplier, ..))     || execution(* *..*Logger+.fatal(org.apache.logging.log4j.util.Supplier, ..))     || execution(* *..*Logger+.info(org.apache.logging.log4j.util.Supplier, ..))     || execution(* *..*Logger+.warn(org.apache.logging.log4j.util.Supplier, ..))) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "supplier")
    public void logLog4jSupplierAdvice(Object supplier, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        // Matches level methods whose first argument is a Log4j 2 Supplier. onLogSupplier takes
        // the value from its get() and treats it like an Object message, then scans arguments from
        // index 1.
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogSupplier(supplier, 1, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_SUP_01", (System.nanoTime() - start));
        }
    }

    /**
     * The Level precedes the Supplier, so the arguments after it start at index 2.
     */
    @After(value = "args(level, supplier, ..) && execution(* *..*Logger+.log(org.apache.logging.log4j.Level, org.apache.logging.log4j.util.Supplier, ..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "level, supplier")
    public void logLog4jSupplierAdvice(Object level, Object supplier, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogSupplier(supplier, 2, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_SUP_02", (System.nanoTime() - start));
        }
    }

    /**
     * The Marker precedes the Supplier, the same layout as the Level form, so the index is 2.
     */
    @After(value = "args(marker, supplier, ..) && (execution(* *..*Logger+.trace(org.apache.logging.log4j.Marker, org.apache.logging.log4j.util.Supplier, ..))     || execution(* *..*Logger+.debug(org.apache.logging.log4j.Marker, org.apache.logging.log4j.util.Supplier, ..))     || execution(* *..*Logger+.error(org.apache.logging.log4j.Marker, org.apache.logging.log4j.util.Supplier, ..))     || execution(* *..*Logger+.fatal(org.apache.logging.log4j.Marker, org.apache.logging.log4j.util.Supplier, ..))     || execution(* *..*Logger+.info(org.apache.logging.log4j.Marker, org.apache.logging.log4j.util.Supplier, ..))     || execution(* *..*Logger+.warn(org.apache.logging.log4j.Marker, org.apache.logging.log4j.util.Supplier, ..))) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "marker, supplier")
    public void logLog4jSupplierWithMarkerAdvice(Object marker, Object supplier, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogSupplier(supplier, 2, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_SUP_03", (System.nanoTime() - start));
        }
    }

    /**
     * Level and Marker precede the Supplier, so further arguments start at index 3.
     */
    @After(value = "args(level, marker, supplier, ..) && execution(* *..*Logger+.log(org.apache.logging.log4j.Level, org.apache.logging.log4j.Marker, org.apache.logging.log4j.util.Supplier, ..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "level, marker, supplier")
    public void logLog4jSupplierWithMarkerAdvice(Object level, Object marker, Object supplier, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogSupplier(supplier, 3, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_SUP_04", (System.nanoTime() - start));
        }
    }

    /*
    java.util.function.Supplier
     */

    @After(value = "args(.., supplier) && (execution(* *..*Logger+.log(.., java.util.function.Supplier))     || execution(* *..*Logger+.logp(.., java.util.function.Supplier))    || execution(* *..*Logger+.severe(.., java.util.function.Supplier))    || execution(* *..*Logger+.warning(.., java.util.function.Supplier))    || execution(* *..*Logger+.info(.., java.util.function.Supplier))    || execution(* *..*Logger+.config(.., java.util.function.Supplier))    || execution(* *..*Logger+.fine(.., java.util.function.Supplier))    || execution(* *..*Logger+.finer(.., java.util.function.Supplier))    || execution(* *..*Logger+.finest(.., java.util.function.Supplier)))&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "supplier")
    public void logJavaSupplierAdvice(Object supplier, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        // Matches java.util.logging methods whose last parameter is a java.util.function.Supplier,
        // bound with args(.., supplier).
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            // The index is the supplier's own position. For log(level, supplier), args has length
            // 2 and the index is 1. onLogObject therefore checks the get() result and then
            // args[1], the supplier object itself, because getParamValue unwraps only Log4j
            // suppliers.
            int supplystart = joinPoint.getArgs().length - 1;
            onLogSupplier(supplier, supplystart, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_SUP_05", (System.nanoTime() - start));
        }
    }

    /*
    // ENTRY / EXIT
    LOG 4J
     */

    @After(value = "args(params) && execution(* *..*Logger+.entry(Object...)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "params")
    public void logEntryAdvice(Object[] params, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        // Matches entry(Object...) on *Logger types; args(params) binds the whole varargs array.
        // Elements are not unwrapped as in onLogObject. A null array makes the loop throw, and the
        // catch below logs that.
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            List<Object> values = new ArrayList<>();

            for (Object param : params) {
                addIfTaintedValue(param, values);
            }
            // propagateSink is called even when values is empty. It then still creates the
            // invocation data but propagates nothing.
            propagateSink(joinPoint, enclosingStaticPart, values.toArray(new Object[0]));
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_ENTRY_01", (System.nanoTime() - start));
        }
    }

    /**
     * Matches entering(sourceClass, sourceMethod, ...), where the third argument, if present, is
     * either a single Object or an Object[].
     */
    @After(value = "args(sourceClass, sourceMethod, ..) && execution(* *..*Logger+.entering(String, String, ..))&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "sourceClass, sourceMethod")
    public void logEntryWithSingleParamAdvice(String sourceClass, String sourceMethod, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            Object[] args = joinPoint.getArgs();
            // the logged parameter(s) follow sourceClass and sourceMethod
            if (args.length > 2) {
                // entering(c, m, new Object[]{a, b}) checks a and b one by one, while entering(c,
                // m, a) checks a. Each qualifying value gets its own propagateSink call, and so
                // its own MethodInvocationData, instead of being batched as in onLogObject. These
                // values skip addIfTaintedValue, so the login-audit check does not run.
                Object param = args[2];
                if (param instanceof Object[]) {
                    for (Object value : (Object[]) param) {
                        if (StringUtils.isBasedOnInput(value)) {
                            propagateSink(joinPoint, enclosingStaticPart, value);
                        }
                    }
                    // Returning inside try still runs finally, so the flag reset and the statistic
                    // happen on this path.
                    return;
                }
                if (StringUtils.isBasedOnInput(param)) {
                    propagateSink(joinPoint, enclosingStaticPart, param);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            // The time is recorded under LOG_ENTRY_01, the key logEntryAdvice also uses, so both
            // advices add into one statistic.
            TraceContextFactory.container.get().addAspectStatistic("LOG_ENTRY_01", (System.nanoTime() - start));
        }
    }

    // EXIT
    @After(value = "args(result) && execution(* *..*Logger+.exit(Object)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "result")
    public void logResultAdvice(Object result, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        // Matches exit(Object) on *Logger types. The logged return value is checked directly and,
        // when accepted, reported on its own.
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(result)) {
                propagateSink(joinPoint, enclosingStaticPart, result);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_RESULT_01", (System.nanoTime() - start));
        }
    }

    // JUL & value logged

    @After(value = "args(sourceClass, sourceMethod, result) && execution(* *..*Logger+.exiting(String, String, Object))&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "sourceClass, sourceMethod, result")
    public void logResultAdvice(String sourceClass, String sourceMethod, Object result, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        // Matches exiting(sourceClass, sourceMethod, result) with exactly three arguments; only
        // result is checked. The time goes under LOG_RESULT_01, shared with the exit advice above.
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(result)) {
                propagateSink(joinPoint, enclosingStaticPart, result);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_RESULT_01", (System.nanoTime() - start));
        }
    }

    /*
    CATEGORY
     */
    @After(value = "args(message)    && (execution(* *..*Category*+.trace(Object))     || execution(* *..*Category*+.debug(Object))     || execution(* *..*Category*+.error(Object))     || execution(* *..*Category*+.fatal(Object))     || execution(* *..*Category*+.info(Object))     || execution(* *..*Category*+.warn(Object)))    && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "message")
    public void logCategory(Object message, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        // Matches the six single-argument level methods on types whose name contains Category.
        // args(message) has no trailing .., so only one-argument calls match, index 1 leaves
        // nothing to scan, and only the message itself is checked.
        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogObject(message, 1, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("CAT_OBJ_01", (System.nanoTime() - start));
        }
    }

    /**
     * Find out if a tainted "message" is used as an argument for log4j supplier logging and Java 8 supplier logging.
     *
     * for example Java 8 supplier
     * Logger.getGlobal().log(
     *                      Level.SEVERE,
     *                      () -> "Log Message: Testing " + name + " and " + password);
     * or Log4J2 supplier
     * LogManager.getLogger().debug(() -> "Log Message: Testing " + name + " and " + password);
     *
     * In such cases the message argument is enclosed in a supplier and lacks direct tainted class verification
     * just like the arguments.
     *
     * @param supplier            the supplier passed to the logger
     * @param msgParamIndex       index of the first logger argument to check after the message
     * @param joinPoint           the logger call
     * @param enclosingStaticPart static part of the enclosing join point
     */
    private void onLogSupplier(Object supplier, int msgParamIndex, JoinPoint joinPoint, JoinPoint.StaticPart
            enclosingStaticPart) {
        // invoke get() method to retrieve the message from the supplier and process it with onLogObject
        Method getMethod = ReflectUtils.getMethod(supplier.getClass(), "get");

        // set accessibility true to avoid illegal access exception
        boolean accessible = getMethod.isAccessible();
        // accessible is read before the change, so only a flag this method turned on is turned
        // back off afterwards.
        getMethod.setAccessible(true);

        // The supplier is invoked here, after the logger call. A null supplier has already failed
        // at getClass() with a NullPointerException, which the calling advice catches.
        Object result = ReflectUtils.invoke(getMethod, supplier);

        // revert accessibility to previous value
        if (!accessible)
            getMethod.setAccessible(false);

        // The supplied value, whatever its type, gets the same checks as an Object message bound
        // by logObjectAdvice.
        onLogObject(result, msgParamIndex, joinPoint, enclosingStaticPart);
    }

    /**
     * Uses the same reflective get() call as onLogSupplier, but the result goes to onLogMessage,
     * so it must be an object with a getFormattedMessage method.
     */
    private void onLogMessageSupplier(Object supplier, int msgParamIndex, JoinPoint joinPoint,
                                      JoinPoint.StaticPart enclosingStaticPart) {
        // invoke get() method to retrieve the message from the supplier and process it with onLogMessage
        Method getMethod = ReflectUtils.getMethod(supplier.getClass(), "get");

        // set accessibility true to avoid illegal access exception
        boolean accessible = getMethod.isAccessible();
        getMethod.setAccessible(true);

        // The returned object is not null-checked; a null result fails in onLogMessage at
        // getClass().
        Object result = ReflectUtils.invoke(getMethod, supplier);

        // revert accessibility to previous value
        if (!accessible)
            getMethod.setAccessible(false);

        onLogMessage(result, msgParamIndex, joinPoint, enclosingStaticPart);
    }

    /**
     * Calls getFormattedMessage reflectively on whatever object it receives and casts the result
     * to String. A non-String result makes the cast throw ClassCastException, which the calling
     * advice catches like any other Exception.
     */
    private void onLogMessage(Object message, int msgParamIndex, JoinPoint joinPoint,
                              JoinPoint.StaticPart enclosingStaticPart) {
        // invoke getFormattedMessage() method to retrieve the text of the message object
        String messageString = (String) ReflectUtils.invokeMethod(message.getClass(), "getFormattedMessage",
                new Class[] {}, message);
        // The formatted text stands in as the message, while the arguments from msgParamIndex are
        // still read raw from the join point.
        onLogObject(messageString, msgParamIndex, joinPoint, enclosingStaticPart);
    }

    /**
     * Forwards the String unchanged, so a String message is checked exactly as an Object message
     * would be.
     */
    private void onLogString(String message, int msgParamIndex, JoinPoint joinPoint,
                             JoinPoint.StaticPart enclosingStaticPart) {
        onLogObject(message, msgParamIndex, joinPoint, enclosingStaticPart);
    }

    /**
     * Collects the message and each logger argument from msgParamIndex on that isBasedOnInput
     * accepts. All of them are reported together through one propagateSink call, so they share one
     * MethodInvocationData.
     */
    private void onLogObject(Object message, int msgParamIndex, JoinPoint joinPoint,
                             JoinPoint.StaticPart enclosingStaticPart) {
        List<Object> values = new ArrayList<>();
        // line written to the log
        addIfTaintedValue(message, values);

        // Arguments come from the join point, not from the message, so for supplier and Message
        // calls the index still counts positions in the original logger call.
        Object[] args = joinPoint.getArgs();
        // loop through parameters
        for (int i = msgParamIndex; i < args.length; i++) {
            // Null arguments are skipped before getParamValue, which calls getClass() on its
            // argument.
            if (args[i] == null) {
                continue;
            }

            // A Log4j 2 Supplier argument is replaced by what its get() returns; other arguments
            // pass through unchanged.
            Object param = getParamValue(args[i]);

            // An Object[] is typically the varargs array. Its elements are checked one level deep,
            // so a nested array is passed to the check as a whole. For args ["{} {}", Object[]{u,
            // p}], u and p are checked separately.
            if (param instanceof Object[]) {
                for (Object value : (Object[]) param) {
                    addIfTaintedValue(value, values);
                }
            } else {
                addIfTaintedValue(param, values);
            }
        }

        // When neither the message nor any argument qualified, nothing is reported and no
        // invocation data is created.
        if (values.size() > 0) {
            propagateSink(joinPoint, enclosingStaticPart, values.toArray(new Object[0]));
        }
    }

    /**
     * Adds value only when isBasedOnInput accepts it. Duplicates are kept, so the same object
     * logged twice is propagated twice.
     */
    private void addIfTaintedValue(Object value, List<Object> values) {
        if (StringUtils.isBasedOnInput(value)) {
            values.add(value);

            // For an accepted value, it also checks whether the logged text contains the current
            // user name from the trace context.
            TraceContext.UserCredentialHolder userCredentialHolder = TraceContextFactory.container.get()
                    .userCredentialHolder;

            String username = userCredentialHolder.getUserName();
            // The audit flag is set at most once. With user name "alice", a value whose text is
            // "login alice ok" sets it, and later values are not compared while it stays true. A
            // null user name skips the comparison.
            if (username != null && userCredentialHolder.isLoginAudit() == false && value.toString().contains(username)) {
                TraceContextFactory.container.get().userCredentialHolder.setLoginAudit(true);
            }
        }
    }

    /**
     * returns the correct value of the object passed as parameter.
     * log4j version Supplier is a special case. We should take the object returned by Supplier.get method invocation.
     *
     * @param param the object passed as parameter.
     */
    private Object getParamValue(Object param) {
        // The Log4j 2 Supplier type is matched by name through ReflectUtils rather than with
        // instanceof. A matching object's get() result is returned in its place, while
        // java.util.function.Supplier objects come back as they are.
        return ReflectUtils.instanceOf(param.getClass(), "org.apache.logging.log4j.util.Supplier") ?
                ReflectUtils.invokeMethod(param.getClass(), "get", new Class[] {}, param) : param;
    }

    /**
     * Creates the invocation data for the logger call and propagates each of the given values to the sink.
     *
     * @param joinPoint            context of change
     * @param enclosingStaticPart  static part of the enclosing join point.
     * @param values               Object array parameters for tainted check
     */
    private void propagateSink(JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart, Object... values) {

        // One MethodInvocationData describes this logger call and is shared by every value in this
        // batch. Its stack trace is taken from enclosingStaticPart.
        MethodInvocationData changeOrigin = TraceContextFactory.container.get()
                .threadMethodInvocationDataTracker.createMethodInvocationData(
                        joinPoint,
                        enclosingStaticPart,
                        null,
                        null,
                        StackUtil.getStackTrace(enclosingStaticPart),
                        true
                );

        // A new TaintSinkPropagation is created for each call to this method.
        TaintSinkPropagation taintSinkPropagation = new TaintSinkPropagation();

        // Each value is dispatched by its runtime type. With no values the loop does nothing,
        // though the invocation data above has still been created.
        for (Object value : values) {
            // special treatment for char array passed as Object[]
            if (value instanceof char[]) {
                // A char[] goes to the char[] overload. String.valueOf(Object) would give the
                // array's identity text, such as "[C@1b6d3586", rather than its characters.
                taintSinkPropagation.propagateSink(changeOrigin, (char[]) value);
            } else if (value instanceof StringBuilder) {
                StringBuilder builder = (StringBuilder) value;
                // The StringBuilder itself is passed rather than its text, with both boolean
                // arguments set to true.
                taintSinkPropagation.propagateSink(builder, changeOrigin, true, true);
            } else {
                // Any other value, including a String, is turned into String.valueOf(value) and
                // sent as a one-element array, so a null becomes "null".
                taintSinkPropagation.propagateSink(changeOrigin, new String[] {String.valueOf(value)});
            }
        }
    }
}
