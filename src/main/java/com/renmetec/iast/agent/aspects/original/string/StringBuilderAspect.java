/*
 * Advice that follows calls on java.lang.StringBuilder and carries taint information from
 * input-derived values onto the builder or the String it returns. Each advice returns early when
 * the agent config's returnImmediately is set, logs the join point, and clears the trace context's
 * shouldTrace flag. It then decides whether the source value or the target builder is based on
 * input. If so, it builds a MethodInvocationData change origin and passes the positions to a
 * propagator from TrackerUtils. Otherwise, when only the target builder is tracked, append-style
 * advice extends that builder's tracked current copy. A finally block restores shouldTrace and
 * records elapsed nanoseconds under a per-advice statistic key.
 */
package com.renmetec.iast.agent.aspects.original.string;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.runtime.internal.CFlowCounter;

import java.util.Map;

/**
 * AspectJ singleton aspect. The static initializer builds the only instance, and aspectOf hands it
 * out. The advice methods keep no instance state; all per-call data lives in the trace context
 * returned by TraceContextFactory.container.get() and in the propagators.
 */
@Aspect
public class StringBuilderAspect {
    /**
     * Holds whatever cxAjc$postClinit threw during class initialization. aspectOf passes it as the
     * cause of its NoAspectBoundException, so a missing instance can be traced back to the failure
     * that prevented it.
     */
    private static Throwable cxAjc$initFailureCause;
    /**
     * The single aspect instance, assigned in cxAjc$postClinit. It stays null if that method
     * threw, which makes aspectOf throw and hasAspect return false.
     */
    public static StringBuilderAspect cxAjc$perSingletonInstance;
    /**
     * Counter object created in cxAjc$preClinit, before the singleton instance is built.
     */
    public static CFlowCounter cxAjc$cflowCounter$0;

    static {
        // cxAjc$preClinit sits outside the try, so a failure there escapes the static initializer.
        // Only failures in cxAjc$postClinit are caught and kept.
        cxAjc$preClinit();
        try {
            cxAjc$postClinit();
        } catch (Throwable e) {
            // Storing the cause instead of rethrowing lets class initialization finish. The
            // failure surfaces later, when aspectOf is called and finds no instance.
            cxAjc$initFailureCause = e;
        }
    }

