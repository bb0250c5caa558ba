/*
 * Mirrors text that the application writes through Writers, PrintWriters, JSP writers,
 * OutputStreams and DataOutputStream into a tracked copy per writer, carries taint along with that
 * text, and reports input-derived text that reaches a file as a sink. Every advice method runs
 * after its intercepted call, clears the trace context's shouldTrace flag while it works, then in
 * finally sets it to true and records its elapsed nanoseconds. shouldInstrumentWriter screens
 * writers for many of the character-writing advice methods, and isWriteToFile walks wrapper fields
 * to decide whether the file sink check applies. The static initializer fills the skip sets and
 * creates the singleton that aspectOf returns.
 */
package com.renmetec.iast.agent.aspects.original.stream;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintBuilderPropagation;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.propagation.TaintWriterPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Singleton aspect whose advice methods keep no instance state: everything they share lives in the
 * static skip sets and in the context returned by TraceContextFactory.container.get().
 */
@Aspect
public class WriterAspect {

    /**
     * Exact class names that shouldInstrumentWriter rejects. It is filled only in the static
     * initializer and only read after that. Matching compares writer.getClass().getName(), so a
     * subclass of a listed class is not skipped.
     */
    private static Set<String> staticSkippedWriters;
    /**
     * Holds writers that a PrintWriter was built around. Entries are added by the PrintWriter
     * constructor advice and dropped once the writer is no longer reachable.
     */
    private static Set<Writer> dynamicSkippedWriters;
    /**
     * Stays null when the static initializer succeeds. Otherwise it holds what was thrown, and
     * aspectOf passes it as the cause of NoAspectBoundException, so the setup failure is reported
     * where the aspect is first asked for.
     */
    private static Throwable initFailureCause;

    /**
     * The sets are built before createInstance. Catching Throwable, errors included, keeps class
     * initialization from failing. Because createInstance is the last step, any caught failure
     * leaves cxAjc$perSingletonInstance null, and hasAspect then answers false.
     */
    static
    {
        try
        {
            staticSkippedWriters = new HashSet<>();
            // The synchronized wrapper lets advice running on different threads add and test
            // entries at the same time. Membership goes through the WeakHashMap's equals and
            // hashCode on the writer.
            dynamicSkippedWriters = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Writer, Boolean>()));
            // These container writer classes are never tracked, whatever PrintWriter wraps them.
            staticSkippedWriters.add("org.apache.catalina.connector.CoyoteWriter");
            staticSkippedWriters.add("freemarker.ext.jsp.JspWriterAdapter");

