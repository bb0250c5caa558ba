/*
 * Inspects the arguments of intercepted logging calls for values derived from input, and reports
 * each such value as reaching a sink. Each advice method runs after a matched call and follows the
 * same sequence: it checks the agent configuration, prints the join point, clears the context's
 * shouldTrace flag, and hands the message plus its position to onLogObject or a sibling.
 * onLogObject gathers the tainted message and later arguments through addIfTaintedValue, which
 * also marks a login audit when a value contains the current user name. It then passes them to
 * propagateSink, which builds one MethodInvocationData per call and routes each value by type to
 * TaintSinkPropagation. Each advice's finally block restores shouldTrace and records elapsed time.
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
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Declares no fields; every piece of state the advice reads or changes lives in the context
 * returned by TraceContextFactory.container.get().
 */
@Aspect
public class LoggerAspect {

    /**
     * Matches message-first calls, where args(message, ..) binds argument 0. It passes
     * msgParamIndex 1, so for info("user {}", name) the message is checked first and then args[1]
     * onward.
     */
    @After(value = "args(message, ..) && ("
            + "call(* java.util.logging.Logger.trace(String, ..))     || "
            + "call(* java.util.logging.Logger.debug(String, ..))     || "
            + "call(* java.util.logging.Logger.error(String, ..))     || "
            + "call(* java.util.logging.Logger.fatal(String, ..))     || "
            + "call(* java.util.logging.Logger.info(String, ..))     || "
            + "call(* java.util.logging.Logger.warn(String, ..))     || "
            + "call(* java.util.logging.Logger.warning(String, ..))     || "
            + "call(* java.util.logging.Logger.severe(String, ..))     || "
            + "call(* java.util.logging.Logger.config(String, ..))     || "
            + "call(* java.util.logging.Logger.fine(String, ..))     || "
            + "call(* java.util.logging.Logger.finer(String, ..))     || "
            + "call(* java.util.logging.Logger.finest(String, ..)))"
            + " && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ",
            argNames = "message"
    )
    public void logStringAdvice(String message, JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart) {
        // The timer starts before the configuration check, so the early-return path is also
        // measured by the statistic recorded in finally.
        long start = System.nanoTime();
        try {
            // Returning here still runs finally, which sets shouldTrace to true and records the
            // elapsed time.
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(joinPoint, null);
            // The flag is cleared only after the join point is printed. The finally block sets it
            // to true rather than to its earlier value, whether the body finished, returned early
            // or threw.
            TraceContextFactory.container.get().shouldTrace = false;
            onLogString(message, 1, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            // Exceptions from inspection, including reflective failures in the helpers, are logged
            // and swallowed here, so none propagate to the application's logging call site.
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            // Each advice uses its own statistic key, here LOG_STR_01 through LOG_STR_07 for the
            // string-message forms.
            TraceContextFactory.container.get().addAspectStatistic("LOG_STR_01", System.nanoTime() - start);
        }
    }

    /**
     * For the (level, message, ..) form the message is argument 1. Scanning therefore starts at
     * index 2, e.g. log(level, "id {0}", id) checks the message, then args[2] which is id.
     */
    @After(value = "args(level, message, ..) && ("
            + "call(* java.util.logging.Logger.log(java.util.logging.Level, String, ..))     || "
            + "call(* java.util.logging.Logger.printf(java.util.logging.Level, String, ..))"
            + ")"
            + "&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ",
            argNames = "level, message"
    )
    public void logStringAdvice(Object level, String message, JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogString(message, 2, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_STR_02", System.nanoTime() - start);
        }
    }

    /**
     * The marker occupies index 0 and the message index 1, so extra arguments again start at index
     * 2. The marker itself is not checked.
     */
    @After(value = "args(marker, message, ..) && "
            + "(call(* java.util.logging.Logger.trace(java.util.logging.Marker, String, ..))     || "
            + "call(* java.util.logging.Logger.debug(java.util.logging.Marker, String, ..))     || "
            + "call(* java.util.logging.Logger.error(java.util.logging.Marker, String, ..))     || "
            + "call(* java.util.logging.Logger.fatal(java.util.logging.Marker, String, ..))     || "
            + "call(* java.util.logging.Logger.info(java.util.logging.Marker, String, ..))     || "
            + "call(* java.util.logging.Logger.warn(java.util.logging.Marker, String, ..)))"
            + " && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ",
            argNames = "marker, message"
    )
    public void logStringWithMarkerAdvice(Object marker, String message, JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogString(message, 2, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_STR_03", System.nanoTime() - start);
        }
    }

    /**
     * With level and marker first the message is argument 2, so msgParamIndex 3 makes onLogObject
     * scan args[3] onward.
     */
    @After(value = "args(level, marker, message, ..) && ("
            + "call(* java.util.logging.Logger.log(java.util.logging.Level, java.util.logging.Marker, String, ..))     || "
            + "call(* java.util.logging.Logger.printf(java.util.logging.Level, java.util.logging.Marker, String, ..))"
            + ")"
            + "&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ",
            argNames = "level, marker, message"
    )
    public void logStringWithMarkerAdvice(Object level, Object marker, String message, JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogString(message, 3, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_STR_04", System.nanoTime() - start);
        }
    }

    /**
     * The message is argument 3 after marker, fqcn and the int level. Those three are bound only
     * to match the signature and are never inspected; scanning starts at index 4.
     */
    @After(value = "args(marker, fqcn, level, message, ..) && "
            + "call(* java.util.logging.Logger.log(java.util.logging.Marker, String, int, String, ..)) "
            + "&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ",
            argNames = "marker, fqcn, level, message"
    )
    public void logStringWithDetailsAdvice(Object marker, String fqcn, int level, String message, JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogString(message, 4, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_STR_05", System.nanoTime() - start);
        }
    }

    /**
     * For logp the sourceClass and sourceMethod strings are bound but not inspected. Only the
     * message at index 3 and the arguments from index 4 are checked.
     */
    @After(value = "args(level, sourceClass, sourceMethod, message, ..) && "
            + "call(* java.util.logging.Logger.logp(java.util.logging.Level, String, String, String, ..)) "
            + "&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ",
            argNames = "level, sourceClass, sourceMethod, message"
    )
    public void logpAdvice(Object level, String sourceClass, String sourceMethod, String message, JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLogString(message, 4, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_STR_06", System.nanoTime() - start);
        }
    }

    /**
     * The pointcut binds only the first three arguments, so the message is read positionally from
     * the argument array rather than bound by name.
     */
    @After(value = "args(level, sourceClass, sourceMethod, ..) && "
            + "call(* java.util.logging.Logger.logrb(java.util.logging.Level, String, String, ..)) "
            + "&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ",
            argNames = "level, sourceClass, sourceMethod"
    )
    public void logrbAdvice(Object level, String sourceClass, String sourceMethod, JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            Object[] args = joinPoint.getArgs();
            // the message follows the resource bundle argument
            if(args.length > 4) {
                String message = String.valueOf(args[4]);
                // Index 5 makes the scan cover the arguments that follow the message at index 4.
                onLogString(message, 5, joinPoint, enclosingStaticPart);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_STR_07", System.nanoTime() - start);
        }
    }

    /**
     * The message here is any Object, so onLogObject tests the object itself rather than a string.
     * Scanning of further arguments starts at index 1.
     */
    @After(value = "args(message, ..) && ("
            + "call(* java.util.logging.Log.trace(Object, ..))     || "
            + "call(* java.util.logging.Log.debug(Object, ..))     || "
            + "call(* java.util.logging.Log.error(Object, ..))     || "
            + "call(* java.util.logging.Log.fatal(Object, ..))     || "
            + "call(* java.util.logging.Log.info(Object, ..))     || "
            + "call(* java.util.logging.Log.warn(Object, ..)))"
            + " && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ",
            argNames = "message"
    )
    public void logObjectAdvice(Object message, JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(joinPoint, null); TraceContextFactory.container.get().shouldTrace = false;
            onLogObject(message, 1, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_OBJ_01", System.nanoTime() - start);
        }
    }

    /**
     * args(.., supplier) binds the last argument, whatever the overload's position count, so logp
     * and log overloads with different prefixes share this advice.
     */
    @After(value = "args(.., supplier) && "
            + "(call(* java.util.logging.Logger.log(.., java.util.function.Supplier))     || "
            + "call(* java.util.logging.Logger.logp(.., java.util.function.Supplier))    || "
            + "call(* java.util.logging.Logger.severe(.., java.util.function.Supplier))    || "
            + "call(* java.util.logging.Logger.warning(.., java.util.function.Supplier))    || "
            + "call(* java.util.logging.Logger.info(.., java.util.function.Supplier))    || "
            + "call(* java.util.logging.Logger.config(.., java.util.function.Supplier))    || "
            + "call(* java.util.logging.Logger.fine(.., java.util.function.Supplier))    || "
            + "call(* java.util.logging.Logger.finer(.., java.util.function.Supplier))    || "
            + "call(* java.util.logging.Logger.finest(.., java.util.function.Supplier)))"
            + "&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ",
            argNames = "supplier"
    )
    public void logJavaSupplierAdvice(Object supplier, JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(joinPoint, null); TraceContextFactory.container.get().shouldTrace = false;
            // The supplier is invoked to obtain the message. Passing args.length - 1 limits
            // onLogObject's argument scan to the trailing supplier position only, e.g.
            // severe(supplier) has one argument, so index 0.
            onLogSupplier(supplier, joinPoint.getArgs().length - 1, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_SUP_05", System.nanoTime() - start);
        }
    }

    /**
     * args(params) binds the whole varargs array passed to entry.
     */
    @After(value = "args(params) && call(* java.util.logging.Logger.entry(Object...)) "
            + "&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ",
            argNames = "params"
    )
    public void logEntryAdvice(Object[] params, JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(joinPoint, null); TraceContextFactory.container.get().shouldTrace = false;
            List<Object> values = new ArrayList<>();
            // A null array throws here and is caught below. Each element is checked through
            // addIfTaintedValue, so the login-audit check also applies.
            for(Object param : params)
                addIfTaintedValue(param, values);
            // Unlike onLogObject, this calls propagateSink even when no value was tainted, so a
            // MethodInvocationData is created for every traced entry call.
            propagateSink(joinPoint, enclosingStaticPart, values.toArray(new Object[0]));
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_ENTRY_01", System.nanoTime() - start);
        }
    }

