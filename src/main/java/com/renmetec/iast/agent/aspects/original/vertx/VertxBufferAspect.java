/*
 * Tracks how text taint moves through Vert.x buffer construction and Netty ByteBuf writes, copies
 * and reads. The advice run after a matched constructor or ByteBuf method. Most decode the
 * buffer's bytes as UTF-8 through reflection, compare them with the StringBuilder the trace
 * context keeps for that object, and pass the changed span to the global propagation, the
 * byte-array propagator or the thread builder tracker. Every advice first checks the agent's
 * returnImmediately switch, then turns the thread's shouldTrace flag off while it works. In
 * finally it turns the flag back on and records elapsed time under its own label. The cxAjc$if
 * guards read that same flag, and the static singleton and CFlowCounter fields back aspectOf and
 * the cflowbelow exclusions.
 */
package com.renmetec.iast.agent.aspects.original.vertx;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StackUtil;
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
import com.cx.repack.aspectj.runtime.internal.CFlowCounter;

import java.nio.charset.Charset;

/**
 * A single instance, returned by aspectOf, holds all the advice. No advice method keeps instance
 * state, so everything it touches lives in the thread's trace context and the agent's trackers.
 */
@Aspect
public class VertxBufferAspect {

    /**
     * Set only when the static initializer fails to build the singleton; aspectOf hands it to
     * NoAspectBoundException so the first cause is reported.
     */
    private static Throwable initFailureCause;

    /**
     * The one aspect instance, created during class initialization; it stays null if construction
     * threw, which is exactly what aspectOf and hasAspect test.
     */
    public static VertxBufferAspect cxAjc$perSingletonInstance;

    /**
     * Seven CFlowCounter objects from the AspectJ runtime, filled in by initializeCounters; such
     * counters track per thread how deep execution sits inside a control flow, which is what
     * cflowbelow exclusions depend on.
     */
    public static CFlowCounter cxAjc$cflowCounter$0;
    public static CFlowCounter cxAjc$cflowCounter$1;
    public static CFlowCounter cxAjc$cflowCounter$2;
    public static CFlowCounter cxAjc$cflowCounter$3;
    public static CFlowCounter cxAjc$cflowCounter$4;
    public static CFlowCounter cxAjc$cflowCounter$5;
    public static CFlowCounter cxAjc$cflowCounter$6;

    static {
        // Counters are created first and outside the try, so they exist even when the singleton
        // cannot be built.
        initializeCounters();
        try {
            initializeSingleton();
        } catch (Throwable e) {
            // The failure is stored instead of rethrown so the class still loads; later aspectOf
            // calls report it.
            initFailureCause = e;
        }
    }

    /**
     * Reads the private field named buffer from a Vert.x buffer result, so the constructor advice
     * record taint against the object held there rather than against the wrapper itself.
     */
    private Object getByteBuf(Object resultBuffer) {
        return ReflectUtils.getPrivateFieldValue(resultBuffer, "buffer");
    }

