package com.renmetec.iast.agent.propagation.trackers;

import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.propagation.model.builder.BuilderPropagationInfo;
import com.renmetec.iast.agent.propagation.model.taint.TaintInfo;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.utils.ReflectUtils;

import java.util.StringJoiner;

/**
 * StringBuilder & StringBuffer propagation handling
 *
 */
public abstract class ThreadBuilderTracker extends ThreadCharSequenceTracker {
    /**
     * Package-private, so only trackers in this package can construct it.
     */
    ThreadBuilderTracker(TraceContext currTraceContext) {
        super(currTraceContext);
    }

    /**
     * General method to handle tracking of propagation of taint in append operations.
     *
     * @param result How result of the transformation is named in this method's supporting abstraction
     * @param additional Additional value being appended
     * @param additionalStart Start index of append value
     * @param additionalEnd End index of appended value
     */
    public void propagateTaintedAppend(Object result, Object additional, int additionalStart,
                                        int additionalEnd, MethodInvocationData changeOrigin) {
        // The tracker is chosen by the appended value's type so that its lookup and its creation
        // rules apply.
        ThreadAbstractTracker tracker = getTracker(additional);

        PropagationInfo additionalPropagationInfo = tracker.getPropagationInfo(additional);

        // The additional string is not yet tracked
        if (additionalPropagationInfo == null) {
            // This fresh info is not registered. It supplies the appended text for lengths, and
            // its taint info, together with the builder's, decides whether anything propagates.
            additionalPropagationInfo = tracker.createPropagationInfo(additional);
        }
        handlePropagation(result, additionalPropagationInfo, additionalStart, additionalEnd, changeOrigin);
    }

    /**
     * General method to handle tracking of propagation of taint in append operations.
     *
     * @param result How result of the transformation is named in this method's supporting abstraction
     * @param additional Additional value being appended
     * @param additionalStart Start index of append value
     * @param additionalEnd End index of appended value
     */
    public void propagateTaintedAppend(CharSequence result, byte[] additional, int additionalStart,
                                        int additionalEnd, MethodInvocationData changeOrigin) {
        ThreadAbstractTracker tracker = getTracker(additional);

        PropagationInfo additionalPropagationInfo = tracker.getPropagationInfo(additional);

        // The additional string is not yet tracked
        if (additionalPropagationInfo == null) {
            additionalPropagationInfo = tracker.createPropagationInfo(additional);
        }
        // convert byte[] to String
        String additionalText = new String(additional, additionalStart, additionalEnd - additionalStart);
        // find starting offset

        String allString = new String(additional, 0, additionalEnd);
        // Offsets are measured in decoded chars, not bytes, so the start is searched for in the
        // decoded prefix. When the text is not found, the start falls back to 0.
        int idx = allString.lastIndexOf(additionalText);
        if (idx==-1){
            idx =0;
        }
        handlePropagation(result, additionalPropagationInfo, idx, idx + additionalText.length(), changeOrigin);
    }

    /**
    * Like propagateTaintedAppend, but for an appended char. The char is only
    * considered tainted if decomposed char info is found for it under the caller's signature.
    * @return the char's propagation info if it is tainted, otherwise null
    */
    public PropagationInfo propagateTaintedCharAppend(CharSequence result, char additional, int additionalStart,
                                       int additionalEnd, MethodInvocationData changeOrigin, String callerSignature){
        // The char counts as tainted only if decomposed-char info exists for it under the caller's
        // signature.
        boolean isCharTainted = true;

        PropagationInfo additionalPropagationInfo =
            currTraceContext.getThreadStringTracker().fetchDecomposedCharPropagationInfo(callerSignature, additional);

        if (additionalPropagationInfo == null) {
            isCharTainted = false;
            additionalPropagationInfo = currTraceContext.getThreadStringTracker().createPropagationInfo(additional);
        }

        // Runs in both cases, so a tracked builder's current copy and taint stay aligned with the
        // appended char even when the char is untainted.
        handlePropagation(result, additionalPropagationInfo, additionalStart, additionalEnd, changeOrigin);

        // Returns null for an untainted char, so callers can tell the two cases apart.
        return isCharTainted ? additionalPropagationInfo : null;
    }