    /**
     * Runs after new StringBuilder(CharSequence) returns normally. If the argument is based on
     * input, the argument, the new builder and a change origin are handed to the StringBuilder
     * propagator's propagateCopy. Example: new StringBuilder(sb) where sb holds input-based "abc"
     * yields a builder "abc" linked to sb's taint. An argument not based on input leaves the new
     * builder untracked.
     */
    @AfterReturning(
            pointcut = "(call(java.lang.StringBuilder.new(java.lang.CharSequence)) && (args(value) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))",
            returning = "returnObject",
            argNames = "value,returnObject")
    public void afterReturningNewCharSequence(CharSequence value, StringBuilder returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        // Taken before the returnImmediately check, so the recorded statistic also covers calls
        // that return early.
        long startTime = System.nanoTime();
        try {
            // When set, the advice does no work. The finally block still runs on this return, so
            // shouldTrace is set to true and a statistic is recorded even here.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            // Logs the join point together with the freshly built builder as its result.
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            // The cxAjc$if methods below return this flag. It is cleared before the advice makes
            // its own calls, such as returnObject.toString(), and the finally block sets it back
            // to true on every exit path.
            TraceContextFactory.container.get().shouldTrace = false;
            // Only input-based arguments cause any propagation. For other arguments the advice
            // records nothing besides the statistic.
            if (StringUtils.isBasedOnInput(value)) {
                // The change origin stores the join point, the enclosing method's static part, a
                // null third argument, and the builder's text as it stands after the call.
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                TrackerUtils.getStringBuilderPropagator().propagateCopy(value, returnObject, changeOrigin);
            }
        } catch (Exception e) {
            // Exceptions from the tracking logic are logged and swallowed, so the application's
            // constructor call is never disturbed by them. Errors are not caught here and still
            // propagate.
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            // Each advice uses its own key, so timing for the CharSequence constructor is reported
            // separately from the String constructor under STR_BLD_CTR_02.
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_CTR_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Same flow as the CharSequence constructor advice, but for new StringBuilder(String). Its
     * pointcut names the String constructor, which a call to the CharSequence constructor does not
     * match, so both overloads need their own advice.
     */
    @AfterReturning(
            pointcut = "(call(java.lang.StringBuilder.new(java.lang.String)) && (args(value) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))",
            returning = "returnObject",
            argNames = "value,returnObject")
    public void afterReturningNewString(String value, StringBuilder returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            // The String argument is tested directly. A null or non-input String skips
            // propagation.
            if (StringUtils.isBasedOnInput(value)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                TrackerUtils.getStringBuilderPropagator().propagateCopy(value, returnObject, changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            // Statistic key for the String constructor, distinct from STR_BLD_CTR_01.
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_CTR_02", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles append(char). A single char cannot be looked up as a tracked object, so its taint
     * comes from the thread string tracker. That tracker records characters decomposed from input,
     * keyed by the signature of the method that made the call. If the tracker knows the char, a
     * char append is propagated. Otherwise, if the builder itself is tracked, its current copy
     * gets the same char. Example: tracked "ab" plus 'c' gives a copy "abc" and a suffix length
     * one greater.
     */
    @AfterReturning(
            pointcut = "(call(public java.lang.StringBuilder java.lang.StringBuilder.append(char)) && (args(value) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject",
            argNames = "value,targetObject,returnObject")
    public void afterReturningAppendChar(char value, StringBuilder targetObject, StringBuilder returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);

            TraceContextFactory.container.get().shouldTrace = false;
            TraceContext tc = TraceContextFactory.container.get();
            // The enclosing join point's signature names the method that contains the append call.
            // That same string is both the lookup key for decomposed chars and the callerSignature
            // passed to propagateCharAppend.
            String callerSignature = thisEnclosingJoinPointStaticPart.getSignature().toString();
            if (tc.threadStringTracker.getDecomposedCharPropagationInfo(callerSignature, value) != null) {
                MethodInvocationData changeOrigin = tc.threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                TrackerUtils.getStringBuilderPropagator().propagateCharAppend(returnObject, value, changeOrigin, callerSignature);
            } else {
                // StringBuilder.append returns the builder itself, so targetObject and
                // returnObject are the same object. Looking it up by targetObject finds the same
                // entry as looking it up by returnObject.
                PropagationInfo pInfo = tc.propagatedObjects.get(targetObject);
                if (pInfo != null) {
                    // The suffix length counts characters added after the tracked state was taken.
                    // It grows by exactly one here because append(char) adds one char.
                    pInfo.taintInfo.taintHistoryAppendSuffixLength++;
                    ((StringBuilder) pInfo.getCurrentCopy()).append(value);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_append_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles append(String). It acts only when the call added text. A tainted value, meaning a
     * key in the trace context's propagatedObjects, is propagated as an append onto the builder.
     * An untainted value only extends the tracked copy of an already tracked builder, and only
     * when the builder held text before the call.
     */
    @AfterReturning(
            pointcut = "(args(value) && (target(targetObject) && (call(public java.lang.StringBuilder java.lang.StringBuilder.append(java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject",
            argNames = "value,targetObject,returnObject")
    public void afterReturningAppendString(String value, StringBuilder targetObject, StringBuilder returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);

            TraceContextFactory.container.get().shouldTrace = false;
            //noinspection ConstantConditions
            if ((value == null && targetObject.length() > 0) || (value.length() > 0)) {
                TraceContext tc = TraceContextFactory.container.get();
                // Taint on the appended String is tested by map membership in propagatedObjects,
                // not by StringUtils.isBasedOnInput as the constructor advice does.
                if (value != null && tc.propagatedObjects.containsKey(value)) {
                    MethodInvocationData changeOrigin = tc.threadMethodInvocationDataTracker
                            .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                    TrackerUtils.getStringBuilderPropagator().propagateAppend(returnObject, String.valueOf(value), changeOrigin);
                } else if (value == null || targetObject.length() > value.length()) {
                    PropagationInfo pInfo = tc.propagatedObjects.get(targetObject);
                    if (pInfo != null) {
                        // StringBuilder.append(null) writes the four characters "null", so a null
                        // value adds 4 to the suffix length. Otherwise the suffix length grows by
                        // the String's length, e.g. 3 for "xyz".
                        pInfo.taintInfo.taintHistoryAppendSuffixLength += (value != null) ? value.length() : 4;
                        ((StringBuilder) pInfo.getCurrentCopy()).append(value);
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_append_02", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles append(CharSequence) with the same three outcomes as append(String): propagate a
     * tainted value, mirror onto a tracked builder's copy, or do nothing. A tainted StringBuilder
     * argument is passed with an explicit source range so that only its original characters are
     * taken.
     */
    @AfterReturning(
            pointcut = "(args(value) && (target(targetObject) && (call(public java.lang.StringBuilder java.lang.StringBuilder.append(java.lang.CharSequence)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject",
            argNames = "value,targetObject,returnObject")
    public void afterReturningAppendCharSequence(CharSequence value, StringBuilder targetObject, StringBuilder returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);

            TraceContextFactory.container.get().shouldTrace = false;
            // As in the String case, the builder length includes the appended text because it is
            // read after the call.
            if ((value == null && targetObject.length() > 0) || (value.length() > 0)) {
                Map<Object, PropagationInfo> propagatedObjects = TraceContextFactory.container.get().propagatedObjects;
                // Here the propagation target is targetObject. That is the same builder as
                // returnObject because append returns this.
                if (value != null && propagatedObjects.containsKey(value)) {
                    MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                            .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                    if (value instanceof StringBuilder) {
                        StringBuilder valueAsStringBuilder = (StringBuilder) value;
                        // Worked example of the halving: sb holds "ab" and sb.append(sb) leaves
                        // "abab", length 4. So the source range passed is 0 to 2, which is the
                        // text sb held before the call.
                        int originalValueLength = value == targetObject ? value.length() / 2 : value.length(); //StringBuilder is propagated onto itself, causing a range-out-of-bounds
                        TrackerUtils.getStringBuilderPropagator().propagateAppend(targetObject, valueAsStringBuilder, 0, originalValueLength, changeOrigin);
                    } else {
                        // Any other CharSequence, such as a String or StringBuffer, is passed
                        // whole without a range.
                        TrackerUtils.getStringBuilderPropagator().propagateAppend(targetObject, value, changeOrigin);
                    }
                } else if (value == null || targetObject.length() > value.length()) {
                    PropagationInfo pInfo = propagatedObjects.get(targetObject);
                    if (pInfo != null) {
                        pInfo.taintInfo.taintHistoryAppendSuffixLength += (value != null) ? value.length() : 4;
                        ((StringBuilder) pInfo.getCurrentCopy()).append(value);
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_append_03", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles append of boolean, double, float, int and long. These values are never looked up for
     * taint, so the advice only keeps a tracked builder's copy and suffix length in step. Example:
     * append(123) adds 3 to the suffix length and append(true) adds 4, the lengths of
     * String.valueOf of the boxed value.
     */
    @AfterReturning(
            pointcut = "(args(value) && (target(targetObject) && ((call(public java.lang.StringBuilder java.lang.StringBuilder.append(boolean)) || (call(public java.lang.StringBuilder java.lang.StringBuilder.append(double)) || (call(public java.lang.StringBuilder java.lang.StringBuilder.append(float)) || (call(public java.lang.StringBuilder java.lang.StringBuilder.append(int)) || call(public java.lang.StringBuilder java.lang.StringBuilder.append(long)))))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject",
            argNames = "value,targetObject,returnObject")
    public void afterReturningAppendPrimitive(Object value, StringBuilder targetObject, StringBuilder returnObject, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if ((targetObject.length() > 0)) {
                // Only builders already present in propagatedObjects are updated. An untracked
                // builder stays untracked after a primitive append.
                PropagationInfo pInfo = TraceContextFactory.container.get().propagatedObjects.get(targetObject);
                if (pInfo != null) {
                    // The length comes from String.valueOf of the boxed value, so a double such as
                    // 1.5 counts as 3 characters.
                    pInfo.taintInfo.taintHistoryAppendSuffixLength += (value != null) ? String.valueOf(value).length() : 4;
                    ((StringBuilder) pInfo.getCurrentCopy()).append(value);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_append_04", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles append(Object), append(StringBuffer) and append(char[]). Calls in the control flow
     * below Spring bean factory method executions are excluded by the pointcut. The value counts
     * as input-based if the value itself, its toString text, or, for an Exception, its message is
     * based on input. The propagation call then depends on the value's runtime type.
     */
    @AfterReturning(
            pointcut = "(args(value) && (target(targetObject) && ((call(public java.lang.StringBuilder java.lang.StringBuilder.append(java.lang.Object)) || (call(public java.lang.StringBuilder java.lang.StringBuilder.append(java.lang.StringBuffer)) || call(public java.lang.StringBuilder java.lang.StringBuilder.append(char[])))) && (!cflowbelow(execution(* org.springframework.beans.factory..*())) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))))",
            returning = "returnObject",
            argNames = "value,targetObject,returnObject")
    public void afterReturningAppendObject(Object value, StringBuilder targetObject, StringBuilder returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);

            TraceContextFactory.container.get().shouldTrace = false;
            // instanceof already yields false for null, so isCharArray is true only for a non-null
            // char array.
            boolean isCharArray = ((value != null) && (value instanceof char[]));
            boolean isObject = value != null;
            // A char array is tested by its characters through the char[] overload. Any other
            // non-null value is tested as an object.
            boolean isBasedOnInput = isCharArray ? StringUtils.isBasedOnInput((char[]) value)
                    : (isObject && StringUtils.isBasedOnInput(value));

            // The toString test also catches objects that are not tracked themselves but whose
            // printed text came from input. The Exception test covers exceptions whose message
            // came from input.
            if (isBasedOnInput || (isObject && StringUtils.isBasedOnInput(value.toString())) || (isObject && StringUtils.isBasedOnInput(value))
                    || (value instanceof Exception && StringUtils.isBasedOnInput(((Exception) value).getMessage()))) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                // The order matters: char[] and StringBuffer get their own propagateAppend
                // overloads, an Exception contributes only its message, and anything else is
                // appended as its String.valueOf text.
                if (isCharArray) {
                    TrackerUtils.getStringBuilderPropagator().propagateAppend(returnObject, (char[]) value, changeOrigin);
                } else if (value instanceof StringBuffer) {
                    TrackerUtils.getStringBuilderPropagator().propagateAppend(targetObject, (StringBuffer) value, changeOrigin);
                } else if (value instanceof Exception) {
                    // Only the message text is handed to propagateAppend. A null message means
                    // nothing is propagated, although a change origin has already been created.
                    String message = ((Exception) value).getMessage();
                    if (message != null)
                        TrackerUtils.getStringBuilderPropagator().propagateAppend(targetObject, message, changeOrigin);
                } else {
                    TrackerUtils.getStringBuilderPropagator().propagateAppend(returnObject, String.valueOf(value), changeOrigin);
                }
            } else {
                PropagationInfo pInfo = TraceContextFactory.container.get().propagatedObjects.get(targetObject);
                if (pInfo != null) {
                    // Length added to the suffix: the element count for a char array, the toString
                    // length for other objects, and 4 for null, matching the "null" text. Example:
                    // Integer 42 adds 2.
                    int len = 0;
                    if (value != null && value instanceof char[])
                        len = ((char[]) value).length;
                    else
                        len = (value != null) ? value.toString().length() : 4;

                    pInfo.taintInfo.taintHistoryAppendSuffixLength += len;
                    ((StringBuilder) pInfo.getCurrentCopy()).append(value);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            // This key is the same one used by the primitive append advice, so the two advices'
            // timings are recorded under one name.
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_append_04", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles append(CharSequence, start, end), with the same Spring bean factory exclusion as
     * append(Object). A tracked value is propagated with its start and end. Otherwise a tracked
     * builder's copy gets the same slice, and the suffix grows by end minus start. Example: start
     * 2, end 5 adds 3.
     */
    @AfterReturning(
            pointcut = "(args(value, start, end) && (target(targetObject) && (call(public java.lang.StringBuilder java.lang.StringBuilder.append(java.lang.CharSequence, int, int)) && (!cflowbelow(execution(* org.springframework.beans.factory..*())) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))))",
            returning = "returnObject",
            argNames = "value,start,end,targetObject,returnObject")
    public void afterReturningAppendCharSequenceRange(CharSequence value, int start, int end, StringBuilder targetObject, StringBuilder returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            Map<Object, PropagationInfo> propagatedObjects = TraceContextFactory.container.get().propagatedObjects;
            // Taint of the source is decided only by membership in propagatedObjects. The
            // builder's own input status is not consulted on this branch.
            if (propagatedObjects.containsKey(value)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                TrackerUtils.getStringBuilderPropagator().propagateAppend(targetObject, value, start, end, changeOrigin);
            } else {
                PropagationInfo pInfo = propagatedObjects.get(targetObject);
                if (pInfo != null) {
                    pInfo.taintInfo.taintHistoryAppendSuffixLength += end - start;
                    ((StringBuilder) pInfo.getCurrentCopy()).append(value, start, end);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_append_05", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles append(char[], offset, len). The JDK call takes a length, but the propagator is
     * given an end index, so offset + len is passed. Example: offset 2, len 3 passes the range 2
     * to 5. An untainted array only extends a tracked builder's copy.
     */
    @AfterReturning(
            pointcut = "(args(value, offset, len) && (target(targetObject) && (call(public java.lang.StringBuilder java.lang.StringBuilder.append(char[], int, int)) && (!cflowbelow(execution(* org.springframework.beans.factory..*())) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))))",
            returning = "returnObject",
            argNames = "value,offset,len,targetObject,returnObject")
    public void afterReturningAppendCharArrayRange(char[] value, int offset, int len, StringBuilder targetObject, StringBuilder returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            Map<Object, PropagationInfo> propagatedObjects = TraceContextFactory.container.get().propagatedObjects;
            if (propagatedObjects.containsKey(value)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                TrackerUtils.getStringBuilderPropagator().propagateAppend(returnObject, value, offset, offset + len, changeOrigin);
            } else {
                PropagationInfo pInfo = propagatedObjects.get(targetObject);
                if (pInfo != null) {
                    // A null array adds 0 here, unlike the 4 used for null in the other append
                    // advices.
                    pInfo.taintInfo.taintHistoryAppendSuffixLength += (value != null) ? len : 0;
                    ((StringBuilder) pInfo.getCurrentCopy()).append(value, offset, len);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_append_06", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles reverse(). The check runs on targetObject, which already holds the reversed text by
     * the time after-returning advice runs. propagateReverse receives that same builder, as
     * returnObject, with the change origin.
     */
    @AfterReturning(
            pointcut = "(call(public java.lang.StringBuilder java.lang.StringBuilder.reverse()) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))",
            returning = "returnObject",
            argNames = "targetObject,returnObject")
    public void afterReturningReverse(StringBuilder targetObject, StringBuilder returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(targetObject)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                TrackerUtils.getStringBuilderPropagator().propagateReverse(returnObject, changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_reverse", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles insert(int, CharSequence) as a replacement of the empty range offset..offset by
     * value. Example: inserting "xy" at 3 into "abcdef" is passed as replace 3..3. It runs when
     * either the builder or the inserted value is based on input.
     */
    @AfterReturning(
            pointcut = "(args(offset, value) && (target(targetObject) && (call(public java.lang.StringBuilder java.lang.StringBuilder.insert(int, java.lang.CharSequence)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject",
            argNames = "offset,value,targetObject,returnObject")
    public void afterReturningInsertCharSequence(int offset, CharSequence value, StringBuilder targetObject, StringBuilder returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(targetObject) || StringUtils.isBasedOnInput(value)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                if (value instanceof StringBuilder) {
                    StringBuilder valueAsStringBuilder = (StringBuilder) value;
                    // Self-insert case: sb "ab" with sb.insert(1, sb) ends with length 4, so the
                    // source range 0 to 2 covers the two original characters.
                    int originalValueLength = value == targetObject ? value.length() / 2 : value.length(); //StringBuilder is propagated onto itself, causing a range-out-of-bounds
                    TrackerUtils.getStringBuilderPropagator().propagateReplace(returnObject, offset, offset, valueAsStringBuilder, 0, originalValueLength, changeOrigin);
                } else {
                    TrackerUtils.getStringBuilderPropagator().propagateReplace(returnObject, offset, offset, value, changeOrigin);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_insert_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles insert(int, x) for Object, char[], boolean, char, String, double, float, int and
     * long, with the value arriving boxed as Object. Like the other insert advices, it passes
     * propagateReplace the empty range offset..offset. A Character goes through the
     * caller-signature char path, a char array through its own overload, and everything else as
     * its String.valueOf text. Example: insert(0, 42) passes "42" at 0..0.
     */
    @AfterReturning(
            pointcut = "(args(offset, value) && (target(targetObject) && ((call(public java.lang.StringBuilder java.lang.StringBuilder.insert(int, java.lang.Object)) || (call(public java.lang.StringBuilder java.lang.StringBuilder.insert(int, char[])) || (call(public java.lang.StringBuilder java.lang.StringBuilder.insert(int, boolean)) || (call(public java.lang.StringBuilder java.lang.StringBuilder.insert(int, char)) || (call(public java.lang.StringBuilder java.lang.StringBuilder.insert(int, java.lang.String)) || (call(public java.lang.StringBuilder java.lang.StringBuilder.insert(int, double)) || (call(public java.lang.StringBuilder java.lang.StringBuilder.insert(int, float)) || (call(public java.lang.StringBuilder java.lang.StringBuilder.insert(int, int)) || call(public java.lang.StringBuilder java.lang.StringBuilder.insert(int, long)))))))))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject",
            argNames = "offset,value,targetObject,returnObject")
    public void afterReturningInsertObjectOrPrimitive(int offset, Object value, StringBuilder targetObject, StringBuilder returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;

            boolean isCharArray = (value != null) && (value instanceof char[]);
            boolean isObject = (value != null) && (!value.getClass().isPrimitive());

            // The builder is tested first. When it is already input-based, the value checks are
            // skipped and valueBasedOnInput stays false, but propagation still happens through
            // targetObjectBasedOnInput.
            boolean targetObjectBasedOnInput = StringUtils.isBasedOnInput(targetObject);
            boolean valueBasedOnInput = false;
            if (!targetObjectBasedOnInput) {

                // A char argument arrives as a Character. Like append(char), it is matched against
                // the decomposed-char record for the enclosing method's signature instead of being
                // looked up as an object.
                if (value.getClass().equals(Character.class)) {
                    valueBasedOnInput = StringUtils.isBasedOnCharInput((Character) value, thisEnclosingJoinPointStaticPart.getSignature().toString());
                } else {
                    // For other values the object itself, or a char array's characters, is tested
                    // first, then the value's toString text.
                    boolean isBasedOnInput = isCharArray ? StringUtils.isBasedOnInput((char[]) value) :
                            (isObject && StringUtils.isBasedOnInput(value));
                    valueBasedOnInput = isBasedOnInput ||
                            (isObject && StringUtils.isBasedOnInput(value.toString()));
                }
            }
            if (targetObjectBasedOnInput || valueBasedOnInput) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                if (isCharArray) {
                    TrackerUtils.getStringBuilderPropagator().propagateReplace(returnObject, offset, offset, (char[]) value, changeOrigin);
                } else if (value.getClass().equals(Character.class)) {
                    String callerSignature = thisEnclosingJoinPointStaticPart.getSignature().toString();
                    TrackerUtils.getStringBuilderPropagator().propagateCharReplace(returnObject, offset, offset, (Character) value, changeOrigin, callerSignature);
                } else {
                    TrackerUtils.getStringBuilderPropagator().propagateReplace(returnObject, offset, offset, String.valueOf(value), changeOrigin);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_insert_02", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles insert(int, CharSequence, start, end) as replacing the empty range offset..offset
     * with the slice start..end of s. It runs when either the builder or s is based on input.
     */
    @AfterReturning(
            pointcut = "(args(offset, s, start, end) && (target(targetObject) && (call(public java.lang.StringBuilder java.lang.StringBuilder.insert(int, java.lang.CharSequence, int, int)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject",
            argNames = "offset,s,start,end,targetObject,returnObject")
    public void afterReturningInsertCharSequenceRange(int offset, CharSequence s, int start, int end, StringBuilder targetObject, StringBuilder returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(targetObject) || StringUtils.isBasedOnInput(s)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                TrackerUtils.getStringBuilderPropagator()
                        .propagateReplace(returnObject, offset, offset, s, start, end, changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_insert_03", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles insert(index, char[], offset, len). As with the char array append, the JDK length is
     * converted to an end index. Example: index 4, offset 1, len 2 passes destination 4..4 and
     * source range 1 to 3.
     */
    @AfterReturning(
            pointcut = "(args(index, str, offset, len) && (target(targetObject) && (call(public java.lang.StringBuilder java.lang.StringBuilder.insert(int, char[], int, int)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject",
            argNames = "index,str,offset,len,targetObject,returnObject")
    public void afterReturningInsertCharArrayRange(int index, char[] str, int offset, int len, StringBuilder targetObject, StringBuilder returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(targetObject) || StringUtils.isBasedOnInput(str)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                TrackerUtils.getStringBuilderPropagator()
                        .propagateReplace(returnObject, index, index, str, offset, offset + len, changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_insert_04", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles replace(start, end, str). It passes propagateReplace the same start, end and string
     * the application used. Example: replace(1, 3, "xyz") on "abcd" leaves "axyzd", and the
     * propagator receives 1, 3 and "xyz".
     */
    @AfterReturning(
            pointcut = "(call(public java.lang.StringBuilder java.lang.StringBuilder.replace(int, int, java.lang.String)) && (args(start, end, str) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject",
            argNames = "start,end,str,targetObject,returnObject")
    public void afterReturningReplace(int start, int end, String str, StringBuilder targetObject, StringBuilder returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(targetObject) || StringUtils.isBasedOnInput(str)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                TrackerUtils.getStringBuilderPropagator()
                        .propagateReplace(returnObject, start, end, str, changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_replace_01", System.nanoTime() - startTime);
        }

    }

    /**
     * Handles substring(int). The result is a String, so the String propagator's propagateCopy is
     * used with the range start to the builder's current length. Example: "abcdef".substring(2)
     * passes the range 2 to 6 and the result "cdef".
     */
    @AfterReturning(
            pointcut = "(call(public java.lang.String java.lang.StringBuilder.substring(int)) && (args(start) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject",
            argNames = "start,targetObject,returnObject")
    public void afterReturningSubstringBegin(int start, StringBuilder targetObject, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(targetObject)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                TrackerUtils.getStringPropagator()
                        .propagateCopy(targetObject, start, targetObject.length(), returnObject, changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_substring_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles substring(start, end), passing the caller's exact range. Example: substring(1, 4) on
     * "abcdef" passes 1 to 4 and "bcd".
     */
    @AfterReturning(
            pointcut = "(call(public java.lang.String java.lang.StringBuilder.substring(int, int)) && (args(start, end) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject",
            argNames = "start,end,targetObject,returnObject")
    public void afterReturningSubstringRange(int start, int end, StringBuilder targetObject, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(targetObject)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                TrackerUtils.getStringPropagator()
                        .propagateCopy(targetObject, start, end, returnObject, changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_substring_02", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles toString(). The new String receives taint from the builder through propagateCopy.
     * The change origin takes the returned String directly, since it is already text and needs no
     * toString call.
     */
    @AfterReturning(
            pointcut = "(call(public java.lang.String java.lang.StringBuilder.toString()) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))",
            returning = "returnObject",
            argNames = "targetObject,returnObject")
    public void afterReturningToString(StringBuilder targetObject, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(targetObject)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject);
                TrackerUtils.getStringPropagator().propagateCopy(targetObject, returnObject, changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_toString", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles delete(start, end) as a replacement of start..end by the empty string. Example:
     * delete(1, 3) on "abcde" leaves "ade", and the propagator receives 1, 3 and "".
     */
    @AfterReturning(
            pointcut = "(call(public java.lang.StringBuilder java.lang.StringBuilder.delete(int, int)) && (args(start, end) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject",
            argNames = "start,end,targetObject,returnObject")
    public void afterReturningDelete(int start, int end, StringBuilder targetObject, StringBuilder returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(targetObject)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                TrackerUtils.getStringBuilderPropagator()
                        .propagateReplace(returnObject, start, end, "", changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_delete", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles deleteCharAt(index) as a replacement of index..index+1 by the empty string. Example:
     * deleteCharAt(2) passes 2, 3 and "".
     */
    @AfterReturning(
            pointcut = "(call(public java.lang.StringBuilder java.lang.StringBuilder.deleteCharAt(int)) && (args(start) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject",
            argNames = "start,targetObject,returnObject")
    public void afterReturningDeleteCharAt(int start, StringBuilder targetObject, StringBuilder returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(targetObject)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                TrackerUtils.getStringBuilderPropagator()
                        .propagateReplace(returnObject, start, start + 1, "", changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_deleteCharAt", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles appendCodePoint(int). The code point is never tested for taint. Only a tracked
     * builder's copy receives the same code point, and the suffix length grows by one per call.
     */
    @AfterReturning(
            pointcut = "(call(public java.lang.StringBuilder java.lang.StringBuilder.appendCodePoint(int)) && (args(code) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject",
            argNames = "code,targetObject,returnObject")
    public void afterReturningAppendCodePoint(int code, StringBuilder targetObject, StringBuilder returnObject, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            PropagationInfo pInfo = TraceContextFactory.container.get().propagatedObjects.get(targetObject);
            if (pInfo != null) {
                pInfo.taintInfo.taintHistoryAppendSuffixLength++;
                ((StringBuilder) pInfo.getCurrentCopy()).appendCodePoint(code);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_appendCodePoint", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles getChars(srcBegin, srcEnd, dst, dstBegin). The method returns void, so this is plain
     * after advice, which also runs when the call throws. There is no return value to log. It
     * propagates only when the builder or dst is based on input. Example: builder "hello" with
     * getChars(0, 5, dst, 0) and dst of length 5 passes the check; a dst of length 8 does not.
     */
    @After(value = "(call(public void java.lang.StringBuilder.getChars(int, int, char[], int)) && (args(srcBegin, srcEnd, dst, dstBegin) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "srcBegin,srcEnd,dst,dstBegin,targetObject")
    public void afterGetChars(int srcBegin, int srcEnd, char[] dst, int dstBegin, StringBuilder targetObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(targetObject) || StringUtils
                    .isBasedOnInput(dst)) {
                //the copied range [srcBegin, srcEnd) overwrites the whole of dst, starting at index 0
                if (dstBegin == 0 && (srcEnd - srcBegin >= dst.length)) {
                    // The change origin records the array's text after the copy, built with new
                    // String(dst).
                    MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                            .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, new String(dst));
                    TrackerUtils.getCharArrPropagator().propagateCopy(targetObject, srcBegin, srcEnd, dst, changeOrigin);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_getChars", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles setCharAt(index, ch), again as after advice because the method returns void. The new
     * char is tested against the decomposed-char record for the caller's signature, and the
     * builder by its own input status. The change is passed as a replacement of index..index+1 by
     * the one-character string. Example: setCharAt(2, 'x') passes 2, 3 and "x".
     */
    @After(value = "(call(public void java.lang.StringBuilder.setCharAt(int, char)) && (args(index, ch) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "index,ch,targetObject")
    public void afterSetCharAt(int index, char ch, StringBuilder targetObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnCharInput(ch, thisEnclosingJoinPointStaticPart.getSignature().toString()) ||
                    StringUtils.isBasedOnInput(targetObject)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, targetObject.toString());
                // There is no return value here, so targetObject is both the changed builder and
                // the propagation target.
                TrackerUtils.getStringBuilderPropagator().propagateReplace(targetObject, index, index + 1, Character.toString(ch), changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_setCharAt", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles setLength(newLength). The change origin is built after the call, so it records the
     * truncated or padded text. The new length is handed to propagateSetLength.
     */
    @After(value = "(call(public void java.lang.StringBuilder.setLength(int)) && (args(newLength) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "newLength,targetObject")
    public void afterSetLength(int newLength, StringBuilder targetObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(targetObject)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, targetObject.toString());
                TrackerUtils.getStringBuilderPropagator().propagateSetLength(targetObject, newLength, changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_setLength", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles every indexOf overload on a builder. The result is an int, so nothing is copied. An
     * input-based builder only gets a history entry through propagateHistory, with a change origin
     * whose result text is null.
     */
    @AfterReturning(
            pointcut = "(target(targetObject) && (call(public int java.lang.StringBuilder.indexOf(..)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))",
            returning = "returnObject",
            argNames = "targetObject,returnObject")
    public void afterReturningIndexOf(StringBuilder targetObject, int returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately)
                return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(targetObject)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, null);
                TrackerUtils.getStringBuilderPropagator().propagateHistory(targetObject, changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BLD_indexOf", System.nanoTime() - startTime);
        }
    }

    /*
        if() conditions of the pointcuts above: advice only runs while the thread is tracing.
    */

    public static final boolean cxAjc$if$1$bf63219c(CharSequence value) {
        // The parameters are ignored. The result depends only on the trace context's shouldTrace
        // flag, which each advice clears while it works.
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$2$bf63219c(String value) {
        // Parameter list matches the values bound by the String constructor advice. The test is
        // the same flag read.
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$3$bf63219c(char value,
                                                    StringBuilder targetObject) {
        // Parameter list matches append(char)'s bound value and target. The value itself is not
        // consulted.
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$4$bf63219c(String value,
                                                    StringBuilder targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$5$bf63219c(CharSequence value,
                                                    StringBuilder targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$6$bf63219c(Object value,
                                                    StringBuilder targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$7$bf63219c(Object value,
                                                    StringBuilder targetObject) {
        // Takes the same Object and StringBuilder pair as the method above. Its parameter list
        // matches the bindings of both the primitive append advice and the Object append advice.
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$8$bf63219c(CharSequence value,
                                                    int start, int end,
                                                    StringBuilder targetObject) {
        // Parameter list matches the CharSequence range append. start and end play no part in the
        // result.
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$9$bf63219c(char[] value,
                                                    int offset, int len,
                                                    StringBuilder targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$10$bf63219c(StringBuilder targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$11$bf63219c(int offset, CharSequence value,
                                                     StringBuilder targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$12$bf63219c(int offset, Object value,
                                                     StringBuilder targetObject) {
        // Parameter list matches the boxed-value insert advice.
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$13$bf63219c(int offset, CharSequence s,
                                                     int start, int end,
                                                     StringBuilder targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$14$bf63219c(int index, char[] str,
                                                     int offset, int len,
                                                     StringBuilder targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$15$bf63219c(int start, int end, String str,
                                                     StringBuilder targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$16$bf63219c(int start,
                                                     StringBuilder targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$17$bf63219c(int start, int end,
                                                     StringBuilder targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$18$bf63219c(StringBuilder targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$19$bf63219c(int start, int end,
                                                     StringBuilder targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$20$bf63219c(int start,
                                                     StringBuilder targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$21$bf63219c(int code,
                                                     StringBuilder targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$22$bf63219c(int srcBegin, int srcEnd,
                                                     char[] dst, int dstBegin,
                                                     StringBuilder targetObject) {
        // Parameter list matches getChars' four bound arguments plus the target. None of them
        // affect the result.
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$23$bf63219c(int index, char ch,
                                                     StringBuilder targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$24$bf63219c(int newLength,
                                                     StringBuilder targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$25$bf63219c(StringBuilder targetObject) {
        // Parameter list matches the indexOf advice, which binds only the target.
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Returns the singleton built during class initialization. It throws NoAspectBoundException
     * carrying the aspect's name and any stored initialization failure when no instance exists.
     */
    public static StringBuilderAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_string_StringBuilderAspect",
                    cxAjc$initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    /**
     * Reports whether cxAjc$postClinit completed and set the instance. It never throws, unlike
     * aspectOf.
     */
    public static boolean hasAspect() {
        if (cxAjc$perSingletonInstance != null) {
            return true;
        }
        return false;
    }

    private static void cxAjc$postClinit() {
        // Runs inside the static initializer's try. A throw here leaves the instance null and is
        // stored in cxAjc$initFailureCause.
        cxAjc$perSingletonInstance = new StringBuilderAspect();
    }

    private static void cxAjc$preClinit() {
        // Runs before the instance is built and outside the try, so a failure here is not recorded
        // in cxAjc$initFailureCause.
        cxAjc$cflowCounter$0 = new CFlowCounter();
    }
}
