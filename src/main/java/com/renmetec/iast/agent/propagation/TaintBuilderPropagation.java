/*
 * Acts as a thin layer over the ThreadBuilderTracker given at construction, recording taint for
 * builder operations such as append, replace, copy, reverse and setLength. Convenience overloads
 * fill in default ranges and delegate. Every call that reaches the tracker catches and logs
 * exceptions, so the instrumented code keeps running.
 */
package com.renmetec.iast.agent.propagation;

import com.renmetec.iast.agent.propagation.trackers.ThreadBuilderTracker;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;

public class TaintBuilderPropagation extends AbstractDataPropagation {

	public TaintBuilderPropagation(ThreadBuilderTracker tracker) {
		super(tracker);
	}

	/**
	 * Casts the public tracker field, so it throws if that field has been set to a tracker of
	 * another type.
	 */
	public ThreadBuilderTracker getBuilderTracker() {
		return (ThreadBuilderTracker)tracker;
	}

	/**
	 * Uses the whole array, from 0 to its length, and resolves to the Object overload below; a
	 * null array throws here, outside the try.
	 */
	public void propagateAppend(CharSequence result, char[] origString,
			MethodInvocationData methodInvocationData) {
		propagateAppend(result, origString, 0, origString.length,
				methodInvocationData);
	}

	/**
	 * Every append overload funnels here, passing the source as an Object together with its range.
	 */
	public void propagateAppend(CharSequence result, Object origString,
			int startIdx, int endIdx, MethodInvocationData methodInvocationData) {
		try {
			((ThreadBuilderTracker)tracker).propagateTaintedAppend(result, origString, startIdx,
					endIdx, methodInvocationData);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}

	/**
	 * The signature string is passed through unchanged to the tracker, alongside the char and its
	 * range.
	 */
	public void propagateCharAppend(CharSequence result, char origString,
			int startIdx, int endIdx, MethodInvocationData methodInvocationData,
			String signature) {
		try {
			((ThreadBuilderTracker)tracker).propagateTaintedCharAppend(result, origString, startIdx,
					endIdx, methodInvocationData, signature);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}

	}

	public void propagateAppend(CharSequence result, CharSequence origString,
			MethodInvocationData methodInvocationData) {
		propagateAppend(result, origString, 0, origString.length(),
				methodInvocationData);

	}

	/**
	 * A single char is treated as the range 0 to 1.
	 */
	public void propagateCharAppend(CharSequence result, char origString,
			MethodInvocationData methodInvocationData, String signature) {
		propagateCharAppend(result, origString, 0, 1, methodInvocationData,
				signature);

	}

	/**
	 * Uses the whole replacement array, from 0 to its length.
	 */
	public void propagateReplace(CharSequence result,
			int start, int end, char[] replacement, MethodInvocationData methodInvocationData) {
		propagateReplace(result, start, end, replacement, 0, replacement.length, methodInvocationData);
	}

	public void propagateReplace(CharSequence result,
			int start, int end, char[] replacement, int startInOrig, int endInOrig,
			MethodInvocationData methodInvocationData) {
		try {
			((ThreadBuilderTracker)tracker).propagateTaintedReplace(result, start, end, replacement,
					startInOrig, endInOrig, methodInvocationData);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}

	}

	/**
	 * StringBuffer replacements keep their own type when handed to the tracker, rather than going
	 * through the Object variant.
	 */
	public void propagateReplace(CharSequence result, int start, int end, StringBuffer replacement,
			int startInOrig, int endInOrig, MethodInvocationData methodInvocationData) {
		try {
			((ThreadBuilderTracker)tracker).propagateTaintedReplace(result, start, end, replacement,
					startInOrig, endInOrig, methodInvocationData);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}

	/**
	 * A single replacement char counts as the range 0 to 1 in the original, and this public entry
	 * point delegates to the private variant below.
	 */
	public void propagateCharReplace(CharSequence result,
			int start, int end, char replacement, MethodInvocationData methodInvocationData,
			String signature) {
		propagateCharReplace(result, start, end, replacement, 0, 1,
				methodInvocationData, signature);
	}

	private void propagateCharReplace(CharSequence result,
			int start, int end,
			char replacement,
			int startInOrig, int endInOrig,
			MethodInvocationData methodInvocationData, String signature) {
		try {
			((ThreadBuilderTracker)tracker).propagateTaintedCharReplace(result, start, end, replacement,
					startInOrig, endInOrig, methodInvocationData, signature);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}

	/**
	 * The replacement's static type is CharSequence, neither char[] nor StringBuffer, so this call
	 * resolves to the Object variant and covers 0 to its length.
	 */
	public void propagateReplace(CharSequence result,
			int start, int end, CharSequence replacement, MethodInvocationData methodInvocationData) {
		propagateReplace(result, start, end, replacement, 0, replacement.length(),
				methodInvocationData);

	}

	public void propagateReplace(CharSequence result,
			int start, int end, Object replacement,
			int startInOrig, int endInOrig, MethodInvocationData methodInvocationData) {
		try {
			((ThreadBuilderTracker)tracker).propagateTaintedReplace(result, start, end, replacement,
					startInOrig, endInOrig, methodInvocationData);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}

	}

	/**
	 * Copies taint over the full length of result, starting at 0.
	 */
	public void propagateCopy(CharSequence result, CharSequence origStringBuilder,
			MethodInvocationData methodInvocationData) {
		try {
			((ThreadBuilderTracker)tracker).propagateTaintedCopy(result, 0, result.length(), origStringBuilder,
					methodInvocationData);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}

	}

	public void propagateReverse(CharSequence result, MethodInvocationData methodInvocationData) {
		try {
			((ThreadBuilderTracker)tracker).propagateTaintedReverse(result, methodInvocationData);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}

	/**
	 * newLength goes to the tracker as it is, with no check here for negative or larger values.
	 */
	public void propagateSetLength(CharSequence result, int newLength,
								   MethodInvocationData methodInvocationData) {
		try {
			((ThreadBuilderTracker)tracker).propagateTaintedSetLength(result, newLength, methodInvocationData);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}

	/**
	 * Calls addHistory rather than a propagate method, recording only the invocation against
	 * result.
	 */
	public void propagateHistory(CharSequence result, MethodInvocationData methodInvocationData) {
		try {
			((ThreadBuilderTracker)tracker).addHistory(result, methodInvocationData);
		} catch (Exception e) {
			LoggerWrapper.error("Error during taint propagation", e);
		}
	}
}
