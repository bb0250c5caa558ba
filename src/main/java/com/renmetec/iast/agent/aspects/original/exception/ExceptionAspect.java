/*
 * Carries taint from an exception's message to the text returned by toString on any Exception
 * subtype. After toString returns, and when the shouldTrace guard allows, the advice checks
 * whether the message is based on input. If it is, the advice records the call and has the common
 * propagator link the message to the returned string. The advice is skipped when the agent config
 * sets returnImmediately, and its running time is added as an aspect statistic in the finally
 * block.
 */
package com.renmetec.iast.agent.aspects.original.exception;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

@Aspect
public class ExceptionAspect {
	private static Throwable cxAjc$initFailureCause;
	public static ExceptionAspect cxAjc$perSingletonInstance;

	static {
		try {
			cxAjc$postClinit();
		} catch (Throwable e) {
			cxAjc$initFailureCause = e;
		}
	}

	@AfterReturning(pointcut = "(target(targetObject) && (call(public java.lang.String java.lang.Exception+.toString()) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "targetObject,returnObject")
	public void afterReturningExceptionToString(Exception targetObject,
			String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart enclosingJoinPointStaticPart) {
		
		long startTime = System.nanoTime();

		try {
			boolean initialized = ConfigurationSetup.getConfig().getAgentConfig().returnImmediately;
			if (initialized) {
				return;
			}

            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            // Turned off while the advice works, so shouldTrace()-guarded advice, like the guard
            // below, stays quiet during the agent's own getMessage and propagation calls; it is
            // restored in finally.
            TraceContextFactory.container.get().shouldTrace = false;

			
			// Only the message is checked; a toString result whose taint came from elsewhere is
			// not propagated here.
			if (StringUtils.isBasedOnInput(targetObject.getMessage())) {
				MethodInvocationData ctorMethodInvocationData = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(
						thisJoinPoint, enclosingJoinPointStaticPart, targetObject.getMessage(), returnObject);
				TrackerUtils.getCommonPropagator().propagateGenericPropagator(targetObject.getMessage(), returnObject, null, null, null, ctorMethodInvocationData);
			}

		} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
            TraceContextFactory.container.get().shouldTrace = true;
			TraceContext container = TraceContextFactory.container.get();
			container.addAspectStatistic("Exception_toString_01", System.nanoTime() - startTime);

		}
	}
	
	
	/**
	 * Static guard that reads the shouldTrace flag of the current container context.
	 */
	public static final boolean cxAjc$if$1$bf63219c(Exception targetObject) {
		return TraceContextFactory.container.get().shouldTrace;
	}	

	/**
	 * Fails with NoAspectBoundException, carrying any stored initialization error, when the
	 * singleton was never created.
	 */
	public static ExceptionAspect aspectOf() {
		if (cxAjc$perSingletonInstance == null) {
			throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_exception_ExceptionAspect",
					cxAjc$initFailureCause);
		}
		return cxAjc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		if (cxAjc$perSingletonInstance != null) {
			return true;
		}
		return false;
	}

	private static void cxAjc$postClinit() {
		cxAjc$perSingletonInstance = new ExceptionAspect();
	}

}
