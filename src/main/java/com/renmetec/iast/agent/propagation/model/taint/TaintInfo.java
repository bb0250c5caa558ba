/*
 * Tracks which character positions of one string value are tainted, and through which chain of
 * method invocations, as a list of inclusive index ranges that each carry a history list. Callers
 * create an instance for a value of known length. They then move taint into it from other
 * instances with copy (an offset slice), copyReverse (mirrored indices) or propagate (source taint
 * tiled over a region), or extend every history with addHistory. copy and propagate sort both
 * range lists, trim or drop target ranges that overlap the written region, then append ranges
 * whose history is the source history plus the recording invocation. Every history entry goes
 * through the current thread's invocation tracker, and the constructor, copyReverse, propagate and
 * addHistory finish by writing the resulting taint areas back onto that invocation.
 */
package com.renmetec.iast.agent.propagation.model.taint;

import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.trackers.ThreadMethodInvocationDataTracker;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.model.agent.TaintedArea;
import com.renmetec.iast.common.model.agent.TaintedRange;
import com.renmetec.iast.common.model.agent.TaintedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaintInfo{
    /**
     * Only the initial capacity of range lists; nothing caps the number of ranges at this value.
     */
    private static int MAX_RANGES_DEF = 200;

    /**
     * Ranges use inclusive start and end indices. The list is sorted only at the start of copy and
     * propagate, so other mutators may leave it out of order.
     */
    public ArrayList<TaintedRange> ranges = new ArrayList<>(MAX_RANGES_DEF);
    private String taintSourceName;
    /**
     * Length of the tracked value. It bounds the areas built in getTaint and sizes the
     * getTaintHistory array.
     */
    private int taintHistoryLength;
    /**
     * Extra slots added to the getTaintHistory array beyond taintHistoryLength; those slots get
     * empty lists unless a range covers them.
     */
    public int taintHistoryAppendSuffixLength = 0;

    /**
     * Creates an untainted instance: no ranges, so isTainted is false until taint is copied or
     * propagated in.
     */
    public TaintInfo(int length) {
        taintHistoryLength = length;
    }

    /**
     * Creates a fully tainted value, one range 0..length-1. For length 5 the range is 0..4.
     */
    public TaintInfo(int length, MethodInvocationData changeMethodOrigin, String taintSourceName) {
        this(length);
        this.taintSourceName = taintSourceName;
        TaintedRange range = new TaintedRange(0, length - 1, new ArrayList());
        // The origin is stored through the tracker even when it is null; the instance the tracker
        // returns is what the history holds.
        range.getTaintHistory().add(storeChangeOrigin(changeMethodOrigin));
        ranges.add(range);
        if (changeMethodOrigin != null) {
            changeMethodOrigin.setReturnValueTaintRanges(getTaint());
        }
    }

    public ArrayList<TaintedRange> getRanges() {
        return ranges;
    }

    private ArrayList<TaintedRange> getTaintedRanges(int startIdx, int len) {
        return getTaintedRanges(startIdx, len, false);
    }

    /**
     * Selects ranges touching [startIdx, startIdx+len-1] and expects ranges to be sorted. With
     * propagate the window is widened by one. Example: ranges [0-2],[5-8],[12-15], startIdx 4, len
     * 6 gives end 9: [0-2] is skipped, [5-8] is kept, and [12-15] stops the loop.
     */
    private ArrayList<TaintedRange> getTaintedRanges(int startIdx, int len, boolean propagate) {
        ArrayList<TaintedRange> relevantRange = new ArrayList<>(MAX_RANGES_DEF);
        int endRange = startIdx + len - 1;
        if (propagate) {
            endRange += 1;
        }
        for (TaintedRange range : ranges) {
            // A range that begins at or before the window counts only if it reaches startIdx; a
            // range that begins inside the window is kept whatever its end.
            if (range.start <= startIdx) {
                if (range.end >= startIdx) {
                    relevantRange.add(range);
                }
                continue;
            }
            if (range.start > endRange) {
                break;
            }
            relevantRange.add(range);
        }
        return relevantRange;
    }

    /**
     * Writes the source ranges into this instance at startIndex. The overlapping target ranges are
     * cut away first, then each source range is shifted by (startIndex - startIdxInSource),
     * clamped to [startIndex, endIndex] and appended, or merged into the last range when adjacent
     * with an equal history.
     */
    private void updateBasedOnSourceRange(ArrayList<TaintedRange> sourceRanges, ArrayList<TaintedRange> targetRelevantRanges,
                                          int startIndex, int startIdxInSource, int copyLen, MethodInvocationData changeMethodOrigin) {

        int endIndex = startIndex + copyLen - 1;

        updateEdges(targetRelevantRanges, startIndex, endIndex);

        MethodInvocationData tmpInstance = null;
        boolean wasUpdated = false;
        MethodInvocationData currentMehtodInvocationData = changeMethodOrigin;
        // The first source range records changeMethodOrigin itself; every later range records the
        // result of cloneWithoutTaint, so each range gets its own instance to carry taint.
        for (TaintedRange sourceRange : sourceRanges) {
            tmpInstance = null;
            ArrayList<MethodInvocationData> newHistory = new ArrayList<>();
            newHistory.addAll(sourceRange.getTaintHistory());
            if (currentMehtodInvocationData != null)
                if (!wasUpdated) {
                    tmpInstance = currentMehtodInvocationData;
                    wasUpdated = true;
                } else {
                    tmpInstance = currentMehtodInvocationData.cloneWithoutTaint();
                }

            int sourceRangeStart = sourceRange.start;
            // A source range that starts before the copied slice is clipped so that only the
            // copied part is shifted.
            if (sourceRangeStart < startIdxInSource) {
                sourceRangeStart = startIdxInSource;
            }

            // Example: startIdxInSource 2, startIndex 10, source range 3..6 maps to 11..14, then
            // is clamped to endIndex.
            int convertedSourceIdx = convertSourceIdx(startIdxInSource, startIndex, sourceRangeStart);
            int convertedEndIdx = convertSourceIdx(startIdxInSource, startIndex, sourceRange.end);

            if (convertedEndIdx > endIndex) {
                convertedEndIdx = endIndex;
            }
            if (convertedSourceIdx < startIndex) {
                convertedSourceIdx = startIndex;
            }
            // May move the range to where the last history value's tainted text actually sits in
            // the new value.
            TaintedRange copyRange = findTaintedRangeUponLastMethodInvocationData(convertedSourceIdx, convertedEndIdx, newHistory, tmpInstance);

            // Without an invocation, newHistory is used unchanged and nothing new is recorded.
            if (tmpInstance != null) {
                setTaintOfLastMethod(startIdxInSource, copyLen, tmpInstance, newHistory, copyRange);
            }
            if (ranges.size() > 0) {
                TaintedRange lastRange = ranges.get(ranges.size() - 1);
                List<MethodInvocationData> lastRangeTaintHist = lastRange.getTaintHistory();
                // Merges only when the last range's history is nonempty, the histories match entry
                // by entry via equalsWithoutTaintess, and copyRange starts right after lastRange
                // ends, e.g. 0..4 followed by 5..9.
                if (lastRangeTaintHist.size() > 0 && compareHistory(lastRangeTaintHist, copyRange.getTaintHistory()) &&
                        lastRange.end + 1 == copyRange.start) {
                    mergeTaintedHistory(lastRange, copyRange);
                    lastRange.end = copyRange.end;
                    // After the merge the last range takes this iteration's history list, which
                    // already includes the newly recorded invocation.
                    lastRange.setTaintHistory(newHistory);
                } else {
                    ranges.add(copyRange);
                }
            } else {
                ranges.add(copyRange);
            }
        }
    }

    /**
     * Decides where a copied range lands, using the previous value in the history. If the new
     * value holds the same text at the converted indices, those indices stand. Otherwise, if the
     * new value contains the previously tainted text somewhere else, the range moves to its first
     * occurrence.
     */
    private TaintedRange findTaintedRangeUponLastMethodInvocationData(int convertedSourceIdx, int convertedEndIdx, ArrayList<MethodInvocationData> newHistory, MethodInvocationData tmpInstance) {
        MethodInvocationData last;

        try {
            last = newHistory.get(newHistory.size() - 1);
            // A history entry's value is its return value, or the in-this value when there is no
            // return value; only its first taint area is used.
            String lastValue = last.getReturnValue() != null ? last.getReturnValue() : last.getInThisValue();
            TaintedArea taintedArea = last.getReturnValueTaintRanges().getReturnValueTaint().get(0);
            String tainted = lastValue.substring(taintedArea.getStart(), taintedArea.getEnd() + 1);
            String tmpInstanceVal = tmpInstance.getReturnValue()!=null ? tmpInstance.getReturnValue() : tmpInstance.getInThisValue();
            // Example: if both values read "ab" at indices 3..4, the range stays 3..4.
            if (tmpInstanceVal != null && tmpInstanceVal.length() >= convertedEndIdx + 1 && tmpInstanceVal.substring(convertedSourceIdx, convertedEndIdx + 1).equals(lastValue.substring(convertedSourceIdx, convertedEndIdx + 1))) {
                return new TaintedRange(convertedSourceIdx, convertedEndIdx, newHistory);
            } else if (tmpInstanceVal != null && tmpInstanceVal.contains(tainted) && tmpInstanceVal.indexOf(tainted) != convertedSourceIdx) {
                return new TaintedRange(tmpInstanceVal.indexOf(tainted),
                        tmpInstanceVal.indexOf(tainted) + tainted.length() - 1, newHistory);
            }
        } catch (Exception e) {
            // Any exception, for instance a null tmpInstance or an index beyond a value's end,
            // falls through to the unshifted converted range below.
            LoggerWrapper.error("findTaintedRangeUponLastMethodInvocationData - Exception when tried to find taint ranges");
        }
        return new TaintedRange(convertedSourceIdx, convertedEndIdx, newHistory);
    }

    /**
     * Sets taint areas on the recorded invocation, then appends it (via the tracker) to the
     * range's new history.
     */
    private void setTaintOfLastMethod(int startIdxInSource, int copyLen, MethodInvocationData tmpInstance, ArrayList<MethodInvocationData> newHistory, TaintedRange copyRange) {
        TaintedValue taint = getTaintForSpecificRange(copyRange);
        // With no return value, the taint is rewritten onto the in-this value at source indices.
        // Example: startIdxInSource 2, copyLen 3 gives one area 2..4, with the in-this value's
        // length, replacing the range-derived area.
        if (tmpInstance.getReturnValue() == null && tmpInstance.getInThisValue() != null && taint.getLength() < tmpInstance.getInThisValue().length() &&
                tmpInstance.getInThisValue().length() > startIdxInSource + copyLen - 1) {
            taint = new TaintedValue(new ArrayList<>(), 0);
            int endTainted = startIdxInSource + copyLen - 1;
            List<TaintedArea> taintList = new ArrayList<>();
            taintList.add(new TaintedArea(startIdxInSource,
                    endTainted
            ));
            taint.setReturnValueTaint(taintList, tmpInstance.getInThisValue().length());
        }
        tmpInstance.setReturnValueTaintRanges(taint);
        newHistory.add(storeChangeOrigin(tmpInstance));
    }

    /**
     * Called as (lastRange, copyRange) after compareHistory has confirmed that both histories have
     * the same size, which keeps the parallel index walk in bounds.
     */
    private void mergeTaintedHistory(TaintedRange source, TaintedRange dest) {
        int taintedHistorySize = dest.getTaintHistory().size() - 1;
        MethodInvocationData destLastMethod = dest.getTaintHistory().get(taintedHistorySize);
        int taintLength;
        // The last method's taint becomes one area starting at source.start. Its length is capped
        // at dest.end + 1.
        if (destLastMethod.getReturnValueTaintRanges().getLength() > dest.end + 1) {
            // Example: source.start 0, dest.end 9 and a last-method length of 20 give taintLength
            // 10 and one area 0..9.
            taintLength = dest.end + 1;
        } else {
            taintLength = destLastMethod.getReturnValueTaintRanges().getLength();
        }
        TaintedValue returnValueTaint = destLastMethod.getReturnValueTaintRanges();
        List<TaintedArea> list = new ArrayList<>();
        list.add(new TaintedArea(source.start, taintLength - 1));
        returnValueTaint.setReturnValueTaint(list, taintLength);

        // Walks earlier entries from newest to oldest. Each dest entry takes copies of the source
        // entry's areas, keeping its own length. The walk stops at the first pair that is the same
        // object or whose taint lengths differ.
        while (taintedHistorySize > 0) {
            taintedHistorySize--;
            MethodInvocationData destMethod = dest.getTaintHistory().get(taintedHistorySize);
            MethodInvocationData sourceMethod = source.getTaintHistory().get(taintedHistorySize);

            if (destMethod.equals(sourceMethod) ||
                    destMethod.getReturnValueTaintRanges().getLength() != sourceMethod.getReturnValueTaintRanges().getLength()
            ) {
                break;
            } else {
                TaintedValue destReturnValueTaint = destMethod.getReturnValueTaintRanges();
                TaintedValue sourceReturnValueTaint = sourceMethod.getReturnValueTaintRanges();
                List<TaintedArea> tmpList = new ArrayList<>();
                for (TaintedArea area : sourceReturnValueTaint.getReturnValueTaint()) {
                    tmpList.add(new TaintedArea(area.getStart(), area.getEnd()));
                }
                destReturnValueTaint.setReturnValueTaint(tmpList, destReturnValueTaint.getLength());
            }
        }
    }

    /**
     * True only for equal sizes and pairwise equalsWithoutTaintess, so two empty histories compare
     * equal.
     */
    private boolean compareHistory(List<MethodInvocationData> taintHistory, List<MethodInvocationData> copyRangeTaintHistory) {
        if (taintHistory.size() == copyRangeTaintHistory.size()) {
            for (int i = 0; i < taintHistory.size(); i++) {
                if (!taintHistory.get(i).equalsWithoutTaintess(copyRangeTaintHistory.get(i))) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Clears [startIndex, endIndex] in ranges before new ranges are written. A range crossing
     * startIndex keeps its left part, and a range crossing endIndex keeps its right part. Example:
     * [0-6],[8-12] with window 5..9 become [0-4],[10-12]. Any other listed range is removed.
     */
    private void updateEdges(ArrayList<TaintedRange> targetRelevantRanges, int startIndex, int endIndex) {
        if ((targetRelevantRanges != null) && !targetRelevantRanges.isEmpty()) {
            TaintedRange targetFirstRange = targetRelevantRanges.get(0);
            TaintedRange targetLastRange = targetRelevantRanges.get(targetRelevantRanges.size() - 1);
            // check target ranges first and last - trim the relevant as needed
            if (targetFirstRange.start < startIndex && targetFirstRange.end >= startIndex) {
                // modify this range
                targetRelevantRanges.remove(0);
                // The range was taken out of the removal list, so it stays in ranges with the
                // shortened end.
                targetFirstRange.end = startIndex - 1;
            }
            if (targetLastRange.start <= endIndex && targetLastRange.end > endIndex) {
                // modify this range
                targetRelevantRanges.remove(targetRelevantRanges.size() - 1);
                targetLastRange.start = endIndex + 1;
            }
            // Relies on the list elements being the same objects held in ranges.
            ranges.removeAll(targetRelevantRanges);
        }
    }

    /**
     * Shifts an index by the slice offset: 3 with source start 2 and target start 10 gives 11.
     */
    private int convertSourceIdx(int sourceStartIdx, int targetStartIdx, int currSourceIdx) {
        return currSourceIdx - sourceStartIdx + targetStartIdx;
    }

    /**
     * A zero length returns before the taint source name is taken over.
     */
    private void copyTaintInfo(int startIndex, TaintInfo source, int startIdxInSource, int copyLen, MethodInvocationData changeMethodOrigin) {
        if (copyLen == 0) {
            return;
        }
        updateTaintSource(source);
        // Both lists must be sorted because getTaintedRanges and findTaintedBits stop scanning at
        // the first range beyond the window.
        Collections.sort(source.ranges);
        Collections.sort(ranges);

        ArrayList<TaintedRange> sourceRelevantRanges = source.getTaintedRanges(startIdxInSource, copyLen);
        ArrayList<TaintedRange> targetRelevantRanges = null;
        // If the last sorted range ends before startIndex, nothing can overlap, and the null
        // target list makes updateEdges a no-op.
        if (ranges.size() > 0 && ranges.get(ranges.size() - 1).end >= startIndex) {
            targetRelevantRanges = getTaintedRanges(startIndex, copyLen);
        }
        updateBasedOnSourceRange(sourceRelevantRanges, targetRelevantRanges, startIndex, startIdxInSource, copyLen, changeMethodOrigin);


    }

    /**
     * Copies len taint positions from source, starting at startIdxInSource, into this value at
     * startIndex.
     */
    public void copy(int startIndex, TaintInfo source, int startIdxInSource, int len, MethodInvocationData changeMethodOrigin) {
        // Applies only when the recorded call returned a long enough value, is not named
        // substring, has more than one parameter and the source is tainted.
        if (changeMethodOrigin != null && changeMethodOrigin.getReturnValue() != null && !changeMethodOrigin.getMethodName().equals("substring") &&
                changeMethodOrigin.getReturnValue().length() >= startIndex + len &&
                changeMethodOrigin.getInParamsValue().size() > 1 && source.isTainted()) {
            // The recorded parameters shrink to the one return-value slice this copy produced.
            // Example: return "abcdef", startIndex 2, len 3 gives "cde".
            Object inParamsValue = changeMethodOrigin.getReturnValue()
                    .substring(
                            startIndex,
                            startIndex + len);
            List<Object> inParamValues = new ArrayList<>();
            inParamValues.add(inParamsValue);
            MethodInvocationData copiedChangeMethodOrigin = new MethodInvocationData(
                    changeMethodOrigin.getTypeName(),
                    changeMethodOrigin.getMethodName(),
                    changeMethodOrigin.getCallerTypeName(),
                    changeMethodOrigin.getCallerMethodName(),
                    changeMethodOrigin.getProjectCallerTypeName(),
                    changeMethodOrigin.getProjectCallerMethodName(),
                    changeMethodOrigin.getFileName(),
                    changeMethodOrigin.getFileLineNumber(),
                    changeMethodOrigin.getInThisValue(),
                    inParamValues,
                    changeMethodOrigin.getOutThisValue(),
                    changeMethodOrigin.getReturnValueTaintRanges(),
                    changeMethodOrigin.getOutParamsValue(),
                    changeMethodOrigin.getReturnValue(),
                    changeMethodOrigin.getMainParamId(),
                    changeMethodOrigin.getStackTraceElements(),
                    changeMethodOrigin.getStackTraceElementHash()
            );
            // Original parameter values are carried over separately because the constructor call
            // does not pass them.
            copiedChangeMethodOrigin.setOrigParamsValue(changeMethodOrigin.getOrigParamsValue());
            copyTaintInfo(startIndex, source, startIdxInSource, len, copiedChangeMethodOrigin);
        } else {
            copyTaintInfo(startIndex, source, startIdxInSource, len, changeMethodOrigin);
        }
    }

    /**
     * The first nonnull source name sticks; later sources never replace it.
     */
    private void updateTaintSource(TaintInfo source) {
        if (this.taintSourceName == null) {
            this.taintSourceName = source.taintSourceName;
        }
    }

    /**
     * Mirrors each source range into this instance, which suits a reversed string. The mirroring
     * uses this instance's length, and existing ranges are kept.
     */
    public void copyReverse(TaintInfo source, MethodInvocationData changeOrigin) {
        updateTaintSource(source);
        for (TaintedRange sourceRange : source.ranges) {
            // Example: length 10, source range 2..4 becomes 7..5 reversed, i.e. 5..7.
            int newStart = taintHistoryLength - 1 - sourceRange.end;
            int newEnd = taintHistoryLength - 1 - sourceRange.start;
            ArrayList<MethodInvocationData> copyList = new ArrayList<>();
            copyList.addAll(sourceRange.getTaintHistory());
            TaintedRange newRange = new TaintedRange(newStart, newEnd, copyList);
            ranges.add(newRange);

            if (changeOrigin != null) {
                copyList.add(storeChangeOrigin(changeOrigin));

            }
        }
        if (changeOrigin != null) {
            changeOrigin.setReturnValueTaintRanges(getTaint());
        }
    }

    public void propagate(TaintInfo source, MethodInvocationData changeOrigin) {
        this.propagate(0, taintHistoryLength - 1, source, changeOrigin);
    }

    /**
     * Tiles the source's tainted positions over [startIdx, endIdx]. Within one tile the source
     * ranges are laid back to back, so gaps between source ranges are not kept.
     */
    public void propagate(int startIdx, int endIdx, TaintInfo source, MethodInvocationData changeOrigin) {
        updateTaintSource(source);
        Collections.sort(source.ranges);
        Collections.sort(ranges);

        int copiedLength = endIdx - startIdx + 1;
        // The widened window also admits a range starting at copiedLength.
        ArrayList<TaintedRange> sourceTaintedRanges = source.getTaintedRanges(0, copiedLength, true);
        int taintedBitsInSource = findTaintedBits(source, copiedLength);

        // When no source range falls near index 0, the window is re-anchored at the first range's
        // start; this reads ranges.get(0), so source needs at least one range here.
        if (taintedBitsInSource == 0) {
            int startRangeInSource = source.ranges.get(0).start;
            int newLen = copiedLength + startRangeInSource;
            sourceTaintedRanges = source.getTaintedRanges(startRangeInSource, newLen, true);
            taintedBitsInSource = findTaintedBits(source, newLen);
        }

        // Example: copiedLength 10 with a source range 0..2 gives 3 tainted bits, 3 full tiles and
        // 1 partial tile: 0..2, 3..5, 6..8, then 9..11 clipped to 9..9.
        int numOfFullCopyIterations = copiedLength / taintedBitsInSource;
        int reminder = (copiedLength % taintedBitsInSource) > 0 ? 1:0;

        ArrayList<TaintedRange> targetRelevantRanges = getTaintedRanges(startIdx, copiedLength);

        updateEdges(targetRelevantRanges, startIdx, endIdx);

        // Last target index written so far; the partial tile uses it to tell whether endIdx is
        // already covered.
        int lastUpdatedIdx = 0;

        forLoop: for (int i = 0; i < numOfFullCopyIterations + reminder; i++) {
            boolean done = false;
            int newStart = taintedBitsInSource * i + startIdx;
            int numOfUpdatedBits = 0;
            for (TaintedRange sourceTaintedRange : sourceTaintedRanges) {
                // Moves the start past the previous source range's length, so consecutive source
                // ranges in a tile land adjacent.
                newStart += numOfUpdatedBits;
                int numOfTaintedBitsMinusOne = sourceTaintedRange.end - sourceTaintedRange.start;
                numOfUpdatedBits = numOfTaintedBitsMinusOne + 1;
                int newEnd = newStart + numOfTaintedBitsMinusOne;
                if (newEnd > endIdx) {
                    newEnd = endIdx;
                }
                if (i < numOfFullCopyIterations) {                        //full iteration - copy every source range

                    addRange(changeOrigin, newStart, sourceTaintedRange, newEnd);
                    lastUpdatedIdx = newEnd;
                } else if (lastUpdatedIdx >= endIdx) {          //last partial iteration - the end was already reached
                    done = true;
                    // A range is added here only when the target would otherwise stay empty.
                    if (ranges.isEmpty()) {
                        addRange(changeOrigin, newStart, sourceTaintedRange, newEnd);
                    }
                    break;
                } else if (newStart > endIdx) {                         //range starts past the end
                    done = true;
                    if (ranges.isEmpty()) {
                        addRange(changeOrigin, newStart, sourceTaintedRange, newEnd);
                    }
                    break;
                } else {
                    if (newEnd > endIdx) {
                        newEnd = endIdx;
                        done = true;
                    }
                    addRange(changeOrigin, newStart, sourceTaintedRange, newEnd);
                    lastUpdatedIdx = newEnd;
                }
            }
            if (done) {
                break forLoop;
            }
        }

        // Reports the resulting areas on the invocation that did the propagation.
        if (changeOrigin != null) {
            changeOrigin.setReturnValueTaintRanges(getTaint());
        }
    }

    /**
     * The new range's history is the source history plus the recording invocation, stored through
     * the tracker.
     */
    private void addRange(MethodInvocationData changeOrigin, int newStart, TaintedRange sourceTaintedRange, int newEnd) {
        ArrayList<MethodInvocationData> newHistory = new ArrayList<>();
        newHistory.addAll(sourceTaintedRange.getTaintHistory());
        newHistory.add(storeChangeOrigin(changeOrigin));
        TaintedRange newRange = new TaintedRange(newStart, newEnd, newHistory);
        ranges.add(newRange);
    }

    /**
     * Counts tainted positions in sorted source ranges starting at or before copiedLength,
     * clipping ends at copiedLength inclusive. Example: ranges 0..2 and 5..20 with copiedLength 10
     * give 3 + 6 = 9.
     */
    private int findTaintedBits(TaintInfo source, int copiedLength) {

        int taintedBits = 0;
        for (TaintedRange taintedRange : source.ranges) {
            int start = taintedRange.start;
            int end = taintedRange.end;
            if (start > copiedLength) {
                break;
            }
            if (end > copiedLength) {
                end = copiedLength;
            }

            taintedBits += (end - start + 1);
        }

        return taintedBits;
    }

    /**
     * Start of the first listed range, or -1 when there are none; this is the lowest start only
     * while the list is sorted.
     */
    public int findFirstTaintedBit() {
        int resultIndex = -1;
        if (!ranges.isEmpty()) {
            resultIndex = ranges.get(0).start;
        }
        return resultIndex;
    }

    /**
     * Appends the same stored invocation to every range's history, skipping ranges whose history
     * is null.
     */
    public void addHistory(MethodInvocationData changeOrigin) {
        if (changeOrigin != null) {
            for (TaintedRange range : ranges) {
                List<MethodInvocationData> taintHistoryList = range.getTaintHistory();
                if (taintHistoryList != null)
                    taintHistoryList.add(storeChangeOrigin(changeOrigin));
            }
        }

        if (changeOrigin != null) {
            changeOrigin.setReturnValueTaintRanges(getTaint());
        }
    }

    /**
     * Histories hold whatever instance the current thread's tracker returns, not necessarily the
     * argument.
     */
    private MethodInvocationData storeChangeOrigin(MethodInvocationData changeOrigin) {
        ThreadMethodInvocationDataTracker methodInvocationDataTracker = TraceContextFactory.getFactory().getContext().getThreadMethodInvocationDataTracker();
        return methodInvocationDataTracker.putAndGetMethodInvocationData(changeOrigin);
    }

    /**
     * True when a range exists and the first listed range starts at a nonnegative index.
     */
    public boolean isTainted() {
        return findFirstTaintedBit() >= 0;
    }

    /**
     * Builds a per-character array in which each covered index refers to its range's own history
     * list, so the list is shared, not copied, and later ranges overwrite earlier ones on overlap.
     */
    public List<MethodInvocationData>[] getTaintHistory() {
        List<MethodInvocationData>[] result = new ArrayList[(taintHistoryAppendSuffixLength + taintHistoryLength)];
        for (TaintedRange taintedRange : ranges) {
            List<MethodInvocationData> taintHistoryList = taintedRange.getTaintHistory();
            for (int i = taintedRange.start; i <= taintedRange.end; i++) {
                result[i] = taintHistoryList;
            }
        }
        // set all values that arent marked as tainted
        for (int i = 0; i < result.length; i++) {
            if (result[i] == null) {
                result[i] = new ArrayList<>(0);
            }
        }

        return result;
    }

    public String getTaintSourceName() {
        return taintSourceName;
    }

    /**
     * Turns each range into an area clipped to the value length. Example: length 5 and range 3..7
     * give area 3..4.
     */
    public TaintedValue getTaint() {
        List<TaintedArea> taint = new ArrayList<>();
        for (TaintedRange taintedRange : ranges){
            int taintLength;
            if (taintHistoryLength > taintedRange.end + 1) {
                taintLength = taintedRange.end + 1;
            } else {
                taintLength = taintHistoryLength;
            }
            if (taintLength >= taintedRange.start) {
                taint.add(new TaintedArea(taintedRange.start, taintLength - 1));
            }
        }
        return new TaintedValue(taint, taintHistoryLength);
    }

    public int getTaintHistoryLength() {
        return taintHistoryLength;
    }

    /**
     * Same clipping as getTaint, applied to one range.
     */
    private TaintedValue getTaintForSpecificRange(TaintedRange taintedRange) {
        int taintLength;
        if (taintHistoryLength > taintedRange.end + 1) {
            taintLength = taintedRange.end + 1;
        } else {
            taintLength = taintHistoryLength;
        }
        List<TaintedArea> taint = new ArrayList<>();
        if (taintLength >= taintedRange.start) {
            taint.add(new TaintedArea(taintedRange.start, taintLength - 1));
        }
        return new TaintedValue(taint, taintHistoryLength);
    }

    /**
     * Depth is read from the first listed range only; other ranges may have longer or shorter
     * histories.
     */
    public int getTaintHistoryDepth() {
        if (ranges.size() == 0)
            return 0;

        return ranges.get(0).getTaintHistory().size();
    }

    @Override
    public String toString() {
        // Emits one character per range, not per value position; the capacity is only a size hint.
        StringBuilder sb = new StringBuilder(taintHistoryLength);
        for (TaintedRange range : ranges) {
            sb.append(range.getTaintHistory() != null ? "1" : "0");
        }
        return sb.toString();
    }
}
