/*
 * Reports JAXBContext.newInstance calls, and setProperty calls on XMLInputFactory or any subtype,
 * to the taint sink propagation after each call completes, normally or by exception. Each advice
 * method bails out when the agent config's returnImmediately is set. Otherwise it logs the join
 * point and delegates to processAspect with index 01 or 02. processAspect clears the trace
 * context's shouldTrace flag and builds a MethodInvocationData from the join point and its
 * enclosing static part. It runs propagateSink on that data with an empty StringBuilder, and its
 * finally block restores the flag and adds the elapsed nanoseconds to an aspect statistic.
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
public class JavaXMLAspect {

    /**
     * Matches every newInstance overload declared on JAXBContext, whatever its arguments, but only
     * while CommonPointcuts.shouldTrace() holds.
     */
    @After("call(* javax.xml.bind.JAXBContext.newInstance(..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())")
    public void newInstanceAdvice(final JoinPoint thisJoinPoint,
                                  final JoinPoint.StaticPart thisJoinPointStaticPart,
                                  final JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately){
            return;
        } else {
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            processAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, "01");
        }
    }

    /**
     * XMLInputFactory+ widens the match to subclasses, so setProperty on a concrete factory
     * implementation is reported as well.
     */
    @After("call(* javax.xml.stream.XMLInputFactory+.setProperty(..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())")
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
            // If obtaining the context here throws, the outer catch logs it and the finally block
            // still runs.
            TraceContextFactory.container.get().shouldTrace = false;
            try{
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
                // Exceptions from building the invocation data or from propagation are logged by
                // the inner catch, so the outer catch only sees failures from setting the flag.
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
            TraceContextFactory.container.get().shouldTrace = true;
            final long t2 = System.nanoTime();
            // The prefix already ends in _1, so the keys come out as JavaXMLAspect_101 and
            // JavaXMLAspect_102.
            TraceContextFactory.container.get().addAspectStatistic("JavaXMLAspect_1" + index, (t2 - t1));
        }
    }
}
