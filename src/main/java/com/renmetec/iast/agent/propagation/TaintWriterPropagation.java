/*
 * Mirrors what instrumented code writes to a Writer or OutputStream into a per-object
 * StringBuilder copy, fetched from the current TraceContext's writer tracker. When the written
 * data is marked as input-derived, it records a MethodInvocationData as the change origin and has
 * the thread's string builder tracker propagate taint onto the copy for the appended range. The
 * simple overloads fill in default ranges or a stack trace and delegate to the ranged ones.
 * Exceptions inside the propagation bodies are logged rather than rethrown. Each append overload
 * returns the stack trace it used, or null when none was captured, so a caller can reuse it.
 */
package com.renmetec.iast.agent.propagation;

import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.StackUtil;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Locale;

public class TaintWriterPropagation {



    /**
     * Covers the whole array by delegating with start 0 and end additional.length; a null array
     * throws NullPointerException here, before the delegate's try block.
     */
    public StackTraceElement[] propagateAppend(Writer thisPtr, char[] additional, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        return propagateAppend(thisPtr, additional, 0, additional.length, thisJoinPoint, thisEnclosingJoinPointStaticPart);
    }

    /**
     * Captures the stack trace up front and passes it to the CharSequence overload, which then
     * does not capture a second one.
     */
    public StackTraceElement[] propagateAppend(OutputStream thisPtr, String additional, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {

        StackTraceElement[] stackTrace = StackUtil.getStackTrace(thisEnclosingJoinPointStaticPart);
        return propagateAppend(thisPtr, additional, thisJoinPoint, thisEnclosingJoinPointStaticPart, stackTrace);
    }

    /**
     * additionalEnd is an exclusive index, so the append length is end minus start: start 2 and
     * end 5 append three chars.
     */
    public StackTraceElement[] propagateAppend(Object thisPtr, char[] additional, int additionalStart, int additionalEnd, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        StackTraceElement[] stackTrace = null;
        try {
            StringBuilder currentStringBuilderCopy = getStringBuilder(thisPtr);
            // The copy is extended whether or not the data is tainted, so it keeps mirroring the
            // written content and later offsets stay aligned.
            currentStringBuilderCopy.append(additional, additionalStart, additionalEnd - additionalStart);

            if (StringUtils.isBasedOnInput(additional)) {
                stackTrace = StackUtil.getStackTrace(thisEnclosingJoinPointStaticPart);
                // The recorded value is the whole copy after the append, not just the appended
                // chars.
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, currentStringBuilderCopy.toString(), null, stackTrace,true);
                propagateTaintAppend(additional, additionalStart, additionalEnd, changeOrigin, currentStringBuilderCopy);

            }
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
        return stackTrace;
    }

    /**
     * Decodes with the ASCII charset name; an UnsupportedEncodingException from the String
     * constructor falls into the catch.
     */
    public StackTraceElement[] propagateAppend(Object thisPtr, byte[] additional, int additionalStart, int additionalEnd, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        StackTraceElement[] stackTrace = null;
        try {

            StringBuilder currentStringBuilderCopy = getStringBuilder(thisPtr);
            // ASCII decoding gives one char per byte, so the byte range passed on for taint
            // matches the chars appended here.
            char[] chars = new String(additional, additionalStart, additionalEnd - additionalStart, "ASCII").toCharArray();
            currentStringBuilderCopy.append(chars);


            if (StringUtils.isBasedOnInput(additional)) {
                stackTrace = StackUtil.getStackTrace(thisEnclosingJoinPointStaticPart);
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, currentStringBuilderCopy.toString(), null, stackTrace,true);
                propagateTaintAppend(additional, additionalStart, additionalEnd, changeOrigin, currentStringBuilderCopy);
            }

        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
        return stackTrace;
    }

    /**
     * Unlike the char[] overload, StringBuilder.append(CharSequence, start, end) takes an
     * exclusive end index rather than a length.
     */
    public StackTraceElement[] propagateAppend(Object thisPtr, CharSequence additional, int additionalStart, int additionalEnd, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart, StackTraceElement[] stackTraceElements) {

        try {
            StringBuilder currentStringBuilderCopy = getStringBuilder(thisPtr);
            currentStringBuilderCopy.append(additional, additionalStart, additionalEnd);
            if (StringUtils.isBasedOnInput(additional)) {
                MethodInvocationData changeOrigin = null;

                // With either join point missing, taint is still propagated but with a null
                // origin, and no stack trace is captured.
                if (thisEnclosingJoinPointStaticPart != null && thisJoinPoint != null) {
                    // A trace supplied by the caller is reused; one is captured only if none was
                    // given.
                    if (stackTraceElements == null) {
                        stackTraceElements = StackUtil.getStackTrace(thisEnclosingJoinPointStaticPart);
                    }
                    changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, currentStringBuilderCopy.toString(), null, stackTraceElements, true);
                }
                propagateTaintAppend(additional, additionalStart, additionalEnd, changeOrigin, currentStringBuilderCopy);
            }

        }catch (Exception e){
            LoggerWrapper.error("Error during taint propagation", e);
        }
        return stackTraceElements;
    }

