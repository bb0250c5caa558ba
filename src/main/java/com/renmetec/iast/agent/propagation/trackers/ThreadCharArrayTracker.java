/*
 * Tracks taint when values are appended into a char array, in two forms. The overload without
 * lastWrittenPosPlusOne treats the whole array as the target and passes its full length to
 * propagateAppendTaintedInfo, leaving any current copy untouched. The overload with
 * lastWrittenPosPlusOne uses only the written prefix and computes taint through
 * propagateAppendResultFromString. When the array already had info, it also appends the insertion
 * to that info's current copy. Both overloads resolve the appended value's info through its own
 * tracker, create one if it is missing, and register newly created result infos with the trace
 * context.
 */
package com.renmetec.iast.agent.propagation.trackers;

import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.propagation.model.string.StringPropagationInfo;
import com.renmetec.iast.agent.propagation.model.taint.TaintInfo;
import com.renmetec.iast.common.model.agent.MethodInvocationData;

/**
 * Implementation of taint tracking for char array objects
 *
 */
public class ThreadCharArrayTracker extends ThreadAbstractTracker {


    public ThreadCharArrayTracker(TraceContext currTraceContext) {
        super(currTraceContext);
    }

    @Override
    protected int getLength(Object source) {
        // Returns the array's capacity, including slots not yet written.
        return ((char[])source).length;
    }

    public void propagateTaintedAppend(char[] result, Object additional, int additionalStart, int additionalEnd, MethodInvocationData changeOrigin) {
        ThreadAbstractTracker tracker = getTracker(additional);

        PropagationInfo additionalPropagationInfo = tracker.getPropagationInfo(additional);
        if(additionalPropagationInfo == null) { // case of primitive
            additionalPropagationInfo = tracker.createPropagationInfo(additional);
        }
        handlePropagation(result, additionalPropagationInfo, additionalStart, additionalEnd, changeOrigin);

    }

    public void propagateTaintedAppend(char[] result, int lastWrittenPosPlusOne, Object additional, int additionalStart,
                                       int additionalEnd, MethodInvocationData changeOrigin) {
        ThreadAbstractTracker tracker = getTracker(additional);

        PropagationInfo additionalPropagationInfo = tracker.getPropagationInfo(additional);
        if(additionalPropagationInfo == null) { // case of primitive
            additionalPropagationInfo = tracker.createPropagationInfo(additional);
        }

        propagateTaintedAppendHelper(result, lastWrittenPosPlusOne, additionalPropagationInfo, additionalStart, additionalEnd, changeOrigin);
    }

    private void handlePropagation(Object result, PropagationInfo insertionPropagationInfo, 
                                   int insertionStart, int insertionEnd, MethodInvocationData changeOrigin) {        
        PropagationInfo sourcePropagationInfo = getPropagationInfo(result);        
        TaintInfo insertionTaintInfo = insertionPropagationInfo.getTaintInfo();        
        // Nothing to track when the array has no info and the insertion has no taint.
        if(sourcePropagationInfo == null && insertionTaintInfo == null) {
            return;
        }

        TaintInfo sourceTaintStatus = (sourcePropagationInfo == null) ? null : sourcePropagationInfo.getTaintInfo();

        PropagationInfo resultPropagationInfo = sourcePropagationInfo != null ? sourcePropagationInfo : createPropagationInfo(result);
        CharSequence insertion = insertionPropagationInfo.getCurrentCopy();

        // resultLength is the full array length from getLength, so unwritten slots count toward
        // the result.
        propagateAppendTaintedInfo(resultPropagationInfo, sourceTaintStatus, insertion.length(), insertionTaintInfo, insertionStart, insertionEnd, getLength(result), changeOrigin, false);
        if(sourcePropagationInfo == null) {
            currTraceContext.updatePropagatedObjectsIfTainted(result, resultPropagationInfo);
        }
    }

    private void propagateTaintedAppendHelper(char[] result, int lastWrittenPosPlusOne, PropagationInfo additionalPropagationInfo, int additionalStart, int additionalEnd, MethodInvocationData changeOrigin) {
        // Any info already stored for the array must be a StringPropagationInfo, or this cast
        // throws.
        StringPropagationInfo sourcePropagationInfo = (StringPropagationInfo)getPropagationInfo(result);
        TaintInfo insertionTaintInfo = additionalPropagationInfo.getTaintInfo();
        if(sourcePropagationInfo == null && insertionTaintInfo == null) {
            return;
        }

        TaintInfo sourceTaintInfo = (sourcePropagationInfo == null) ? null : sourcePropagationInfo.getTaintInfo();

        PropagationInfo resultPropagationInfo = sourcePropagationInfo != null ? sourcePropagationInfo : createPropagationInfo(result);
        CharSequence insertion = additionalPropagationInfo.getCurrentCopy();

        // Only characters 0 to lastWrittenPosPlusOne - 1 form the source; for example, a 16-slot
        // array with 5 written chars contributes a 5-character source.
        propagateAppendResultFromString(new String(result, 0, lastWrittenPosPlusOne), resultPropagationInfo, sourceTaintInfo, insertion.length(), insertionTaintInfo, additionalStart, additionalEnd, changeOrigin, false);

        if(sourcePropagationInfo == null) { // new builder, need to set propagated objects
            currTraceContext.updatePropagatedObjectsIfTainted(result, resultPropagationInfo);
        } else {
            ((StringPropagationInfo)resultPropagationInfo).currentCopyAppend(insertion);
        }
    }
}
