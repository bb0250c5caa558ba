package com.renmetec.iast.agent.aspects.original.jsf;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StackUtil;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.reflect.MethodSignature;

import java.io.StringWriter;
import java.io.Writer;

@Aspect
public class JSFAspect {

    /**
     * Runs after HtmlUtils.writeText(Writer, boolean, boolean, char[], String, ...).
     *
     * @param writer  stream object to write to
     * @param text    the text string being added to the stream
     */
    @com.cx.repack.aspectj.lang.annotation.After(value = "args(writer, encodeUni, encodeIso, buf, text, ..) && " +
            "(execution(public static void com.sun.faces.util.HtmlUtils.writeText(java.io.Writer, boolean, boolean, char[], String, ..)) && " +
            "com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())", argNames = "writer,encodeUni,encodeIso,buf,text")
    public void afterWriteTextString(
            Writer writer, boolean encodeUni, boolean encodeIso, char[] buf, String text,
            JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart
    ) {
        long startTime = System.nanoTime();
        try {
            // The finally block still runs after this return, so the timing statistic is also
            // recorded when tracking is disabled.
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately){
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            // Makes the cxAjc$if$ guards reject join points raised by the agent's own writer and
            // builder calls during handling.
            TraceContextFactory.container.get().shouldTrace = false;

            onJSFAspect(writer, text, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
        finally {
            // Runs on every path, including the early return and any exception, so tracing never
            // stays off for this thread.
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("JSF_writeText_01", System.nanoTime()-startTime);
        }
    }

    /**
     * Runs after HtmlUtils.writeText(Writer, boolean, boolean, char[], char[]).
     *
     * @param writer  stream object to write to
     * @param text    the characters being added to the stream
     */
    @com.cx.repack.aspectj.lang.annotation.After(value = "args(writer, encodeUni, encodeIso, buf, text, ..) && " +
            "(execution(public static void com.sun.faces.util.HtmlUtils.writeText(java.io.Writer, boolean, boolean, char[], char[])) && " +
            "com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())", argNames = "writer,encodeUni,encodeIso,buf,text")
    public void afterWriteTextCharArray(
            Writer writer, boolean encodeUni, boolean encodeIso, char[] buf, char[] text,
            JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart
    ) {
        long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately){
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            onJSFAspect(writer, text, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
        finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("JSF_writeText_02", System.nanoTime()-startTime);
        }
    }

    /**
     * Runs after HtmlUtils.writeText(Writer, boolean, boolean, char[], char[], int, int).
     *
     * @param writer  stream object to write to
     * @param text    the characters being added to the stream
     * @param start   offset of the first written character
     * @param length  number of written characters
     */
    @com.cx.repack.aspectj.lang.annotation.After(value = "args(writer, encodeUni, encodeIso, buf, text, start, length) && " +
            "(execution(public static void com.sun.faces.util.HtmlUtils.writeText(java.io.Writer, boolean, boolean, char[], char[], int, int)) && " +
            "com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())", argNames = "writer,encodeUni,encodeIso,buf,text,start,length")
    public void afterWriteTextCharArrayRange(
            Writer writer, boolean encodeUni, boolean encodeIso, char[] buf, char[] text, int start, int length,
            JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart
    ) {
        long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately){
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            onJSFAspect(writer, text, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
        finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("JSF_writeText_03", System.nanoTime()-startTime);
        }
    }

    /**
     * Rebuilds the taint of this write. The after advice runs once writeText has returned, so the
     * writer's tracked copy already ends with the text it wrote. Errors are logged and not rethrown.
     */
    private void onJSFAspect(Writer existingTainted,
                             Object newTainted,
                             JoinPoint joinPoint,
                             JoinPoint.StaticPart enclosingStaticPart
    ) {
        try {
            // Copy result writer content
            TraceContext currTraceContext = TraceContextFactory.container.get();
            StringBuilder resultWriterStringBuilderCopy =
                    currTraceContext.getThreadWriterTracker().getCurrentStringBuilderCopy(existingTainted);
            // The copy ends with what writeText wrote, the escaped text, which can be longer than
            // the text itself ("a<b" is written as "a&lt;b"): the same call into a StringWriter
            // gives it, and its length is dropped from the copy. If the copy is shorter, substring
            // throws and the catch below logs it.
            Object[] args = joinPoint.getArgs();
            args[0] = new StringWriter();
            ((MethodSignature) joinPoint.getSignature()).getMethod().invoke(null, args);
            String originalWriterContent = getOriginalWriterContent(resultWriterStringBuilderCopy.toString(), args[0].toString());
            // Find the same substring in the copy and remove it from there
            String resultWriterStr = resultWriterStringBuilderCopy.substring(originalWriterContent.length());
            // Propagate taint
            resultWriterStringBuilderCopy.setLength(originalWriterContent.length());
            // Trims the copy's taint ranges to the same 6 chars, so the tracker does not keep
            // ranges for the tail that was cut off.
            currTraceContext.getThreadStringBuilderTracker().propagateTaintedSetLength(resultWriterStringBuilderCopy, originalWriterContent.length(), null);

            StackTraceElement[] stackTrace = StackUtil.getStackTrace(enclosingStaticPart);
            MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                    .createMethodInvocationData(joinPoint, enclosingStaticPart, null, null, stackTrace);
            // Copy of the result writer string taint to the newTainted
            TrackerUtils.getCommonPropagator().propagateGenericPropagator(
                    newTainted, resultWriterStr, joinPoint.getSignature(),
                    joinPoint.getTarget(), joinPoint.getArgs(), changeOrigin);

            // Copy the relevant content to the result writer
            TrackerUtils.getWriterPropagator().propagateAppend(existingTainted, resultWriterStr, null, null, stackTrace);

        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    private String getOriginalWriterContent(String currentWriterContent, String text) {
        // A null text throws NullPointerException, which the caller's catch logs.
        return currentWriterContent.substring(0, currentWriterContent.length() - text.length());
    }


    //aspects execution safety conditions:

    public static final boolean cxAjc$if$1$bf63219c(
            Writer writer, boolean encodeUni, boolean encodeIso, char[] buf, String text) {

        // Guard in the advice's if() pointcut. It is false while an advice on this thread is
        // running.
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$2$bf63219c(
            Writer writer, boolean encodeUni, boolean encodeIso, char[] buf, char[] text) {

        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$3$bf63219c(
            Writer writer, boolean encodeUni, boolean encodeIso, char[] buf, char[] text, int start, int length) {

        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Throws when the static initializer failed. The cause stored in initFailureCause is attached.
     */
    public static JSFAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_jsf_JSFAspect", initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return cxAjc$perSingletonInstance != null;
    }

    // A handler for the nasty case where we get an exception in the initializer
    private static Throwable initFailureCause;

    public static JSFAspect cxAjc$perSingletonInstance = null;

    static {
        // Catches Throwable so a failed construction leaves the instance null instead of failing
        // class initialization.
        try {
            postClinit();
        } catch (Throwable t) {
            initFailureCause = t;
        }
    }

    private static void postClinit() {
        cxAjc$perSingletonInstance = new JSFAspect();
    }
}
