/*
 * Hooks Tomcat lifecycle calls and embedded Spring Boot Tomcat startup to register web
 * applications as projects and to report them stopped. After startInternal returns normally on a
 * non-excluded StandardContext, the context is registered with a port found through the platform
 * MBean server. Before stopInternal, a StandardContext's name is passed to
 * ServerUtils.applicationStopped. For embedded servers, the advice after start registers every
 * non-excluded StandardContext child of the host with the first connector's port, but only while
 * the factory reports no valid port. Each registration writes the port into the factory's
 * agentPort.
 */
package com.renmetec.iast.agent.aspects.original.containers;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.handler.RequestHandler;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.EventUtils;
import com.renmetec.iast.agent.utils.HttpUtils;
import com.renmetec.iast.agent.utils.ServerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.AgentProjectRegistrationRequest;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.renmetec.iast.common.utils.VersionProjectUtil;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;
import com.cx.repack.aspectj.lang.annotation.Pointcut;

import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Registers projects when Tomcat contexts or embedded Spring Boot Tomcat servers start
 * and reports them stopped when Tomcat contexts stop.
 *
**/

@Aspect
public class TomcatTrackAspect {

    /**
     * Set once in the static initializer; supplies the agent version placed in every registration
     * request.
     */
    private static VersionProjectUtil versionProjectUtil;

    static {
        // initFailureCause has no initializer, so a Throwable stored here survives its later
        // declaration. If getInstance throws, postClinit never runs and aspectOf reports the
        // stored cause.
        try {
            versionProjectUtil = VersionProjectUtil.getInstance();
            postClinit();
        } catch (Throwable e) {
            initFailureCause = e;
        }
    }

    private static Throwable initFailureCause;

    public static TomcatTrackAspect cxAjc$perSingletonInstance;

