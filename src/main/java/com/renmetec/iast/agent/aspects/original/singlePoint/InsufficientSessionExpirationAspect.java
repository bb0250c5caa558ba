/*
 * Reports calls that set an HTTP session's inactivity timeout, passing the chosen interval to
 * taint sink propagation. Calls made from code inside org.apache.catalina.session are excluded by
 * the within clause, so only calls from outside that package are reported. The advice returns
 * early when returnImmediately is set. Otherwise it clears shouldTrace during the work, sets it to
 * true afterwards and records its elapsed time.
 */
package com.renmetec.iast.agent.aspects.original.singlePoint;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;

@Aspect
public class InsufficientSessionExpirationAspect {

	@After(value = "" +
			"args(interval) && " +
			"call(* javax.servlet.http.HttpSession+.setMaxInactiveInterval(int))" +
			"&& !within(org.apache.catalina.session.*)" +
			"&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) "
			, argNames = "interval"
	)
	public void setMaxIntervalAdvice(int interval, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
		long startTime = System.nanoTime();
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return  ;
			}
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			TraceContextFactory.container.get().shouldTrace = false;
			onSessionTimeoutAspect(interval, thisJoinPoint, thisJoinPointStaticPart);
		}
		catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("UnsafeSessionTimeout_setMaxInactiveInterval",System.nanoTime()-startTime);
		}
	}

	/**
	 * The interval is reported as decimal text, so 1800 becomes "1800" and a negative value such
	 * as -1 becomes "-1". Unlike the crypto aspects, the sink receives a plain String, and the
	 * last flag is false.
	 */
	private void onSessionTimeoutAspect(int value, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
		try {
			MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisJoinPointStaticPart, null, null, (StackTraceElement[])null, true);
			String timeout = Integer.toString(value);
			new TaintSinkPropagation().propagateSink(timeout, changeOrigin, false, false);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		}
	}
}
