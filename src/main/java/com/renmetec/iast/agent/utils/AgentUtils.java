/*
 * Reports a taint sink: when the given string values are judged to come from input, it builds a
 * MethodInvocationData for the join point, with its stack trace, and passes both to
 * TaintSinkPropagation. Any exception is logged, not thrown to the caller.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;

import java.util.Arrays;
import java.util.List;

public class AgentUtils {
	public static final String CX_SCAN_TAG="cxScanTag";

	public static final String CX_PROJECT_TAG="cxAppTag";
	public static final String CX_TEAM = "cxTeam";

	public static void onAspectTaintCheck(JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart, String... values)
	{
		try
		{
			// The varargs form only wraps the values in a list and defers to the List overload.
			onAspectTaintCheck(joinPoint, enclosingStaticPart,  Arrays.asList(values));
		}
		catch (Exception e)
		{
			LoggerWrapper.error(e);
		}
	}

	public static void onAspectTaintCheck(JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart, List<String> values)
	{
		try
		{
			// Propagation happens only when StringUtils.isBasedOnInput accepts the values;
			// otherwise the call does nothing.
			if(StringUtils.isBasedOnInput(values))
			{
				MethodInvocationData changeOrigin = TraceContextFactory.getFactory().getContext().threadMethodInvocationDataTracker.createMethodInvocationData(joinPoint, enclosingStaticPart, null,null, StackUtil.getStackTrace(enclosingStaticPart), true);
				new TaintSinkPropagation().propagateSink(values, changeOrigin);
			}
		}
		catch (Exception e)
		{
			LoggerWrapper.error(e);
		}
	}


}