    /**
     * Runs only when startInternal returns normally, so a context whose start fails is never
     * registered. Lifecycle objects other than StandardContext get no treatment beyond the timing
     * statistic.
     */
    @AfterReturning(pointcut = "(target(targetObject) && call(* org.apache.catalina.util.LifecycleBase+.startInternal()))", returning = "", argNames = "targetObject")
    public void afterReturningStartInternal(Object targetObject, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        boolean prevShouldTraceVal = false;
        try {
            // When returnImmediately is set the advice does no work, but the finally block still
            // records the timing statistic.
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately){
            }else{
                AspectUtils.printJoinPointData(thisJoinPoint, targetObject);
                // The current shouldTrace value is saved before tracing is switched off, so the
                // finally block can put it back after the reflective calls.
                prevShouldTraceVal = TraceContextFactory.container.get().shouldTrace;
                TraceContextFactory.container.get().shouldTrace = false;
                if (ReflectUtils.instanceOf(targetObject.getClass(), "org.apache.catalina.core.StandardContext")) {
                    Object servletContext = ReflectUtils.invokeMethodInGivenObject(targetObject, "getServletContext");
                    String appName = ServerUtils.getApplicationContextName(servletContext);
                    // excluded applications are not registered
                    if (!EventUtils.isExcludedApp(appName)) {
                        processRegistrationEvent(appName);
                    }
                    // Logged for excluded apps too, since it sits outside the exclusion check.
                    LoggerWrapper.debug("Starting project '{}'", appName);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } catch (NoClassDefFoundError ex) {
            LoggerWrapper.error(ex);
        } finally {
            TraceContextFactory.container.get().shouldTrace = prevShouldTraceVal;
            TraceContextFactory.getFactory().getContext().addAspectStatistic("TomcatTrack_startInternal_01", System.nanoTime() - startTime);
        }
    }

    @Before(value = "(target(targetObject) && call(* org.apache.catalina.util.LifecycleBase+.stopInternal()))", argNames = "targetObject")
    public void beforeStopInternal(Object targetObject, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        boolean prevShouldTraceVal = false;
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately){
            }else{
                AspectUtils.printJoinPointData(thisJoinPoint, null);
                prevShouldTraceVal = TraceContextFactory.container.get().shouldTrace;
                TraceContextFactory.container.get().shouldTrace = false;

                if (ReflectUtils.instanceOf(targetObject.getClass(), "org.apache.catalina.core.StandardContext")) {
                    Object servletContext = ReflectUtils.invokeMethodInGivenObject(targetObject, "getServletContext");
                    String appName = ServerUtils.getApplicationContextName(servletContext);
                    ServerUtils.applicationStopped(appName);
                    LoggerWrapper.debug("Stopping project '{}'", appName);
                }
            }
        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        } catch (NoClassDefFoundError ex) {
            LoggerWrapper.error(ex);
        } finally {
            TraceContextFactory.container.get().shouldTrace = prevShouldTraceVal;
            TraceContextFactory.getFactory().getContext().addAspectStatistic("TomcatTrack_stopInternal_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Matches the start method of either of two Spring Boot embedded Tomcat classes, and fires
     * only when the if() condition below is true at that moment.
     */
    @After(value = "((execution(public void org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainer+.start()) || execution(public void org.springframework.boot.web.embedded.tomcat.TomcatWebServer+.start())) && cxAjc$if$3$c9c3ead9())", argNames = "")
    public void afterEmbeddedTomcatStart(JoinPoint thisJoinPoint) {
        // Unlike the other advices here, this one neither switches tracing off nor records a
        // timing statistic.
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately){
            }else{
                AspectUtils.printJoinPointData(thisJoinPoint, null);

                Object target = thisJoinPoint.getTarget();
                // getTomcat is invoked with an empty parameter list on the running server object;
                // a null result skips registration and only logs a warning.
                Object tomcat = ReflectUtils.invokeMethod(target.getClass(), "getTomcat", new Class[]{}, target);
                if (tomcat != null) {
                    Object service = ReflectUtils.invokeMethodInGivenObject(tomcat, "getService");
                    Object[] connectors = (Object[]) ReflectUtils.invokeMethodInGivenObject(service, "findConnectors");
                    // The port is taken from the first connector whatever its protocol. An empty
                    // connector array throws ArrayIndexOutOfBoundsException, which the Throwable
                    // catch logs as a warning.
                    Integer port = (Integer) ReflectUtils.invokeMethodInGivenObject(connectors[0], "getPort");
                    Object host = ReflectUtils.invokeMethodInGivenObject(tomcat, "getHost");
                    Object[] children = (Object[]) ReflectUtils.invokeMethodInGivenObject(host, "findChildren");
                    if (children != null) {
                        for (Object child : children) {
                            if (ReflectUtils.instanceOf(child.getClass(), "org.apache.catalina.core.StandardContext")) {
                                Object servletContext = ReflectUtils.invokeMethodInGivenObject(child, "getServletContext");
                                String appName = ServerUtils.getApplicationContextName(servletContext);
                                // excluded applications are not registered
                                if (!EventUtils.isExcludedApp(appName)) {

                                    // register the project with the actual TCP port
                                    TraceContextFactory.getFactory().agentPort = port;
                                    // Each non-excluded context sets agentPort to the same value
                                    // and sends its own request, so a host with two such contexts
                                    // yields two requests on one port.
                                    AgentProjectRegistrationRequest registrationRequest = null;
                                    String appTag = System.getProperty("cxAppTag");
                                    String team = System.getProperty("cxTeam");
                                    registrationRequest = AgentProjectRegistrationRequest.builder()
                                            .name(appName)
                                            .serverIp(HttpUtils.getIp4Address().getHostAddress())
                                            .serverPort(port)
                                            .agentVersion(versionProjectUtil.getVersion())
                                            .agentUUID(ConfigurationSetup.getConfig().getAgentConfig().getAgentUuid()).
                                                    projectTag(appTag)
                                            .team(team)
                                            .build();

                                    RequestHandler.processRegistrationEvent(registrationRequest);
                                }
                            }
                        }

                    }
                } else {
                    LoggerWrapper.warn("Failed to get a spring boot project port, port is -1");
                }

            }
        } catch (Throwable e) {
            // Catching Throwable keeps any failure here, including a missing class or a bad cast,
            // from reaching the caller of start.
            LoggerWrapper.warn("Failed to get a spring boot project port", e);
        }
    }