    /**
     * General update of builder PropagationInfo currentCopy upon append operations.
     * @param resultPropagationInfo builder PropagationInfo containing the container being appended to
     * @param additional the CharSequence being appended to the container
     */
    private void propagateCurrentCopyAppend(BuilderPropagationInfo resultPropagationInfo, CharSequence additional) {
        resultPropagationInfo.currentCopyAppend(additional);
    }

    /**
     * General update of builder PropagationInfo currentCopy upon replace operations.
     * @param resultPropagationInfo builder PropagationInfo containing the container being replaced
     * @param start the start index of the substring
     * @param end the end index of the substring to remove (exclusive)
     * @param replacement the CharSequence that replaces the substring
     */
    private void propagateCurrentCopyReplace(BuilderPropagationInfo resultPropagationInfo, int start,
                                             int end, CharSequence replacement) {
        resultPropagationInfo.currentCopyReplace(start, end, replacement);
    }

    /**
     * Propagate taint in a builder replace method, e.g. sb.replace(1,2,"something")
     * @param result builder input being replaced, and output
     * @param start start of substring to replace
     * @param end end of substring to replace
     * @param replacement object replacing substring
     */
    public void propagateTaintedReplace(CharSequence result, int start, int end, Object replacement,
                               int replacementStart, int replacementEnd, MethodInvocationData changeOrigin){
        ThreadAbstractTracker tracker = getTracker(replacement);

        PropagationInfo replacementPropagationInfo = tracker.getPropagationInfo(replacement);

        // The replacement string is not yet tracked
        if (replacementPropagationInfo == null) {
            replacementPropagationInfo = tracker.createPropagationInfo(replacement);
        }
        // The builder's current length is taken as the result length, so this must run after the
        // replace has been applied to result.
        handlePropagationReplace(result, replacementPropagationInfo, replacementStart, replacementEnd, changeOrigin, start, end, result.length());
    }

    /**
     * Allows checking of char being tainted or not if it's used in a replacement transforms. If char is tainted,
     * copy taint info to result.
     * @param result transformation result
     * @param start start index of substring to replace
     * @param end end index of substring to replace
     * @param replacement value to be replaced, decomposed char
     * @param replacementStart start index of substring to replace with
     * @param replacementEnd end index of substring to replace with
     * @param changeOrigin changeOrigin to be log in the transformed container
     */
    public void propagateTaintedCharReplace(CharSequence result, int start, int end, char replacement,
                                            int replacementStart, int replacementEnd, MethodInvocationData changeOrigin, String callerSignature){
        // Unlike the char append path, the lookup is made on the context directly. Only a tainted
        // char yields info here.
        PropagationInfo replacementPropagationInfo = currTraceContext.fetchTaintedDecomposedCharInfo(callerSignature, replacement);

        // The replacement char is not tainted
        if (replacementPropagationInfo == null) {
            replacementPropagationInfo = currTraceContext.getThreadStringTracker().createPropagationInfo(replacement);
        }

        handlePropagationReplace(result, replacementPropagationInfo, replacementStart, replacementEnd, changeOrigin, start, end, result.length());
    }

    /**
     * Taint propagation in internal calls to StringBuilder/StringBuffer.reverse(). In these calls,
     * the taint history of the given object is not handled as a new transform, but instead taint info is reversed
     * to fit the reverse() output.
     *
     * @param result the object that was reversed
     * @param changeOrigin the MethodInvocationData for the reverse transform
     */
    public void propagateTaintedReverse(CharSequence result, MethodInvocationData changeOrigin){
        // Info registered for a builder is expected to be a BuilderPropagationInfo; any other type
        // throws ClassCastException here.
        BuilderPropagationInfo resultPropagationInfo = (BuilderPropagationInfo)getPropagationInfo(result);

        if (resultPropagationInfo == null){
            return;
        }

        // The taint is reversed before the current copy, and both use the builder's present
        // length.
        propagateReverseTaintInfo(resultPropagationInfo, resultPropagationInfo.getTaintInfo(), getLength(result), changeOrigin);

        resultPropagationInfo.currentCopyReverse();
    }