    /**
     * Delegates with the full range 0 to additional.length().
     */
    public StackTraceElement[] propagateAppend(Object thisPtr, CharSequence additional, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart, StackTraceElement[] stackTraceElements) {
        return propagateAppend(thisPtr, additional,0, additional.length(),thisJoinPoint,thisEnclosingJoinPointStaticPart, stackTraceElements);
    }


    /**
     * Writer.format variant: formats with the given locale, or the default one when locale is
     * null, and appends the result to the copy.
     */
    public void propagateFormat(Writer thisPtr, Locale locale, String format, Object[] args, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {

        try {
            TraceContext currTraceContext = getContext();
            StringBuilder currentStringBuilderCopy = currTraceContext.getThreadWriterTracker().getCurrentStringBuilderCopy(thisPtr);
            String additional = locale != null ? String.format(locale, format, args) : String.format(format, args);
            currentStringBuilderCopy.append(additional);
            // Taint can come from the format string, from any argument, or from the formatted
            // text.
            if (StringUtils.isBasedOnInput(format)
                    || StringUtils.isBasedOnInput(args)
                    || StringUtils.isBasedOnInput(additional)) {
                // This origin records only the formatted text, with no stack trace.
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, additional, null);
                // The string tracker first maps taint from format and args onto the formatted
                // text; the builder tracker then carries it onto the copy over the text's full
                // length.
                currTraceContext.getThreadStringTracker().propagateTaintedFormat(format, args, additional, locale, changeOrigin);
                currTraceContext.getThreadStringBuilderTracker().propagateTaintedAppend(currentStringBuilderCopy, additional, 0, additional.length(), changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }

    }



    /**
     * Receives the char[] and CharSequence cases; the byte[] overload below is picked at compile
     * time for byte arrays, and each forwards its own static type to the tracker.
     */
    private void propagateTaintAppend(Object additional, int additionalStart, int additionalEnd, MethodInvocationData changeOrigin, StringBuilder currentStringBuilderCopy) {
        getContext().getThreadStringBuilderTracker().propagateTaintedAppend(currentStringBuilderCopy, additional, additionalStart, additionalEnd, changeOrigin);
    }

    private void propagateTaintAppend(byte[] additional, int additionalStart, int additionalEnd, MethodInvocationData changeOrigin, StringBuilder currentStringBuilderCopy) {
        getContext().getThreadStringBuilderTracker().propagateTaintedAppend(currentStringBuilderCopy, additional, additionalStart, additionalEnd, changeOrigin);
    }

    /**
     * Looks the copy up by writer or stream in the current thread's writer tracker; appends made
     * by this class go to whatever object it returns.
     */
    public StringBuilder getStringBuilder(Object thisPtr) {
        return getContext().getThreadWriterTracker().getCurrentStringBuilderCopy(thisPtr);
    }

    /**
     * Every tracker used in this class is reached through this TraceContext.
     */
    public TraceContext getContext() {
        return TraceContextFactory.container.get();
    }
}
