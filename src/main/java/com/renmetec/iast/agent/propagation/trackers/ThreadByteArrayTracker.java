/*
 * Tracks taint when a value is appended into a byte array, giving the array's written prefix plus
 * the appended range a per-character TaintInfo. propagateTaintedAppend resolves the appended
 * object's PropagationInfo through its own tracker and passes it to propagateTaintedAppendHelper.
 * The helper runs an InsertionPropagationHandler with an anonymous callback. The handler decides
 * whether anything is tainted and picks or creates the result's info. It then has the callback
 * compute taint through propagateAppendResultAsBytes, and finally either registers a new result
 * with the trace context or has the callback extend an existing info's current copy.
 */
package com.renmetec.iast.agent.propagation.trackers;

import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.propagation.model.builder.BuilderPropagationInfo;
import com.renmetec.iast.agent.propagation.model.taint.TaintInfo;
import com.renmetec.iast.common.model.agent.MethodInvocationData;

/**
 * Implementation of taint tracking for byte array objects
 *
 */
public class ThreadByteArrayTracker  extends ThreadAbstractTracker {


    public ThreadByteArrayTracker(TraceContext currTraceContext) {
        super(currTraceContext);
    }

    @Override
    protected int getLength(Object source) {
        // Counts characters after decoding with the platform default charset, so under a
        // multi-byte charset the result can be smaller than the array length.
        return new String((byte[])source).length();
    }


    public void propagateTaintedAppend(byte[] result, int lastWrittenPosPlusOne, Object additional, int additionalStart,
                                       int additionalEnd, MethodInvocationData changeOrigin) {
        // The appended object can be of any tracked type, so its info is read through the tracker
        // chosen for it rather than through this one.
        ThreadAbstractTracker tracker = getTracker(additional);

        PropagationInfo additionalPropagationInfo = tracker.getPropagationInfo(additional);
        // Building a fresh info here means the handler receives a non-null insertion info.
        if(additionalPropagationInfo == null) { // case of primitive
            additionalPropagationInfo = tracker.createPropagationInfo(additional);
        }

        propagateTaintedAppendHelper(result, lastWrittenPosPlusOne, additionalPropagationInfo, additionalStart, additionalEnd, changeOrigin);
    }

    /**
     * Holds the arguments of one append and runs the shared decision steps, leaving the two
     * type-specific steps to an InsertionPropagationHandlerCallback.
     */
    private class InsertionPropagationHandler {
        private final Object result;
        private final PropagationInfo insertionPropagationInfo;
        private final int insertionStart;
        private final int insertionEnd;
        MethodInvocationData changeOrigin;

        InsertionPropagationHandler(Object result, PropagationInfo insertionPropagationInfo,
                                    int insertionStart, int insertionEnd, MethodInvocationData changeOrigin) {
            this.result = result;
            this.insertionPropagationInfo = insertionPropagationInfo;
            this.insertionStart = insertionStart;
            this.insertionEnd = insertionEnd;
            this.changeOrigin = changeOrigin;
        }

        void handlePropagation(InsertionPropagationHandlerCallback callback) {
            // Any info stored for the result must be a BuilderPropagationInfo, or this cast
            // throws.
            BuilderPropagationInfo sourcePropagationInfo = (BuilderPropagationInfo)getPropagationInfo(result);
            TaintInfo insertionTaintInfo = insertionPropagationInfo.getTaintInfo();
            // Neither side carries taint, so no info is created and nothing is registered.
            if(sourcePropagationInfo == null && insertionTaintInfo == null) {
                return;
            }


            TaintInfo sourceTaintInfo = (sourcePropagationInfo == null) ? null : sourcePropagationInfo.getTaintInfo();

            // An existing info is updated in place; a newly created one is the only kind
            // registered with the trace context below.
            PropagationInfo resultPropagationInfo = sourcePropagationInfo != null ? sourcePropagationInfo : createPropagationInfo(result);
            CharSequence insertion = insertionPropagationInfo.getCurrentCopy();


            // The full length of the insertion's current copy is passed as its original length,
            // while insertionStart and insertionEnd select the appended range within it.
            callback.propagateTaintedInfo((BuilderPropagationInfo)resultPropagationInfo, sourceTaintInfo, insertion.length(), insertionTaintInfo, insertionStart, insertionEnd, getLength(result), changeOrigin);

            if(sourcePropagationInfo == null) { // new builder, need to set propagated objects
                currTraceContext.updatePropagatedObjectsIfTainted(result, resultPropagationInfo);
            } else {
                callback.propagateCurrentCopy((BuilderPropagationInfo) resultPropagationInfo, insertion);
            }
        }
    }

