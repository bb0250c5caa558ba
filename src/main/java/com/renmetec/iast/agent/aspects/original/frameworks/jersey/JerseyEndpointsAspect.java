/*
 * Hands the Jersey server's built ResourceModel to a shared JerseyResources instance each time
 * ResourceModel.Builder.build returns, and times that work into the trace context's aspect
 * statistics. The static initializer creates the JerseyResources object first and the aspect
 * singleton second.
 */
package com.renmetec.iast.agent.aspects.original.frameworks.jersey;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.JerseyResources;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

@Aspect
public class JerseyEndpointsAspect {
    /**
     * Shared by every advice call; because it is created before the singleton, a throwing
     * constructor leaves the singleton unset and aspectOf fails with that cause.
     */
    private static JerseyResources jerseyResources;
    private static Throwable cxAjc$initFailureCause;
    public static JerseyEndpointsAspect cxAjc$perSingletonInstance;

    static {
        try {
            jerseyResources = new JerseyResources();
            cxAjc$postClinit();
        } catch (Throwable e) {
            cxAjc$initFailureCause = e;
        }
    }

    /**
     * Matches the execution of build itself rather than its call sites, and this advice never
     * reads or changes shouldTrace.
     */
    @AfterReturning(pointcut = "execution(* org.glassfish.jersey.server.model.ResourceModel.Builder.build()) && " +
            "!within(com.google.common.collect..*)",
            returning = "resourceModel", argNames = "resourceModel")
    public void afterReturningResourceModelBuild(Object resourceModel, JoinPoint joinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, resourceModel);

            // The model arrives as Object with no type check here; any exception from process is
            // logged, and the timing is still recorded.
            jerseyResources.process(resourceModel);
        }  catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            long endTime = System.nanoTime();
            TraceContextFactory.container.get().addAspectStatistic("JerseyEndpointsAspect", endTime - startTime);
        }
    }

    public static JerseyEndpointsAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_frameworks_jersey_JerseyEndpointsAspect",
                    cxAjc$initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return cxAjc$perSingletonInstance != null;
    }

    private static void cxAjc$postClinit() {
        cxAjc$perSingletonInstance = new JerseyEndpointsAspect();
    }
}
