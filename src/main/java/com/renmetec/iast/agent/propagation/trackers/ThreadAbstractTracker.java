package com.renmetec.iast.agent.propagation.trackers;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.propagation.model.builder.StringBufferPropagationInfo;
import com.renmetec.iast.agent.propagation.model.builder.StringBuilderPropagationInfo;
import com.renmetec.iast.agent.propagation.model.string.StringPropagationInfo;
import com.renmetec.iast.agent.propagation.model.taint.TaintInfo;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.model.agent.TaintedRange;

import java.lang.reflect.Method;

/**
 * ThreadAbstractTracker is an abstract propagation class that holds all the
 * supported operations and methods that can change a tainted object.<br>
 * It contains default methods and abstract methods that all extended propagation
 * classes need to implement.
 *
 */
public abstract class ThreadAbstractTracker {

    /**
     * Read once when the class loads and shared by every tracker. A source whose history depth is
     * above this limit is not propagated; a depth equal to it still is.
     */
    protected static int deepestTaintHistoryLimit =
        ConfigurationSetup.getConfig().getAgentConfig().getDeepestTaintHistorySupport();

    /**
     * Owns the propagated-objects map and the per-type trackers. Every lookup, registration and
     * removal here goes through this context.
     */
    protected final TraceContext currTraceContext;

    protected ThreadAbstractTracker(TraceContext currTraceContext) {
        this.currTraceContext = currTraceContext;
    }

    /*
     * All supported propagation operations. These are all the operations
     * that can change a tainted object.
     * In case this input includes an operation that is not yet supported,
     * the individual propagation should be implemented.
     */

    /**
     * General method to handle tracking of propagation of taint in "new copy" operations.
     * i.e. methods that return a new object resulting from an operation on a source string.
     * @param source            Source of the transformation (the result of the operation)
     * @param start             Start index of the apply result
     * @param end               End index of the apply to result
     * @param result            The tainted object which is the result of applying the method on the source string
     * @param changeOrigin      The MethodInvocationData for the method invocation that created the copy
     */
    public void propagateTaintedCopy(Object source, int start, int end, Object result,
                                      MethodInvocationData changeOrigin) {
        // The lookup goes to the tracker that matches the source's runtime type, so that type's
        // override of getPropagationInfo is the one used.
        PropagationInfo sourcePropagationInfo = getTracker(source).getPropagationInfo(source);
        propagateTaintedCopyInfo(sourcePropagationInfo, start, end, result, changeOrigin);
    }

    /**
     * General method to handle transformation of string argument to decompose extracted char in operations
     * that return a new object resulting from an operation on a source char.
     *
     * @param source            Char value, which is a decomposed result, of the transformation
     * @param start             Start index of the apply result
     * @param end               End index of the apply to result
     * @param result            The tainted object which is the result of applying the method on the source string
     * @param changeOrigin      The MethodInvocationData for the method invocation that created the copy
     * @param callerSignature   The caller's signature to be used as key when fetching the decomposed char information
     */
    public void propagateTaintedCharToString(char source, int start, int end, Object result,
                                      MethodInvocationData changeOrigin, String callerSignature) {
        // A char has no object identity that could key the propagated-objects map. Its taint is
        // instead fetched from the decomposed-char info, keyed by the caller's signature and the
        // char value.
        PropagationInfo sourcePropagationInfo = currTraceContext.fetchTaintedDecomposedCharInfo(callerSignature, source);
        propagateTaintedCopyInfo(sourcePropagationInfo, start, end, result, changeOrigin);
    }

    private void propagateTaintedCopyInfo(PropagationInfo sourcePropagationInfo, int start, int end, Object result,
                                          MethodInvocationData changeOrigin) {
        // If the source is untainted, nothing is created or registered for the result.
        if (sourcePropagationInfo != null) {
            // The result info is built before the depth check and is simply dropped when the limit
            // is exceeded.
            PropagationInfo resultPropagationInfo = createPropagationInfo(result);
            if (sourcePropagationInfo.getTaintInfo().getTaintHistoryDepth() <= deepestTaintHistoryLimit) {
                // The copied span is the full result length, starting at start in the source. For
                // example, a 3-char result with start 2 takes source positions 2..4.
                propagateCopyTaintInfo(resultPropagationInfo, sourcePropagationInfo.getTaintInfo(), start,
                        getLength(result), changeOrigin);
                // Registration happens only after the taint info is set, so the stored info
                // already carries the copied ranges.
                updatePropagatedObjectsIfTainted(result, resultPropagationInfo);
            } else {
                handleTaintedHistorySizeExceeded();
            }
        }
    }

