/*
 * Hooks Vert.x event-bus handler delivery on both sides. Before each call to
 * HandlerRegistration.deliver, the thread's trace context is cloned. After the method's execution,
 * the context's response object is used to restore the routed request hash and to send taint
 * information with the response's content type and status. Both advices log errors instead of
 * throwing, and both record their timing.
 */
package com.renmetec.iast.agent.aspects.original.vertx;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.handler.RequestHandler;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.agent.utils.vertx.VertxUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;

import io.vertx.core.http.HttpServerResponse;

@Aspect
public class VertxEventBusAspect {

    /**
     * Matches the call site of deliver, while afterDeliver matches its execution, so the two
     * advices are woven at different places.
     */
    @Before(value = "call(private void io.vertx.core.eventbus.impl.HandlerRegistration.deliver(..))" )
    public void beforeDeliver(JoinPoint thisJoinPoint) {

        long start = System.nanoTime();

        try {

            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);

            VertxUtils.cloneTraceContext();

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("before-HandlerRegistration.deliver", System.nanoTime() - start);
        }
    }

    @After(value = "execution(private void io.vertx.core.eventbus.impl.HandlerRegistration.deliver(..))" )
    public void afterDeliver(JoinPoint thisJoinPoint) {

        long start = System.nanoTime();

        try {

            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);

            // requestHashBasedOnRouting is keyed by response object; when it holds an entry for
            // this context's response, that hash replaces requestHashBasedOnClassAndMethod before
            // reporting.
            if(VertxUtils.requestHashBasedOnRouting.containsKey(TraceContextFactory.getFactory().getContext().responseObject)){
                int requestHash = VertxUtils.requestHashBasedOnRouting.get(TraceContextFactory.getFactory().getContext().responseObject);
                TraceContextFactory.factory.getContext().requestHashBasedOnClassAndMethod = requestHash;
            }

            final String CONTENT_TYPE_HEADER_NAME = "content-type";
            // Casts responseObject to HttpServerResponse; if it is null or another type, the
            // exception lands in the catch below and no taint information is sent.
            RequestHandler.sendTaintInformation ("EventBusSink", ((HttpServerResponse) TraceContextFactory.getFactory().getContext().responseObject).headers().get(CONTENT_TYPE_HEADER_NAME), ((HttpServerResponse) TraceContextFactory.getFactory().getContext().responseObject).getStatusCode());

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("after-HandlerRegistration.deliver", System.nanoTime() - start);
        }
    }
}
