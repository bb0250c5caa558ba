/*
 * Both advice methods share the same gate and hand-off. When returnImmediately is off they log the
 * join point and call processAspect with index 01 for newInstance or 02 for setFeature.
 * processAspect disables shouldTrace on the trace context, builds invocation data from the join
 * point and its enclosing static part, and sends it through TaintSinkPropagation.propagateSink.
 * The finally block re-enables tracing and stores the elapsed nanoseconds.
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

/**
 * Reports SAXParserFactory creation and feature changes to the taint sink propagation after each
 * call returns. setFeature is matched on subclasses as well.
 */
@Aspect
public class SAXParserFactoryAspect {
	
	@After("call(* javax.xml.parsers.SAXParserFactory.newInstance(..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())")
	public void newInstanceAdvice(final JoinPoint thisJoinPoint,
			final JoinPoint.StaticPart thisJoinPointStaticPart,
			final JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// An early return here skips processAspect entirely, so neither the tracing flag nor the
		// statistics are touched for this call.
		if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately){
			return;
		} else {
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			processAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, "01");
		}
	}

	/**
	 * The method name says property, but the pointcut matches setFeature.
	 */
	@After("call(* javax.xml.parsers.SAXParserFactory+.setFeature(..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())")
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
			TraceContextFactory.container.get().shouldTrace = false;
			try{
				// Any Exception from invocation-data creation or propagation is logged here and
				// does not reach the advised application code.
				MethodInvocationData methodInvocationData =
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(
								thisJoinPoint,
								thisEnclosingJoinPointStaticPart,
								null,
								null,
								null,
								true
						);
				// A new empty StringBuilder is made on each call, and the flags false and true
				// match the other factory aspects.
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
			TraceContextFactory.container.get().shouldTrace = true;
			final long t2 = System.nanoTime();
			// There is no separator after the class name, so the keys read
			// SAXParserFactoryAspect01 and SAXParserFactoryAspect02.
			TraceContextFactory.container.get().addAspectStatistic("SAXParserFactoryAspect" + index, (t2 - t1));
		}
	}
}