    protected void propagateCopyTaintInfo(PropagationInfo resultPropagationInfo, TaintInfo sourceTaintInfo,
                                          int start, int resultLength, MethodInvocationData changeOrigin) {
        // A fresh TaintInfo sized to the result; the source ranges from start onward are copied to
        // offset 0, with changeOrigin added.
        TaintInfo resultTaintInfo = new TaintInfo(resultLength);
        resultTaintInfo.copy(0, sourceTaintInfo, start, resultLength, changeOrigin);
        resultPropagationInfo.setTaintInfo(resultTaintInfo);
    }

    /**
     * General taint propagation method that may result in a modified copy of the source string.
     *
     * @param source            Source of the transformation (the result of the operation)
     * @param result            String to update with taint info
     * @param changeOrigin      The MethodInvocationData for the method invocation that created the copy
     * @param target            Tainted object result of the propagation, to be the 'this' object, null for static
     * @param propagationMethod Continuation call to propagate taint
     * @param propagationArgs   Continuation call arguments. For cases of same or similar source, last arguments will be the source
     */
    public void propagateTaintedGenericPropagator(Object source, Object result, MethodInvocationData changeOrigin,
                                                  Object target, Method propagationMethod, Object[] propagationArgs) {
        PropagationInfo sourcePropagationInfo = getTracker(source).getPropagationInfo(source);
        propagateGenericPropagator(sourcePropagationInfo, result, changeOrigin, target, propagationMethod, propagationArgs);
    }

    private void propagateGenericPropagator(PropagationInfo sourcePropagationInfo, Object result,
                                            MethodInvocationData changeOrigin, Object target,
                                            Method propagationMethod, Object[] propagationArgs) {
        // An already tracked result only has its history extended. Its ranges are left as they
        // are, and the source is not consulted even if it is untainted.
        PropagationInfo resultPropagationInfo = getPropagationInfo(result);
        // If result is already tainted we can propagate the call chain
        if (resultPropagationInfo != null) {
            resultPropagationInfo.getTaintInfo().addHistory(changeOrigin);
            return;
        }
        propagateGenericPropagatorHelper(sourcePropagationInfo, result, changeOrigin);
    }

    protected void propagateGenericPropagatorHelper(PropagationInfo sourcePropagationInfo, Object result,
                                                    MethodInvocationData changeOrigin) {
         // We can propagate from the source if and only if it is a supported source - is tainted!
        if (sourcePropagationInfo != null) {
            // Same pattern as the copy path: build the result info, check the depth limit,
            // propagate, then register.
            PropagationInfo resultPropagationInfo = createPropagationInfo(result);
            if (sourcePropagationInfo.getTaintInfo().getTaintHistoryDepth() <= deepestTaintHistoryLimit) {
                propagateTaintedGenericPropagatorTaintInfo(resultPropagationInfo, sourcePropagationInfo.getTaintInfo(),
                        sourcePropagationInfo.getCurrentCopy(), getLength(result), changeOrigin);
                updatePropagatedObjectsIfTainted(result, resultPropagationInfo);
            } else {
                handleTaintedHistorySizeExceeded();
            }
        }
    }

    protected void updatePropagatedObjectsIfTainted(Object result, PropagationInfo resultPropagationInfo){
        currTraceContext.updatePropagatedObjectsIfTainted(result, resultPropagationInfo);
    }