    private interface InsertionPropagationHandlerCallback {
        void propagateTaintedInfo(BuilderPropagationInfo resultPropagationInfo, TaintInfo sourceTaintInfo, int insertionOrigLength, TaintInfo insertionTaintInfo, int insertionStart, int insertionEnd, int resultLength, MethodInvocationData changeOrigin);
        void propagateCurrentCopy(BuilderPropagationInfo sourcePropagationInfo, CharSequence insertion);
    }

    private void propagateTaintedAppendHelper(byte[] result, int lastWrittenPosPlusOne, PropagationInfo additionalPropagationInfo, int additionalStart, int additionalEnd, MethodInvocationData changeOrigin) {
        InsertionPropagationHandler handler = new InsertionPropagationHandler(result, additionalPropagationInfo, additionalStart, additionalEnd, changeOrigin);
        handler.handlePropagation(new InsertionPropagationHandlerCallback() {
            @Override
            public void propagateTaintedInfo(BuilderPropagationInfo resultPropagationInfo, TaintInfo sourceTaintInfo, int insertionOrigLength, TaintInfo insertionTaintInfo,
                                             int insertionStart, int insertionEnd, int resultLength, MethodInvocationData changeOrigin) {
                propagateAppendResultAsBytes(result, lastWrittenPosPlusOne, resultPropagationInfo, sourceTaintInfo, insertionOrigLength,
                        insertionTaintInfo, insertionStart, insertionEnd, changeOrigin, false);
            }

            @Override
            public void propagateCurrentCopy(BuilderPropagationInfo resultPropagationInfo, CharSequence insertion) {
                propagateCurrentCopyAppend(resultPropagationInfo, insertion);
            }
        });
    }

    /**
     * Builds a new TaintInfo sized to the decoded written prefix plus the appended range. For
     * example, written bytes "abc" (lastWrittenPosPlusOne 3) with additionalStart 1 and
     * additionalEnd 4 give additionalLength 3 and resultLength 6. Positions 0 to 2 come from the
     * source taint and positions 3 to 5 from additional positions 1 to 3.
     */
    protected void propagateAppendResultAsBytes(byte result[], int lastWrittenPosPlusOne, PropagationInfo resultPropagationInfo,
                                          TaintInfo sourceTaintInfo, int additionalOrigLength,
                                          TaintInfo additionalTaintInfo, int additionalStart, int additionalEnd, MethodInvocationData changeOrigin, boolean logSourceHistory) {
        int additionalLength = additionalEnd - additionalStart;
        String originalString = new String(result, 0, lastWrittenPosPlusOne);
        int resultLength = originalString.length() + additionalLength;
        // calculate the new taint info for result and assign it to result TaintInfo

        int sourceLength = originalString.length();

        // Each side goes through initTaintedFalse with its own length before copying, which covers
        // the case where only one side had taint info.
        sourceTaintInfo = initTaintedFalse(sourceLength, sourceTaintInfo);

        additionalTaintInfo = initTaintedFalse(additionalOrigLength, additionalTaintInfo);

        TaintInfo resultTaintInfo = new TaintInfo(resultLength);
        // changeOrigin is attached to the source segment only when logSourceHistory is true, but
        // is always attached to the appended segment.
        resultTaintInfo.copy(0, sourceTaintInfo, 0, sourceLength, logSourceHistory ? changeOrigin : null);
        resultTaintInfo.copy(sourceLength, additionalTaintInfo, additionalStart, additionalLength, changeOrigin);

        resultPropagationInfo.setTaintInfo(resultTaintInfo);
    }

    private void propagateCurrentCopyAppend(BuilderPropagationInfo resultPropagationInfo, CharSequence additional) {
        resultPropagationInfo.currentCopyAppend(additional);
    }



}