    /**
     * A port of -1 means no Server MBean was found, none of its services had any connectors, or
     * the lookup failed; the project is then only logged as unregistered. Any exception while
     * building or sending the request is logged.
     */
    private void processRegistrationEvent(String appName) {
        try {
            int port = getTomcatHttpPort();
            if (port == -1) {
                LoggerWrapper.warn(new StringBuilder("Could not register project ").append(appName).append(". Server port is -1").toString());
            } else {
                // register the project with the actual TCP port
                TraceContextFactory.getFactory().agentPort = port;
                String appTag = System.getProperty("cxAppTag");
                String team = System.getProperty("cxTeam");
                AgentProjectRegistrationRequest registrationRequest = AgentProjectRegistrationRequest.builder()
                        .name(appName)
                        .serverIp(HttpUtils.getIp4Address().getHostAddress())
                        .serverPort(port)
                        .agentVersion(versionProjectUtil.getVersion())
                        .agentUUID(ConfigurationSetup.getConfig().getAgentConfig().getAgentUuid()).projectTag(appTag).
                                team(team).
                                build();

                RequestHandler.processRegistrationEvent(registrationRequest);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Scans connectors in service order and returns the first whose protocol handler class name,
     * lowercased, contains "http". For example, a service with connectors [one whose handler name
     * lacks http on 8009, one whose handler name has Http on 8080] first sets serverPort to 8009
     * and then returns 8080.
     */
    private int getTomcatHttpPort() {
        try {
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            Object server = null;
            try {
                // Server MBeans are tried under four domains in order, moving on only when the
                // previous name is not registered. The first one found supplies its
                // managedResource attribute as the server object. Any other JMX failure reaches
                // the outer catch and yields -1.
                ObjectName name = new ObjectName("Catalina", "type", "Server");
                server = mBeanServer.getAttribute(name, "managedResource");
            } catch (InstanceNotFoundException e) {
                try {
                    ObjectName name = new ObjectName("Standalone", "type", "Server");
                    server = mBeanServer.getAttribute(name, "managedResource");
                } catch (InstanceNotFoundException e1) {
                    try {
                        ObjectName name = new ObjectName("Tomcat", "type", "Server");
                        server = mBeanServer.getAttribute(name, "managedResource");
                    } catch (InstanceNotFoundException e2) {
                        try {
                            ObjectName name = new ObjectName("default-server", "type", "Server");
                            server = mBeanServer.getAttribute(name, "managedResource");
                        } catch (InstanceNotFoundException e3) {
                            // None of the four domains has a Server MBean, so no port can be
                            // found.
                            return -1;
                        }
                    }
                }
            }

            Object[] services = (Object[]) ReflectUtils.invokeMethodInGivenObject(server, "findServices");
            int serverPort = -1;
            for (Object service : services) {
                Object[] connectors = (Object[]) ReflectUtils.invokeMethodInGivenObject(service, "findConnectors");
                for (Object connector : connectors) {
                    Object protocolHandler = ReflectUtils.invokeMethodInGivenObject(connector, "getProtocolHandler");
                    Integer port = (Integer) ReflectUtils.invokeMethodInGivenObject(connector, "getPort");
                    // Any connector that is not HTTP still records its port, so the last non-HTTP
                    // connector seen wins when none are HTTP.
                    if (protocolHandler.getClass().getName().toLowerCase().contains("http")) {
                        return port;
                    } else {
                        serverPort = port;
                    }
                }
            }
            // Still -1 when no service has any connectors.
            return serverPort;
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
        return -1;
    }

    // condition of the if() pointcut: only act while no valid port is known
    @Pointcut("if()")
    public static final boolean cxAjc$if$3$c9c3ead9() {
        // Evaluated before each matching start method runs; once isValidPort returns true,
        // afterEmbeddedTomcatStart no longer runs.
        return !TraceContextFactory.getFactory().isValidPort();
    }

    /**
     * Returns the single instance built by the static initializer, or throws
     * NoAspectBoundException carrying the recorded cause if that initialization failed.
     */
    public static TomcatTrackAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_containers_TomcatTrackAspect", initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    /**
     * True once the static initializer has created the instance.
     */
    public static boolean hasAspect() {
        if (cxAjc$perSingletonInstance != null) {
            return true;
        } else {
            return false;
        }
    }

    private static void postClinit() {
        cxAjc$perSingletonInstance = new TomcatTrackAspect();
    }
}