    protected void propagateTaintedGenericPropagatorTaintInfo(PropagationInfo resultPropagationInfo, TaintInfo sourceTaintInfo,
                                                              CharSequence sourceCopy, int resultLength, MethodInvocationData changeOrigin) {
        // We try to find a useful starting point to grab the taint info from the
        // source
        int startIndexOfInputInOutput = resultPropagationInfo.currentCopyIndexOf(sourceCopy);
        // The source text occurs in the result, so its span is treated as a replace. For example,
        // source "ab" in result "xaby" gives index 1, and source taint 0..2 is written over result
        // span 1..3. The result's own taint outside that span is kept.
        if (startIndexOfInputInOutput >= 0) {
            propagateReplaceTaintedInfo(resultPropagationInfo, startIndexOfInputInOutput,
                    startIndexOfInputInOutput + sourceCopy.length(), resultPropagationInfo.getTaintInfo(),
                    sourceCopy.length(), sourceTaintInfo, 0, sourceCopy.length(),
                    resultLength, changeOrigin);
        } else {
            // No direct relation between the inputs and output; attempt to "fake" a new taint info based on source taintInfo for output.
            // Calculate start offset based on overlap between sourceCopy and current output string copy
            if ((startIndexOfInputInOutput = sourceCopy.toString().indexOf(resultPropagationInfo.getCurrentCopy().toString())) >= 0) { // since the above did not return true, output could still be substring of input from a certain offset
                TaintInfo resultTaintInfo = new TaintInfo(resultLength);
                resultTaintInfo.copy(0, sourceTaintInfo, startIndexOfInputInOutput, resultLength, changeOrigin);
                resultPropagationInfo.setTaintInfo(resultTaintInfo);
            } else {
                // Source and output are totally unrelated. Take each tainted range from the source and find relation to output
                // If no relation is found to output, default to whole string tainted just like sink
                boolean updated = false;
                // Falls back to matching the text of each tainted source range against the result.
                for(int i = 0; i < sourceTaintInfo.getRanges().size(); i++) {
                    TaintedRange range = sourceTaintInfo.getRanges().get(i);
                    // Range offsets are applied to the return value of the range's latest history
                    // entry. The history must not be empty here, or get throws
                    // IndexOutOfBoundsException.
                    MethodInvocationData last = range.getTaintHistory().get(range.getTaintHistory().size() - 1);
                    // Range ends are inclusive, hence the +1 for substring. For example, range
                    // 3..5 over "abcdefg" yields "def".
                    String tainted = last.getReturnValue() == null  ? null : last.getReturnValue().substring(range.getStart(), range.getEnd() + 1);
                    if(tainted != null && resultPropagationInfo.getCurrentCopy().toString().contains(tainted)){
                        startIndexOfInputInOutput = resultPropagationInfo.getCurrentCopy().toString().indexOf(tainted);
                        TaintInfo resultTaintInfo = updated ? resultPropagationInfo.getTaintInfo() : new TaintInfo(resultLength);
                        // The end passed is inclusive again. For example, "def" found at 0 in the
                        // result marks 0..2.
                        resultTaintInfo.propagate(startIndexOfInputInOutput, startIndexOfInputInOutput + tainted.length() - 1, sourceTaintInfo, changeOrigin);
                        resultPropagationInfo.setTaintInfo(resultTaintInfo);
                        updated = true;
                    }
                }
                if(!updated) {
                    TaintInfo resultTaintInfo = new TaintInfo(resultLength);
                    resultTaintInfo.propagate(sourceTaintInfo, changeOrigin);
                    resultPropagationInfo.setTaintInfo(resultTaintInfo);
                }
            }
        }
    }

    /**
     * Add method to current tainted object history
     *  @param result - tainted string
     * @param changeOrigin - history
     */
    public void addHistory(Object result, MethodInvocationData changeOrigin) {
        // An untracked result is ignored; no info is created for it.
        PropagationInfo sourcePropagationInfo = getPropagationInfo(result);
        // We can propagate from the source if and only if it is a supported
        // source - is tainted!
        if (sourcePropagationInfo != null) {
            sourcePropagationInfo.taintInfo.addHistory(changeOrigin);
        }
    }

    /**
     * Returns last propagation Info of given source.
     *
     * @param object String value
     * @return PropagationInfo last propagation Info
     */
    public PropagationInfo getPropagationInfo(Object object) {
        // A direct map read on the context, with no dispatch by type.
        return currTraceContext.propagatedObjects.get(object);
    }

