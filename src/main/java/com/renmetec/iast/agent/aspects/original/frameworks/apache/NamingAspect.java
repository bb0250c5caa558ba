/*
 * Runs after Apache naming ResourceCache.lookup returns and copies tracked string history from the
 * looked-up name onto the name stored in the returned cache entry. The thread's shouldTrace flag
 * is cleared while the advice works and set back to true in finally. Every run, including an early
 * return, records its elapsed nanoseconds as an aspect statistic.
 */
package com.renmetec.iast.agent.aspects.original.frameworks.apache;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

@Aspect
public class NamingAspect {
	/**
	 * org.apache.naming.resources.ResourceCache.lookup Advice
	 */

	@AfterReturning(pointcut = "(execution(public org.apache.naming.resources.CacheEntry org.apache.naming.resources.ResourceCache.lookup(java.lang.String)) && (args(name) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "name,returnObject")
	public void afterReturningLookup(String name, Object returnObject, JoinPoint thisJoinPoint) {
		long startTime = System.nanoTime();
		try{
		if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
			return;
		}

		AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
		// Cleared so that calls made by this advice are not traced themselves; the finally block
		// sets it to true again, even after the early return above.
		TraceContextFactory.container.get().shouldTrace = false;
		if (returnObject != null && StringUtils.isBasedOnInput(name)) {
			// Reads the entry's name field by reflection. History is copied only when that name is
			// not already reported as input-based.
			String entryName = (String) ReflectUtils.getFieldValue(returnObject.getClass(), "name", returnObject);
			if (!StringUtils.isBasedOnInput(entryName)) {
				TraceContextFactory.container.get().threadStringTracker.copyHistory(name, entryName);
			}
		}} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("Frameworks_Naming_lookup",System.nanoTime() - startTime);
		}
	}

	/**
	 * Returns the thread's shouldTrace flag; the name argument is not consulted.
	 */
	public static final boolean isTracingLookup(String name) {
		return TraceContextFactory.container.get().shouldTrace;
	}
}
