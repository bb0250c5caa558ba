/*
 * Runs after `DateFormat.format(..., StringBuffer, FieldPosition)` calls that append to a buffer
 * already holding input-derived data. It works out how much text the call appended by formatting
 * the same value again into an empty buffer. Whatever precedes that text in the caller's buffer is
 * taken as the old contents. An append of the new suffix is then propagated onto the returned
 * buffer with a `TaintBuilderPropagation` over the `StringBuffer` tracker. `shouldTrace` is
 * cleared while this work runs and restored in `finally`.
 */
package com.renmetec.iast.agent.aspects.original.string;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintBuilderPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Date;

@Aspect
public class DateFormatAspect {

    /**
     * Matches the `Date` overload on any `DateFormat` subtype while the thread's tracing flag is
     * on.
     */
    @AfterReturning(pointcut = "(args(date, buffToAppendTo, pos) && (target(targetObject) && (call(java.lang.StringBuffer java.text.DateFormat+.format(java.util.Date, java.lang.StringBuffer, java.text.FieldPosition)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))"
    , returning = "returnObject", argNames = "date,buffToAppendTo,pos,targetObject,returnObject")
    public void afterFormatDate(Date date, StringBuffer buffToAppendTo, FieldPosition pos, DateFormat targetObject, StringBuffer returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint,returnObject);
            // Cleared before the re-format and buffer reads below, so those calls are not traced
            // as application activity.
            TraceContextFactory.container.get().shouldTrace = false;
            // Taint is checked on the buffer passed in. `DateFormat.format` returns that same
            // buffer, so `returnObject` is updated in place.
            if (StringUtils.isBasedOnInput(buffToAppendTo)) {
                String valueBeforeAppend = getValueBeforeAppend(date, buffToAppendTo, pos, targetObject);
                updateTaint(valueBeforeAppend, returnObject, thisJoinPoint, thisEnclosingJoinPointStaticPart);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            // Recorded on every exit, including the `returnImmediately` return.
            TraceContextFactory.container.get().addAspectStatistic("DateFormat_format_01", System.nanoTime() - startTime);
        }
    }

    public static final boolean ifFormatDate(Date date, StringBuffer buffToAppendTo, FieldPosition pos,DateFormat targetObject) {
            return TraceContextFactory.container.get().shouldTrace;
    }


    /**
     * Matches the `Object` overload, which `DateFormat` uses for values such as `Number` as well
     * as `Date`.
     */
    @AfterReturning(pointcut = "(args(obj, buffToAppendTo, pos) && (target(targetObject) && (call(java.lang.StringBuffer java.text.DateFormat+.format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))"
    , returning = "returnObject", argNames = "obj,buffToAppendTo,pos,targetObject,returnObject")
    public void afterFormatObject(Object obj, StringBuffer buffToAppendTo, FieldPosition pos, DateFormat targetObject, StringBuffer returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint,returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(buffToAppendTo)) {
                // The clock starts only inside the tainted branch, so `DateFormat_format_02`
                // measures just the propagation work and not the checks before it.
                long startTime = System.nanoTime();
                String valueBeforeAppend = getValueBeforeAppend(obj, buffToAppendTo, pos, targetObject);
                updateTaint(valueBeforeAppend, returnObject, thisJoinPoint, thisEnclosingJoinPointStaticPart);
                TraceContextFactory.container.get().addAspectStatistic("DateFormat_format_02", System.nanoTime() - startTime);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
        }
    }

    public static final boolean ifFormatObject(Object obj, StringBuffer buffToAppendTo, FieldPosition pos,DateFormat targetObject) {
            return TraceContextFactory.container.get().shouldTrace;
    }

    // Formats the value again into an empty buffer to learn how much text the call appended
    private String getValueBeforeAppend(Object obj, StringBuffer buffToAppendTo, FieldPosition pos, DateFormat targetObject) {
        try
        {
            // A fresh buffer, so after formatting it contains only the text this call produces.
            StringBuffer formatResult = new StringBuffer();
            // Picks the overload by runtime type: a `Date` selects `format(Date, ...)`, and
            // anything else selects `format(Object, ...)`.
            Class objClass = obj instanceof Date ? Date.class : Object.class;
            // `getMethod` finds public methods on the concrete formatter class, including
            // inherited ones.
            Method method = targetObject.getClass().getMethod("format", objClass,StringBuffer.class, FieldPosition.class);
            // Reuses the caller's `FieldPosition`, which this second `format` call updates again.
            String appendedDateStr = method.invoke(targetObject,obj,formatResult,pos).toString();
            String valueAfterAppend = buffToAppendTo.toString();
            // Strips the appended length from the end. If the buffer now holds 13 characters and
            // the re-format produced 10, the first 3 characters are returned as the prior
            // contents.
            return valueAfterAppend.substring(0, valueAfterAppend.length() - appendedDateStr.length());
        }
        catch (Exception e)
        {
            LoggerWrapper.error(e);
        }
        // On any failure this is empty, and `updateTaint` then treats the whole buffer as appended
        // text.
        return "";

    }

    private void updateTaint(String targetStr, StringBuffer returnObject, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try
        {
            // Skipped when the buffer did not grow past the prior contents, e.g. both lengths
            // equal because nothing was appended.
            if (targetStr.length() < returnObject.length()) {
                String returnStr = returnObject.toString();
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().getThreadMethodInvocationDataTracker()
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnStr);
                // A new propagator per call, bound to the tracker for `StringBuffer` objects.
                TaintBuilderPropagation propagator = new TaintBuilderPropagation(TrackerUtils.getStringBufferTracker());
                // The appended part runs from the prior length to the end. With a prior length of
                // 3 and a total of 13, characters 3 to 12 are propagated as the appended text.
                propagator.propagateAppend(returnObject,returnObject.substring(targetStr.length(), returnObject.length()), changeOrigin );
            }
        }
        catch (Exception e)
        {
            LoggerWrapper.error(e);
        }
    }


}
