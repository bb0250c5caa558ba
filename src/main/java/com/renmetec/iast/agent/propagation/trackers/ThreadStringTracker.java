/*
 * Tracks taint on strings for one trace context. Interceptors for String methods call in with the
 * inputs and the result, and the tracker builds a TaintInfo for the result by copying character
 * ranges of taint from the inputs. It then stores that info in the context's propagatedObjects
 * map, keyed by the result. Sources enter through the addSource methods, which also record a stack
 * trace and its hash on the MethodInvocationData and bump the context's source count. Taint
 * lookups for StringBuilder and StringBuffer inputs go to the context's builder and buffer
 * trackers, and most operations stop once the source's taint history depth passes a limit. The
 * propagation and source methods catch any exception and log it through LoggerWrapper instead of
 * letting it reach the caller.
 */
package com.renmetec.iast.agent.propagation.trackers;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.propagation.model.string.StringPropagationInfo;
import com.renmetec.iast.agent.propagation.model.taint.TaintInfo;
import com.renmetec.iast.agent.utils.StackTraceUtils;
import com.renmetec.iast.agent.utils.StackUtil;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.model.agent.TaintedArea;
import com.renmetec.iast.common.model.agent.TaintedRange;
import com.renmetec.iast.common.model.agent.TaintedValue;
import com.cx.repack.aspectj.lang.JoinPoint;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Relies on inherited members, namely currTraceContext, deepestTaintHistoryLimit,
 * createPropagationInfo, propagateCopyTaintInfo, propagateReplaceTaintedInfo,
 * propagateGenericPropagatorHelper, getLength and handleTaintedHistorySizeExceeded. It keeps no
 * state of its own, so every result it computes lives in the shared trace context.
 */
public class ThreadStringTracker extends ThreadCharSequenceTracker {

    /**
     * c'tor.
     *
     * @param currTraceContext the active context.
     */
    public ThreadStringTracker(TraceContext currTraceContext) {
        super(currTraceContext);
    }

