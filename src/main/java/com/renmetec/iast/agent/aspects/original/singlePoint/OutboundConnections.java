/*
 * Reports outgoing HTTP and HTTPS connections opened through URL.openConnection as taint sinks,
 * passing the full URL text. The advice follows the same pattern as the other aspects. It returns
 * early on returnImmediately, clears shouldTrace while working, sets it to true afterwards and
 * records elapsed time.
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

import java.net.URL;

@Aspect
public class OutboundConnections {

	/**
	 * target binds the URL the connection is opened on. Any openConnection overload matches,
	 * including the one that takes a proxy.
	 */
	@After(value = "target(url) && call(* java.net.URL.openConnection(..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())",
		   argNames = "url")
	public void openConnectionAdvice(URL url, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
		long startTime = System.nanoTime();
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return  ;
			}
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			TraceContextFactory.container.get().shouldTrace = false;
			String protocol = url.getProtocol();
			// Protocols other than http and https, such as file or jar, are ignored. URL stores
			// the protocol in lower case, so an uppercase scheme in the source string still
			// matches here.
			if(protocol.equals("http") || protocol.equals("https")) {
				onHttpClientExecuteAspect(url.toString(), thisJoinPoint, thisJoinPointStaticPart);
			}
		}
		catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("OutboundConnections_openConnection_01",System.nanoTime()-startTime);
		}
	}

	/**
	 * Unlike the other aspects, the URL string is passed to createMethodInvocationData as well as
	 * to the sink. The string is the URL's external form, with its query included.
	 */
	private void onHttpClientExecuteAspect(String sbConnection, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
		try {
			MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisJoinPointStaticPart, sbConnection, null);

			new TaintSinkPropagation().propagateSink(sbConnection,
					changeOrigin, false, false);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		}
	}
}
