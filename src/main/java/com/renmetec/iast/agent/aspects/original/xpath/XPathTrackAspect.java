/*
 * Reports XPath expressions to the taint sink propagation after they are compiled or evaluated
 * through javax.xml.xpath.XPath, or after org.jaxen XPath objects select nodes. Calls made from
 * inside org.apache.xpath are excluded. Each pointcut also goes through an ifCheck method that
 * binds the expression and tests the trace context's shouldTrace flag. Each advice clears
 * shouldTrace and passes the expression text to onXPathAspect, which builds invocation data with a
 * stack trace and sends the expression as the sink value.
 */
package com.renmetec.iast.agent.aspects.original.xpath;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StackUtil;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Pointcut;

/**
 * XPath track aspect.
 */
@Aspect
public class XPathTrackAspect {

	@After(value = "(call(public * javax.xml.xpath.XPath+.compile(java.lang.String)) && (!within(org.apache.xpath..*) && ifCheck1(expression)))", argNames = "expression")
	public void afterCompile(final String expression,
			final JoinPoint joinPoint,
			final JoinPoint.EnclosingStaticPart staticPart) {
		final long t1 = System.nanoTime();
		try {
			// The return sits inside the try, so unlike the factory aspects the finally block
			// still runs: shouldTrace is set to true and a statistic is added even when
			// returnImmediately is on.
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately){
				return;
			} else {
				AspectUtils.printJoinPointData(joinPoint, null);
				TraceContextFactory.container.get().shouldTrace = false;
				onXPathAspect(expression, joinPoint, staticPart);
			}
		} catch (final Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			final long t2 = System.nanoTime();
			TraceContextFactory.container.get().addAspectStatistic("XPathTrack_compile_01", (t2 - t1));
		}
	}

	/**
	 * ifCheck2's args(expression, ..) binds the first String argument, so every evaluate overload
	 * whose first parameter is the expression is matched.
	 */
	@After(value = "(call(public * javax.xml.xpath.XPath+.evaluate(java.lang.String, ..)) && (!within(org.apache.xpath..*) && ifCheck2(expression)))", argNames = "expression")
	public void afterEvaluate(final String expression,
			final JoinPoint joinPoint,
			final JoinPoint.EnclosingStaticPart staticPart) {
		final long t1 = System.nanoTime();
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately){
				return;
			} else {
				AspectUtils.printJoinPointData(joinPoint, null);
				TraceContextFactory.container.get().shouldTrace = false;
				onXPathAspect(expression, joinPoint, staticPart);
			}
		} catch (final Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			final long t2 = System.nanoTime();
			TraceContextFactory.container.get().addAspectStatistic("XPathTrack_evaluate_01", (t2 - t1));
		}
	}

	/**
	 * Here the bound value is the jaxen XPath target object itself, bound through
	 * target(expression) in ifCheck3, not a method argument.
	 */
	@After(value = "(call(public * org.jaxen.XPath+.selectNodes(java.lang.Object)) && (!within(org.apache.xpath..*) && ifCheck3(expression)))", argNames = "expression")
	public void afterSelectNodes(final Object expression,
			final JoinPoint joinPoint,
			final JoinPoint.EnclosingStaticPart staticPart) {
		final long t1 = System.nanoTime();
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately){
				return;
			} else {
				AspectUtils.printJoinPointData(joinPoint, null);
				TraceContextFactory.container.get().shouldTrace = false;
				// The text is read reflectively from the private field exprText. A non-String
				// value throws ClassCastException, which the catch below logs, and nothing is
				// reported. Only this path filters through StringUtils.isBasedOnInput.
				String exprText = (String) ReflectUtils.getPrivateFieldValue(expression, "exprText");
				if (StringUtils.isBasedOnInput(exprText)) {
					onXPathAspect(exprText, joinPoint, staticPart);
				}
			}
		} catch (final Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			final long t2 = System.nanoTime();
			// This advice uses the XPathTrack_evaluate_01 key, the same key as afterEvaluate, so
			// selectNodes time is summed into that statistic.
			TraceContextFactory.container.get().addAspectStatistic("XPathTrack_evaluate_01", (t2 - t1));
		}
	}


    private void onXPathAspect(final String value,
							   final JoinPoint joinPoint,
							   final JoinPoint.StaticPart staticPart) {

		// staticPart is the enclosing static part of the advised call, so StackUtil builds its
		// stack trace from the calling site.
		MethodInvocationData methodInvocationData = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(
				joinPoint,
				staticPart,
				null,
				null,
				StackUtil.getStackTrace(staticPart),
				true
		);

		TaintSinkPropagation obj = new TaintSinkPropagation();
		obj.propagateSink(
				methodInvocationData,
				new String[] {
						value
				}
		);
	}

	// Binds the expression and lets the advice run only while the thread is tracing
	@Pointcut(value = "args(expression) && if()", argNames = "expression")
	static public final boolean ifCheck1(final String expression) {
		// Each advice clears shouldTrace before its work, so these checks return false for XPath
		// calls made on the same context while that work runs.
		return TraceContextFactory.container.get().shouldTrace;
	}
	
	@Pointcut(value = "args(expression, ..) && if()", argNames = "expression")
	static public final boolean ifCheck2(final String expression) {
		return TraceContextFactory.container.get().shouldTrace;
	}
	@Pointcut(value = "target(expression) && if()", argNames = "expression")
	static public final boolean ifCheck3(final Object expression) {
		return TraceContextFactory.container.get().shouldTrace;
	}
}
