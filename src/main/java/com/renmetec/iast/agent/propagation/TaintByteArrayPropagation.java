/*
 * Carries taint from strings and string builders into byte arrays, both when a whole byte array is
 * filled from a source and when characters are appended into an existing byte array. Each call is
 * handed to the ThreadByteArrayTracker passed to the constructor. The short overloads fill in a
 * full source range and call the ranged overloads. The ranged overloads wrap the tracker call so
 * that any exception is logged and does not reach the instrumented code.
 */
package com.renmetec.iast.agent.propagation;

import com.renmetec.iast.agent.propagation.trackers.ThreadByteArrayTracker;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;

public class TaintByteArrayPropagation extends AbstractDataPropagation implements ArrayPropagationInterface {

    public TaintByteArrayPropagation(ThreadByteArrayTracker tracker) {
        super(tracker);
    }

    /**
     * Uses the whole string as the copied range, 0 to source.length(). A null source throws here,
     * before the guarded overload is reached, so that exception does reach the caller.
     */
    public void propagateCopy(String source, byte[] result, MethodInvocationData changeOrigin) {
        propagateCopy(source, 0, source.length(), result, changeOrigin);
    }

    /**
     * Passes start and end through unchanged. For example, a five-character string gives 0 and 5.
     */
    public void propagateCopy(String source, int start, int end, byte[] result, MethodInvocationData changeOrigin) {
        try {
            tracker.propagateTaintedCopy(source, start, end, result, changeOrigin);
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
    }

    public void propagateCopy(StringBuilder source, int start, int end, byte[] result, MethodInvocationData changeOrigin) {
        try {
            tracker.propagateTaintedCopy(source, start, end, result, changeOrigin);
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
    }


    /**
     * Appends all of additional, from index 0 to additional.length(), into result starting at
     * lastWrittenPosPlusOne.
     */
    public void propagateAppend(byte[] result, int lastWrittenPosPlusOne, CharSequence additional, MethodInvocationData changeOrigin) {
        propagateAppend(result, lastWrittenPosPlusOne, additional, 0, additional.length(), changeOrigin);
    }

    public void propagateAppend(byte[] result, int lastWrittenPosPlusOne, Object additional, int additionalStart, int additionalEnd,
            MethodInvocationData changeOrigin) {
        try {
            ((ThreadByteArrayTracker) tracker).propagateTaintedAppend(result, lastWrittenPosPlusOne, additional, additionalStart, additionalEnd, changeOrigin);
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
    }

    /**
     * Entry point for callers that hold the array only as Object. The cast to byte[] sits outside
     * any try block, so a char[] passed here throws a ClassCastException to the caller.
     */
    @Override
    public void propagateAppend(Object array, int lastWrittenPosPlusOne, CharSequence additional, MethodInvocationData changeOrigin) {
        propagateAppend((byte[]) array, lastWrittenPosPlusOne, additional, 0, additional.length(), changeOrigin);
    }
}
