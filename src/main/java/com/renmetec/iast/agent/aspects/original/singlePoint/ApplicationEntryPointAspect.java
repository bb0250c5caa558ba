/*
 * Reports each server socket the application opens as a backend entry point, by advising
 * ServerSocket binds and constructors after they run. Each advice first checks the configuration's
 * returnImmediately switch. It then clears the trace context's shouldTrace flag while it works,
 * puts back the value it saw in the finally block, and records its elapsed nanoseconds under its
 * own statistic key. All three advices turn the socket's address into a host:port string with
 * getAddress and pass it, with the join point, to BackendServiceHandler.handleBackendAdvice.
 * Exceptions are logged and never rethrown, so a failure here does not change the outcome of the
 * application's socket call.
 */
package com.renmetec.iast.agent.aspects.original.singlePoint;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.handler.BackendServiceHandler;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

@Aspect
public class ApplicationEntryPointAspect {

	/**
	 * After advice fires once bind has returned or thrown. Because args binds only the first
	 * argument, any bind overload whose first parameter is a SocketAddress matches, including the
	 * one that also takes a backlog.
	 */
	@After(value = "" +
			"args(address, ..) && " +
			"call(* java.net.ServerSocket+.bind(java.net.SocketAddress, ..)) "
			, argNames = "address"
	)
	public void bindAdvice(SocketAddress address, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
		long startTime = System.nanoTime();
		boolean prevShouldTraceFlagVal = false;
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return  ;
			}
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			// The previous flag is captured before it is cleared, so the finally block restores
			// the caller's state instead of forcing tracing on.
			prevShouldTraceFlagVal = TraceContextFactory.container.get().shouldTrace;
			TraceContextFactory.container.get().shouldTrace = false;

			// Only an InetSocketAddress carries a port, so other SocketAddress types and a null
			// address are not reported. An unresolved InetSocketAddress returns a null
			// InetAddress, which getAddress replaces with the local host.
			if (address instanceof InetSocketAddress){
				InetSocketAddress inetSocketAddress = (InetSocketAddress)address;
				BackendServiceHandler.handleBackendAdvice(getAddress(inetSocketAddress.getPort(), inetSocketAddress.getAddress()), thisJoinPoint, thisJoinPointStaticPart, null);
			}
		}
		catch (Exception e) {
			LoggerWrapper.error(e);
		}
		finally {
			TraceContextFactory.container.get().shouldTrace = prevShouldTraceFlagVal;
			TraceContextFactory.container.get().addAspectStatistic("ApplicationEntryPoint_bind_01",System.nanoTime()-startTime);
		}
	}

	/**
	 * Covers the port-only and the port-plus-backlog constructors; the backlog is not bound
	 * because the report uses only the port. A port of 0 is reported as given, for example
	 * "host:0", not as the port the system later assigns.
	 */
	@After(value = "" +
			"args(port, ..) && " +
			"(call(java.net.ServerSocket+.new(int)) || " +
			"    call(java.net.ServerSocket+.new(int, int))) "
			, argNames = "port"
	)
	public void createServerSocketAdvice(int port, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
		long startTime = System.nanoTime();
		boolean prevShouldTraceFlagVal = false;
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return  ;
			}
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			prevShouldTraceFlagVal = TraceContextFactory.container.get().shouldTrace;
			TraceContextFactory.container.get().shouldTrace = false;

			BackendServiceHandler.handleBackendAdvice(getAddress(port, null), thisJoinPoint, thisJoinPointStaticPart, null);
		}
		catch (Exception e) {
			LoggerWrapper.error(e);
		}
		finally {
			TraceContextFactory.container.get().shouldTrace = prevShouldTraceFlagVal;
			TraceContextFactory.container.get().addAspectStatistic("ApplicationEntryPoint_CTR_01",System.nanoTime()-startTime);
		}
	}

	/**
	 * This overload also binds the address, so a socket tied to a specific interface is reported
	 * under that interface rather than under the local host.
	 */
	@After(value = "" +
			"args(port, backlog, address) && " +
			"call(java.net.ServerSocket+.new(int, int, java.net.InetAddress)) "
			, argNames = "port, backlog, address"
	)
	public void createServerSocketAdvice(int port, int backlog, InetAddress address, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
		long startTime = System.nanoTime();
		boolean prevShouldTraceFlagVal = false;
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return  ;
			}
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			prevShouldTraceFlagVal = TraceContextFactory.container.get().shouldTrace;
			TraceContextFactory.container.get().shouldTrace = false;

			BackendServiceHandler.handleBackendAdvice(getAddress(port, address), thisJoinPoint, thisJoinPointStaticPart, null);
		}
		catch (Exception e) {
			LoggerWrapper.error(e);
		}
		finally {
			TraceContextFactory.container.get().shouldTrace = prevShouldTraceFlagVal;
			TraceContextFactory.container.get().addAspectStatistic("ApplicationEntryPoint_CTR_02",System.nanoTime()-startTime);
		}
	}
	/**
	 * Builds "host:port", using the host name and falling back to the textual IP when the name is
	 * empty; for port 8080 on a machine whose local host name is "app1" the result is "app1:8080".
	 * A null address means the local host. If that lookup fails the address stays null and the
	 * result is the empty string, as it is for any other exception.
	 */
	private String getAddress(int port, InetAddress inetAddress){
		String address;
		try{
			try {
				inetAddress = inetAddress == null ? InetAddress.getLocalHost() : inetAddress;
			}
			catch (Exception e){
				// The failure is logged at info level and not rethrown, so the empty-string result
				// below still applies.
				LoggerWrapper.info("Failed to get localhost address", e);
			}
			address = "";
			if (inetAddress != null) {
				if (inetAddress.getHostName() != null && !inetAddress.getHostName().isEmpty()) {
					address = inetAddress.getHostName() + ":" + port;
				} else {
					address = inetAddress.getHostAddress() + ":" + port;
				}
			}
		}
		catch (Exception e){
			address = "";
			LoggerWrapper.error(e);
		}
		return address;
	}
}
