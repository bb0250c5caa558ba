/*
 * Watches JDBC ResultSet.getString calls, by column label or by index, and marks the strings they
 * return as database input sources. A before advice hands each such call to the standalone trace
 * context helper. An after-returning advice registers non-empty results with the thread's string
 * tracker, up to a configured count. Both advices do nothing when the agent config sets
 * returnImmediately. Both record their own running time as an aspect statistic in a finally block,
 * so the timing is logged even on the early return or after an error.
 */
package com.renmetec.iast.agent.aspects.original.db;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.StandaloneTraceContextUtil;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;

@Aspect
public class JdbcSourceAspect {
	/**
	 * Holds whatever the static initializer threw while building the singleton; aspectOf passes it
	 * on as the cause when no instance exists.
	 */
	private static Throwable cxAjc$initFailureCause;
	public static JdbcSourceAspect cxAjc$perSingletonInstance;

	static {
		try {
			cxAjc$postClinit();
		} catch (Throwable e) {
			cxAjc$initFailureCause = e;
		}
	}

	@Before(value = "(call(public java.lang.String java.sql.ResultSet.getString(java.lang.String)) || call(public java.lang.String java.sql.ResultSet.getString(int)))", argNames = "")
	public void beforeGetString(JoinPoint thisJoinPoint) {

		long startTime = System.nanoTime();

		
		try {
			boolean initialized = ConfigurationSetup.getConfig().getAgentConfig().returnImmediately;
			if (initialized) {
				return;
			}

			AspectUtils.printJoinPointData(thisJoinPoint, null);

			StandaloneTraceContextUtil.handleNewSourceForStandalone(thisJoinPoint);

		} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContext container = TraceContextFactory.container.get();
			container.addAspectStatistic("GetFromDBAspect_(before)_getString", System.nanoTime() - startTime);

		}
		
		
		
	}	
	
	
	@AfterReturning(pointcut = "((call(public java.lang.String java.sql.ResultSet.getString(java.lang.String)) || call(public java.lang.String java.sql.ResultSet.getString(int))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())", returning = "returnObject", argNames = "returnObject")
	public void afterReturningGetString(String returnObject,
			JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart enclosingJoinPointStaticPart)
	{
		long startTime = System.nanoTime();
		String source = null;
		StackTraceElement[] userTrace = null;

		try {
			boolean initialized = ConfigurationSetup.getConfig().getAgentConfig().returnImmediately;
			if (initialized) {
				return;
			}
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            // Cleared while the advice runs, so advice guarded by shouldTrace(), whose static
            // guard below reads this flag, does not fire on the agent's own string work; the
            // finally block sets it back to true.
            TraceContextFactory.container.get().shouldTrace = false;

			if (returnObject != null) 
			{
            	if (returnObject.length() > 0) {
					// Counted only for non-null, non-empty results. With a tracking limit of 3,
					// calls 1 and 2 are tracked, call 3 logs the stop message once, and later
					// calls are ignored without logging.
					TraceContextFactory.factory.getContext().jdbcInputsCounter++;

					int trackingLimit = ConfigurationSetup.getConfig().getAgentConfig()
							.getAspectJdbcGetStringTrackingCounter();
					if (TraceContextFactory.factory.getContext().jdbcInputsCounter < trackingLimit) {
						// The first argument is the column label or the boxed column index, so
						// getString(2) gives the source name "2".
						source = thisJoinPoint.getArgs()[0].toString();
						MethodInvocationData ctorMethodInvocationData = TraceContextFactory.container.get().threadMethodInvocationDataTracker
								.createMethodInvocationData(
										thisJoinPoint, enclosingJoinPointStaticPart, null, returnObject, userTrace);
						TraceContextFactory.container.get().getThreadStringTracker().addSource(ctorMethodInvocationData,
								returnObject, source, userTrace, enclosingJoinPointStaticPart);
					} else if (TraceContextFactory.factory.getContext().jdbcInputsCounter == trackingLimit) {
						LoggerWrapper.info("GetFromDBAspect_getString aspect exceed it limit [" + trackingLimit
								+ "]. Stop tracking");
					}
				}
			}
		} 
		catch (Exception e)
		{
			LoggerWrapper.error(e);
		} 
		finally 
		{
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContext container = TraceContextFactory.container.get();
			container.addAspectStatistic("GetFromDBAspect_(after)_getString", System.nanoTime() - startTime);

		}
	}

	public static final boolean cxAjc$if$2$bf63219c() {
		return TraceContextFactory.container.get().shouldTrace;
	}

	/**
	 * Throws NoAspectBoundException, carrying any initialization failure, when the static
	 * initializer did not create the instance.
	 */
	public static JdbcSourceAspect aspectOf() {
		if (cxAjc$perSingletonInstance == null) {
			throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_db_JdbcSourceAspect",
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
		cxAjc$perSingletonInstance = new JdbcSourceAspect();
	}
}
