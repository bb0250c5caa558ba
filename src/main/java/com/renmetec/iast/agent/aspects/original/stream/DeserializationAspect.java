/*
 * After ObjectInputStream.readObject returns normally, this advice checks whether the stream is
 * marked as built from input. If it is, it reports the stream as a sink, together with the text of
 * the current copy tracked for it. The stream's taint is read from the thread's byte-array
 * tracker, and the value for the sink is taken from that tracker's current copy. Tracing is
 * disabled while the advice runs and restored in finally, along with a timing entry. The static
 * block creates the instance that aspectOf returns.
 */
package com.renmetec.iast.agent.aspects.original.stream;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.io.ObjectInputStream;

@Aspect
public class DeserializationAspect {
  @AfterReturning(pointcut = "(target(ois) && (call(public final java.lang.Object java.io.ObjectInputStream.readObject()) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "ois,returnObject")
  public void afterReturningReadObject(ObjectInputStream ois,
                                     Object returnObject,
                                     JoinPoint thisJoinPoint,
                                     JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {

    // Timing starts before the configuration check, so early returns are still measured in
    // finally.
    long startTime = System.nanoTime();
    try {
      if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
        return;
      }
      AspectUtils.printJoinPointData(thisJoinPoint, null);
      TraceContext currTraceContext = TraceContextFactory.container.get();
      currTraceContext.shouldTrace = false; //disable tracing of the agent's own calls
      // Streams that isBasedOnInput does not flag are not reported.
      if (StringUtils.isBasedOnInput(ois)) {
        // Propagation info is fetched using the stream object itself as the key.
        PropagationInfo propagationInfo = currTraceContext.getThreadByteArrayTracker().getPropagationInfo(ois);
        MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, null);
        // When the tracker holds no current copy, the sink gets a null value instead of text.
        String sinkValue = (propagationInfo.getCurrentCopy()!=null?propagationInfo.getCurrentCopy().toString():null);
        TaintSinkPropagation propagator = new TaintSinkPropagation();
        // This overload of propagateSink takes the invocation data, a flag, the sink text and the
        // stream object.
        propagator.propagateSink(changeOrigin, true, sinkValue, ois);
      }
    } catch (Exception e) {
      LoggerWrapper.error(e);
    } finally {
      // The flag is restored on every exit, including the early return and a logged exception.
      TraceContextFactory.container.get().shouldTrace = true;
      TraceContextFactory.container.get().addAspectStatistic("Deserialization_readObject", System.nanoTime() - startTime);
    }
  }

  /**
   * Returns the thread's shouldTrace flag and does not inspect ois.
   */
  public static final boolean cxAjc$if$1$bf63219c(ObjectInputStream ois){
    return TraceContextFactory.container.get().shouldTrace;
  }

  /**
   * return a singleton object of this aspect. In case of creation failure, NoAspectBoundException will be thrown
   */
  public static DeserializationAspect aspectOf(){
    if (cxAjc$perSingletonInstance == null) {
      throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_stream_DeserializationAspect" , initFailureCause);
    }
    return cxAjc$perSingletonInstance;
  }

  /**
   * return true if singleton object of this aspect is not null
   */
  public static boolean hasAspect() {
    if (cxAjc$perSingletonInstance == null) {
      return false;
    }
    return true;
  }

  /**
   * in case of exception or error in class loading, store it in initFailureCause for future access
   */
  private static Throwable initFailureCause;

  static {
    try {
      postClinit();
    } catch (Throwable t) {
      initFailureCause=t;
    }
  }

  /**
   * creates singleton instance of this aspect for future use
   */
  private static void postClinit(){
    DeserializationAspect.cxAjc$perSingletonInstance = new DeserializationAspect();
  }

  /**
   * This stays null when postClinit threw, and aspectOf then raises NoAspectBoundException with
   * the saved cause.
   */
  public static DeserializationAspect cxAjc$perSingletonInstance;

}
