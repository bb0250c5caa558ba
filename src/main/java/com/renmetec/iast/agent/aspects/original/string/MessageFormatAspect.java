/*
 * Tracks taint through java.text.MessageFormat with after-returning advice on the format overloads
 * and on parse/parseObject. Each advice checks whether the pattern, the arguments or the parsed
 * source are derived from input, and if so hands off to onMessageFormat or onParse. Every advice
 * shares one wrapper: it exits early when the agent config sets returnImmediately, clears the
 * thread-local shouldTrace flag while it works, and in finally sets the flag back to true and
 * records the elapsed nanoseconds under a per-advice key. onMessageFormat turns the pattern into a
 * %s template plus pre-formatted argument strings for the string propagator. onParse finds each
 * parsed value inside the source and copies taint for that range.
 */
package com.renmetec.iast.agent.aspects.original.string;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.text.FieldPosition;
import java.text.Format;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Arrays;

/**
 * Propagates strings when using:
 * - String, Object...
 * - Object
 * - Object, StringBuffer, FieldPosition
 * - Object[], StringBuffer, FieldPosition
 * String result = java.text.MessageFormat.format(message, args);
 */
@Aspect
public class MessageFormatAspect {

    /**
     * Holds any Throwable thrown while the static initializer creates the singleton; aspectOf
     * passes it as the cause when no instance exists.
     */
    private static Throwable cxAjc$initFailureCause;
    /**
     * Shared instance, set once by the static initializer; it stays null only if that creation
     * failed.
     */
    public static MessageFormatAspect cxAjc$perSingletonInstance;

    static {
        try {
            // A creation failure is caught and stored rather than thrown, so class loading still
            // completes and hasAspect then reports false.
            cxAjc$postClinit();
        } catch (Throwable initFailureCause) {
            cxAjc$initFailureCause = initFailureCause;
        }

    }

    /**
     * format(String pattern, Object... args)
     */
    @AfterReturning(
            value = "args(format, params) && call(* java.text.MessageFormat+.format(String, Object...)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())",
            returning = "returnObject",
            argNames = "format, params, returnObject")
    public void formatAdvice(String format, Object[] params, String returnObject,
            JoinPoint thisJoinPoint,
            JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        // The timer starts before the config check, so an early return is still timed by the
        // statistic recorded in finally.
        long startTime = System.nanoTime();

        try {
            // Returning here still runs the finally block, which restores shouldTrace and records
            // the time.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            // Cleared before any MessageFormat work below; finally sets it back to true on every
            // path, including exceptions.
            TraceContextFactory.container.get().shouldTrace = false;

            // Either a tainted pattern or any tainted argument triggers propagation; the pattern
            // is compiled into a new MessageFormat because the static format call offers no
            // instance to inspect.
            if (StringUtils.isBasedOnInput(format) || StringUtils.isBasedOnInput(params)) {
                onMessageFormat(new MessageFormat(format), params, returnObject, thisJoinPoint,
                        thisEnclosingJoinPointStaticPart);
            }
        } catch (Exception e) {
            // Tracking failures are logged and swallowed, so the intercepted format call still
            // completes normally for the caller.
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            // Each overload has its own statistic key: MSG_format_01 to 04 for format, PRS_02 and
            // PRS_03 for the parse variants.
            TraceContextFactory.container.get().addAspectStatistic("MSG_format_01", System.nanoTime() - startTime);
        }
    }


    /**
     * format(Object obj)
     */
    @AfterReturning(
            value = "args(params) && target(messageFormat) && call(* java.text.Format+.format(Object)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())",
            returning = "returnObject",
            argNames = "messageFormat, params, returnObject")
    public void formatAdvice(MessageFormat messageFormat, Object[] params, String returnObject,
            JoinPoint thisJoinPoint,
            JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            // Only the arguments are checked here; the pattern belongs to the caller's existing
            // formatter instance.
            if (StringUtils.isBasedOnInput(params)) {
                onMessageFormat(messageFormat, params, returnObject, thisJoinPoint, thisEnclosingJoinPointStaticPart);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("MSG_format_02", System.nanoTime() - startTime);
        }
    }


