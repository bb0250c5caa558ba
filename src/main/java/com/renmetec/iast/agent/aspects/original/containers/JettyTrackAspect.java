/*
 * Hooks Jetty lifecycle calls to register each started servlet context handler as a project and to
 * report it stopped when it stops. When doStart returns normally, the start advice keeps only
 * ServletContextHandler targets and reads the context name. For apps that are not excluded, it
 * fetches the server's connectors and hands them to the registration helper, which picks an HTTP
 * port and sends a registration request. The stop advice resolves the same name and passes it to
 * ServerUtils.applicationStopped. Both advices switch tracing off while they run, log failures
 * instead of passing them on, and record their elapsed nanoseconds as aspect statistics.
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

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.management.JMException;

/**
 * Registers projects when Jetty servlet context handlers start and reports them stopped when they stop.
 *
**/

@Aspect
public class JettyTrackAspect {

    /**
     * Set once in the static initializer; supplies the agent version placed in every registration
     * request.
     */
    private static VersionProjectUtil versionApplicationUtil;


    static {
        // Static initializers run in textual order, but initFailureCause has no initializer of its
        // own, so a value stored here is not reset when its declaration is reached later. If
        // getInstance throws, postClinit never runs, the singleton stays null and aspectOf reports
        // the stored cause.
        try {
            versionApplicationUtil = VersionProjectUtil.getInstance();
            postClinit();
        } catch (Throwable e) {
            initFailureCause = e;
        }
    }

    private static Throwable initFailureCause;

    public static JettyTrackAspect cxAjc$perSingletonInstance;