    /**
     * Runs after a BufferImpl constructor whose first argument is a String returns, and hands the
     * whole input string to propagateAppend as content of the result's inner buffer object.
     */
    @AfterReturning(pointcut = "(args(input) && (execution(io.vertx.core.buffer.impl.BufferImpl+.new(java.lang.String, ..)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "resultBuffer", argNames = "input,resultBuffer")
    public void afterReturningBufferImplNewString(String input, Object resultBuffer, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            // On this early return the finally block still runs, so shouldTrace is set to true and
            // the elapsed time is recorded even when the advice does nothing.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, resultBuffer);
            // Tracing is off for this thread while the advice works, so the reflective toString
            // and tracker calls it makes on buffers fail the shouldTrace guard of this aspect's
            // pointcuts and do not re-enter the advice.
            TraceContextFactory.container.get().shouldTrace = false;
            TrackerUtils.getGlobalPropagation().propagateAppend(getByteBuf(resultBuffer), input, joinPoint, enclosingStaticPart, null);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            // The flag is set to true unconditionally, not restored to an earlier value, and this
            // happens on every exit, including the early return and a caught exception.
            TraceContextFactory.container.get().shouldTrace = true;
            // Elapsed nanoseconds go under a fixed label; every advice in this class uses a
            // different label, so their timings can be told apart.
            TraceContextFactory.container.get().addAspectStatistic("Buffer_creation_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Runs after a BufferImpl constructor taking a byte array returns, and propagates the whole
     * array, index 0 up to its length, as appended to the result's inner buffer object.
     */
    @AfterReturning(pointcut = "(args(inputBytes) && (execution(io.vertx.core.buffer.impl.BufferImpl+.new(byte[])) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "resultBuffer", argNames = "inputBytes,resultBuffer")
    public void afterReturningBufferImplNewByteArray(byte[] inputBytes, Object resultBuffer, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, resultBuffer);
            TraceContextFactory.container.get().shouldTrace = false;
            TrackerUtils.getGlobalPropagation().propagateAppend(getByteBuf(resultBuffer), inputBytes, 0, inputBytes.length, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Buffer_creation_02", System.nanoTime() - startTime);
        }
    }

    /**
     * Runs after a BufferImpl constructor that wraps an existing Netty ByteBuf returns. It makes
     * sure the wrapped ByteBuf has tracked text, then copies that text onto the new buffer's inner
     * object only when the tracker reports the wrapped ByteBuf as tainted.
     */
    @AfterReturning(pointcut = "(args(byteBuf) && (execution(io.vertx.core.buffer.impl.BufferImpl+.new(io.netty.buffer.ByteBuf)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "resultBuffer", argNames = "byteBuf,resultBuffer")
    public void afterReturningBufferImplNewByteBuf(Object byteBuf, Object resultBuffer, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, resultBuffer);
            TraceContextFactory.container.get().shouldTrace = false;
            // Returns the StringBuilder the trace context keeps for this object, created empty if
            // none exists; the advice in this class treat it as the last known text of that
            // object, reading and overwriting it in place.
            StringBuilder currentStringBuilderCopy = TraceContextFactory.getFactory().getOrCreateGlobalStringBuilderCopy(byteBuf);
            String value = getByteBufStringValue(byteBuf);
            // An empty builder beside a non-empty buffer means the ByteBuf was filled without any
            // advice seeing it, so its current text becomes the starting content. Example: an
            // untracked ByteBuf reading "abc" gets builder "abc" here and a warning is logged.
            if (currentStringBuilderCopy.length() == 0 && value.length() > 0) {
                LoggerWrapper.warn("ByteBuf was not tracked!!!");
                currentStringBuilderCopy.append(value);
            }
            // The taint test is on the wrapped ByteBuf, not on the Vert.x result, so an untainted
            // source adds nothing to the new buffer.
            if (TraceContextFactory.container.get().getThreadGlobalBuilderTracker().checkIfTainted(byteBuf)) {
                TrackerUtils.getGlobalPropagation().propagateAppend(getByteBuf(resultBuffer), currentStringBuilderCopy, joinPoint, enclosingStaticPart, null);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Buffer_creation_03", System.nanoTime() - startTime);
        }
    }

    /**
     * Decodes the buffer's bytes as UTF-8 by calling its toString(Charset) through reflection.
     * Every diff and search below works on this text, so the indexes they use are character
     * positions in decoded text, not byte offsets.
     */
    private String getByteBufStringValue(Object byteBuf) {
        // This call is always made while the thread's shouldTrace flag is false, the value the
        // cxAjc$if guards read.
        String value = (String) ReflectUtils.invokePrivateMethod("toString", new Class[]{Charset.class}, byteBuf, Charset.forName("UTF-8"));
        return value;
    }

    /**
     * Runs after one of the listed ByteBuf setX(index, ...) calls returns, unless it is nested
     * inside another write* or set* execution, so only the outermost call is handled. These
     * setters overwrite bytes in place, so the changed span is found by comparing the tracked text
     * with the buffer's current text.
     */
    @AfterReturning(pointcut = "((execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setBoolean(int, ..)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setByte(int, ..)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setShort(int, ..)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setShortLE(int, ..)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setMedium(int, ..)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setMediumLE(int, ..)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setInt(int, ..)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setIntLE(int, ..)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setLong(int, ..)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setLongLE(int, ..)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setChar(int, ..)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setFloat*(int, ..)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setZero(int, ..)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setDouble*(int, ..)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setBytes(int, java.io.InputStream, int)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setBytes(int, java.nio.channels.ScatteringByteChannel, int)) || execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setBytes(int, java.nio.channels.FileChannel, long, int)))))))))))))))))) && (!cflowbelow(execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.write*(..))) && (!cflowbelow(execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.set*(..))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", returning = "byteBuf", argNames = "byteBuf")
    public void afterReturningByteBufSetValue(Object byteBuf, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, byteBuf);
            TraceContextFactory.container.get().shouldTrace = false;
            StringBuilder currentStringBuilder = TraceContextFactory.getFactory().getOrCreateGlobalStringBuilderCopy(byteBuf);
            String originalData = currentStringBuilder.toString();
            String currentData = getByteBufStringValue(byteBuf);
            // The tracked builder is synced to the new content before the taint check, so it stays
            // current even when the buffer is untainted and nothing is propagated.
            currentStringBuilder.replace(0, currentStringBuilder.length(), currentData);
            // The check is on the target buffer; an untainted buffer needs no propagation for an
            // in-place change.
            if (TraceContextFactory.container.get().getThreadGlobalBuilderTracker().checkIfTainted(byteBuf)) {

                // First position where old and new text differ; -1 means the decoded text did not
                // change and nothing more is done.
                int startIdx = StringUtils.indexOfDifference(originalData, currentData);
                if (startIdx != -1) {
                    // Example: old "abcXYZdef", new "abcQQdef". startIdx is 3, and the loop
                    // matches f, e and d from both ends, then stops at Z against Q with i at 5 and
                    // j at 3. That gives origEndIdx 6, currEndIdx 5 and the replacement "QQ" for
                    // the old span 3 to 6.
                    int currentDataLastIdx = currentData.length() - 1;
                    int i = originalData.length() - 1;
                    int j = 0;
                    // walk back over the common suffix of the old and new content
                    for (; i > startIdx; j++, i--) {
                        // Stops once the new text's suffix pointer reaches startIdx, so the
                        // matched suffix never reaches back into the shared prefix of the new
                        // text.
                        if (currentDataLastIdx - j <= startIdx) break;
                        if (originalData.charAt(i) != currentData.charAt(currentDataLastIdx - j)) break;
                    }

                    // The origin records the new text and the call stack of the enclosing join
                    // point, and is passed along with the replaced span.
                    MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.
                        createMethodInvocationData(joinPoint, enclosingStaticPart, currentData, null, StackUtil.getStackTrace(enclosingStaticPart), true);

                    // Both ends are exclusive: origEndIdx closes the changed span in the old text
                    // and currEndIdx closes it in the new text.
                    int origEndIdx = i + 1;
                    int currEndIdx = currentDataLastIdx - j + 1;
                    String replacement = currentData.substring(startIdx, currEndIdx);

                    // The old span startIdx to origEndIdx of the tracked builder is described as
                    // replaced by the whole replacement string, using old-text indexes even though
                    // the builder already holds the new text.
                    TraceContextFactory.getFactory().container.get().getThreadGlobalBuilderTracker().
                        propagateTaintedReplace(currentStringBuilder, startIdx, origEndIdx, replacement, 0, replacement.length(), changeOrigin);
                }
            }


        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Buffer_set_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Runs after setBytes(index, ByteBuf, ...) or setBytes(index, byte[], ...) returns outside any
     * enclosing write* or setBytes execution. It uses the same old-versus-new diff as
     * afterReturningByteBufSetValue, then picks the source of the replaced span by the type of the
     * source argument.
     */
    @AfterReturning(pointcut = "(args(index, srcBuf, ..) && ((execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setBytes(int, io.netty.buffer.ByteBuf, ..)) || execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setBytes(int, byte[], ..))) && (!cflowbelow(execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.write*(..))) && (!cflowbelow(execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setBytes(..))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))))", returning = "byteBuf", argNames = "index,srcBuf,byteBuf")
    public void afterReturningByteBufSetBytes(int index, Object srcBuf, Object byteBuf, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, byteBuf);
            TraceContextFactory.container.get().shouldTrace = false;
            StringBuilder currentStringBuilder = TraceContextFactory.getFactory().getOrCreateGlobalStringBuilderCopy(byteBuf);
            String originalData = currentStringBuilder.toString();
            String currentData = getByteBufStringValue(byteBuf);
            currentStringBuilder.replace(0, currentStringBuilder.length(), currentData);
            if (TraceContextFactory.container.get().getThreadGlobalBuilderTracker().checkIfTainted(byteBuf)) {

                int startIdx = StringUtils.indexOfDifference(originalData, currentData);
                if (startIdx != -1) {
                    int currentDataLastIdx = currentData.length() - 1;
                    int i = originalData.length() - 1;
                    int j = 0;
                    // walk back over the common suffix of the old and new content
                    for (; i > startIdx; j++, i--) {
                        if (currentDataLastIdx - j <= startIdx) break;
                        if (originalData.charAt(i) != currentData.charAt(currentDataLastIdx - j)) break;
                    }

                    MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.
                        createMethodInvocationData(joinPoint, enclosingStaticPart, currentData, null, StackUtil.getStackTrace(enclosingStaticPart), true);

                    int origEndIdx = i + 1;
                    int currEndIdx = currentDataLastIdx - j + 1;
                    String replacement = currentData.substring(startIdx, currEndIdx);
                    // For a byte array, the source span is passed as starting at array index 0 and
                    // running for the replacement's character length.
                    if (srcBuf instanceof byte[]) {
                        byte[] bytes = (byte[]) srcBuf;
                        TraceContextFactory.getFactory().container.get().getThreadGlobalBuilderTracker().propagateTaintedReplace(currentStringBuilder, startIdx, origEndIdx, bytes, 0, replacement.length(), changeOrigin);
                    } else {
                        // For a ByteBuf source, its tracked text is fetched, created empty if
                        // never seen, and the replacement is looked up there by first occurrence.
                        // Example: source text "idXYZ" with replacement "XYZ" gives startRepIdx 2;
                        // when the text is absent, indexOf yields -1 and that value is what gets
                        // passed.
                        StringBuilder sourceStringBuilder = TraceContextFactory.getFactory().getOrCreateGlobalStringBuilderCopy(srcBuf);
                        int startRepIdx = sourceStringBuilder.indexOf(replacement);
                        TraceContextFactory.getFactory().container.get().getThreadGlobalBuilderTracker().propagateTaintedReplace(currentStringBuilder, startIdx, origEndIdx, sourceStringBuilder, startRepIdx, replacement.length(), changeOrigin);
                    }
                }
            }


        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Buffer_set_02", System.nanoTime() - startTime);
        }
    }

    /**
     * Runs after a fixed-width, zero-fill, stream, ByteBuffer or channel write on a ByteBuf
     * returns, outside any enclosing write* or set*. Writes add bytes at the writer index, so
     * usually the decoded text grows and only the new tail is propagated.
     */
    @AfterReturning(pointcut = "((execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.writeBoolean(boolean)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.writeByte(int)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.writeShort*(int)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.writeMedium*(int)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.writeInt*(int)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.writeLong*(long)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.writeChar(int)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.writeFloat*(float)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.writeDouble*(double)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.writeZero(int)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.writeBytes(java.io.InputStream, int)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.writeBytes(java.nio.ByteBuffer)) || (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.writeBytes(java.nio.channels.FileChannel, long, int)) || execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.writeBytes(java.nio.channels.ScatteringByteChannel, int))))))))))))))) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace() && (!cflowbelow(execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.write*(..))) && !cflowbelow(execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.set*(..))))))", returning = "byteBuf", argNames = "byteBuf")
    public void afterReturningByteBufWriteValue(Object byteBuf, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, byteBuf);
            TraceContextFactory.container.get().shouldTrace = false;
            StringBuilder currentStringBuilder = TraceContextFactory.getFactory().getOrCreateGlobalStringBuilderCopy(byteBuf);
            // Length of the tracked text before this write, used as the split point between old
            // and appended content.
            int currLen = currentStringBuilder.length();
            String currentData = getByteBufStringValue(byteBuf);
            // Example: tracked "abc" and the buffer now reads "abcd", so the tail "d" from index 3
            // is propagated as appended to the buffer itself.
            if (currLen < currentData.length()) {
                String additional = currentData.substring(currLen, currentData.length());
                TrackerUtils.getGlobalPropagation().propagateAppend(byteBuf, additional, joinPoint, enclosingStaticPart, null);
            } else {
                // When the decoded text did not grow, the tracked range 0 to currLen is instead
                // described as replaced by the buffer's text up to its writer index.
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.
                    createMethodInvocationData(joinPoint, enclosingStaticPart, currentData, null, StackUtil.getStackTrace(enclosingStaticPart), true);

                // writerIndex is read from the buffer's private field, unboxed, and used as a
                // character index into the decoded text.
                int writerIndexInBuffer = (Integer) ReflectUtils.getPrivateFieldValue(byteBuf, "writerIndex");
                String additional = currentData.substring(0, writerIndexInBuffer);
                TraceContextFactory.getFactory().container.get().getThreadGlobalBuilderTracker().propagateTaintedReplace(currentStringBuilder, 0, currLen, additional, 0, additional.length(), changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Buffer_set_03", System.nanoTime() - startTime);
        }
    }

    /**
     * Runs after writeBytes(ByteBuf, ...) returns; unlike most advice here, its pointcut has no
     * cflowbelow exclusion. The appended tail of this buffer's text is looked up in the source
     * buffer's tracked text so that matching span can be propagated.
     */
    @AfterReturning(pointcut = "(args(additionalBuf, ..) && (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.writeBytes(io.netty.buffer.ByteBuf, ..)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "byteBuf", argNames = "additionalBuf,byteBuf")
    public void afterReturningByteBufWriteBytesByteBuf(Object additionalBuf, Object byteBuf, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, byteBuf);
            TraceContextFactory.container.get().shouldTrace = false;
            StringBuilder additionalBuilder = TraceContextFactory.getFactory().getOrCreateGlobalStringBuilderCopy(additionalBuf);
            StringBuilder currentStringBuilder = TraceContextFactory.getFactory().getOrCreateGlobalStringBuilderCopy(byteBuf);
            String currentData = getByteBufStringValue(byteBuf);
            // Only growth is handled: if the decoded text did not get longer, nothing is
            // propagated and this buffer's tracked builder is left as it was.
            if (currentStringBuilder.length() < currentData.length()) {
                String replacementString = currentData.substring(currentStringBuilder.length());
                // First occurrence of the tail in the source's tracked text, or -1 if it is
                // absent. Example: this buffer tracks "ab" and now reads "abxy", and the source
                // tracks "--xy", so the tail "xy" gives start 2 and a value of 2 after it.
                int additionalStart = additionalBuilder.indexOf(replacementString);
                int additionalEnd = replacementString.length();
                TrackerUtils.getGlobalPropagation().propagateAppend(byteBuf, additionalBuilder, additionalStart, additionalEnd, joinPoint, enclosingStaticPart, null);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Buffer_set_04", System.nanoTime() - startTime);
        }
    }

    /**
     * Runs after a no-argument copy() or duplicate() returns, outside any enclosing copy or
     * duplicate. The result's tracked text is overwritten with the source's tracked text rather
     * than re-read from the result.
     */
    @AfterReturning(pointcut = "(target(targetBuf) && ((execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.copy()) || execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.duplicate())) && (!cflowbelow(execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.copy(..))) && (!cflowbelow(execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.duplicate(..))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))))", returning = "resultBuf", argNames = "targetBuf,resultBuf")
    public void afterReturningByteBufCopyOrDuplicate(Object targetBuf, Object resultBuf, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, resultBuf);
            TraceContextFactory.container.get().shouldTrace = false;
            StringBuilder originalStringBuilder = TraceContextFactory.getFactory().getOrCreateGlobalStringBuilderCopy(targetBuf);
            StringBuilder resultStringBuilder = TraceContextFactory.getFactory().getOrCreateGlobalStringBuilderCopy(resultBuf);
            resultStringBuilder.replace(0, resultStringBuilder.length(), originalStringBuilder.toString());

            // Taint is copied only when isBasedOnInput reports the source text as input-derived;
            // the result's builder has been synced either way.
            if (StringUtils.isBasedOnInput(originalStringBuilder)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                    .createMethodInvocationData(joinPoint, enclosingStaticPart, null, resultStringBuilder.toString());
                TrackerUtils.getGlobalPropagation().propagateCopy(originalStringBuilder, resultStringBuilder, changeOrigin);
            }

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Buffer_set_05", System.nanoTime() - startTime);
        }
    }

    /**
     * Runs after copy(index, length) returns, outside any enclosing copy or duplicate. The result
     * holds only part of the source, so its text is read from the result itself and then located
     * in the source's tracked text by search.
     */
    @AfterReturning(pointcut = "(target(targetBuf) && (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.copy(int, int)) && (!cflowbelow(execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.copy(..))) && (!cflowbelow(execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.duplicate(..))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))))", returning = "resultBuf", argNames = "targetBuf,resultBuf")
    public void afterReturningByteBufCopyRange(Object targetBuf, Object resultBuf, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, resultBuf);
            TraceContextFactory.container.get().shouldTrace = false;

            StringBuilder originalStringBuilder = TraceContextFactory.getFactory().getOrCreateGlobalStringBuilderCopy(targetBuf);
            StringBuilder resultStringBuilder = TraceContextFactory.getFactory().getOrCreateGlobalStringBuilderCopy(resultBuf);
            String resultValue = getByteBufStringValue(resultBuf);
            resultStringBuilder.replace(0, resultStringBuilder.length(), resultValue);
            // First occurrence, so repeated text maps to its earliest position. Example: the
            // source tracks "hello world" and copy(6, 5) yields "world", giving start 6 and length
            // 5; if "world" also appeared earlier, that earlier start would be used.
            int origStartIdx = originalStringBuilder.indexOf(resultValue);

            if (StringUtils.isBasedOnInput(originalStringBuilder)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                    .createMethodInvocationData(joinPoint, enclosingStaticPart, null, resultStringBuilder.toString());
                TrackerUtils.getGlobalPropagation().propagateCopyPartially(originalStringBuilder, resultStringBuilder, origStartIdx, resultValue.length(), changeOrigin);
            }

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Buffer_set_06", System.nanoTime() - startTime);
        }
    }

    /**
     * Runs after writeBytes(byte[]) returns when not nested in another write*, and propagates the
     * whole array, index 0 up to its length, as appended to the buffer without re-reading the
     * buffer's text.
     */
    @AfterReturning(pointcut = "(args(bytes) && (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.writeBytes(byte[])) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace() && !cflowbelow(execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.write*(..))))))", returning = "resultBuf", argNames = "bytes,resultBuf")
    public void afterReturningByteBufWriteBytesByteArray(byte[] bytes, Object resultBuf, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, resultBuf);
            TraceContextFactory.container.get().shouldTrace = false;
            TrackerUtils.getGlobalPropagation().propagateAppend(resultBuf, bytes, 0, bytes.length, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Buffer_set_07", System.nanoTime() - startTime);
        }
    }

    /**
     * Runs after writeBytes(byte[], srcIndex, length) returns when not nested in another write*.
     */
    @AfterReturning(pointcut = "(args(bytes, srcIndex, length) && (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.writeBytes(byte[], int, int)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace() && !cflowbelow(execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.write*(..))))))", returning = "resultBuf", argNames = "bytes,srcIndex,length,resultBuf")
    public void afterReturningByteBufWriteBytesByteArrayRange(byte[] bytes, int srcIndex, int length, Object resultBuf, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, resultBuf);
            TraceContextFactory.container.get().shouldTrace = false;
            // The range is passed as a start and an exclusive end, the same form as the 0 and
            // length pair used for whole arrays. Example: srcIndex 2 and length 3 give array
            // indexes 2 up to 5.
            TrackerUtils.getGlobalPropagation().propagateAppend(resultBuf, bytes, srcIndex, srcIndex + length, joinPoint, enclosingStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Buffer_set_08", System.nanoTime() - startTime);
        }
    }

    /**
     * Runs after writeCharSequence(CharSequence, Charset) returns. The sequence itself is
     * propagated as appended text, with no cflowbelow exclusion and without decoding the buffer;
     * the charset argument is not used.
     */
    @AfterReturning(pointcut = "(args(additional, ..) && (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.writeCharSequence(java.lang.CharSequence, java.nio.charset.Charset)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "resultBuf", argNames = "additional,resultBuf")
    public void afterReturningByteBufWriteCharSequence(CharSequence additional, Object resultBuf, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, resultBuf);
            TraceContextFactory.container.get().shouldTrace = false;
            TrackerUtils.getGlobalPropagation().propagateAppend(resultBuf, additional, joinPoint, enclosingStaticPart, null);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Buffer_set_09", System.nanoTime() - startTime);
        }
    }

    /**
     * Runs after setCharSequence(index, sequence, charset) returns outside any enclosing write*.
     * It diffs old and new buffer text like afterReturningByteBufSetValue, but maps the changed
     * span back into the written sequence.
     */
    @AfterReturning(pointcut = "(args(index, additional, charset) && (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.setCharSequence(int, java.lang.CharSequence, java.nio.charset.Charset)) && (!cflowbelow(execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.write*(..))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", returning = "srcBuf", argNames = "index,additional,charset,srcBuf")
    public void afterReturningByteBufSetCharSequence(int index, CharSequence additional, Charset charset, Object srcBuf, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, srcBuf);
            TraceContextFactory.container.get().shouldTrace = false;
            StringBuilder currentStringBuilder = TraceContextFactory.getFactory().getOrCreateGlobalStringBuilderCopy(srcBuf);
            String originalData = currentStringBuilder.toString();
            String currentData = getByteBufStringValue(srcBuf);
            currentStringBuilder.replace(0, currentStringBuilder.length(), currentData);
            // Here the taint test is on the incoming sequence, not on the buffer, so writing
            // untainted text propagates nothing, while the tracked builder has still been synced
            // above.
            if (TraceContextFactory.container.get().getThreadGlobalBuilderTracker().checkIfTainted(additional)) {
                int startIdx = StringUtils.indexOfDifference(originalData, currentData);
                if (startIdx != -1) {
                    int currentDataLastIdx = currentData.length() - 1;
                    int i = originalData.length() - 1;
                    int j = 0;
                    // walk back over the common suffix of the old and new content
                    for (; i > startIdx; j++, i--) {
                        if (currentDataLastIdx - j <= startIdx) break;
                        if (originalData.charAt(i) != currentData.charAt(currentDataLastIdx - j)) break;
                    }
                    MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.
                        createMethodInvocationData(joinPoint, enclosingStaticPart, currentData, null, StackUtil.getStackTrace(enclosingStaticPart), true);
                    int origEndIdx = i + 1;
                    int currEndIdx = currentDataLastIdx - j + 1;
                    String replacement = currentData.substring(startIdx, currEndIdx);
                    // A StringBuilder source is searched in place; any other CharSequence is
                    // turned into a String first. Both look up the replacement by first
                    // occurrence, -1 if absent. Example: sequence "name=Bob" with replacement
                    // "Bob" gives startRepIdx 5.
                    if (additional instanceof StringBuilder) {
                        StringBuilder sourceStringBuilder = (StringBuilder) additional;
                        int startRepIdx = sourceStringBuilder.indexOf(replacement);
                        TraceContextFactory.getFactory().container.get().getThreadGlobalBuilderTracker().propagateTaintedReplace(currentStringBuilder, startIdx, origEndIdx, sourceStringBuilder, startRepIdx, replacement.length(), changeOrigin);
                    } else {
                        String sourceString = additional.toString();
                        int startRepIdx = sourceString.indexOf(replacement);
                        TraceContextFactory.getFactory().container.get().getThreadGlobalBuilderTracker().propagateTaintedReplace(currentStringBuilder, startIdx, origEndIdx, sourceString, startRepIdx, replacement.length(), changeOrigin);
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Buffer_set_10", System.nanoTime() - startTime);
        }
    }

    /**
     * Runs after toString(Charset) returns, not nested in another toString. The whole tracked text
     * of the target buffer is copied as taint onto the returned String when it is input-derived;
     * neither the charset nor the buffer's current bytes are consulted.
     */
    @AfterReturning(pointcut = "(args(charset) && (execution(public String io.netty.buffer.ByteBuf+.toString(java.nio.charset.Charset)) && (!cflowbelow(execution(public String io.netty.buffer.ByteBuf+.toString(..))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", returning = "resultString", argNames = "charset,resultString")
    public void afterReturningByteBufToStringCharset(Charset charset, String resultString, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, resultString);
            TraceContextFactory.container.get().shouldTrace = false;
            // The buffer comes from the join point's target, since the pointcut binds only the
            // charset.
            Object targetBuf = joinPoint.getTarget();
            StringBuilder originalStringBuilder = TraceContextFactory.getFactory().getOrCreateGlobalStringBuilderCopy(targetBuf);
            if (StringUtils.isBasedOnInput(originalStringBuilder)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                    .createMethodInvocationData(joinPoint, enclosingStaticPart, null, resultString);
                TrackerUtils.getGlobalPropagation().propagateCopy(originalStringBuilder, resultString, changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Buffer_toString_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Runs after toString(index, length, Charset) returns, not nested in another toString.
     */
    @AfterReturning(pointcut = "(args(index, length, charset) && (execution(public String io.netty.buffer.ByteBuf+.toString(int, int, java.nio.charset.Charset)) && (!cflowbelow(execution(public String io.netty.buffer.ByteBuf+.toString(..))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", returning = "resultString", argNames = "index,length,charset,resultString")
    public void afterReturningByteBufToStringRange(int index, int length, Charset charset, String resultString, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, resultString);
            TraceContextFactory.container.get().shouldTrace = false;
            // A null result skips all work.
            if (resultString != null) {
                Object targetBuf = joinPoint.getTarget();
                StringBuilder originalStringBuilder = TraceContextFactory.getFactory().getOrCreateGlobalStringBuilderCopy(targetBuf);
                // The returned string is placed in the tracked text by first occurrence, not by
                // the index argument. Example: tracked "key=value" and toString(4, 5, charset)
                // returning "value" give start 4 and length 5.
                int origStartIdx = originalStringBuilder.indexOf(resultString);
                int lengthInOrig = resultString.length();
                if (StringUtils.isBasedOnInput(originalStringBuilder)) {
                    MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(joinPoint, enclosingStaticPart, null, resultString);
                    TrackerUtils.getGlobalPropagation().propagateCopyPartially(originalStringBuilder, resultString, origStartIdx, lengthInOrig, changeOrigin);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Buffer_toString_02", System.nanoTime() - startTime);
        }
    }

    @After(value = "(args(index, dst) && (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.getBytes(int, io.netty.buffer.ByteBuf)) && (!cflowbelow(execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.getBytes*(..))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "index,dst")
    public void afterByteBufGetBytesByteBuf(int index, Object dst, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            // A null destination skips all work.
            if (dst != null) {
                Object targetBuf = joinPoint.getTarget();
                StringBuilder originalStringBuilder = TraceContextFactory.getFactory().getOrCreateGlobalStringBuilderCopy(targetBuf);
                // The destination's decoded text serves as the copied string; this advice does not
                // update the destination's own tracked builder.
                String resultString = getByteBufStringValue(dst);
                int origStartIdx = originalStringBuilder.indexOf(resultString);
                int lengthInOrig = resultString.length();
                if (StringUtils.isBasedOnInput(originalStringBuilder)) {
                    // If the copied text is not found in the source's tracked text, the copy is
                    // taken to start at index 0.
                    if (origStartIdx == -1) {
                        origStartIdx = 0;
                    }
                    MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(joinPoint, enclosingStaticPart, null, resultString);
                    TrackerUtils.getGlobalPropagation().propagateCopyPartially(originalStringBuilder, resultString, origStartIdx, lengthInOrig, changeOrigin);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Buffer_getBytes_03", System.nanoTime() - startTime);
        }
    }

    /**
     * Runs after getBytes(index, ByteBuf, int, ...) completes, also when it throws, if not nested
     * in another getBytes*. The destination's tracked builder is synced to its decoded text, then
     * the matching span of the source's tracked text is copied onto it.
     */
    @After(value = "(args(index, dst, ..) && (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.getBytes(int, io.netty.buffer.ByteBuf, int, ..)) && (!cflowbelow(execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.getBytes*(..))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "index,dst")
    public void afterByteBufGetBytesByteBufRange(int index, Object dst, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            Object srcBuf = joinPoint.getTarget();
            StringBuilder originalStringBuilder = TraceContextFactory.getFactory().getOrCreateGlobalStringBuilderCopy(srcBuf);
            String originalData = originalStringBuilder.toString();

            StringBuilder targetStringBuilder = TraceContextFactory.getFactory().getOrCreateGlobalStringBuilderCopy(dst);
            String resultString = getByteBufStringValue(dst);
            targetStringBuilder.replace(0, targetStringBuilder.length(), resultString);

            // First-occurrence lookup of the destination text in the source's tracked text.
            int origStartIdx = originalStringBuilder.indexOf(resultString);
            int lengthInOrig = resultString.length();
            // Taint here is decided by the thread builder tracker's check on the source buffer,
            // not by isBasedOnInput as in the other two getBytes advice.
            if (TraceContextFactory.container.get().getThreadGlobalBuilderTracker().checkIfTainted(srcBuf)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                    .createMethodInvocationData(joinPoint, enclosingStaticPart, null, resultString);
                TrackerUtils.getGlobalPropagation().propagateCopyPartially(originalStringBuilder, targetStringBuilder, origStartIdx, lengthInOrig, changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Buffer_getBytes_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Runs after getBytes(index, byte[], dstIndex, length) completes, also when it throws, if not
     * nested in another getBytes*. The matching span of the source buffer's tracked text is copied
     * as taint into the destination array through the byte-array propagator.
     */
    @After(value = "(args(index, dst, ..) && (execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.getBytes(int, byte[], int, ..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace() && !cflowbelow(execution(public io.netty.buffer.ByteBuf io.netty.buffer.ByteBuf+.getBytes*(..))))))", argNames = "index,dst")
    public void afterByteBufGetBytesByteArrayRange(int index, byte[] dst, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            Object srcBuf = joinPoint.getTarget();
            StringBuilder originalStringBuilder = TraceContextFactory.getFactory().getOrCreateGlobalStringBuilderCopy(srcBuf);
            String originalData = originalStringBuilder.toString();
            if (StringUtils.isBasedOnInput(originalStringBuilder)) {
                // The copied range of the destination array is decoded as UTF-8, and the result is
                // located in the source mirror by first occurrence.
                Object[] args = joinPoint.getArgs();
                // args[2] and args[3] are the dstIndex and length arguments of that getBytes
                // overload, so only the bytes just written into dst are decoded.
                String resultString = new String(dst, (Integer) args[2], (Integer) args[3], Charset.forName("UTF-8"));
                int origStartIdx = originalStringBuilder.indexOf(resultString);
                int lengthInOrig = resultString.length();
                // A miss falls back to start 0. Example: the source tracks "abcdef" and the
                // decoded bytes read "cde", giving start 2 and length 3.
                if (origStartIdx == -1) {
                    origStartIdx = 0;
                }
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                    .createMethodInvocationData(joinPoint, enclosingStaticPart, null, resultString);
                TrackerUtils.getByteArrPropagator().propagateCopy(originalStringBuilder, origStartIdx, lengthInOrig, dst, changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Buffer_getBytes_02", System.nanoTime() - startTime);
        }
    }

    // if() pointcut guards: advice only runs while tracing is enabled for the current thread
    public static final boolean cxAjc$if$1$bf63219c(String input) {
        return TraceContextFactory.container.get().shouldTrace;
    }
    /**
     * Every guard ignores its parameters, which only mirror the values bound by the pointcut it
     * belongs to.
     */
    public static final boolean cxAjc$if$2$bf63219c(byte[] inputBytes) {
        return TraceContextFactory.container.get().shouldTrace;
    }
    public static final boolean cxAjc$if$3$bf63219c(Object byteBuf) {
        return TraceContextFactory.container.get().shouldTrace;
    }
    public static final boolean cxAjc$if$4$bf63219c() {
        return TraceContextFactory.container.get().shouldTrace;
    }
    public static final boolean cxAjc$if$5$bf63219c(int index, Object srcBuf) {
        return TraceContextFactory.container.get().shouldTrace;
    }
    public static final boolean cxAjc$if$6$bf63219c() {
        return TraceContextFactory.container.get().shouldTrace;
    }
    public static final boolean cxAjc$if$7$bf63219c(Object additionalBuf) {
        return TraceContextFactory.container.get().shouldTrace;
    }
    public static final boolean cxAjc$if$8$bf63219c(Object targetBuf) {
        return TraceContextFactory.container.get().shouldTrace;
    }
    public static final boolean cxAjc$if$9$bf63219c(Object targetBuf) {
        return TraceContextFactory.container.get().shouldTrace;
    }
    public static final boolean cxAjc$if$10$bf63219c(byte[] bytes) {
        return TraceContextFactory.container.get().shouldTrace;
    }
    public static final boolean cxAjc$if$11$bf63219c(byte[] bytes, int srcIndex, int length) {
        return TraceContextFactory.container.get().shouldTrace;
    }
    public static final boolean cxAjc$if$12$bf63219c(CharSequence additional) {
        return TraceContextFactory.container.get().shouldTrace;
    }
    public static final boolean cxAjc$if$13$bf63219c(int index, CharSequence additional, Charset charset) {
        return TraceContextFactory.container.get().shouldTrace;
    }
    public static final boolean cxAjc$if$14$bf63219c(Charset charset) {
        return TraceContextFactory.container.get().shouldTrace;
    }
    public static final boolean cxAjc$if$15$bf63219c(int index, int length, Charset charset) {
        return TraceContextFactory.container.get().shouldTrace;
    }
    public static final boolean cxAjc$if$16$bf63219c(int index, Object dst) {
        return TraceContextFactory.container.get().shouldTrace;
    }
    public static final boolean cxAjc$if$17$bf63219c(int index, Object dst) {
        return TraceContextFactory.container.get().shouldTrace;
    }
    public static final boolean cxAjc$if$18$bf63219c(int index, byte[] dst) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Returns the singleton the advice run on, or throws NoAspectBoundException carrying
     * initFailureCause when the static initializer could not create it.
     */
    public static VertxBufferAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_vertx_VertxBufferAspect", initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    /**
     * True only when class initialization created the singleton without error.
     */
    public static boolean hasAspect() {
        if (cxAjc$perSingletonInstance != null) {
            return true;
        }
        return false;
    }

    /**
     * Called only from the static initializer, inside its try, so a constructor failure is caught
     * and stored there.
     */
    private static void initializeSingleton() {
        cxAjc$perSingletonInstance = new VertxBufferAspect();
    }

    /**
     * Called from the static initializer before the singleton is built; gives each of the seven
     * counter fields a fresh CFlowCounter.
     */
    private static void initializeCounters() {
        cxAjc$cflowCounter$6 = new CFlowCounter();
        cxAjc$cflowCounter$5 = new CFlowCounter();
        cxAjc$cflowCounter$4 = new CFlowCounter();
        cxAjc$cflowCounter$3 = new CFlowCounter();
        cxAjc$cflowCounter$2 = new CFlowCounter();
        cxAjc$cflowCounter$1 = new CFlowCounter();
        cxAjc$cflowCounter$0 = new CFlowCounter();
    }
}