    /**
     * format(Object obj, StringBuffer result, FieldPosition pos)
     */
    @AfterReturning(
            value = "args(params, result, pos) && target(messageFormat) && call(* java.text.MessageFormat+.format(Object, StringBuffer, java.text.FieldPosition)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())",
            returning = "returnObject",
            argNames = "messageFormat, params, result, pos, returnObject")
    public void formatAdvice(
            MessageFormat messageFormat,
            Object params, StringBuffer result, FieldPosition pos, StringBuffer returnObject,
            JoinPoint thisJoinPoint,
            JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(params)) {

                // The single Object argument is cast to Object[] so that it can share
                // onMessageFormat with the array overload.
                onMessageFormat(messageFormat, (Object[]) params, returnObject, thisJoinPoint,
                        thisEnclosingJoinPointStaticPart);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("MSG_format_03", System.nanoTime() - startTime);
        }
    }


    /**
     * format(Object[] arguments, StringBuffer result, FieldPosition pos)
     */
    @AfterReturning(
            value = "args(params, result, pos) && target(messageFormat) && call(* java.text.MessageFormat+.format(Object[], StringBuffer, java.text.FieldPosition)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ",
            returning = "returnObject",
            argNames = "messageFormat, params, result, pos, returnObject")
    public void formatAdvice(
            MessageFormat messageFormat,
            Object[] params, StringBuffer result, FieldPosition pos, StringBuffer returnObject,
            JoinPoint thisJoinPoint,
            JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(params)) {
                onMessageFormat(messageFormat, params, returnObject, thisJoinPoint, thisEnclosingJoinPointStaticPart);
            }

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("MSG_format_04", System.nanoTime() - startTime);
        }
    }

    /**
     * parse(String source, ...)
     */
    @AfterReturning(
            value = "args(source, ..) && target(messageFormat) && call(* java.text.MessageFormat+.parse(String, ..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ",
            returning = "returnObject",
            argNames = "messageFormat, source, returnObject")
    public void parseAdvice(
            MessageFormat messageFormat,
            String source, Object[] returnObject,
            JoinPoint thisJoinPoint,
            JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            // Only the source string decides whether propagation runs; the pattern and the parsed
            // results are not checked.
            if (StringUtils.isBasedOnInput(source)) {
                onParse(messageFormat, source, returnObject, thisJoinPoint, thisEnclosingJoinPointStaticPart);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("PRS_02", System.nanoTime() - startTime);
        }
    }

    /**
     * parseObject(String source, ...)
     */
    @AfterReturning(
            value = "args(source, ..) && target(messageFormat) && call(* java.text.MessageFormat+.parseObject(String, ..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ",
            returning = "returnObject",
            argNames = "messageFormat, source, returnObject")
    public void parseAdvice(MessageFormat messageFormat,
            String source, Object returnObject,
            JoinPoint thisJoinPoint,
            JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(source)) {
                // parseObject is declared to return Object, so the result is cast to the Object[]
                // that onParse expects.
                onParse(messageFormat, source, (Object[]) returnObject, thisJoinPoint, thisEnclosingJoinPointStaticPart);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("PRS_03", System.nanoTime() - startTime);
        }
    }

    /**
     * Rewrites the pattern into a %s template and collects the string value of each placeholder,
     * then lets the propagator map taint from pattern and values onto the result. For example, the
     * pattern "Hi {0,number}, {1}" with arguments 5 and "x" gives the template "Hi %s, %s" and
     * newParams ["5", "x"].
     */
    private void onMessageFormat(
            MessageFormat messageFormat,
            Object[] params, CharSequence returnObject,
            JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) throws ParseException {
        // work on a copy so the application's formatter keeps its formats
        messageFormat = (MessageFormat) messageFormat.clone();

        // newFormats is sized by argument count and newParams also fits every placeholder, so a
        // pattern may reuse an argument. An argument index past the end throws, and the calling
        // advice logs it.
        Object[] newParams = new Object[Math.max(params.length, messageFormat.getFormats().length)];
        // Every argument is replaced by the literal %s, so running the stripped pattern back
        // through MessageFormat yields a template with %s wherever a placeholder stood.
        Object[] newFormats = new Object[params.length];
        Arrays.fill(newFormats, "%s");

        // getFormats lists subformats in placeholder order, not argument order, so getParamNumber
        // maps each position back to the argument it uses.
        Format[] formats = messageFormat.getFormats();
        for (int index = 0; index < formats.length; index++) {
            int paramNumber = getParamNumber(messageFormat, index);

            Format format = formats[index];
            if (format != null) {
                // convert to equivalent string
                String formattedValue = format.format(params[paramNumber]);
                // Clearing the subformat makes toPattern emit a bare {n} for this placeholder,
                // because its value is already a formatted string.
                messageFormat.setFormat(index, null);
                newParams[index] = formattedValue;
            } else {
                // Placeholders without a subformat keep the raw argument object.
                newParams[index] = params[paramNumber];
            }
        }

        String newFormat = messageFormat.toPattern();
        // Continuing the example, toPattern gives "Hi {0}, {1}", and formatting it with two "%s"
        // arguments produces "Hi %s, %s".
        newFormat = MessageFormat.format(newFormat, newFormats);

        // going thru messageFormat and params, locate formatted values
        MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null,
                        returnObject.toString());

        // newParams is ordered by placeholder position, matching the order of the %s markers in
        // newFormat.
        TrackerUtils.getStringPropagator()
                .propagateFormat(newFormat, newParams, returnObject, null, changeOrigin);
    }

    /**
     * Reads MessageFormat's private argumentNumbers array by reflection; entry i is the argument
     * index used by the i-th placeholder, so for "{1} {0}" index 0 gives 1.
     */
    private int getParamNumber(MessageFormat messageFormat, int index) {
        int[] argumentNumbers = (int[]) ReflectUtils.getPrivateFieldValue(messageFormat, "argumentNumbers");

        return argumentNumbers[index];
    }

    /**
     * Locates each parsed value in the source string and copies taint from the matching source
     * range onto that value.
     */
    private void onParse(MessageFormat messageFormat,
            String source, Object[] objects,
            JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        Format[] formats = messageFormat.getFormats();

        // start from match of corresponding non-formatted string
        int startPosition = Math.max(0, source.indexOf(messageFormat.format(objects)));

        TrackerUtils.getStringPropagator().getTracker().getPropagationInfo(source);

        // The loop stops at the shorter of the result array and the format list.
        for (int index = 0; index < objects.length && index < formats.length; index++) {
            if (formats[index] != null) {
                // only unapplied formatted object
                continue;
            }
            int paramNumber = getParamNumber(messageFormat, index);
            // String.valueOf turns a null entry into "null" rather than failing.
            String value = String.valueOf(objects[paramNumber]);

            if (StringUtils.isBasedOnInput(value)) {
                continue;
            }

            // Searching from startPosition makes a value that also appears earlier in the source
            // match inside the parsed region; only the first match after that point is used.
            int objectIndex = source.indexOf(value, startPosition);
            if (objectIndex >= 0) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, value);

                // Taint is copied from the source range that runs from objectIndex up to
                // objectIndex + value.length().
                TrackerUtils.getStringPropagator()
                        .propagateCopy(source, objectIndex, objectIndex + value.length(),
                                value, changeOrigin);
            }
        }
    }

    /**
     * Returns the singleton, or throws NoAspectBoundException with the stored initialization
     * failure as its cause.
     */
    public static MessageFormatAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com.renmetec.iast.agent.aspects.original.string.MessageFormatAspect",
                    cxAjc$initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        if (cxAjc$perSingletonInstance != null) {
            return true;
        }
        return false;
    }

    private static void cxAjc$postClinit() {
        // Runs from the static initializer; an exception thrown here ends up in
        // cxAjc$initFailureCause.
        MessageFormatAspect.cxAjc$perSingletonInstance = new MessageFormatAspect();
    }
}
