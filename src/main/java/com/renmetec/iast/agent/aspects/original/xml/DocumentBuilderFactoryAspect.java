/*
 * Reports DocumentBuilderFactory.newInstance calls, and setFeature calls on DocumentBuilderFactory
 * or any subtype, to the taint sink propagation once each call finishes. Both advice methods first
 * check the agent's returnImmediately switch. They then log the join point and hand off to
 * processAspect with a two-digit index. processAspect turns shouldTrace off on the trace context
 * and builds invocation data for the call and its enclosing site. It passes that data to
 * TaintSinkPropagation, and its finally block turns tracing back on and records the elapsed time
 * under a per-advice statistic key.
 */
package com.renmetec.iast.agent.aspects.original.xml;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;

@Aspect
public class DocumentBuilderFactoryAspect {

    @After("call(* javax.xml.parsers.DocumentBuilderFactory.newInstance(..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())")
    public void newInstanceAdvice(final JoinPoint thisJoinPoint,
                                  final JoinPoint.StaticPart thisJoinPointStaticPart,
                                  final JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        // When returnImmediately is set the method exits before processAspect, so no timing
        // statistic is recorded for this call.
        if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately){
            return;
        } else {
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            processAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, "01");
        }
    }

    /**
     * Despite the method name, this pointcut matches setFeature, and the + extends it to
     * DocumentBuilderFactory subclasses.
     */
    @After("call(* javax.xml.parsers.DocumentBuilderFactory+.setFeature(..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())")
    public void setPropertyAdvice(final JoinPoint thisJoinPoint,
                                  final JoinPoint.StaticPart thisJoinPointStaticPart,
                                  final JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately){
            return;
        } else {
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            processAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, "02");
        }
    }

    private void processAspect(final JoinPoint thisJoinPoint,
                               final JoinPoint.StaticPart thisEnclosingJoinPointStaticPart,
                               final String index) {
        final long t1 = System.nanoTime();
        try{
            // Clearing shouldTrace here and restoring it in finally brackets the propagation work;
            // if this line throws, the outer catch logs it and finally still tries to reset the
            // flag.
            TraceContextFactory.container.get().shouldTrace = false;
            try{
                // The slot that XPathTrackAspect fills with a stack trace is null here, and the
                // trailing true is passed the same way by every aspect in this package.
                MethodInvocationData methodInvocationData =
                        TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(
                                thisJoinPoint,
                                thisEnclosingJoinPointStaticPart,
                                null,
                                null,
                                null,
                                true
                        );
                StringBuilder sbValue = new StringBuilder();
                TaintSinkPropagation obj = new TaintSinkPropagation();
                obj.propagateSink(
                        sbValue,
                        methodInvocationData,
                        false,
                        true
                );
            } catch (Exception e) {
                LoggerWrapper.error(e);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            // newInstance timings land under DocumentBuilderFactoryAspect_01, and setFeature
            // timings under DocumentBuilderFactoryAspect_02.
            TraceContextFactory.container.get().shouldTrace = true;
            final long t2 = System.nanoTime();
            TraceContextFactory.container.get().addAspectStatistic("DocumentBuilderFactoryAspect_" + index, (t2 - t1));
        }
    }
}
