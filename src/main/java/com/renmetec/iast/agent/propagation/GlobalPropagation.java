/*
 * Records appends and copies against a global StringBuilder copy that the factory keeps for each
 * result object, using the current thread's global builder tracker. Each propagateAppend first
 * mirrors the appended slice onto that copy. Then, only when the source is flagged as based on
 * input, it captures the stack, builds invocation data holding the copy's text and records the
 * taint on the copy. The returned stack trace lets a caller reuse it, and the context is looked up
 * on every call rather than cached.
 */
package com.renmetec.iast.agent.propagation;

import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.StackUtil;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;

public class GlobalPropagation {

    public GlobalPropagation(){
    }

    /**
     * The char-array form takes an end index, but StringBuilder.append(char[], int, int) wants a
     * length, hence end minus start: with start 2 and end 5, the three chars at 2, 3 and 4 are
     * appended. Returns null when the source is not input-based or anything fails.
     */
    public StackTraceElement[] propagateAppend(Object result, char[] origString,
                                               int startIndexInOrig, int endIndexInOrig, JoinPoint thisJoinPoint,
                                               JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        StackTraceElement stackTrace[] = null;
        try {

            TraceContextFactory factory = TraceContextFactory.getFactory();
            StringBuilder currentStringBuilderCopy = factory.getOrCreateGlobalStringBuilderCopy(result);

            currentStringBuilderCopy.append(origString, startIndexInOrig, endIndexInOrig - startIndexInOrig);
            if (StringUtils.isBasedOnInput(origString)) {
                stackTrace = StackUtil.getStackTrace(
                        thisEnclosingJoinPointStaticPart);
                MethodInvocationData changeOrigin = TraceContextFactory.getFactory().getContext().getThreadMethodInvocationDataTracker()
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, currentStringBuilderCopy.toString(), null, stackTrace, true);
                propagateGlobalTaintAppend(origString, startIndexInOrig, endIndexInOrig, changeOrigin, currentStringBuilderCopy);
            }
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
        return stackTrace;
    }

    public StackTraceElement[] propagateAppend(Object result, byte[] origStrBytes,
                                               int startIndexInOrig, int endIndexInOrig, JoinPoint thisJoinPoint,
                                               JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        StackTraceElement stackTrace[] = null;
        try {

            TraceContextFactory factory = TraceContextFactory.getFactory();
            StringBuilder currentStringBuilderCopy = factory.getOrCreateGlobalStringBuilderCopy(result);

            // Bytes are decoded as ASCII, one char per byte, so the indexes still line up with the
            // byte array; a byte above 127 becomes a replacement char in the copy.
            char[] orig = new String(origStrBytes, "ASCII").toCharArray();
            currentStringBuilderCopy.append(orig, startIndexInOrig, endIndexInOrig - startIndexInOrig);
            // The input check is made on the raw bytes, and the tracker is also given the bytes
            // rather than the decoded chars.
            if (StringUtils.isBasedOnInput(origStrBytes)) {
                stackTrace = StackUtil.getStackTrace(thisEnclosingJoinPointStaticPart);
                MethodInvocationData changeOrigin = TraceContextFactory.getFactory().getContext().getThreadMethodInvocationDataTracker()
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, currentStringBuilderCopy.toString(), null, stackTrace, true);
                propagateGlobalTaintAppend(origStrBytes, startIndexInOrig, endIndexInOrig, changeOrigin, currentStringBuilderCopy);
            }
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
        return stackTrace;
    }

    /**
     * Here append(CharSequence, int, int) takes start and end directly: additional "hello" with 1
     * and 3 appends "el". On success the new stack is returned, which is null when the text is not
     * input-based; only on an exception is the caller's stackTraceElements handed back.
     */
    public StackTraceElement[] propagateAppend(Object result, CharSequence additional,
                                                      int startIdx, int endIdx, JoinPoint thisJoinPoint,
                                                      JoinPoint.StaticPart thisEnclosingJoinPointStaticPart, StackTraceElement stackTraceElements[]) {
        StackTraceElement stackTrace[] = null;
        try {

            TraceContextFactory factory = TraceContextFactory.getFactory();
            StringBuilder currentStringBuilderCopy = factory.getOrCreateGlobalStringBuilderCopy(result);

            currentStringBuilderCopy.append(additional, startIdx, endIdx);
            if (StringUtils.isBasedOnInput(additional)) {
                stackTrace = StackUtil
                        .getStackTrace(thisEnclosingJoinPointStaticPart);
                MethodInvocationData changeOrigin = TraceContextFactory.getFactory().getContext().getThreadMethodInvocationDataTracker()
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, currentStringBuilderCopy.toString(), null, stackTrace, true);
                propagateGlobalTaintAppend(additional, startIdx, endIdx, changeOrigin, currentStringBuilderCopy);
            }
            return stackTrace;
        }catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
        return stackTraceElements;
    }

    public StackTraceElement[] propagateAppend(Object result, CharSequence additional, JoinPoint thisJoinPoint,
                                               JoinPoint.StaticPart thisEnclosingJoinPointStaticPart, StackTraceElement stack[]) {
        // Covers the whole text from 0 to its length; this call sits outside any try, so a null
        // additional throws to the caller.
        return propagateAppend(result, additional, 0, additional.length(), thisJoinPoint, thisEnclosingJoinPointStaticPart, stack);
    }

    private void propagateGlobalTaintAppend(Object additional, int startIdx, int endIdx,
                                            MethodInvocationData methodInvocationData, StringBuilder currentStringBuilderCopy) {
        // The tracker receives the original source object and its indexes together with the copy,
        // not the caller's result object.
        this.getContext().getThreadGlobalBuilderTracker().propagateTaintedAppend(currentStringBuilderCopy, additional, startIdx, endIdx, methodInvocationData);
    }

    public TraceContext getContext() {
        return TraceContextFactory.getFactory().getContext();
    }

    public void propagateCopy(CharSequence result, CharSequence origStringBuilder, MethodInvocationData methodInvocationData) {
        try {
            // Copies taint over the full length of result, starting at 0.
            this.getContext().getThreadGlobalBuilderTracker().propagateTaintedCopy(result, 0, result.length(), origStringBuilder, methodInvocationData);
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }

    }

    public void propagateCopyPartially(CharSequence result, CharSequence origStringBuilder, int origStartIdx,
                                              int lengthInOrig, MethodInvocationData methodInvocationData) {
        try {
            // Passes the caller's start and length in place of 0 and the result's length.
            this.getContext().getThreadGlobalBuilderTracker().propagateTaintedCopy(result, origStartIdx, lengthInOrig, origStringBuilder, methodInvocationData);
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
    }
}