    /**
     * Unlike the two overloads below, this one does not check whether the string is already
     * tracked. Registering the same string twice replaces its propagation info, appends a second
     * entry to the propagated sources and counts it again.
     */
    public void addSource(MethodInvocationData changeOrigin, String source, String sourceName, StackTraceElement[] stack, JoinPoint.StaticPart staticPart) {
        try {
            // create the needed structures
            StringPropagationInfo sourcePropagationInfo = createPropagationInfo(source);
            int len = source.length();
            // The TaintInfo spans the whole source length and carries the origin and source name,
            // so every character of a new source starts tainted from the same origin.
            TaintInfo sourceTaintInfo = new TaintInfo(len, changeOrigin, sourceName);

            // perform propagation
            sourcePropagationInfo.setTaintInfo(sourceTaintInfo);
            // A stack captured by the caller takes priority. Without one, the trace is taken from
            // the join point's static part.
            StackTraceElement[] stackTraceElements = stack != null ? stack : StackUtil.getStackTrace(staticPart);
            // The hash and the elements are set on changeOrigin before it joins the propagated
            // sources, so the recorded source always carries its stack.
            changeOrigin.setStackTraceElementHash(StackTraceUtils.calculateHashOfStackTraceElementWithoutLineNumber(stackTraceElements));
            changeOrigin.setStackTraceElements(stackTraceElements);
            this.currTraceContext.propagatedObjects.put(source, sourcePropagationInfo);
            this.currTraceContext.getPropagatedSources().add(changeOrigin);
            this.currTraceContext.updateSourcesCount();
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Registers a byte array as a source. If the map already holds this key, the method returns
     * early, so a repeated source is neither listed nor counted twice.
     */
    public void addSourceAsByte(MethodInvocationData changeOrigin, byte[] source, String sourceName) {
        try {
            if (this.currTraceContext.propagatedObjects.containsKey(source)) {
                return;
            }

            PropagationInfo sourcePropagationInfo = createPropagationInfo(source);
            int len = source.length;
            TaintInfo sourceTaintInfo = new TaintInfo(len, changeOrigin, sourceName);

            // perform propagation
            handleNewSource(changeOrigin, source, sourcePropagationInfo, sourceTaintInfo);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Same flow as the byte overload, for any CharSequence. The map key is the sequence object
     * itself, and the early return skips sequences that already have an entry.
     */
    public void addSource(MethodInvocationData changeOrigin, CharSequence source, String sourceName) {
        try {
            if (this.currTraceContext.propagatedObjects.containsKey(source)) {
                return;
            }

            PropagationInfo sourcePropagationInfo = createPropagationInfo(source);
            int len = source.length();
            TaintInfo sourceTaintInfo = new TaintInfo(len, changeOrigin, sourceName);

            // perform propagation
            handleNewSource(changeOrigin, source, sourcePropagationInfo, sourceTaintInfo);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * This is the shared tail of the two de-duplicating addSource overloads. It always captures
     * the stack through StackUtil.getStackTrace(null), because these callers supply no join point.
     * Here too the stack is set on changeOrigin before it is added to the sources.
     */
    private void handleNewSource(MethodInvocationData changeOrigin, Object source, PropagationInfo sourcePropagationInfo, TaintInfo
            sourceTaintInfo) {
        sourcePropagationInfo.setTaintInfo(sourceTaintInfo);
        StackTraceElement[] stackTraceElements = StackUtil.getStackTrace(null);
        changeOrigin.setStackTraceElementHash(StackTraceUtils.calculateHashOfStackTraceElementWithoutLineNumber(stackTraceElements));
        changeOrigin.setStackTraceElements(stackTraceElements);
        this.currTraceContext.propagatedObjects.put(source, sourcePropagationInfo);
        this.currTraceContext.getPropagatedSources().add(changeOrigin);
        this.currTraceContext.updateSourcesCount();
    }

    public void propagateTaintedConcat(String source, String result, String additional, MethodInvocationData changeOrigin) {
        try {
            StringPropagationInfo sourcePropagationInfo = (StringPropagationInfo) getPropagationInfo(source);
            StringPropagationInfo addedPropagationInfo = (StringPropagationInfo) getPropagationInfo(additional);
            if ((sourcePropagationInfo == null) && (addedPropagationInfo == null)) {
                return;
            }
            // Only the left operand's history depth is checked, and against the configured limit
            // read on each call. If it is too deep, the result is left untracked.
            if ((sourcePropagationInfo != null) && (sourcePropagationInfo.getTaintInfo() != null) && (sourcePropagationInfo.getTaintInfo().getTaintHistoryDepth() > ConfigurationSetup.getConfig().getAgentConfig().getDeepestTaintHistorySupport())) {
                handleTaintedHistorySizeExceeded();
                return;
            }
            sourcePropagationInfo = initTaintedFalse(source, sourcePropagationInfo);
            addedPropagationInfo = initTaintedFalse(additional, addedPropagationInfo);
            StringPropagationInfo resultPropagationInfo = createPropagationInfo(result);
            TaintInfo resultTaintInfo = new TaintInfo(result.length());
            resultTaintInfo.copy(0, sourcePropagationInfo.getTaintInfo(),  0, source.length(), changeOrigin);
            // The right operand's ranges are attributed to a clone of the origin without taint,
            // while the left operand's ranges get changeOrigin itself.
            resultTaintInfo.copy(source.length(), addedPropagationInfo.getTaintInfo(), 0, additional.length(), changeOrigin.cloneWithoutTaint());
            resultPropagationInfo.setTaintInfo(resultTaintInfo);
            // The entry is stored with put, not updatePropagatedObjectsIfTainted, so the result
            // gets an entry whenever either input had one.
            this.currTraceContext.getPropagatedObjects().put(result, resultPropagationInfo);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Handles a concatenation built from a single tracked piece. After the piece's taint is
     * copied, the whole result is marked as tainted, wherever the piece sat in it.
     */
    public void propagateTaintedMakeConcat(String source, String result, MethodInvocationData changeOrigin) {
        try {
            StringPropagationInfo sourcePropagationInfo = (StringPropagationInfo) getPropagationInfo(source);
            if (sourcePropagationInfo == null) {
                return;
            }
            if ((sourcePropagationInfo.getTaintInfo() != null) && (sourcePropagationInfo.getTaintInfo().getTaintHistoryDepth() > ConfigurationSetup.getConfig().getAgentConfig().getDeepestTaintHistorySupport())) {
                handleTaintedHistorySizeExceeded();
                return;
            }
            StringPropagationInfo resultPropagationInfo = createPropagationInfo(result);
            TaintInfo resultTaintInfo = new TaintInfo(result.length());
            resultTaintInfo.copy(0, sourcePropagationInfo.getTaintInfo(),  0, source.length(), changeOrigin);
            resultPropagationInfo.setTaintInfo(resultTaintInfo);
            List<TaintedArea> taint = new ArrayList<>();
            // The area's end is inclusive, result.length() - 1. For a 10-character result the
            // return value is reported tainted over 0..9.
            taint.add(new TaintedArea(0, result.length() - 1));
            changeOrigin.setReturnValueTaintRanges(new TaintedValue(taint, result.length()));
            // Every range of the result is stretched to the full result, overwriting the positions
            // just copied. Only the range identities and histories from the source survive.
            for (TaintedRange tr : resultPropagationInfo.getTaintInfo().getRanges()) {
                tr.setStart(0);
                tr.setEnd(result.length() - 1);
            }
            this.currTraceContext.getPropagatedObjects().put(result, resultPropagationInfo);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Trimming keeps the inner text unchanged, so its taint is found at source.indexOf(result),
     * where the leading whitespace ends. For "  ab " trimmed to "ab", that is offset 2 for 2
     * characters.
     */
    public void propagateTaintedTrim(String source, String result, MethodInvocationData changeOrigin) {
        try {
            PropagationInfo sourcePropagationInfo = getPropagationInfo(source);
            if (sourcePropagationInfo != null) {
                PropagationInfo resultPropagationInfo = createPropagationInfo(result);
                TaintInfo resultTaintInfo = sourcePropagationInfo.getTaintInfo();

                if (resultTaintInfo.getTaintHistoryDepth() <= this.deepestTaintHistoryLimit) {
                    propagateCopyTaintInfo(resultPropagationInfo, resultTaintInfo, source.indexOf(result), getLength(result), changeOrigin);
                    // The result is stored only through updatePropagatedObjectsIfTainted, unlike
                    // the case-change path, which always puts.
                    this.currTraceContext.updatePropagatedObjectsIfTainted(result, resultPropagationInfo);
                } else {
                    handleTaintedHistorySizeExceeded();
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * The locale is ignored: lower- and upper-casing share one path that assumes positions don't
     * move.
     */
    public void propagateTaintedToLower(String source, Locale locale, String result, MethodInvocationData changeOrigin) {
        propagateTaintedToLowerOrToUpper(source, locale, result, changeOrigin);
    }

    public void propagateTaintedToUpper(String source, Locale locale, String result, MethodInvocationData changeOrigin) {
        propagateTaintedToLowerOrToUpper(source, locale, result, changeOrigin);
    }

    /**
     * Copies the source taint from offset 0 across the result's length, so each result character
     * inherits the taint at the same index in the source. The result is always stored with put.
     */
    private void propagateTaintedToLowerOrToUpper(String source, Locale locale, String result, MethodInvocationData changeOrigin) {
        try {
            PropagationInfo sourcePropagationInfo = getPropagationInfo(source);
            if (sourcePropagationInfo != null) {
                if (sourcePropagationInfo.getTaintInfo().getTaintHistoryDepth() <= this.deepestTaintHistoryLimit) {
                    PropagationInfo resultPropagationInfo = createPropagationInfo(result);
                    propagateCopyTaintInfo(resultPropagationInfo, sourcePropagationInfo.getTaintInfo(), 0, getLength(result), changeOrigin);
                    this.currTraceContext.getPropagatedObjects().put(result, resultPropagationInfo);
                } else {
                    handleTaintedHistorySizeExceeded();
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * A decoded string can already be tracked, for example when decoding returned an earlier
     * tracked value. In that case only a history step is appended, and no new taint is computed.
     */
    public void propagateTaintedUrlDecode(String source, String enc, String result, MethodInvocationData changeOrigin) {
        try {
            PropagationInfo resultPropagationInfo = getPropagationInfo(result);
            if (resultPropagationInfo != null) {
                // no need to decode since the decoded string is already tracked.
                resultPropagationInfo.getTaintInfo().addHistory(changeOrigin);
                return;
            }
            PropagationInfo sourcePropagationInfo = getPropagationInfo(source);
            propagateGenericPropagatorHelper(sourcePropagationInfo, result, changeOrigin);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * A char has no object identity to key on, so the one-character taint taken at index is not
     * put into propagatedObjects. It is filed under callerSignature, where
     * fetchDecomposedCharPropagationInfo and getDecomposedCharPropagationInfo read it back.
     */
    public void propagateTaintedCharAt(String source, int index, char result, MethodInvocationData changeOrigin, String callerSignature) {
        try {
            PropagationInfo sourcePropagationInfo = getPropagationInfo(source);
            if (sourcePropagationInfo == null) {
                return;
            }
            StringPropagationInfo resultPropagationInfo = createPropagationInfo(result);
            // The TaintInfo length comes from the char's current copy, and the copy takes exactly
            // 1 character from the source at index.
            TaintInfo resultTaintInfo = new TaintInfo(resultPropagationInfo.getCurrentCopy().length());
            resultTaintInfo.copy(0, sourcePropagationInfo.getTaintInfo(), index, 1, changeOrigin);
            resultPropagationInfo.setTaintInfo(resultTaintInfo);
            this.currTraceContext.addTaintedDecomposedCharInfo(callerSignature, resultPropagationInfo);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    public void propagateTaintedReplace(String source, int start, int end, String replacement, String result, MethodInvocationData changeOrigin) {
        try {
            StringPropagationInfo sourcePropagationInfo = (StringPropagationInfo) getPropagationInfo(source);
            StringPropagationInfo replacementPropagationInfo = (StringPropagationInfo) getPropagationInfo(replacement);
            if ((sourcePropagationInfo == null) && (replacementPropagationInfo == null)) {
                return;
            }
            sourcePropagationInfo = initTaintedFalse(source, sourcePropagationInfo);
            replacementPropagationInfo = initTaintedFalse(replacement, replacementPropagationInfo);
            StringPropagationInfo resultPropagationInfo = createPropagationInfo(result);
            if (sourcePropagationInfo.getTaintInfo().getTaintHistoryDepth() <= this.deepestTaintHistoryLimit) {
                propagateReplaceTaintedInfo(resultPropagationInfo, start, end, sourcePropagationInfo.getTaintInfo(), replacement.length(), replacementPropagationInfo.getTaintInfo(), 0, replacement.length(), result.length(), changeOrigin);
                this.currTraceContext.updatePropagatedObjectsIfTainted(result, resultPropagationInfo);
            } else {
                handleTaintedHistorySizeExceeded();
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Pattern.LITERAL makes regex metacharacters in the target match only themselves, so a literal
     * replace can reuse the regex-driven walk in propagateTaintedReplaceAll.
     */
    public void propagateTaintedReplaceAllLiteral(String source, String result, String stringToBeReplaced, String replacement, MethodInvocationData changeOrigin) {
        try {
            Matcher matcher = Pattern.compile(stringToBeReplaced, Pattern.LITERAL).matcher(source);
            propagateTaintedReplaceAll(source, result, matcher, replacement, changeOrigin);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * The regex is compiled as given. A malformed pattern throws here and is logged, and the
     * result stays untracked.
     */
    public void propagateTaintedReplaceAllRegex(String source, String result, String regex, String replacement, MethodInvocationData changeOrigin) {
        try {
            Matcher matcher = Pattern.compile(regex).matcher(source);
            propagateTaintedReplaceAll(source, result, matcher, replacement, changeOrigin);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }


    /**
     * This function handles replaceAll.
     *
     * @param source      The input string.
     * @param result      The modified result string.
     * @param matcher     Search pattern (regular expression).
     * @param replacement String replacement string.
     */
    private void propagateTaintedReplaceAll(String source, String result, Matcher matcher, String replacement, MethodInvocationData changeOrigin) {
        try {
            // backslashes are removed from the replacement before it is looked up.
            replacement = replacement.replaceAll("\\\\", "");
            // The lookup uses the backslash-stripped replacement, while the loop below uses its
            // stripped length for every match.
            StringPropagationInfo sourcePropagationInfo = (StringPropagationInfo) getPropagationInfo(source);
            StringPropagationInfo replacementPropagationInfo = (StringPropagationInfo) getPropagationInfo(replacement);
            if ((sourcePropagationInfo == null) && (replacementPropagationInfo == null)) {
                return;
            }

            // As in concat, the depth is checked only on the source, and only when it has real
            // taint info.
            if ((sourcePropagationInfo != null) && (sourcePropagationInfo.getTaintInfo() != null) && (sourcePropagationInfo.getTaintInfo().getTaintHistoryDepth() > this.deepestTaintHistoryLimit)) {
                handleTaintedHistorySizeExceeded();
                return;
            }

            sourcePropagationInfo = initTaintedFalse(source, sourcePropagationInfo);
            replacementPropagationInfo = initTaintedFalse(replacement, replacementPropagationInfo);
            StringPropagationInfo resultPropagationInfo = createPropagationInfo(result);
            TaintInfo resultTaintInfo = new TaintInfo(result.length());
            // Each match changes the length by its own amount: replacementLengthDelta adds up the
            // changes of the matches before the current one, which shift it in the result.
            int replacementLengthDelta = 0;
            int lastUnmatchedIndexInSource = 0, lastUnmatchedIndexInResult = 0;
            // Stops after 1000 matches. Any later matches are not mapped one by one, and the tail
            // copy below starts after the last match processed.
            int cnt = 1000; // protecting replace function.
            // Trace for "a-b-c", "-" replaced by "--". The first match copies source[0,1) to
            // result 0 and the replacement to 1, giving delta 1 and last indexes 2/3. The second
            // match copies source[2,3) to 3 and the replacement to 4, giving delta 2 and last
            // indexes 4/6.
            while (matcher.find() && cnt > 0) {
                cnt--;

                // copy non-matched part from original source.
                resultTaintInfo.copy(lastUnmatchedIndexInResult, sourcePropagationInfo.getTaintInfo(), lastUnmatchedIndexInSource, matcher.start() - lastUnmatchedIndexInSource, changeOrigin);

                // copy for the replacement area.
                // copy from the auxiliary String (can be made to be tainted).
                resultTaintInfo.copy(matcher.start() + replacementLengthDelta, replacementPropagationInfo.getTaintInfo(), 0, replacement.length(), changeOrigin);
                replacementLengthDelta += replacement.length() - (matcher.end() - matcher.start());

                lastUnmatchedIndexInSource = matcher.end();
                // This is the end of the match in the result, so it includes this match's own delta.
                lastUnmatchedIndexInResult = matcher.end() + replacementLengthDelta;
            }

            // Copies the text after the last match, if there is any. In the trace above, source
            // 4..5 goes to result 6, the "c" of "a--b--c".
            if (source.length() - lastUnmatchedIndexInSource > 0) {
                resultTaintInfo.copy(lastUnmatchedIndexInResult, sourcePropagationInfo.getTaintInfo(), lastUnmatchedIndexInSource, source.length() - lastUnmatchedIndexInSource, changeOrigin);
            }

            resultPropagationInfo.setTaintInfo(resultTaintInfo);
            this.currTraceContext.updatePropagatedObjectsIfTainted(result, resultPropagationInfo);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    private StringPropagationInfo initTaintedFalse(String str, StringPropagationInfo strPropagationInfo) {
        if (strPropagationInfo == null) {
            strPropagationInfo = createPropagationInfo(str);
            TaintInfo strTaintInfo = new TaintInfo(str.length());
            strPropagationInfo.setTaintInfo(strTaintInfo);
        }

        return strPropagationInfo;
    }

    /**
     * Wraps one of the internal specifier objects that the JDK Formatter's private parse returns.
     * Its index, print(Object, Locale) and toString methods are resolved through reflection on the
     * object's own class and made accessible. getDeclaredMethod does not search superclasses, so a
     * method missing there throws NoSuchMethodException from the constructor.
     */
    private static class FormatStringWrapper {
        private final Object fs;
        private final Method indexMethod;
        private final Method printMethod;
        private final Method toStringMethod;
        FormatStringWrapper(Object fs) throws NoSuchMethodException {
            this.fs = fs;
            this.indexMethod = fs.getClass().getDeclaredMethod("index");
            this.indexMethod.setAccessible(true);
            this.printMethod = fs.getClass().getDeclaredMethod("print", Object.class, Locale.class);
            this.printMethod.setAccessible(true);
            this.toStringMethod = fs.getClass().getDeclaredMethod("toString");
            this.toStringMethod.setAccessible(true);
        }

        /**
         * The returned index encodes the specifier kind, as the switch in propagateTaintedFormat
         * reads it: -2 for fixed text, %n or %%; -1 for a relative "<" reference; 0 for an
         * ordinary specifier; and a positive 1-based number for an explicit n$ index.
         */
        int index() throws InvocationTargetException, IllegalAccessException {
            return (Integer) this.indexMethod.invoke(fs);
        }

        /**
         * Appends this specifier's formatted output to the owning formatter's destination.
         * propagateTaintedFormat measures its StringBuilder before and after the call to find the
         * span just written.
         */
        void print(Object arg, Locale l) throws IllegalAccessException, InvocationTargetException {
            this.printMethod.invoke(fs, arg, l);
        }

        /**
         * Reflection's checked exceptions are wrapped as unchecked, because Object.toString cannot
         * declare them.
         */
        @Override
        public String toString() {
            try {
                return (String) this.toStringMethod.invoke(fs);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Replays the format one specifier at a time into a private StringBuilder, so the span each
     * piece occupies in the output is known exactly. Each tracked CharSequence argument's taint is
     * then mapped onto its span. The replay assumes it produces the same text as result, whose
     * length only sizes the TaintInfo.
     */
    public void propagateTaintedFormat(String format, Object[] args, CharSequence result, Locale locale, MethodInvocationData changeOrigin) {
        try {
            PropagationInfo resultPropagationInfo = createPropagationInfo(result);
            TaintInfo resultTaintInfo = new TaintInfo(result.length());
            Formatter formatter = null;
            try {
                StringBuilder sb = new StringBuilder();
                formatter = new Formatter(sb);
                // The private parse method returns an array on some JDK releases and an ArrayList
                // on others, so both are accepted. Any other shape is thrown and ends up logged.
                Method method = Formatter.class.getDeclaredMethod("parse", String.class);
                method.setAccessible(true);
                Object obj = method.invoke(formatter, format);
                List fsa;
                if (obj instanceof Object[]) {
                    fsa = Arrays.asList((Object[]) obj);
                } else if (obj instanceof ArrayList) {
                    fsa = (List) obj;
                } else {
                    throw new Exception("Object cannot be cast to class");
                }

                // lasto counts ordinary specifiers, and last remembers the argument used most
                // recently, so "<" can reuse it. For "%s %<s %2$s %s", the specifiers read args 0,
                // 0, 1, 1: the explicit %2$s does not advance lasto.
                int last = -1;
                int lasto = -1;
                for (Object fs : fsa) {
                    FormatStringWrapper fsWrapper = new FormatStringWrapper(fs);
                    int index = fsWrapper.index();
                    PropagationInfo currentPropagationInfo;
                    // Captured before print, so start..sb.length() is exactly this piece's output.
                    int start = sb.length();

                    switch (index) {
                        case -2:  // fixed string, "%n", or "%%"
                            fsWrapper.print(null, locale);
                            int end = sb.length();
                            // Fixed text has no argument. Its taint is found only if the
                            // fragment's own string, from toString, has an entry of its own.
                            currentPropagationInfo = getPropagationInfo(fsWrapper.toString()); // Fixed string
                            if (currentPropagationInfo != null) {
                                resultTaintInfo.copy(start, currentPropagationInfo.getTaintInfo(), 0, end - start, changeOrigin);
                            }
                            break;

                        case -1:  // relative index
                            fsWrapper.print(args[last], locale);
                            if ((args[last] instanceof CharSequence) && ((currentPropagationInfo = getPropagationInfo((CharSequence) args[last])) != null)) {
                                // String.equals is false for any argument that is not a String, so
                                // StringBuilder and StringBuffer arguments always take the
                                // propagate branch. When the text matches exactly, as with a plain
                                // %s, taint maps character for character.
                                if (sb.substring(start).equals(args[last])) {
                                    resultTaintInfo.copy(start, currentPropagationInfo.getTaintInfo(), 0, sb.length() - start, changeOrigin);
                                } else {
                                    // With padding, precision or conversion, positions no longer
                                    // line up, so the whole printed span is marked from the
                                    // argument. For example, "%5s" of "ab" prints "   ab", and all
                                    // 5 characters get taint.
                                    resultTaintInfo.propagate(start, sb.length() - 1, currentPropagationInfo.getTaintInfo(), changeOrigin);
                                }
                            }
                            break;

                        case 0:  // ordinary index
                            lasto++;
                            last = lasto;
                            fsWrapper.print(args[lasto], locale);
                            if ((args[lasto] instanceof CharSequence) && ((currentPropagationInfo = getPropagationInfo((CharSequence) args[lasto])) != null)) {
                                if (sb.substring(start).equals(args[lasto])) {
                                    resultTaintInfo.copy(start, currentPropagationInfo.getTaintInfo(), 0, sb.length() - start, changeOrigin);
                                } else {
                                    resultTaintInfo.propagate(start, sb.length() - 1, currentPropagationInfo.getTaintInfo(), changeOrigin);
                                }
                            }
                            break;
                        default:  // explicit index
                            // Explicit indexes are 1-based, so %2$s reads args[1], and that
                            // argument also becomes the target of a following "<".
                            last = index - 1;
                            fsWrapper.print(args[last], locale);
                            if ((args[last] instanceof CharSequence) && ((currentPropagationInfo = getPropagationInfo((CharSequence) args[last])) != null)) {
                                if (sb.substring(start).equals(args[last])) {
                                    resultTaintInfo.copy(start, currentPropagationInfo.getTaintInfo(), 0, sb.length() - start, changeOrigin);
                                } else {
                                    resultTaintInfo.propagate(start, sb.length() - 1, currentPropagationInfo.getTaintInfo(), changeOrigin);
                                }
                            }
                            break;
                    }
                }

            } catch (IllegalAccessException e) {
                // Reflection failures are rethrown unchecked, so the outer catch logs them and no
                // result is recorded.
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } finally {
                // In finally, so the formatter is closed even when a specifier or lookup throws.
                if (formatter != null) {
                    formatter.close();
                }
            }
            resultPropagationInfo.setTaintInfo(resultTaintInfo);
            this.currTraceContext.updatePropagatedObjectsIfTainted(result, resultPropagationInfo);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Dispatches on the runtime type. Strings are looked up directly in the context's map, while
     * builders and buffers are asked of their own trackers, which own their taint. Any other
     * CharSequence, or null, falls through to null, as does any exception after it is logged.
     */
    private PropagationInfo getPropagationInfo(CharSequence value) {
        try {
            if (value instanceof String){
                return (PropagationInfo) currTraceContext.getPropagatedObjects().get(value);
            }
            else if ( value instanceof StringBuilder) {
                return this.currTraceContext.getThreadStringBuilderTracker().getPropagationInfo((StringBuilder) value);
            }
            else if ( value instanceof StringBuffer) {
                return this.currTraceContext.getThreadStringBufferTracker().getPropagationInfo((StringBuffer)value);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
        return null;
    }

    /**
     * results is the array String.split returned. Each non-empty gap between matches maps to
     * results[previouslyMatchedCount], and the taint is copied from that gap of the source to
     * index 0 of the piece.
     */
    public void propagateTaintedSplit(String source, String regex, int limit, String[] results, MethodInvocationData changeOrigin) {
        try {
            PropagationInfo sourcePropagationInfo = getPropagationInfo(source);
            if (sourcePropagationInfo == null) {
                return;
            }
            if (sourcePropagationInfo.getTaintInfo().getTaintHistoryDepth() > this.deepestTaintHistoryLimit) {
                handleTaintedHistorySizeExceeded();
                return;
            }
            Matcher matcher = Pattern.compile(regex).matcher(source);
            int lastUnmatchedIndexInSource = 0;
            int previouslyMatchedCount = 0;

            int cnt = 1000; // protecting split function.
            // A limit below 1 means no cap, and a limit n above 0 allows at most n - 1 splits.
            // With limit 2, the loop stops after one match, and everything after it goes to
            // results[1] in the tail copy.
            while ( (limit < 1 || limit - 1 > previouslyMatchedCount) && matcher.find() && cnt > 0) {
                cnt --;
                // An empty gap, as between two adjacent matches, still counts a match without
                // copying anything. This keeps the index aligned with the empty strings split puts
                // in the array: for "a,,b" on ",", "a" maps to results[0] and "b" to results[2].
                if (matcher.start() > lastUnmatchedIndexInSource) {
                    // Copy non-matched part from original source
                    String result = results[previouslyMatchedCount];
                    StringPropagationInfo resultPropagationInfo = createPropagationInfo(result);
                    TaintInfo resultTaintInfo = new TaintInfo(result.length());
                    // Each piece gets its own origin copy whose return value is that piece, so
                    // their history entries tell the pieces apart.
                    MethodInvocationData changeOriginWithReturnValue = new MethodInvocationData(changeOrigin);
                    changeOriginWithReturnValue.setReturnValue(result);
                    resultTaintInfo.copy(0, sourcePropagationInfo.getTaintInfo(), lastUnmatchedIndexInSource, matcher.start() - lastUnmatchedIndexInSource, changeOriginWithReturnValue);
                    resultPropagationInfo.setTaintInfo(resultTaintInfo);
                    this.currTraceContext.updatePropagatedObjectsIfTainted(result, resultPropagationInfo);
                }
                lastUnmatchedIndexInSource = matcher.end();
                previouslyMatchedCount++;
            }
            // This is the text after the last match, or the whole source if nothing matched. It
            // always lands in the slot right after the counted matches.
            if (source.length() > lastUnmatchedIndexInSource) {
                String result = results[previouslyMatchedCount];
                StringPropagationInfo resultPropagationInfo = createPropagationInfo(result);
                TaintInfo resultTaintInfo = new TaintInfo(result.length());
                MethodInvocationData changeOriginWithReturnValue = new MethodInvocationData(changeOrigin);
                changeOriginWithReturnValue.setReturnValue(result);
                resultTaintInfo.copy(0, sourcePropagationInfo.getTaintInfo(), lastUnmatchedIndexInSource, source.length() - lastUnmatchedIndexInSource, changeOriginWithReturnValue);
                resultPropagationInfo.setTaintInfo(resultTaintInfo);
                this.currTraceContext.updatePropagatedObjectsIfTainted(result, resultPropagationInfo);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Rewrites the join as a format so the specifier-by-specifier mapping can be reused. For three
     * elements the format is "%s%s%s%s%s" with args [e0, d, e1, d, e2], and each element and each
     * delimiter gets its own span. An empty elements array throws at elements[0], and the
     * exception is logged.
     */
    public void propagateTaintedJoin(String delimiter, CharSequence[] elements, String returnObject, MethodInvocationData changeOrigin) {
        try {
            StringBuilder formatSb = new StringBuilder("%s");
            List<CharSequence> args = new ArrayList<>();
            args.add(elements[0]);

            for (int i = 1; i < elements.length; i++) {
                formatSb.append("%s%s");
                args.add(delimiter);
                args.add(elements[i]);
            }

            propagateTaintedFormat(formatSb.toString(), args.toArray(), returnObject, null, changeOrigin);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Reads the per-character info that propagateTaintedCharAt filed under the caller signature.
     * How fetching differs from getTaintedDecomposedCharInfo is left to the context.
     */
    public StringPropagationInfo fetchDecomposedCharPropagationInfo(String callerSignature, char input) {
        return this.currTraceContext.fetchTaintedDecomposedCharInfo(callerSignature, input);
    }

    /**
     * Reads the same per-caller character store through the context's get method, using the same
     * signature key.
     */
    public StringPropagationInfo getDecomposedCharPropagationInfo(String callerSignature, char input) {
        return this.currTraceContext.getTaintedDecomposedCharInfo(callerSignature, input);
    }

    /**
     * Gives target the source's propagation info, rebuilt for target through the copy constructor.
     * Nothing happens when the source is untracked, and the entry is stored only if it carries
     * taint.
     */
    public void copyHistory(String source, String target) {
        try {
            StringPropagationInfo sourcePropagationInfo = (StringPropagationInfo) getPropagationInfo(source);
            if (sourcePropagationInfo != null) {
                this.currTraceContext.updatePropagatedObjectsIfTainted(target, new StringPropagationInfo(sourcePropagationInfo, target));
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }
}
