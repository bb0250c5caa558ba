/*
 * Records taint for joiner-style objects that are built by repeated additions and then copied out.
 * An object is registered by propagateCopy, and each added piece is recorded by propagateAdd. Both
 * are handed to the tracker given to the constructor. For the Object overloads, the length is
 * taken from toString(). Every tracker call is guarded, so failures are logged and never thrown
 * back to the instrumented code.
 */
package com.renmetec.iast.agent.propagation;

import com.renmetec.iast.agent.propagation.trackers.ThreadBuilderTracker;
import com.renmetec.iast.agent.propagation.trackers.ThreadStringTracker;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;

public class TaintJoinerPropagation extends AbstractDataPropagation {

    public TaintJoinerPropagation(ThreadBuilderTracker tracker) {
        super(tracker);
    }

    /**
     * Measures the source with length() and runs the tracker call through the ThreadStringTracker
     * type. A failed cast lands in the catch below and is only logged.
     */
    public void propagateCopy(CharSequence source, Object result, MethodInvocationData changeOrigin) {
        try {
            ((ThreadStringTracker) tracker).propagateTaintedCopy(source, 0, source.length(), result, changeOrigin);
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
    }

    /**
     * For sources not typed as CharSequence, the length comes from toString(). For example, a
     * source printing "a,b" gives the range 0 to 3.
     */
    public void propagateCopy(Object source, Object result, MethodInvocationData changeOrigin) {
        try {
            ((ThreadBuilderTracker) tracker).propagateTaintedCopy(source, 0, source.toString().length(), result, changeOrigin);
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
    }


    /**
     * Records the whole of additional, from 0 to additional.length().
     */
    public void propagateAdd(Object result, CharSequence additional, MethodInvocationData changeOrigin) {
        propagateAdd(result, additional, 0, additional.length(), changeOrigin);
    }

    /**
     * Takes the length from additional.toString(). A null additional throws here, outside the try
     * block.
     */
    public void propagateAdd(Object result, Object additional, MethodInvocationData changeOrigin) {
        propagateAdd(result, additional, 0, additional.toString().length(), changeOrigin);
    }

    /**
     * additionalStart and additionalEnd pick the part of additional that was added, and the
     * tracker links that part to result.
     */
    public void propagateAdd(Object result, Object additional, int additionalStart, int additionalEnd, MethodInvocationData changeOrigin) {
        try {
            ((ThreadBuilderTracker) tracker).propagateTaintedAppend(result, additional, additionalStart, additionalEnd, changeOrigin);
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
    }
}