    private void propagateReverseTaintInfo(PropagationInfo resultPropagationInfo, TaintInfo sourceTaintInfo,
                                           int resultLength, MethodInvocationData changeOrigin){
        TaintInfo resultTaintInfo = new TaintInfo(resultLength);

        resultTaintInfo.copyReverse(sourceTaintInfo, changeOrigin);

        resultPropagationInfo.setTaintInfo(resultTaintInfo);
    }

    /**
     * Taint propagation in calls to StringBuilder.setLength(). In this call,
     * the taint history of the given object is not handled as a new transform, but instead taint info is set
     * to fit the required output length.
     *
     * @param result the object set length
     * @param newLength the required length
     * @param changeOrigin the MethodInvocationData for the setLength() transform
     */
    public void propagateTaintedSetLength(CharSequence result, int newLength, MethodInvocationData changeOrigin){

        BuilderPropagationInfo resultPropagationInfo = (BuilderPropagationInfo)getPropagationInfo(result);

        if (resultPropagationInfo == null){
            return;
        }

        // setLength(0) will clear the object's taint info
        if (newLength == 0){
            // The builder is removed from the map, but the info still held here is updated below.
            // Later lookups on the builder return null.
            clearPropagationInfo(result);
        }

        // getLength gives the new length, while the current copy still has the old one. That
        // comparison picks shrink or grow, so the copy must be resized only afterwards.
        propagateSetLengthTaintInfo(resultPropagationInfo, resultPropagationInfo.getTaintInfo(), getLength(result), changeOrigin);

        resultPropagationInfo.currentCopySetLength(newLength);
    }

    private void propagateSetLengthTaintInfo(PropagationInfo resultPropagationInfo, TaintInfo sourceTaintInfo,
                                             int resultLength, MethodInvocationData changeOrigin){

        // Shrinking keeps the prefix. For example, a copy "abcde" set to length 3 keeps the taint
        // of positions 0..2.
        if (resultLength < resultPropagationInfo.getCurrentCopy().length()){ // chopped off and propagated like substring(0, len)
            propagateSubstringTaintInfo(resultPropagationInfo, 0, sourceTaintInfo, resultLength, changeOrigin);
        } else if (resultLength > resultPropagationInfo.getCurrentCopy().length()) { // filled in with null char values
            // Growing adds untainted padding. For example, 5 chars grown to 7 adds 2 untainted
            // positions.
            int additionLength = resultLength - resultPropagationInfo.getCurrentCopy().length();

            // Here the builder's own ranges do log changeOrigin, unlike the append path.
            propagateAppendTaintedInfo(resultPropagationInfo, sourceTaintInfo, additionLength, new TaintInfo(additionLength), 0, additionLength, resultLength, changeOrigin, true);
        }
    }

    private void propagateSubstringTaintInfo(PropagationInfo resultPropagationInfo, int beginIndex, TaintInfo sourceTaintInfo, int resultLength, MethodInvocationData changeOrigin){
        TaintInfo resultTaintInfo = new TaintInfo(resultLength);

        resultTaintInfo.copy(0, sourceTaintInfo, beginIndex, resultLength, changeOrigin);

        resultPropagationInfo.setTaintInfo(resultTaintInfo);
    }

