/*
 * Registers a Vert.x application with the agent when its verticle starts and its HTTP server
 * begins listening. beforeVerticleStart picks an application name, stores it in
 * VertxUtils.vertApplications keyed by the current thread id, and records where the start method
 * is declared. afterHttpServerListen later reads the name back by thread id and sends a project
 * registration request carrying the port and the host's IPv4 address. The pairing therefore
 * depends on start and listen running on the same thread.
 */
package com.renmetec.iast.agent.aspects.original.vertx;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.dto.RequestEntryMetadata;
import com.renmetec.iast.agent.handler.RequestHandler;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.HttpUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.agent.utils.vertx.VertxUtils;
import com.renmetec.iast.common.model.agent.AgentProjectRegistrationRequest;
import com.renmetec.iast.common.utils.VersionProjectUtil;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;
import com.cx.repack.aspectj.lang.reflect.SourceLocation;

import io.vertx.core.Handler;
import io.vertx.core.Verticle;

@Aspect
public class VertxRegistrationAspect {
    private static Throwable cxAjc$initFailureCause;
    public static VertxRegistrationAspect cxAjc$perSingletonInstance;

    static {
        // Creation failures are stored rather than thrown, so the class still loads and aspectOf
        // reports them later.
        try {
            cxAjc$postClinit();
        } catch (Throwable ex) {
            cxAjc$initFailureCause = ex;
        }
    }

    /**
     * Runs before each public start method of any Verticle subtype, with the verticle bound as
     * targetObject.
     */
    @Before(value = "(target(targetObject) && execution(public void io.vertx.core.Verticle+.start(..)))", argNames = "targetObject")
    public void beforeVerticleStart(Verticle targetObject, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        //                📄 io.vertx.core.Verticle+
        //                  ✔️ public void start(..)
        long javaAgentInvokeStartTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            // Sets the aspects' maximum threshold time to zero and marks the trace factory as
            // Vert.x before any name is resolved.
            ConfigurationSetup.getConfig().getAgentConfig().setAspectsMaxThresholdTime(0);
            TraceContextFactory.getFactory().isVertX = true;


            // The cx.appName property takes priority; a missing or empty value falls back to the
            // verticle's class name, for example com.example.MainVerticle.
            String application = System.getProperty("cx.appName", "");
            if (application.isEmpty()) {
                application = targetObject.getClass().getName();
                LoggerWrapper.debug("VertxRegistrationAspect: Getting application name '" + application + "' from class name");
            } else {
                LoggerWrapper.debug("VertxRegistrationAspect: Getting application name '" + application + "' from " + "cx.appName" + " property");
            }

            // Keyed by thread id so that afterHttpServerListen, running later on the same thread,
            // can find the name.
            VertxUtils.vertApplications.put(Thread.currentThread().getId(), application);
            findRequestEntryMetadata(thisJoinPoint, thisEnclosingJoinPointStaticPart, application);

        } catch (Exception ex) {
            // Exceptions are logged rather than thrown, so the verticle's own start still runs.
            LoggerWrapper.error(ex);
        } finally {
            long endTime = System.nanoTime();
            long duration = endTime - javaAgentInvokeStartTime;
            // Recorded in finally, so the statistic is written even on the early return.
            TraceContextFactory.container.get().addAspectStatistic("Verticle.start", duration);
        }
    }


    /**
     * Builds entry metadata from the start method's own static join point: its declaring type,
     * source file, line and method name. The metadata is filed under the application name.
     */
    private void findRequestEntryMetadata(JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart, String application) {
        SourceLocation sourceLocation = thisEnclosingJoinPointStaticPart.getSourceLocation();
        RequestEntryMetadata requestEntryMetadata = new RequestEntryMetadata(
                thisEnclosingJoinPointStaticPart.getSignature().getDeclaringType().getName(),
                sourceLocation.getFileName(),
                sourceLocation.getLine(),
                thisEnclosingJoinPointStaticPart.getSignature().getName()
        );
        TraceContextFactory.factory.appToRequestEntryMetadataMap.put(application, requestEntryMetadata);
    }

    /**
     * Matches only the listen(int, String, Handler) overload; other listen signatures are not
     * hooked here.
     */
    @After(value = "(args(port, host, handler) && execution(public io.vertx.core.http.HttpServer io.vertx.core.http.HttpServer+.listen(int, String, io.vertx.core.Handler)))", argNames = "port,host,handler")
    public void afterHttpServerListen(int port, String host, Handler handler, JoinPoint thisJoinPoint) {
        //              📄 io.vertx.core.http.HttpServer+
        //                ✔️ public HttpServer listen(int port, String host, Handler<AsyncResult<HttpServer>> listenHandler)
        long javaAgentInvokeStartTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);

            // The name is found only when beforeVerticleStart stored one for this same thread.
            String application = VertxUtils.vertApplications.get(Thread.currentThread().getId());
            processRegistrationEvent(application, port);

        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        } finally {
            long endTime = System.nanoTime();
            long duration = endTime - javaAgentInvokeStartTime;
            TraceContextFactory.container.get().addAspectStatistic("HttpServer.listen", duration);
        }
    }

    private void processRegistrationEvent(String application, int port) {
        try {
            // A port of -1 is logged as an error and nothing is registered; any other value,
            // including 0, goes on to registration.
            if (port == -1) {
                LoggerWrapper.error("Could not register project " + application + ". Server port is -1");
            } else {
                TraceContextFactory factory = TraceContextFactory.getFactory();
                // The port is stored on the shared trace factory before the request is built and
                // sent.
                factory.agentPort = port;
                // System.getProperty returns null for unset properties, so the tag and team in the
                // request may be null.
                String cxAppTag = System.getProperty("cxAppTag");
                String cxTeam = System.getProperty("cxTeam");
                // serverIp is the host address from HttpUtils.getIp4Address, and the agent UUID
                // comes from the agent configuration.
                AgentProjectRegistrationRequest request = AgentProjectRegistrationRequest.builder()
                        .name(application)
                        .serverIp(HttpUtils.getIp4Address().getHostAddress())
                        .serverPort(port)
                        .agentVersion(VersionProjectUtil.getInstance().getVersion())
                        .agentUUID(ConfigurationSetup.getConfig().getAgentConfig().getAgentUuid())
                        .projectTag(cxAppTag)
                        .team(cxTeam)
                        .build();
                RequestHandler.processRegistrationEvent(request);
            }
        } catch (Exception ex) {
            // Failures while building or sending the request are logged here, so they never reach
            // the listen call.
            LoggerWrapper.error(ex);
        }
    }

    /**
     * Throws NoAspectBoundException with the stored cause when creation failed, and otherwise
     * returns the one instance.
     */
    public static VertxRegistrationAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_vertx_VertxRegistrationAspect", cxAjc$initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return cxAjc$perSingletonInstance != null;
    }

    private static void cxAjc$postClinit() {
        cxAjc$perSingletonInstance = new VertxRegistrationAspect();
    }
}