    /**
     * Handle replace transformation within a container that supports such operation.
     * @param resultPropagationInfo PropagationInfo to be updated by the replace TaintInfo
     * @param start index of the start of the replaced section (inclusive)
     * @param end index of the end of the replaced section (exclusive)
     * @param sourceTaintInfo the TaintInfo of the container being replaced
     * @param replacementOrigLength the original length of the replacement
     * @param replacementTaintInfo the TaintInfo of the replacing string
     * @param replacementStart index of the start of the replacement section op (inclusive)
     * @param replacementEnd index of the end of the replacement section op (exclusive)
     * @param resultLength the length of the resulting object
     * @param changeOrigin the MethodInvocationData of the replace operation
     */
    protected void propagateReplaceTaintedInfo(PropagationInfo resultPropagationInfo, int start, int end,
                                               TaintInfo sourceTaintInfo, int replacementOrigLength, TaintInfo replacementTaintInfo,
                                               int replacementStart, int replacementEnd, int resultLength, MethodInvocationData changeOrigin) {

        // The replacement length can differ from the replaced span (end - start), so the
        // pre-replace length is derived from the result.
        int replacementLength = replacementEnd - replacementStart;
        // Example: replacing 2..4 with 3 chars in a result of length 9 gives sourceLength 9 - 3 +
        // 2 = 8.
        int sourceLength = resultLength - replacementLength + (end - start);

        // A null taint info means the object is untainted. It becomes a fresh TaintInfo of the
        // given length, so the copies below always have an operand.
        sourceTaintInfo = initTaintedFalse(sourceLength, sourceTaintInfo);

        replacementTaintInfo = initTaintedFalse(replacementOrigLength, replacementTaintInfo);

        TaintInfo resultTaintInfo = new TaintInfo(resultLength);

        // Three copies in order: the prefix before start, the replacement, then the source tail
        // from end. With the numbers above that is 2 + 3 + (8 - 4) = 9 chars, which fills the
        // result exactly.
        resultTaintInfo.copy(0, sourceTaintInfo, 0, start, changeOrigin);
        resultTaintInfo.copy(start, replacementTaintInfo, replacementStart, replacementLength, changeOrigin);
        resultTaintInfo.copy(start + replacementLength, sourceTaintInfo, end, sourceLength - end, changeOrigin);

        resultPropagationInfo.setTaintInfo(resultTaintInfo);
    }

    /**
     * Handle append transformation within a container that supports such operation.
     * @param resultPropagationInfo PropagationInfo to be updated by the append TaintInfo
     * @param sourceTaintInfo the TaintInfo of the container being appended to
     * @param additionalOrigLength the original length of the string being appended
     * @param additionalTaintInfo the TaintInfo of the appending string
     * @param additionalStart index of the start of the appending section op (inclusive)
     * @param additionalEnd index of the end of the appending section op (exclusive)
     * @param resultLength the length of the resulting object
     * @param changeOrigin the MethodInvocationData of the append operation
     */
    protected void propagateAppendTaintedInfo(PropagationInfo resultPropagationInfo, TaintInfo sourceTaintInfo, int additionalOrigLength, TaintInfo additionalTaintInfo,
                                              int additionalStart, int additionalEnd, int resultLength, MethodInvocationData changeOrigin, boolean logSourceHistory) {
        // resultLength must already include the appended span. For example, "abc" plus chars 1..3
        // of "xyz" gives additionalLength 2, resultLength 5 and sourceLength 3.
        int additionalLength = additionalEnd - additionalStart;
        int sourceLength = resultLength - additionalLength;

        sourceTaintInfo = initTaintedFalse(sourceLength, sourceTaintInfo);
        additionalTaintInfo = initTaintedFalse(additionalOrigLength, additionalTaintInfo);

        TaintInfo resultTaintInfo = new TaintInfo(resultLength);

        // Avoid adding second taint action in history for the same source when appending taint builder from itself, i.e. sb.append(sb)
        resultTaintInfo.copy(0, sourceTaintInfo, 0, sourceLength, logSourceHistory ? changeOrigin : null);
        // Appended ranges always get changeOrigin. Only the builder's own ranges depend on
        // logSourceHistory.
        resultTaintInfo.copy(sourceLength, additionalTaintInfo, additionalStart, additionalLength, changeOrigin);
        resultPropagationInfo.setTaintInfo(resultTaintInfo);
    }

    /**
     * Return the taint info that was passed in as an argument,
     * or if the argument is null, return front-filled taint info
     * with the given length
     */
    protected TaintInfo initTaintedFalse(int length, TaintInfo taintInfo) {
        // Only a null argument is replaced; a non-null taint info is returned as is, whatever its
        // length.
        if (taintInfo == null) {
            taintInfo = new TaintInfo(length);
        }
        return taintInfo;
    }

    /**
     * Removes given object from taint propagation tracking
     */
    protected void clearPropagationInfo(Object object) {
        // After removal, getPropagationInfo returns null for this object until it is registered
        // again.
        currTraceContext.getPropagatedObjects().remove(object);
    }

    /**
     * Creates an object to encapsulate the tainted object's string and the history of
     * changes made to it based on its type
     * @param source - tainted object's string
     * @return PropagationInfo with initial history of the tainted object's string, based on the object's type
     */
    public PropagationInfo createPropagationInfo(Object source) {
        PropagationInfo result = null;

        // The class must match exactly, so any other type is tracked through a toString snapshot.
        // A null source throws NullPointerException here.
        Class clazz = source.getClass();

        if (clazz == String.class) {
            result = createPropagationInfo((String)source);
        } else if (clazz == StringBuilder.class){
            result = createPropagationInfo((StringBuilder)source);
        } else if (clazz == StringBuffer.class){
            result = createPropagationInfo((StringBuffer)source);
        } else if (clazz == byte[].class) {
            result = createPropagationInfo((byte[])source);
        } else if (clazz == char[].class) {
            result = createPropagationInfo((char[])source);
        } else {
            result = createPropagationInfo(source.toString());
        }

        return result;
    }