    /**
     * The class and method names are bound but not inspected. Only the optional third argument is
     * checked, either as one value or as an array of values.
     */
    @After(value = "args(sourceClass, sourceMethod, ..) && "
            + "call(* java.util.logging.Logger.entering(String, String, ..))"
            + "&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ",
            argNames = "sourceClass, sourceMethod"
    )
    public void logEntryWithSingleParamAdvice(String sourceClass, String sourceMethod, JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(joinPoint, null); TraceContextFactory.container.get().shouldTrace = false;
            Object[] args = joinPoint.getArgs();
            if(args.length > 2) {
                Object param = args[2];
                // Array elements are flattened one level, and each tainted element goes through
                // its own propagateSink call with its own MethodInvocationData. These values
                // bypass addIfTaintedValue, so no login audit is set here.
                if(param instanceof Object[]) {
                    for(Object value : (Object[])param) {
                        if(StringUtils.isBasedOnInput(value)) {
                            propagateSink(joinPoint, enclosingStaticPart, value);
                        }
                    }
                } else {
                    if (StringUtils.isBasedOnInput(param)) {
                        propagateSink(joinPoint, enclosingStaticPart, param);
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_ENTRY_01", System.nanoTime() - start);
        }
    }

    /**
     * The single argument to exit is checked directly. Like the other result and entering paths,
     * it skips addIfTaintedValue and the login-audit check.
     */
    @After(value = "args(result) && "
            + "call(* java.util.logging.Logger.exit(Object)) "
            + "&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ",
            argNames = "result"
    )
    public void logResultAdvice(Object result, JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(joinPoint, null); TraceContextFactory.container.get().shouldTrace = false;
            if(StringUtils.isBasedOnInput(result)) {
                propagateSink(joinPoint, enclosingStaticPart, result);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            // This key is shared with the exiting advice below, just as LOG_ENTRY_01 is shared by
            // both entry advices.
            TraceContextFactory.container.get().addAspectStatistic("LOG_RESULT_01", System.nanoTime() - start);
        }
    }

    /**
     * Only the result, the third argument, is tested; sourceClass and sourceMethod are ignored.
     */
    @After(value = "args(sourceClass, sourceMethod, result) && "
            + "call(* java.util.logging.Logger.exiting(String, String, Object))"
            + "&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ",
            argNames = "sourceClass, sourceMethod, result"
    )
    public void logResultAdvice(String sourceClass, String sourceMethod, Object result, JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart) {
        long start = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(joinPoint, null); TraceContextFactory.container.get().shouldTrace = false;
            if(StringUtils.isBasedOnInput(result)) {
                propagateSink(joinPoint, enclosingStaticPart, result);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LOG_RESULT_01", System.nanoTime() - start);
        }
    }

    /**
     * Obtains the supplied message by reflectively calling get on the supplier's runtime class,
     * then treats it like any other logged object. A null supplier throws on getClass and is
     * caught by the calling advice.
     */
    private void onLogSupplier(Object supplier, int msgParamIndex, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        Method m = ReflectUtils.getMethod(supplier.getClass(), "get");
        // The previous accessibility is remembered so it can be reset after the call.
        boolean isAccessible = m.isAccessible();
        m.setAccessible(true);
        Object message = ReflectUtils.invoke(m, supplier);
        // Accessibility is turned off again only if it was off before, so a method that was
        // already accessible is left unchanged.
        if(!isAccessible) m.setAccessible(false);
        onLogObject(message, msgParamIndex, joinPoint, enclosingStaticPart);
    }

    private void onLogMessageSupplier(Object supplier, int msgParamIndex, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        Method m = ReflectUtils.getMethod(supplier.getClass(), "get");
        boolean isAccessible = m.isAccessible();
        m.setAccessible(true);
        Object message = ReflectUtils.invoke(m, supplier);
        if(!isAccessible) m.setAccessible(false);
        onLogMessage(message, msgParamIndex, joinPoint, enclosingStaticPart);
    }

    private void onLogMessage(Object message, int msgParamIndex, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        String value = (String) ReflectUtils.invokeMethod(message.getClass(), "getFormattedMessage", new Class<?>[]{}, message);
        onLogObject(value, msgParamIndex, joinPoint, enclosingStaticPart);
    }

    /**
     * Strings need no unwrapping, so they go straight to onLogObject.
     */
    private void onLogString(String message, int msgParamIndex, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        onLogObject(message, msgParamIndex, joinPoint, enclosingStaticPart);
    }

    /**
     * Collects every tainted value among the message and the arguments from msgParamIndex to the
     * end, then reports them together. msgParamIndex is the index just after the message, so the
     * message is not scanned a second time.
     */
    private void onLogObject(Object message, int msgParamIndex, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        List<Object> values = new ArrayList<>();
        addIfTaintedValue(message, values);

        Object[] args = joinPoint.getArgs();
        for(int index = msgParamIndex; index < args.length; index++) {
            // Nulls are skipped because getParamValue calls getClass on its argument and would
            // throw.
            if(args[index] == null) {
                continue;
            }
            Object param = getParamValue(args[index]);
            // An Object[] argument, such as varargs parameters, is flattened one level, so each
            // element is tested separately. Nested arrays are tested as single objects.
            if(param instanceof Object[]) {
                for(Object value : (Object[])param) {
                    addIfTaintedValue(value, values);
                }
            } else {
                addIfTaintedValue(param, values);
            }
        }
        // Nothing is reported when no value is tainted, so untainted log calls create no
        // MethodInvocationData.
        if(values.size() > 0) {
            propagateSink(joinPoint, enclosingStaticPart, values.toArray(new Object[0]));
        }
    }

    // Collects tainted values and flags a login audit when one contains the current user name
    private void addIfTaintedValue(Object value, List<Object> values) {
        // Only tainted values are kept, and only they can trigger the audit check below.
        if(StringUtils.isBasedOnInput(value)) {
            values.add(value);
            TraceContext.UserCredentialHolder userCredentialHolder = TraceContextFactory.container.get().userCredentialHolder;
            String username = userCredentialHolder.getUserName();
            // With no known user name the audit check is skipped entirely.
            if(username != null) {
                // The flag is only ever set to true here, and once set the containment test is
                // skipped for later values. A user name of "bob" would match any tainted value
                // whose text contains "bob".
                if(!userCredentialHolder.isLoginAudit() && value.toString().contains(username)) {
                    TraceContextFactory.container.get().userCredentialHolder.setLoginAudit(true);
                }
            }
        }
    }

    // Unwraps log4j lazy suppliers to the value they supply
    private Object getParamValue(Object param) {
        // Non-supplier arguments are returned unchanged. The supplier test is done by class name
        // through ReflectUtils, and get is invoked reflectively with no arguments.
        return ReflectUtils.instanceOf(param.getClass(),"org.apache.logging.log4j.util.Supplier") ?
                ReflectUtils.invokeMethod(param.getClass(), "get", new Class<?>[]{}, param) : param;
    }

    /**
     * Creates one MethodInvocationData for the join point, using the stack trace of the enclosing
     * static part. Every value of this call is then reported against that same origin.
     */
    private void propagateSink(JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart, Object... values) {
        MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(
                joinPoint, enclosingStaticPart, null, null, StackUtil.getStackTrace(enclosingStaticPart), true);

        TaintSinkPropagation taintSinkPropagation = new TaintSinkPropagation();
        for(Object value : values) {
            // Values are routed by type. char[] and StringBuilder have dedicated overloads, and
            // anything else is reported through its String.valueOf text in a one-element array.
            if (value instanceof char[]) {
                taintSinkPropagation.propagateSink(changeOrigin, (char[]) value);
            } else if (value instanceof StringBuilder) {
                StringBuilder builder = (StringBuilder) value;
                // A StringBuilder is passed itself rather than its text, with both boolean options
                // set to true.
                taintSinkPropagation.propagateSink(builder, changeOrigin, true, true);
            } else {
                taintSinkPropagation.propagateSink(changeOrigin, new String[]{String.valueOf(value)});
            }
        }
    }
}