    /**
     * Append taint to the current builder container by its type.
     * This method will propagate information of a tainted builder in the following
     * cases:
     * 1. First call for a tainted item (propagate builder's string and taint info but not history)
     * 2. Following call on an already tainted item, when the corresponding argument is also tainted
     *
     * @param result extracted builder containing the item to append into
     * @param insertionPropagationInfo the propagation info of the item being appended
     * @param insertionStart start index of item being appended
     * @param insertionEnd end index of item being appended
     * @param changeOrigin calling method data
     */
    protected void handlePropagation(Object result, PropagationInfo insertionPropagationInfo, int insertionStart, int insertionEnd,
                                     MethodInvocationData changeOrigin){
        PropagationInfo sourcePropagationInfo = getPropagationInfo(result);
        TaintInfo insertionTaintInfo = insertionPropagationInfo.getTaintInfo();

        // Abort if both argument and source were not tainted
        if (sourcePropagationInfo == null && insertionTaintInfo == null) {
            // If neither side is tainted, nothing is tracked or registered.
            return;
        }

        // Here one of target arguments was tainted.
        TaintInfo sourceTaintInfo = sourcePropagationInfo == null ? null : sourcePropagationInfo.getTaintInfo();
        // An untracked builder gets a new info built from its content as it now stands, which
        // already includes the insertion.
        PropagationInfo resultPropagationInfo = sourcePropagationInfo != null ? sourcePropagationInfo : createPropagationInfo(result);
        CharSequence insertion = insertionPropagationInfo.getCurrentCopy();

        // The result length is the builder's length after the append, from which the pre-append
        // length is derived; a StringJoiner's suffix stays after the insertion, so it is left out.
        // Passing false keeps this call out of the history of the builder's existing ranges.
        int resultLength = result instanceof StringJoiner ? getLength(result) - ReflectUtils.<String>getPrivateFieldValue(result, "suffix").length() : getLength(result);
        propagateAppendTaintedInfo(resultPropagationInfo, sourceTaintInfo, insertion.length(), insertionTaintInfo, insertionStart, insertionEnd, resultLength, changeOrigin, false);

        // Only newly created info is registered. An info that was already tracked keeps its old
        // current copy, so that copy is extended with the insertion.
        if (sourcePropagationInfo == null){
            updatePropagatedObjectsIfTainted(result, resultPropagationInfo);
        } else {
            propagateCurrentCopyAppend((BuilderPropagationInfo) resultPropagationInfo, insertion);
        }
    }

    /**
     * Replaces a substring in the current builder container with a given object of a supported type.
     * This method will propagate information of a tainted builder in the following
     * cases:
     * 1. First method call for a tainted item (propagate builder's string and taint info but not history)
     * 2. Following call on an already tainted item, when the corresponding argument is also tainted
     *
     * @param result builder input being replaced, and output
     * @param start start of substring to replace
     * @param replacementPropagationInfo the propagation info of object replacing substring
     * @param replacementStart start of replacement value
     * @param replacementEnd end of replacement value
     * @param changeOrigin calling method data
     */
    private void handlePropagationReplace(Object result, PropagationInfo replacementPropagationInfo, int replacementStart,
                                          int replacementEnd, MethodInvocationData changeOrigin, int start, int end, int resultLength){
        // The same cast rule as for reverse: a builder's info must be a BuilderPropagationInfo.
        BuilderPropagationInfo sourcePropagationInfo = (BuilderPropagationInfo) getPropagationInfo(result);
        TaintInfo replaceTaintInfo = replacementPropagationInfo.getTaintInfo();

        // Abort if both argument and source were not tainted
        if (sourcePropagationInfo == null && replaceTaintInfo == null) {
            return;
        }

        // Here one of target arguments was tainted.
        TaintInfo sourceTaintInfo = sourcePropagationInfo == null ? null : sourcePropagationInfo.getTaintInfo();
        // A new info is built from the result after the replace, so its current copy needs no
        // edit.
        PropagationInfo resultPropagationInfo = sourcePropagationInfo != null ? sourcePropagationInfo : createPropagationInfo(result);
        CharSequence replacement = replacementPropagationInfo.getCurrentCopy();

        propagateReplaceTaintedInfo(resultPropagationInfo, start, end, sourceTaintInfo, replacement.length(),
                replaceTaintInfo, replacementStart, replacementEnd, resultLength, changeOrigin);

        // Only an info that was already tracked has its current copy replaced. A new one is
        // registered instead.
        if (sourcePropagationInfo == null){
            updatePropagatedObjectsIfTainted(result, resultPropagationInfo);
        } else {
            propagateCurrentCopyReplace((BuilderPropagationInfo) resultPropagationInfo, start, end, replacement);
        }
    }
}
