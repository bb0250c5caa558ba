/*
 * Treats each inbound gRPC message as a new input source when the agent runs standalone. Before a
 * ServerCall.Listener subtype handles onMessage, the advice opens a standalone trace source. It
 * then walks the request object recursively and hands each string it finds to an InputStringAction
 * tagged "@gRPC". Elapsed time is recorded whether the advice finishes, returns early or fails.
 */
package com.renmetec.iast.agent.aspects.original.frameworks.grpc;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.StandaloneTraceContextUtil;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.InputStringAction;
import com.renmetec.iast.agent.utils.ObjectScanner;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.enums.RequestType;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;
import com.cx.repack.aspectj.lang.annotation.Pointcut;

@Aspect
public class GrpcAspect {

	/****
	 * gRPC
	 */
	@Before(value = "(args(request) && (execution(public * io.grpc.ServerCall.Listener+.onMessage(..)) && isStandAlone()))", argNames = "request")
	public void beforeOnMessage(Object request, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
		// Taken before the config check so that the statistic also covers runs that return
		// immediately.
		long startTime = System.nanoTime();
		try{
		if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
			return;
		}
		AspectUtils.printJoinPointData(thisJoinPoint, null);
		StandaloneTraceContextUtil.handleNewSourceForStandalone(thisJoinPoint, RequestType.NONE);
		ObjectScanner msgStringScanner = new ObjectScanner(new InputStringAction(thisJoinPoint,
				thisEnclosingJoinPointStaticPart, "@gRPC"));

		// Any exception from the scan is logged and swallowed, so the listener's own onMessage
		// still runs.
		msgStringScanner.processStringsRecursively(request);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().addAspectStatistic("GrpcAspect_01",System.nanoTime() - startTime);
		}
	}

	/**
	 * The guard depends only on the context's standAlone flag, and this advice never touches
	 * shouldTrace.
	 */
	@Pointcut("if()")
	public static final boolean isStandAlone() {
		return TraceContextFactory.getFactory().getContext().standAlone;
	}
}