    /**
     * Runs only when doStart returns normally, so a handler whose start fails is never registered.
     * Lifecycle objects other than ServletContextHandler get no treatment beyond the timing
     * statistic.
     */
    @AfterReturning(pointcut = "(target(targetObject) && call(protected void org.eclipse.jetty.util.component.AbstractLifeCycle+.doStart()))", returning = "", argNames = "targetObject")
    public void afterReturningDoStart(Object targetObject, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        boolean prevShouldTraceVal = false;
        try {
            // When returnImmediately is set the advice does no work, but the finally block still
            // records the timing statistic.
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately){
            }else{
                AspectUtils.printJoinPointData(thisJoinPoint, targetObject);
                // The current shouldTrace value is saved before tracing is switched off, so the
                // finally block can put it back after the reflective calls below.
                prevShouldTraceVal = TraceContextFactory.container.get().shouldTrace;
                TraceContextFactory.container.get().shouldTrace = false;

                if (ReflectUtils.instanceOf(targetObject.getClass(), "org.eclipse.jetty.servlet.ServletContextHandler")) {

                    Class targetObjectSupperClass = targetObject.getClass().getSuperclass();
                    // getServletContext is looked up on the immediate superclass of the target's
                    // runtime class and invoked with no arguments on the target.
                    Object servletContext = ReflectUtils.invokeMethod(targetObjectSupperClass, "getServletContext", null, targetObject, null);
                    String appName = ServerUtils.getApplicationContextName(servletContext);

                    if (!EventUtils.isExcludedApp(appName)) {
                        // getServer is looked up on the class five levels above the target's
                        // runtime class. getConnectors is then called on whatever server object
                        // that returns.
                        targetObjectSupperClass = targetObject.getClass().getSuperclass().getSuperclass().getSuperclass().getSuperclass().getSuperclass();
                        Object server = ReflectUtils.invokeMethod(targetObjectSupperClass, "getServer", null, targetObject, null);
                        Object connectors = ReflectUtils.invokeMethodInGivenObject(server, "getConnectors");

                        processRegistrationEvent(appName, connectors);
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
            TraceContextFactory.getFactory().getContext().addAspectStatistic("JettyTrack_doStart_01", System.nanoTime() - startTime);
        }
    }

    @After(value = "(target(targetObject) && call(protected void org.eclipse.jetty.util.component.AbstractLifeCycle+.doStop()))", argNames = "targetObject")
    public void afterDoStop(Object targetObject, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        boolean prevShouldTraceVal = false;
        try {
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            prevShouldTraceVal = TraceContextFactory.container.get().shouldTrace;
            TraceContextFactory.container.get().shouldTrace = false;
            if (ReflectUtils.instanceOf(targetObject.getClass(), "org.eclipse.jetty.servlet.ServletContextHandler")) {

                Class targetObjectSupperClass = targetObject.getClass().getSuperclass();
                Object servletContext = ReflectUtils.invokeMethod(targetObjectSupperClass, "getServletContext", null, targetObject, null);
                String appName = ServerUtils.getApplicationContextName(servletContext);
                ServerUtils.applicationStopped(appName);

                LoggerWrapper.debug("Stopping project '{}'", appName);
            }
        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        } catch (NoClassDefFoundError ex) {
            LoggerWrapper.error(ex);
        } finally {
            TraceContextFactory.container.get().shouldTrace = prevShouldTraceVal;
            TraceContextFactory.getFactory().getContext().addAspectStatistic("JettyTrack_doStop_01", System.nanoTime() - startTime);
        }
    }

    /**
     * A port of -1 from the connector scan means no matching connector was found, and the project
     * is then only logged as unregistered. Any other port is also written into the factory's
     * shared agentPort before the request is built.
     */
    private void processRegistrationEvent(String appName, Object connectors) throws
            JMException, SocketException, UnknownHostException {
        int jettyHttpPort = getJettyHttpPortObject(connectors);

        if (jettyHttpPort == -1) {
            LoggerWrapper.error(new StringBuilder("Could not register project ").append(appName).append(". Server port is -1").toString());
        } else {
            // register the project with the actual TCP port
            TraceContextFactory.getFactory().agentPort = jettyHttpPort;
            AgentProjectRegistrationRequest registrationRequest = null;

            try {
                // Team and tag come from the cxTeam and cxAppTag system properties and are passed
                // as they are, so they are null when those properties are unset.
                String appTag = System.getProperty("cxAppTag");
                String team = System.getProperty("cxTeam");
                registrationRequest = AgentProjectRegistrationRequest.builder()
                        .name(appName)
                        .serverIp(HttpUtils.getIp4Address().getHostAddress())
                        .serverPort(jettyHttpPort)
                        .agentVersion(versionApplicationUtil.getVersion())
                        .agentUUID(ConfigurationSetup.getConfig().getAgentConfig().getAgentUuid()).
                                team(team).projectTag(appTag)
                        .build();
            } catch (IOException e) {
                e.printStackTrace();
            }
            RequestHandler.processRegistrationEvent(registrationRequest);
        }
    }
    /**
     * Returns the port of the first connector that is either a ServerConnector whose lowercased
     * toString contains "http", or a SelectChannelConnector. A matching connector without a
     * findable getPort is skipped. For example, with [ServerConnector whose text lacks http,
     * ServerConnector whose text has HTTP listening on 8080], the first fails the text test and
     * 8080 is returned. A non-array argument or no match yields -1.
     */
    private int getJettyHttpPortObject(Object connectors) throws JMException {
        if (connectors.getClass().isArray()) {
            int length = Array.getLength(connectors);
            for (int i = 0; i < length; i++) {
                Object connector = Array.get(connectors, i);
                if ((connector.getClass().getName().equals("org.eclipse.jetty.server.ServerConnector") && connector.toString().toLowerCase().contains("http"))
                        || connector.getClass().getName().equals("org.eclipse.jetty.server.nio.SelectChannelConnector")) {
                    Method m = ReflectUtils.findMethod(connector.getClass(), "getPort");
                    if (m != null) {
                        // The reflective result is cast to Integer and unboxed, so a null result
                        // throws NullPointerException, which the start advice catches and logs.
                        return (Integer) ReflectUtils.invoke(m, connector);
                    }
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Returns the single instance built by the static initializer, or throws
     * NoAspectBoundException carrying the recorded cause if that initialization failed.
     */
    public static JettyTrackAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_containers_JettyTrackAspect", initFailureCause);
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

    /**
     * Called last in the static initializer, so the instance exists only if the version helper was
     * obtained first.
     */
    private static void postClinit() {
        cxAjc$perSingletonInstance = new JettyTrackAspect();
    }
}