            createInstance();
        }
        catch (Throwable e)
        {
            initFailureCause = e;
        }
    }

    /**
     * Runs only when a constructor of PrintWriter or a subclass whose first parameter is a Writer
     * returns normally. The wrapped writer is bound as writer and the new PrintWriter as
     * returnObject.
     */
    @AfterReturning(pointcut = "(call(java.io.PrintWriter+.new(java.io.Writer, ..)) && (args(writer) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "writer,returnObject")
    public void afterReturningPrintWriterNew(Writer writer, PrintWriter returnObject, JoinPoint thisJoinPoint) {
        // The start time is taken before the returnImmediately check, so a call that returns at
        // once still has its short duration recorded.
        long startTime = System.nanoTime();
        try {
            // The return sits inside try, so finally still runs: shouldTrace is set back to true
            // and the statistic is recorded even on this early exit.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            // The flag is cleared before any tracker work so that calls made while this advice
            // runs are seen as not to be traced by pointcut tests that read it. Finally sets it to
            // true again on every path.
            TraceContextFactory.container.get().shouldTrace = false;

            // add link between the parent writer to it's child
            TraceContextFactory.container.get().threadWriterTracker.linkChildToParentWriter(writer,returnObject);

            // Direct writes on a wrapped non-JSP writer are rejected by shouldInstrumentWriter
            // from now on, so only the PrintWriter's own print and write advice feeds that text. A
            // wrapped JspWriter is not added and keeps being instrumented.
            if (!ReflectUtils.instanceOf(writer.getClass(),"javax.servlet.jsp.JspWriter"))
                dynamicSkippedWriters.add(writer);
        } catch (Exception e) {
            // Only Exception is caught and logged, so a failure in the agent does not surface in
            // the application code that built the PrintWriter. Errors still propagate.
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            // Each advice records its elapsed time from startTime under its own fixed key.
            TraceContextFactory.container.get().addAspectStatistic("Writer_CTR_01",System.nanoTime() - startTime);
        }
    }

    @After(value = "(target(writer) && (args(format, args) && ((call(public java.io.PrintWriter java.io.PrintWriter+.printf(java.lang.String, java.lang.Object...)) || call(public java.io.PrintWriter java.io.PrintWriter+.format(java.lang.String, java.lang.Object...))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "writer,format,args")
    public void afterPrintfOrFormat(PrintWriter writer, String format, Object[] args, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            // This overload has no Locale, so null is passed in its place. The propagator gets the
            // format, the arguments and both join point parts to build the formatted text's taint.
            // printf and format do not go through shouldInstrumentWriter, so they are propagated
            // even for writers in the skip sets.
            TrackerUtils.getWriterPropagator().propagateFormat(writer, null, format, args, thisJoinPoint, thisEnclosingJoinPointStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Writer_printf_01_format_01",System.nanoTime() - startTime);
        }
    }

    /**
     * Locale overloads of printf and format. They take the same path as afterPrintfOrFormat, with
     * the bound Locale passed on.
     */
    @After(value = "(target(writer) && (args(l, format, args) && ((call(public java.io.PrintWriter java.io.PrintWriter+.printf(java.util.Locale, java.lang.String, java.lang.Object...)) || call(public java.io.PrintWriter java.io.PrintWriter+.format(java.util.Locale, java.lang.String, java.lang.Object...))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "writer,l,format,args")
    public void afterPrintfOrFormatLocale(PrintWriter writer, Locale l, String format, Object[] args, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            // Same propagateFormat call as the overload without a Locale, except that the Locale
            // argument is handed through instead of null.
            TrackerUtils.getWriterPropagator().propagateFormat(writer, l, format, args, thisJoinPoint, thisEnclosingJoinPointStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Writer_printf_02_format_02",System.nanoTime() - startTime);
        }
    }

    /**
     * Covers println of char[], String and Object. PrintWriter subclasses are matched at the call
     * site and JspWriter subclasses at execution of their own method. The first argument is bound
     * as value in every case.
     */
    @After(value = "(target(writer) && (args(value, ..) && ((call(public void java.io.PrintWriter+.println(char[])) || (call(public void java.io.PrintWriter+.println(java.lang.String)) || (call(public void java.io.PrintWriter+.println(java.lang.Object)) || (execution(public void javax.servlet.jsp.JspWriter+.println(char[])) || (execution(public void javax.servlet.jsp.JspWriter+.println(java.lang.String)) || execution(public void javax.servlet.jsp.JspWriter+.println(java.lang.Object))))))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "writer,value")
    public void afterPrintlnObject(Writer writer, Object value, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            // Skipped writers (listed class names, writers wrapped by a PrintWriter, unbuffered
            // JspWriters) get neither propagation nor a tracked-copy update.
            if (shouldInstrumentWriter(writer)) {
                // Stays null in the untainted-exception branch, where the line separator below is
                // then appended with a null stack trace.
                StackTraceElement[] stackTrace = null;
                TaintWriterPropagation taintWriterPropagation = TrackerUtils.getWriterPropagator();
                // A char[] is propagated as an array. Its file sink check runs without an
                // isBasedOnInput test, unlike the String branch, and is left to the array-aware
                // sink propagation.
                if (value instanceof char[]) {

                    stackTrace = taintWriterPropagation.propagateAppend(writer, (char[]) value, thisJoinPoint, thisEnclosingJoinPointStaticPart);
                    writeCharArrayToFilesAspect(writer, (char[])value, thisJoinPoint, thisEnclosingJoinPointStaticPart, stackTrace);

                } else if (value instanceof Exception) {
                    // Only an exception message derived from input is propagated and checked as a
                    // file sink. Otherwise the printed text is only added to the tracked copy.
                    if (StringUtils.isBasedOnInput(((Exception) value).getMessage())) {
                        // Must run before the message is propagated. It appends the text
                        // PrintWriter prints ahead of the message, so the message's taint is
                        // placed at the offset where the message really appears in the output.
                        trackTextBeforeMessage(writer, (Exception) value);
                        // Only getMessage is propagated, not the full printed text. The prefix was
                        // already added to the tracked copy by trackTextBeforeMessage.
                        stackTrace =  taintWriterPropagation.propagateAppend(writer, ((Exception) value).getMessage(), thisJoinPoint, thisEnclosingJoinPointStaticPart,null);
                        // Called directly rather than through writeToFilesAspect, since the
                        // message was just found to be based on input.
                        WriteToFilesAspectTainted(writer, ((Exception)value).getMessage(), thisJoinPoint, thisEnclosingJoinPointStaticPart, stackTrace);
                    } else {
                        // Untainted exception text is added to the tracked copy as plain
                        // characters so the copy stays as long as what println printed. No taint
                        // work is done.
                        TraceContextFactory.container.get().threadWriterTracker.getCurrentStringBuilderCopy(writer).append(String.valueOf(value));
                    }
                } else {
                    // String.valueOf turns null into "null" and any other object into its
                    // toString, which is the text println prints. Propagation comes first, and the
                    // sink check runs only when that text is based on input.
                    stackTrace = taintWriterPropagation.propagateAppend(writer, String.valueOf(value), thisJoinPoint, thisEnclosingJoinPointStaticPart,null);
                    String val = String.valueOf(value);
                    if (StringUtils.isBasedOnInput(val)) {
                        writeToFilesAspect(writer, val, thisJoinPoint, thisEnclosingJoinPointStaticPart, stackTrace);
                    }
                }
                // println ends with the platform line separator, so it is appended to keep the
                // tracked copy equal to the output. The stack trace from the value's append is
                // reused, and the join point arguments are null.
                taintWriterPropagation.propagateAppend(writer, System.getProperty("line.separator"), null, null, stackTrace);
            }
        } catch (Exception e) {
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Writer_println_02",System.nanoTime() - startTime);
        }

    }

    /**
     * print counterpart of afterPrintlnObject: same join points and same branches, but no line
     * separator is appended afterwards.
     */
    @After(value = "(target(writer) && (args(value, ..) && ((call(public void java.io.PrintWriter+.print(char[])) || (call(public void java.io.PrintWriter+.print(java.lang.String)) || (call(public void java.io.PrintWriter+.print(java.lang.Object)) || (execution(public void javax.servlet.jsp.JspWriter+.print(char[])) || (execution(public void javax.servlet.jsp.JspWriter+.print(java.lang.String)) || execution(public void javax.servlet.jsp.JspWriter+.print(java.lang.Object))))))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "writer,value")
    public void afterPrintObject(Writer writer, Object value, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            if (shouldInstrumentWriter(writer)) {
                // Assigned in every branch that reads it. The untainted-exception branch never
                // uses it, so no initial value is needed.
                StackTraceElement[] stackTrace;
                TaintWriterPropagation taintWriterPropagation = TrackerUtils.getWriterPropagator();
                if (value instanceof char[]) {

                    stackTrace = taintWriterPropagation.propagateAppend(writer, (char[]) value, thisJoinPoint, thisEnclosingJoinPointStaticPart);

                    writeCharArrayToFilesAspect(writer, (char[])value, thisJoinPoint, thisEnclosingJoinPointStaticPart, stackTrace);

                } else if (value instanceof Exception) {
                    // A message not based on input, including a case where isBasedOnInput rejects
                    // it, sends the whole String.valueOf text to the tracked copy instead.
                    if (StringUtils.isBasedOnInput(((Exception) value).getMessage())) {
                        trackTextBeforeMessage(writer, (Exception) value);
                        stackTrace =  taintWriterPropagation.propagateAppend(writer, ((Exception) value).getMessage(), thisJoinPoint, thisEnclosingJoinPointStaticPart,null);
                        WriteToFilesAspectTainted(writer, ((Exception)value).getMessage(), thisJoinPoint, thisEnclosingJoinPointStaticPart, stackTrace);
                    } else {
                        TraceContextFactory.container.get().threadWriterTracker.getCurrentStringBuilderCopy(writer).append(String.valueOf(value));
                    }
                } else {
                    stackTrace = taintWriterPropagation.propagateAppend(writer, String.valueOf(value), thisJoinPoint, thisEnclosingJoinPointStaticPart,null);

                    String val = String.valueOf(value);
                    if (StringUtils.isBasedOnInput(val)) {
                        writeToFilesAspect(writer, val, thisJoinPoint, thisEnclosingJoinPointStaticPart, stackTrace);
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Writer_print_02",System.nanoTime() - startTime);
        }
    }

    /**
     * append(CharSequence) is matched at the call site for Writers, with JspWriter calls excluded,
     * and at execution for JspWriters. This way a JspWriter append triggers the advice once, not
     * at both its call and its execution.
     */
    @After(value = "(target(writer) && (args(value, ..) && (((call(public * java.io.Writer+.append(java.lang.CharSequence)) && !call(public * javax.servlet.jsp.JspWriter+.append(java.lang.CharSequence))) || execution(public * javax.servlet.jsp.JspWriter+.append(java.lang.CharSequence))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "writer,value")
    public void afterAppendCharSequence(Writer writer, CharSequence value, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            // No shouldInstrumentWriter check here. A null value is propagated as "null", the text
            // Writer.append writes for null. The stack trace returned by propagation is kept for
            // the sink check.
            StackTraceElement[] stack = TrackerUtils.getWriterPropagator().propagateAppend(writer, value == null ? "null" : value, thisJoinPoint, thisEnclosingJoinPointStaticPart,null);
            if (StringUtils.isBasedOnInput(value)) {
                writeToFilesAspect(writer, value.toString(), thisJoinPoint, thisEnclosingJoinPointStaticPart, stack);
            }

        } catch (Exception e) {
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Writer_append_01",System.nanoTime() - startTime);
        }
    }

    /**
     * Range form of append. Like the single-argument form, it matches JspWriter only at execution
     * and other Writers only at the call site.
     */
    @After(value = "(target(writer) && (args(value, start, end) && (((call(public * java.io.Writer+.append(java.lang.CharSequence, int, int)) && !call(public * javax.servlet.jsp.JspWriter+.append(java.lang.CharSequence, int, int))) || execution(public * javax.servlet.jsp.JspWriter+.append(java.lang.CharSequence, int, int))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "writer,value,start,end")
    public void afterAppendCharSequenceRange(Writer writer, CharSequence value, int start, int end, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            // start and end go through unchanged, with end exclusive as in Writer.append. The sink
            // check that follows receives the whole value.toString(), not just the appended range.
            StackTraceElement[] stack = TrackerUtils.getWriterPropagator().propagateAppend(writer, value == null ? "null" : value, start, end, thisJoinPoint, thisEnclosingJoinPointStaticPart,null);
            if (StringUtils.isBasedOnInput(value)) {
                writeToFilesAspect(writer, value.toString(), thisJoinPoint, thisEnclosingJoinPointStaticPart, stack);
            }
        } catch (Exception e) {
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Writer_append_02",System.nanoTime() - startTime);
        }
    }

    /**
     * write(char[]): the same call-versus-execution split as the append pointcuts, so a JspWriter
     * write is advised once.
     */
    @After(value = "(target(writer) && (args(chars) && (((call(public * java.io.Writer+.write(char[])) && !call(public * javax.servlet.jsp.JspWriter+.write(char[]))) || execution(public * javax.servlet.jsp.JspWriter+.write(char[]))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "writer,chars")
    public void afterWriteCharArray(Writer writer, char[] chars, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
           if (shouldInstrumentWriter(writer)) {
                // The array is propagated as chars. It is turned into a String only to ask
                // isBasedOnInput whether the sink check is needed.
                StackTraceElement[] stack = TrackerUtils.getWriterPropagator().propagateAppend(writer, chars, thisJoinPoint, thisEnclosingJoinPointStaticPart);
                String val = new String(chars);
                if (StringUtils.isBasedOnInput(val)) {
                    writeToFilesAspect(writer, val, thisJoinPoint, thisEnclosingJoinPointStaticPart, stack);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Writer_write_01",System.nanoTime() - startTime);
        }
    }

    /**
     * write(char[], off, len), matched with the same JspWriter call and execution split.
     */
    @After(value = "(target(writer) && (args(chars, off, len) && (((call(public * java.io.Writer+.write(char[], int, int)) && !call(public * javax.servlet.jsp.JspWriter+.write(char[], int, int))) || execution(public * javax.servlet.jsp.JspWriter+.write(char[], int, int))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "writer,chars,off,len")
    public void afterWriteCharArrayRange(Writer writer, char[] chars, int off, int len, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            if (shouldInstrumentWriter(writer)) {
                // The propagator takes a start and an exclusive end, so end is off + len. For
                // example, off 4 and len 3 cover indexes 4, 5 and 6 with end 7.
                StackTraceElement[] stack = TrackerUtils.getWriterPropagator().propagateAppend(writer, chars, off, off + len, thisJoinPoint, thisEnclosingJoinPointStaticPart);

                // The whole array, not just the written range, is handed to the array sink check.
                writeCharArrayToFilesAspect(writer, chars, thisJoinPoint, thisEnclosingJoinPointStaticPart, stack);
            }
        } catch (Exception e) {
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Writer_write_02",System.nanoTime() - startTime);
        }
    }

    /**
     * Advises Tomcat's OutputBuffer.write(byte[], int, int). The call's target is bound as writer
     * and goes through shouldInstrumentWriter like the character writers.
     */
    @After(value = "(target(writer) && (args(bytes, off, len) && (call(public void org.apache.catalina.connector.OutputBuffer.write(byte[], int, int)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "writer,bytes,off,len")
    public void afterCatalinaOutputBufferWrite (Writer writer, byte[] bytes, int off, int len, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            if (shouldInstrumentWriter(writer)) {
                // Decoding with the ASCII charset yields one char per byte, so off and len index
                // the chars exactly as they indexed the bytes. The charset name is given as a
                // string, so an unsupported-encoding failure would land in the catch below.
                char[] chars = new String(bytes, "ASCII").toCharArray();
                // end is off + len, as in afterWriteCharArrayRange. The decoded chars, not the
                // bytes, are propagated and checked.
                StackTraceElement[] stack = TrackerUtils.getWriterPropagator().propagateAppend(writer, chars, off, off + len, thisJoinPoint, thisEnclosingJoinPointStaticPart);
                writeCharArrayToFilesAspect(writer, chars, thisJoinPoint, thisEnclosingJoinPointStaticPart, stack);
            }

        }
        catch (Exception e) {
            LoggerWrapper.error (e);
        }
        finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Writer_write_02",System.nanoTime() - startTime);
        }
    }

    /**
     * OutputStream.write(byte[], int, int) on any OutputStream subclass. There is no
     * shouldInstrumentWriter screen, since that method takes a Writer.
     */
    @After(value = "(target(outputStream) && (args(bytes, off, len) && (call(public void java.io.OutputStream+.write(byte[], int, int)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "outputStream,bytes,off,len")
    public void afterOutputStreamWriteByteArrayRange(OutputStream outputStream, byte[] bytes, int off, int len, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            // The byte array is propagated for the range off to off + len, end exclusive. For
            // example, off 0 and len 5 give end 5.
            StackTraceElement[] stack = TrackerUtils.getWriterPropagator().propagateAppend(outputStream, bytes, off, off + len, thisJoinPoint, thisEnclosingJoinPointStaticPart);

            // The written bytes themselves carry the taint checked by the file sink.
            writeCharArrayToFilesAspect(outputStream, bytes, thisJoinPoint, thisEnclosingJoinPointStaticPart, stack);
        } catch (Exception e) {
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("OutputStream_write_01",System.nanoTime() - startTime);
        }
    }

    /**
     * Single-argument write(byte[]). The whole array is treated as written, so the range is 0 to
     * bytes.length.
     */
    @After(value = "(target(outputStream) && (args(bytes) && (call(public void java.io.OutputStream+.write(byte[])) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "outputStream,bytes")
    public void afterOutputStreamWriteByteArray(OutputStream outputStream, byte[] bytes, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            // A null array fails on bytes.length. The exception is logged in the catch below and
            // the write goes untracked.
            StackTraceElement[] stack = TrackerUtils.getWriterPropagator().propagateAppend(outputStream, bytes, 0, bytes.length , thisJoinPoint, thisEnclosingJoinPointStaticPart);

            // The same array sink check as the range form, applied to the full array.
            writeCharArrayToFilesAspect(outputStream, bytes, thisJoinPoint, thisEnclosingJoinPointStaticPart, stack);
        } catch (Exception e) {
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("OutputStream_write_03",System.nanoTime() - startTime);
        }
    }

    /**
     * OutputStream.write(int) with one byte. No taint is propagated: only the tracked copy grows
     * by one character.
     */
    @After(value = "(target(outputStream) && (args(b) && (call(public void java.io.OutputStream+.write(int)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "outputStream,b")
    public void afterOutputStreamWriteInt(OutputStream outputStream, int b, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            // The tracked copy is fetched through the writer propagator here, whereas the Writer
            // advice reads it from threadWriterTracker.
            StringBuilder currentStringBuilderCopy = TrackerUtils.getWriterPropagator().getStringBuilder(outputStream);
            // OutputStream.write(int) writes only the low eight bits, and the mask mirrors that.
            // For example, b = 321 (0x141) adds the character 0x41, 'A'.
            currentStringBuilderCopy.append((char) (b & 0xFF));
        } catch (Exception e) {
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("OutputStream_write_02",System.nanoTime() - startTime);
        }
    }

    /**
     * write(String) on Writers at the call site, with JspWriter calls excluded, and on JspWriters
     * at execution.
     */
    @After(value = "(target(writer) && (args(value) && (((call(public * java.io.Writer+.write(java.lang.String)) && !call(public * javax.servlet.jsp.JspWriter+.write(java.lang.String))) || execution(public * javax.servlet.jsp.JspWriter+.write(java.lang.String))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "writer,value")
    public void afterWriteString(Writer writer, String value, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            if (shouldInstrumentWriter(writer)) {
                // The String is propagated as written. The file sink check follows only when it is
                // based on input.
                StackTraceElement[] stack = TrackerUtils.getWriterPropagator().propagateAppend(writer, value, thisJoinPoint, thisEnclosingJoinPointStaticPart,null);
                if (StringUtils.isBasedOnInput(value)) {
                    writeToFilesAspect(writer, value, thisJoinPoint, thisEnclosingJoinPointStaticPart, stack);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Writer_write_03",System.nanoTime() - startTime);
        }
    }

    /**
     * This call also matches afterWriteString's pointcut, because PrintWriter is a Writer
     * subclass, so both advice methods run for one PrintWriter.write(String). This one
     * additionally adds taint to the buffer of a StringWriter wrapped directly by the PrintWriter.
     */
    @After(value = "(target(writer) && (args(value) && (call(public void java.io.PrintWriter+.write(java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "writer,value")
    public void afterPrintWriterWriteString(PrintWriter writer, String value, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart ) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            if (shouldInstrumentWriter(writer)) {
                // The out field is declared by PrintWriter itself, so it is looked up there and
                // is also found for PrintWriter subclasses.
                Field outField = PrintWriter.class.getDeclaredField("out");
                // Access to the field is opened only long enough to read it and is then turned off
                // again.
                outField.setAccessible(true);
                Writer outWriter = (Writer) outField.get(writer);
                outField.setAccessible(false);
                // Only a StringWriter reached directly through out is handled. Any other wrapped
                // writer, or a chain of wrappers, leaves its buffer unchanged here.
                if (outWriter instanceof StringWriter) {
                    StringBuffer buffer = ((StringWriter) outWriter).getBuffer();
                    // The invocation data built from the join point becomes the change origin
                    // recorded with the taint appended to the buffer.
                    MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, null);
                    // A new TaintBuilderPropagation over the StringBuffer tracker is built for
                    // each call, and it propagates the value onto the StringWriter's StringBuffer.
                    TaintBuilderPropagation propagation = new TaintBuilderPropagation(TrackerUtils.getStringBufferTracker());
                    propagation.propagateAppend(buffer, value, changeOrigin);
                }
            }
        } catch (Exception e) {
            // failures here are ignored without logging
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Writer_write_04",System.nanoTime() - startTime);
        }
    }

    /**
     * write(String, off, len), matched with the same JspWriter call and execution split as the
     * other write pointcuts.
     */
    @After(value = "(target(writer) && (args(value, off, len) && (((call(public * java.io.Writer+.write(java.lang.String, int, int)) && !call(public * javax.servlet.jsp.JspWriter+.write(java.lang.String, int, int))) || execution(public * javax.servlet.jsp.JspWriter+.write(java.lang.String, int, int))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "writer,value,off,len")
    public void afterWriteStringRange(Writer writer, String value, int off, int len, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart ) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            if (shouldInstrumentWriter(writer)) {
                // end is off + len, so off 2 and len 4 mark characters 2 to 5 with end 6. The sink
                // check gets the whole value, not the substring.
                StackTraceElement[] stackTraceElements = TrackerUtils.getWriterPropagator().propagateAppend(writer, value, off, off + len, thisJoinPoint, thisEnclosingJoinPointStaticPart,null);
                if (StringUtils.isBasedOnInput(value)) {
                    writeToFilesAspect(writer, value, thisJoinPoint, thisEnclosingJoinPointStaticPart, stackTraceElements);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Writer_write_05",System.nanoTime() - startTime);
        }
    }

    /**
     * After StringWriter.toString returns, the taint collected in the tracked copy is moved onto
     * the returned String.
     */
    @AfterReturning(pointcut = "(target(targetObject) && (call(public java.lang.String java.io.StringWriter.toString()) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "targetObject,returnObject")
    public void afterReturningStringWriterToString(StringWriter targetObject, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            // The tracked copy holds what the advice above saw written to this StringWriter.
            StringBuilder currentStringBuilderCopy = TraceContextFactory.container.get().threadWriterTracker.getCurrentStringBuilderCopy(targetObject);
            // When the copy carries input-based taint, propagateCopy maps it onto returnObject
            // with a change origin built from this call. An untainted copy leaves the returned
            // String as it is.
            if (StringUtils.isBasedOnInput(currentStringBuilderCopy)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject);
                TrackerUtils.getTaintStringPropagator().propagateCopy(currentStringBuilderCopy, returnObject, changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Writer_toString_01",System.nanoTime() - startTime);
        }
    }

    /**
     * println of primitives, which carry no taint. The bound value arrives boxed as an Object.
     */
    @After(value = "(target(writer) && (args(value, ..) && ((call(public void java.io.PrintWriter+.println(boolean)) || (call(public void java.io.PrintWriter+.println(char)) || (call(public void java.io.PrintWriter+.println(int)) || (call(public void java.io.PrintWriter+.println(double)) || (call(public void java.io.PrintWriter+.println(float)) || call(public void java.io.PrintWriter+.println(long)) || (execution(public void javax.servlet.jsp.JspWriter+.println(boolean)) || (execution(public void javax.servlet.jsp.JspWriter+.println(char)) || (execution(public void javax.servlet.jsp.JspWriter+.println(int)) || (execution(public void javax.servlet.jsp.JspWriter+.println(double)) || (execution(public void javax.servlet.jsp.JspWriter+.println(float)) || execution(public void javax.servlet.jsp.JspWriter+.println(long)))))))))))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "writer,value")
    public void afterPrintlnPrimitive(Writer writer, Object value, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            if (shouldInstrumentWriter(writer)) {
                // The boxed value's toString gives the same text println prints, followed by the
                // separator. For example, the int 42 adds "42" and then the line separator, which
                // keeps the copy the same length as the output.
                TraceContextFactory.container.get().threadWriterTracker.getCurrentStringBuilderCopy(writer).append(value).append(System.getProperty("line.separator"));
            }
        } catch (Exception e) {
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Writer_println_03",System.nanoTime() - startTime);
        }
    }

    /**
     * print of primitives. Like println, only the tracked copy is extended.
     */
    @After(value = "(target(writer) && (args(value, ..) && ((call(public void java.io.PrintWriter+.print(boolean)) || (call(public void java.io.PrintWriter+.print(char)) || (call(public void java.io.PrintWriter+.print(int)) || (call(public void java.io.PrintWriter+.print(double)) || (call(public void java.io.PrintWriter+.print(float)) || call(public void java.io.PrintWriter+.print(long)) || (execution(public void javax.servlet.jsp.JspWriter+.print(boolean)) || (execution(public void javax.servlet.jsp.JspWriter+.print(char)) || (execution(public void javax.servlet.jsp.JspWriter+.print(int)) || (execution(public void javax.servlet.jsp.JspWriter+.print(double)) || (execution(public void javax.servlet.jsp.JspWriter+.print(float)) || execution(public void javax.servlet.jsp.JspWriter+.print(long)))))))))))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "writer,value")
    public void afterPrintPrimitive(PrintWriter writer, Object value, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            if (shouldInstrumentWriter(writer)) {
                // append(Object) on the boxed value adds, for example, "true" for a boolean or
                // "3.5" for a double 3.5, which is the text print writes.
                TraceContextFactory.container.get().threadWriterTracker.getCurrentStringBuilderCopy(writer).append(value);
            }
        } catch (Exception e) {
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Writer_print_03",System.nanoTime() - startTime);
        }
    }

    /**
     * append(char) on Writers at the call site, excluding JspWriter calls, and on JspWriters at
     * execution.
     */
    @After(value = "(target(writer) && (args(value, ..) && (((call(public * java.io.Writer+.append(char)) && !call(public * javax.servlet.jsp.JspWriter+.append(char))) || execution(public * javax.servlet.jsp.JspWriter+.append(char))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "writer,value")
    public void afterAppendChar(Writer writer, char value, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            if (shouldInstrumentWriter(writer)) {
                // A single char carries no taint, so it is added only to the tracked copy.
                TraceContextFactory.container.get().threadWriterTracker.getCurrentStringBuilderCopy(writer).append(value);
            }
        } catch (Exception e) {
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Writer_append_03",System.nanoTime() - startTime);
        }
    }

    /**
     * write(int) on Writers and JspWriters, matched with the same call and execution split.
     */
    @After(value = "(target(writer) && (args(value) && (((call(public * java.io.Writer+.write(int)) && !call(public * javax.servlet.jsp.JspWriter+.write(int))) || execution(public * javax.servlet.jsp.JspWriter+.write(int))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "writer,value")
    public void afterWriteInt(Writer writer, int value, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            if (shouldInstrumentWriter(writer)) {
                // Writer.write(int) writes the low 16 bits as one character, and the cast keeps
                // exactly those. For example, 0x10041 becomes 'A'.
                TraceContextFactory.container.get().threadWriterTracker.getCurrentStringBuilderCopy(writer).append((char) value);
            }
        } catch (Exception e) {
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Writer_write_04",System.nanoTime() - startTime);
        }
    }
    @After(value = "(target(writer) && (args(value) && (((call(public * java.io.Writer+.write(char)) && !call(public * javax.servlet.jsp.JspWriter+.write(char))) || execution(public * javax.servlet.jsp.JspWriter+.write(char))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "writer,value")
    public void afterWriteChar(Writer writer, char value, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            // Like the other single-character advice, only the tracked copy grows by one
            // character.
            if (shouldInstrumentWriter(writer)) {
                TraceContextFactory.container.get().threadWriterTracker.getCurrentStringBuilderCopy(writer).append(value);
            }
        } catch (Exception e) {
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Writer_write_05",System.nanoTime() - startTime);
        }
    }

    /**
     * writeUTF, writeChars and writeBytes with a String argument on DataOutputStream.
     */
    @After(value = "(target(dataOutputStream) && (args(str) && ((call(* java.io.DataOutputStream.writeUTF(String)) || (call(* java.io.DataOutputStream.writeChars(String)) || call(* java.io.DataOutputStream.writeBytes(String)))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "dataOutputStream,str")
    public void afterDataOutputStreamWriteString(DataOutputStream dataOutputStream, String str, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // print join point method
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            // Propagation takes the String. No shouldInstrumentWriter screen applies, because the
            // target is a stream.
            StackTraceElement[] stack = TrackerUtils.getWriterPropagator().propagateAppend(dataOutputStream, str, thisJoinPoint, thisEnclosingJoinPointStaticPart);

            // The sink check runs for every string, with no isBasedOnInput test. isWriteToFile
            // decides it: a DataOutputStream over a FileOutputStream is found in one step through
            // its out field.
            writeToFilesAspect(dataOutputStream, str, thisJoinPoint, thisEnclosingJoinPointStaticPart, stack);
        } catch (Exception e) {
            LoggerWrapper.error (e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FileTrackAspect_Files_DataOutputStream",System.nanoTime() - startTime);
        }
    }


    /**
     * Returns the instance created in the static initializer. When that creation failed,
     * NoAspectBoundException is thrown with the recorded initFailureCause.
     */
    public static WriterAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null)
        {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_stream_WriterAspect", initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    /**
     * True exactly when the static initializer got as far as creating the instance.
     */
    public static boolean hasAspect() {
        if(cxAjc$perSingletonInstance != null)
            return true;
        return false;
    }

    /**
     * Called only from the static initializer, as its last step.
     */
    private static void createInstance() {
        cxAjc$perSingletonInstance = new WriterAspect();

    }
    /**
     * Assigned only by createInstance. aspectOf and hasAspect both read it.
     */
    public static WriterAspect cxAjc$perSingletonInstance;

    /**
     * Entry point for string sink checks once a caller has decided the text needs one. Every
     * caller except afterDataOutputStreamWriteString first checks isBasedOnInput, and any
     * exception is logged rather than thrown.
     */
    private void writeToFilesAspect(Object writer, String value, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart,  StackTraceElement[] stackTrace) {
        try {
            WriteToFilesAspectTainted(writer, value, joinPoint, enclosingStaticPart, stackTrace);
        } catch (Exception e) {
            LoggerWrapper.error (e);
        }
    }


    /**
     * Reports the value to the sink only when isWriteToFile finds a file at the end of the writer
     * chain. The invocation data includes the stack trace returned by propagation, and the value
     * is passed as a one-element String array.
     */
    private void WriteToFilesAspectTainted(Object writer, String value, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart, StackTraceElement[] stackTrace) {
        try {
            boolean writeToFile = isWriteToFile(writer);
            if (writeToFile) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(joinPoint, enclosingStaticPart, null, null, stackTrace, true);
                TaintSinkPropagation propagation = new TaintSinkPropagation();
                propagation.propagateSink(changeOrigin, new String[]{value});
            }
        } catch (Exception e) {
            LoggerWrapper.error (e);
        }
    }

    /**
     * Same as WriteToFilesAspectTainted, but passes the char or byte array itself to the sink
     * propagation.
     */
    private void writeCharArrayToFilesAspect(Object writer, Object value, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart, StackTraceElement[] stackTrace) {
        try {
            // value may be a char[] or a byte[]. It is handed over unchanged, and no input check
            // is made at this level.
            boolean writeToFile = isWriteToFile(writer);
            if (writeToFile) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(joinPoint, enclosingStaticPart, null, null, stackTrace, true);
                TaintSinkPropagation propagation = new TaintSinkPropagation();
                propagation.propagateSink(value, changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error (e);
        }
    }

    /**
     * Follows a wrapper chain by reading a field named out on each object, or failing that one
     * named se. It returns true at the first FileOutputStream or FileWriter. Example: PrintWriter
     * over BufferedWriter over FileWriter is found on the third pass, after two out reads.
     */
    private boolean isWriteToFile(Object writer) {
        try {
            boolean writeToFile = false;
            // Caps the walk at 10 objects, so a cycle of fields or a very deep chain ends with
            // false instead of looping.
            int maxIterations = 10;
            Object curWriter = writer;
            while (!writeToFile && maxIterations > 0) {
                // A null field value means the chain ended without reaching a file.
                if (curWriter == null) {
                    break;
                }
                maxIterations--;
                // instanceof also accepts subclasses of FileOutputStream and FileWriter. The first
                // object is checked before any field is read.
                if (curWriter instanceof FileOutputStream || curWriter instanceof FileWriter) {
                    writeToFile = true;
                    break;
                }
                Field field = null;
                try {
                    field = ReflectUtils.findFieldInHierarchy(curWriter.getClass(), "out");
                    if(field == null) {
                        field = ReflectUtils.findFieldInHierarchy(curWriter.getClass(), "se");
                    }
                    // An object with neither field ends the walk with false.
                    if(field == null) {
                        break;
                    }
                    // Accessibility is restored only when it was off before, so a field that was
                    // already accessible stays that way.
                    boolean wasAccessible = field.isAccessible();
                    field.setAccessible(true);
                    curWriter = field.get(curWriter);
                    if (!wasAccessible)
                        field.setAccessible(false);
                } catch (Exception e) {
                    // A failed reflective read, such as a field that cannot be made accessible, is
                    // logged and stops the walk with false.
                    LoggerWrapper.error ("Failed to extract FileOutputStream", e);
                    break;
                }
            }
            return writeToFile;
        }
        catch (Exception e) {
            LoggerWrapper.error (e);
        }
        return false;
    }

    //Checks whether the writer should be instrumented.
    /**
     * Adds the text PrintWriter prints for the exception before its message, such as the class
     * name, to the tracked copy, so the message's taint lands where it is printed.
     */
    private void trackTextBeforeMessage(Writer writer, Exception exception) {
        // Throwable.toString prints the class name, ": " and the message. For example,
        // java.io.IOException with message "bad" prints "java.io.IOException: bad" (24 chars), so
        // the first 24 - 3 = 21 characters, "java.io.IOException: ", are appended.
        String printed = String.valueOf(exception), message = exception.getMessage();
        // When toString does not end with the message, for example because it is overridden,
        // nothing is appended.
        if (printed.endsWith(message)) {
            TraceContextFactory.container.get().threadWriterTracker.getCurrentStringBuilderCopy(writer).append(printed, 0, printed.length() - message.length());
        }
    }

    /**
     * Checks run in a fixed order: the class-name set, then the set of writers wrapped by a
     * PrintWriter, then the JspWriter buffer test. Any writer that passes all three is
     * instrumented.
     */
    private boolean shouldInstrumentWriter(Writer writer) {
        if(staticSkippedWriters.contains(writer.getClass().getName()))
            return false;
        if (dynamicSkippedWriters.contains(writer))
            return false;

        // The JspWriter type is tested by its name through ReflectUtils, so no compile-time
        // reference to the servlet JSP API is needed.
        if (ReflectUtils.instanceOf(writer.getClass(),"javax.servlet.jsp.JspWriter")) {
            //Reflection stuff to get JspWriter buffer size
            Method method = ReflectUtils.findMethod(writer.getClass(), "getBufferSize");
            // If no getBufferSize method is found, the JspWriter is treated as buffered and
            // instrumented.
            if (method != null) {
                Object retValue = ReflectUtils.invoke(method, writer);
                // getBufferSize returns an int, which the reflective call returns boxed. A failure
                // in this call or cast propagates to the calling advice's catch, and that write is
                // not tracked.
                int buffSize = ((Integer) retValue).intValue();
                //An unbuffered JspWriter is not instrumented
                if (buffSize == 0)
                    return false;
            }
            return true;
        }

        return true;
    }

    /**
     * There is one of these methods per advice method, in the same order and with that advice's
     * pointcut-bound parameters. Each ignores its arguments and returns the trace context's
     * shouldTrace flag, which the advice clears while it runs.
     */
    public static final boolean cxAjc$if$1$bf63219c(Writer writer) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$2$bf63219c(PrintWriter writer, String format, Object[] args) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$3$bf63219c(PrintWriter writer, Locale l, String format, Object[] args) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$4$bf63219c(Writer writer, Object value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$5$bf63219c(Writer writer, Object value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$6$bf63219c(Writer writer, CharSequence value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$7$bf63219c(Writer writer, CharSequence value, int start, int end) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$8$bf63219c(Writer writer, char[] chars) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$9$bf63219c(Writer writer, char[] chars, int off, int len) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$10$bf63219c(Writer writer, byte[] bytes, int off, int len) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$11$bf63219c(OutputStream outputStream, byte[] bytes, int off, int len) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$12$bf63219c(OutputStream outputStream, byte[] bytes) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$13$bf63219c(OutputStream outputStream, int b) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$14$bf63219c(Writer writer, String value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Pairs with afterPrintWriterWriteString, which shares its join points with afterWriteString
     * as paired in cxAjc$if$14.
     */
    public static final boolean cxAjc$if$15$bf63219c(PrintWriter writer, String value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$16$bf63219c(Writer writer, String value, int off, int len) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$17$bf63219c(StringWriter targetObject) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$18$bf63219c(Writer writer, Object value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$19$bf63219c(PrintWriter writer, Object value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$20$bf63219c(Writer writer, char value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$21$bf63219c(Writer writer, int value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$22$bf63219c(Writer writer, char value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * The last of the 23, matching afterDataOutputStreamWriteString's DataOutputStream and String
     * parameters.
     */
    public static final boolean cxAjc$if$23$bf63219c(DataOutputStream dataOutputStream, String str) {
        return TraceContextFactory.container.get().shouldTrace;
    }


}
