/*
 * Carries taint from strings and other character sequences into char arrays, and tracks characters
 * appended into existing char arrays. Each call is handed to the ThreadCharArrayTracker given to
 * the constructor. The short overloads supply the full source range and call the ranged overloads.
 * The ranged overloads catch and log every exception so that propagation errors never interrupt
 * the instrumented call.
 */
package com.renmetec.iast.agent.propagation;

import com.renmetec.iast.agent.propagation.trackers.ThreadCharArrayTracker;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;

public class TaintCharArrayPropagation extends AbstractDataPropagation implements ArrayPropagationInterface {

    public TaintCharArrayPropagation(ThreadCharArrayTracker tracker) {
        super(tracker);
    }

    /**
     * Copies the whole string by calling the ranged overload with 0 and source.length(). A null
     * source throws before that overload's try block.
     */
    public void propagateCopy(String source, char[] result, MethodInvocationData changeOrigin) {
        propagateCopy(source, 0, source.length(), result, changeOrigin);
    }


    /**
     * Accepts any CharSequence, so a String, a StringBuilder or a StringBuffer source all take
     * this one path.
     */
    public void propagateCopy(CharSequence source, int start, int end, char[] result, MethodInvocationData changeOrigin) {
        try {
            tracker.propagateTaintedCopy(source, start, end, result, changeOrigin);
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
    }

    /**
     * Appends all of additional into result, writing from lastWrittenPosPlusOne.
     */
    public void propagateAppend(char[] result, int lastWrittenPosPlusOne, CharSequence additional, MethodInvocationData changeOrigin) {
        propagateAppend(result, lastWrittenPosPlusOne, additional, 0, additional.length(), changeOrigin);
    }

    public void propagateAppend(char[] result, int lastWrittenPosPlusOne, Object additional, int additionalStart, int additionalEnd,
            MethodInvocationData changeOrigin) {
        try {
            ((ThreadCharArrayTracker) tracker)
                    .propagateTaintedAppend(result, lastWrittenPosPlusOne, additional, additionalStart, additionalEnd, changeOrigin);
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
    }

    /**
     * This overload passes no write position, so where the appended range lands in result is
     * decided by ThreadCharArrayTracker.
     */
    public void propagateAppend(char[] result, Object additional, int additionalStart, int additionalEnd, MethodInvocationData changeOrigin) {
        try {
            ((ThreadCharArrayTracker) tracker).propagateTaintedAppend(result, additional, additionalStart, additionalEnd, changeOrigin);
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
    }

    /**
     * Casts the array to char[] outside the try block, so a byte[] passed here throws
     * ClassCastException to the caller.
     */
    @Override
    public void propagateAppend(Object array, int lastWrittenPosPlusOne, CharSequence additional, MethodInvocationData changeOrigin) {
        propagateAppend((char[]) array, lastWrittenPosPlusOne, additional, 0, additional.length(), changeOrigin);
    }
}
