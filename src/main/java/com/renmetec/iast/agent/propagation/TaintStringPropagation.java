/*
 * Hooks for String operations, each passing source, result and call origin to a
 * ThreadStringTracker. This lets taint follow trims, concatenations, case changes, replacements,
 * splits, joins, formatting and copies. Almost every hook is a guarded one-line call to the
 * tracker. replaceFirst is the exception: it finds the replaced span itself before handing it
 * over. Overloads for whole sources or single chars work out a range and call the ranged copy
 * methods. Exceptions are logged, not rethrown.
 */
package com.renmetec.iast.agent.propagation;

import com.renmetec.iast.agent.propagation.trackers.ThreadStringTracker;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.repackaged.google.common.collect.Iterables;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaintStringPropagation extends AbstractDataPropagation {

	public TaintStringPropagation(ThreadStringTracker tracker) {
		super(tracker);
	}

	/**
	 * The tracker receives both source and result, so it can tell which characters trim removed.
	 */
	public void propagateTrim(String source, String result, MethodInvocationData changeOrigin) {
		try {
			getStringTracker().propagateTaintedTrim(source, result, changeOrigin);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}

	public void propagateConcat(String source, String result, String additional, MethodInvocationData changeOrigin) {
		try {
			getStringTracker().propagateTaintedConcat(source, result, additional, changeOrigin);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}

	/**
	 * Covers concatenation done through makeConcatWithConstants, where a single source string is
	 * linked to the result.
	 */
	public void propagateMakeConcatWithConstants(String source, String result, MethodInvocationData changeOrigin) {
		try {
			getStringTracker().propagateTaintedMakeConcat(source, result, changeOrigin);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}

	public void propagateToLower(String source, Locale locale, String result, MethodInvocationData changeOrigin) {
		try {
			getStringTracker().propagateTaintedToLower(source, locale, result, changeOrigin);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}

	public void propagateToUpper(String source, Locale locale, String result, MethodInvocationData changeOrigin) {
		try {
			getStringTracker().propagateTaintedToUpper(source, locale, result, changeOrigin);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}

	/**
	 * The tracker needs the replaced span, which String.replaceFirst does not return, so the first
	 * match is found again on source.
	 */
	public void propagateReplaceFirst(String source, String result, String regexp, String replacement,
			MethodInvocationData changeOrigin) {
		try {
			Pattern pattern = Pattern.compile(regexp);
			Matcher matcher = pattern.matcher(source);
			// For example, regexp "\\d" on "a1b2" matches from start 1 to end 2, so only that span
			// is marked as replaced.
			if (matcher.find()) {
				getStringTracker().propagateTaintedReplace(source, matcher.start(), matcher.end(), replacement,
						result, changeOrigin);
			} else {
				// With no match, replaceFirst returns the source unchanged, so only a history
				// entry is added.
				tracker.addHistory(source, changeOrigin);
			}
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}

	/**
	 * Covers a literal replacement of every occurrence, with no regex involved.
	 */
	public void propagateReplace(String source, String result, String stringToBeReplaced, String replacement,
			MethodInvocationData changeOrigin) {
		try {
			getStringTracker().propagateTaintedReplaceAllLiteral(source, result,
					stringToBeReplaced, replacement, changeOrigin);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}

	public void propagateReplaceAll(String source, String result, String regex, String replacement,
			MethodInvocationData changeOrigin) {
		try {
			getStringTracker().propagateTaintedReplaceAllRegex(source, result, regex, replacement, changeOrigin);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}

	/**
	 * callerSignature is passed on to the tracker together with the index and the extracted char.
	 */
	public void propagateCharAt(String source, int index, char result, MethodInvocationData changeOrigin, String callerSignature) {
		try {
			getStringTracker().propagateTaintedCharAt(source, index, result, changeOrigin, callerSignature);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}

	public void propagateFormat(String format, Object[] args, CharSequence result, Locale locale,
			MethodInvocationData changeOrigin) {
		try {
			getStringTracker().propagateTaintedFormat(format, args, result, locale, changeOrigin);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}

	public void propagateSplit(String source, String regex, int limit, String[] results,
			MethodInvocationData changeOrigin) {
		try {
			getStringTracker().propagateTaintedSplit(source, regex, limit, results, changeOrigin);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}

	/**
	 * Copies the full range, 0 to source.length(). The shared ranged overload then hands the copy
	 * to the tracker.
	 */
	public void propagateCopy(CharSequence source, String result, MethodInvocationData changeOrigin) {
		try {
			propagateCopy(source, 0, source.length(), result, changeOrigin);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		}
	}

	/**
	 * A single char is treated as the range 0 to 1.
	 */
	public void propagateCharToString(char source, String result, MethodInvocationData changeOrigin, String callerSignature) {
		try {
			propagateCharToString(source, 0, 1, result, changeOrigin, callerSignature);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		}
	}

	/**
	 * Arrays use their length field, so a char[] of 4 gives the range 0 to 4.
	 */
	public void propagateCopy(char[] source, String result, MethodInvocationData changeOrigin) {
		try {
			propagateCopy(source, 0, source.length, result, changeOrigin);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		}
	}

	public void propagateCopy(byte[] source, String result, MethodInvocationData changeOrigin) {
		try {
			propagateCopy(source, 0, source.length, result, changeOrigin);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		}
	}

	/**
	 * One ranged entry point serves CharSequence, char[] and byte[] sources, because the tracker
	 * takes the source as Object.
	 */
	public void propagateCopy(Object source, int start, int end, String result, MethodInvocationData changeOrigin) {
		try {
			tracker.propagateTaintedCopy(source, start, end, result, changeOrigin);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}

	public void propagateCharToString(char source, int start, int end, String result, MethodInvocationData changeOrigin, String callerSignature) {
		try {
			tracker.propagateTaintedCharToString(source, start, end, result, changeOrigin, callerSignature);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}

	/**
	 * Records that the call touched source without creating a new value.
	 */
	public void propagateHistory(String source, MethodInvocationData changeOrigin) {
		try {
			tracker.addHistory(source, changeOrigin);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}

	public void propagateJoin(String delimiter, Iterable<? extends CharSequence> elements, String returnObject,
			MethodInvocationData changeOrigin) {
		try {
			// Iterables.toArray turns the elements into an array, so both join overloads share the
			// array path.
			propagateJoin(delimiter, Iterables.toArray(elements, CharSequence.class), returnObject, changeOrigin);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		}
	}

	public void propagateJoin(String delimiter, CharSequence[] elements, String returnObject,
			MethodInvocationData changeOrigin) {
		try {
			getStringTracker().propagateTaintedJoin(delimiter, elements, returnObject, changeOrigin);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}

	/**
	 * The constructor only accepts a ThreadStringTracker, so this cast matches the stored tracker.
	 */
	private ThreadStringTracker getStringTracker() {
		return (ThreadStringTracker) tracker;
	}
}