    public StringBuilderPropagationInfo createPropagationInfo(byte[] source) {
        // new String(byte[]) decodes with the platform default charset, so the builder's length
        // can differ from the byte count.
        return new StringBuilderPropagationInfo(new StringBuilder(new String(source)));
    }

    public StringPropagationInfo createPropagationInfo(char[] source) {
        return new StringPropagationInfo(new String(source));
    }

    public StringBuilderPropagationInfo createPropagationInfo(StringBuilder source) {
        return new StringBuilderPropagationInfo(source);
    }

    public StringBufferPropagationInfo createPropagationInfo(StringBuffer source) {
        return new StringBufferPropagationInfo(source);
    }

    public StringPropagationInfo createPropagationInfo(String source) {
        // A distinct String instance is stored, not the tracked object itself.
        return new StringPropagationInfo(new String(source));
    }

    public StringPropagationInfo createPropagationInfo(char source) {
        return new StringPropagationInfo(String.valueOf(source));
    }

    /**
     * Returns length of given string value / tainted object's string
     *
     * @param object String / tainted object's string
     * @return length Length of given object / string
     */
    protected abstract int getLength(Object object);

    /**
     * Uses this tracker's own trace context.
     */
    public ThreadAbstractTracker getTracker(Object source) {
        return getTracker(currTraceContext, source);
    }

    /**
     * Returns a tracker instance according to the source type
     *
     * @param source           Source object to track
     * @return ThreadAbstractTracker
     */
    public static ThreadAbstractTracker getTracker(TraceContext currTraceContext, Object source) {
        // A null source maps to the string tracker; every other type not listed maps to the
        // general object tracker.
        if (source != null) {
            if(source instanceof StringBuilder) {
                return currTraceContext.threadStringBuilderTracker;
            } else if(source instanceof StringBuffer) {
                return currTraceContext.threadStringBufferTracker;
            } else if(source instanceof String) {
                return currTraceContext.threadStringTracker;
            } else if(source instanceof byte[]) {
                return currTraceContext.threadByteArrayTracker;
            } else if(source instanceof char[]) {
                return currTraceContext.threadCharArrayTracker;
            } else {
                return currTraceContext.threadGeneralObjectTracker;
            }
        } else {
            return currTraceContext.getThreadStringTracker();
        }
    }

    protected void handleTaintedHistorySizeExceeded (){
        // The flag makes the message log once per trace context. Propagation is skipped on every
        // call that exceeds the limit, logged or not.
        if (!currTraceContext.taintedHistorySizeExceeded){
            currTraceContext.taintedHistorySizeExceeded = true;
            LoggerWrapper.info("**** "+"Tainted history size too big.");
        }
    }

    /**
     * Like propagateAppendTaintedInfo, except that lengths come from the original string rather
     * than the result. For example, "abc" plus a 2-char span gives resultLength 5.
     */
    protected void propagateAppendResultFromString(String originalString, PropagationInfo resultPropagationInfo, TaintInfo sourceTaintInfo, int additionalOrigLength,
                                                   TaintInfo additionalTaintInfo, int additionalStart, int additionalEnd, MethodInvocationData changeOrigin, boolean logSourceHistory){
        int additionalLength = additionalEnd - additionalStart;
        int resultLength = originalString.length() + additionalLength;
        int sourceLength = originalString.length();

        sourceTaintInfo = initTaintedFalse(sourceLength, sourceTaintInfo);
        additionalTaintInfo = initTaintedFalse(additionalOrigLength, additionalTaintInfo);

        TaintInfo resultTaintInfo = new TaintInfo(resultLength);

        // Avoid adding second taint action in history for the same source when appending taint builder from itself, i.e. sb.append(sb)
        resultTaintInfo.copy(0, sourceTaintInfo, 0, sourceLength, logSourceHistory? changeOrigin: null);
        resultTaintInfo.copy(sourceLength, additionalTaintInfo, additionalStart, additionalLength, changeOrigin);

        resultPropagationInfo.setTaintInfo(resultTaintInfo);
    }
}
