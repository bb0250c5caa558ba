/*
 * This aspect carries taint from input-based data to stream objects at the moment they are
 * constructed. It covers three cases: an InputStream subtype built from a byte array, one built
 * from a String, and an ObjectInputStream wrapping another InputStream. Each advice gates on
 * isBasedOnInput and then calls a propagateInputStream overload. That overload builds invocation
 * data for the constructor call, copies the source's taint onto it, appends it to every tainted
 * range's history, and hands the new stream and the source's info to the trace context. Tracing is
 * off during each advice and restored in finally, which also records a timing under a name
 * specific to that advice.
 */
package com.renmetec.iast.agent.aspects.original.stream;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.model.agent.TaintedRange;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

@Aspect
public class StreamPropagationAspect {
  /**
   * The constructed stream is bound as returnObject, and the byte array argument as source.
   */
  @AfterReturning(pointcut = "(args(source) && (call(java.io.InputStream+.new(byte[], ..)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "source,returnObject")
  public void afterReturningInputStreamNewByteArray(byte[] source,
                              Object returnObject,
                              JoinPoint thisJoinPoint,
                              JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {

    long startTime = System.nanoTime();
    try {
      if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
        return;
      }
      AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
      TraceContextFactory.container.get().shouldTrace = false; //disable tracing of the agent's own calls
      // Because source is statically byte[], Java overload resolution picks the byte[] overload of
      // propagateInputStream.
      if (StringUtils.isBasedOnInput(source)) {
        propagateInputStream(thisJoinPoint, thisEnclosingJoinPointStaticPart, source, returnObject);
      }
    } catch (Exception e) {
      LoggerWrapper.error(e);
    } finally {
      TraceContextFactory.container.get().shouldTrace = true;
      TraceContextFactory.container.get().addAspectStatistic("InputStream_new_byteArray", System.nanoTime() - startTime);
    }
  }

  /**
   * This overload handles byte-array sources and records the bytes, decoded as text, as the
   * invocation's value.
   */
  private void propagateInputStream(JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart, byte[] source, Object returnObject) throws UnsupportedEncodingException {
    // Bytes are decoded with the ASCII charset, and bytes that do not map are replaced. The
    // checked UnsupportedEncodingException from this constructor is why the method declares it.
    MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, new String(source, "ASCII"), null);
    TraceContext currTraceContext = TraceContextFactory.container.get();
    // The taint for the array is fetched from the thread's byte-array tracker, using the array
    // object as the key.
    PropagationInfo propagationInfo = currTraceContext.getThreadByteArrayTracker().getPropagationInfo(source);
    if (propagationInfo != null) {
      // The source's taint is attached as the return-value taint of the invocation, which
      // describes the new stream.
      changeOrigin.setReturnValueTaintRanges(propagationInfo.getTaintInfo().getTaint());
    }
    for (int i = 0; i < propagationInfo.getTaintInfo().getRanges().size(); i++) {
      TaintedRange range = propagationInfo.getTaintInfo().getRanges().get(i);
      // Each tainted range's history gains this construction step, so the trail of that data
      // includes the stream creation.
      range.getTaintHistory().add(changeOrigin);
    }
    // The new stream is registered with the same PropagationInfo object as its source rather than
    // a separate one.
    currTraceContext.updatePropagatedObjectsIfTainted(returnObject, propagationInfo);
  }

  @AfterReturning(pointcut = "(args(source) && (call(java.io.InputStream+.new(java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "source,returnObject")
  public void afterReturningInputStreamNewString(String source,
                              Object returnObject,
                              JoinPoint thisJoinPoint,
                              JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {

    long startTime = System.nanoTime();
    try {
      if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
        return;
      }
      AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
      TraceContextFactory.container.get().shouldTrace = false; //disable tracing of the agent's own calls
      // No String overload exists, so this call resolves to the Object overload of
      // propagateInputStream.
      if (StringUtils.isBasedOnInput(source)) {
        propagateInputStream(thisJoinPoint, thisEnclosingJoinPointStaticPart, source, returnObject);
      }
    } catch (Exception e) {
      LoggerWrapper.error(e);
    } finally {
      TraceContextFactory.container.get().shouldTrace = true;
      TraceContextFactory.container.get().addAspectStatistic("InputStream_new_string", System.nanoTime() - startTime);
    }
  }

  /**
   * This overload serves both String and InputStream sources, which is why source is typed as
   * Object.
   */
  private void propagateInputStream(JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart, Object source, Object returnObject) {
    // Only a String source is recorded as a value. For a wrapped InputStream the invocation
    // records null.
    String propogatedSource = (source instanceof String?(String)source:null);
    MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, propogatedSource, null);
    TraceContext currTraceContext = TraceContextFactory.container.get();
    // The byte-array tracker is queried with either a String or a stream as the key.
    PropagationInfo propagationInfo = currTraceContext.getThreadByteArrayTracker().getPropagationInfo(source);
    if (propagationInfo != null) {
      changeOrigin.setReturnValueTaintRanges(propagationInfo.getTaintInfo().getTaint());
    }
    for (int i = 0; i < propagationInfo.getTaintInfo().getRanges().size(); i++) {
      TaintedRange range = propagationInfo.getTaintInfo().getRanges().get(i);
      range.getTaintHistory().add(changeOrigin);
    }
    currTraceContext.updatePropagatedObjectsIfTainted(returnObject, propagationInfo);
  }

  /**
   * This matches only the ObjectInputStream constructor that takes an InputStream. The wrapped
   * stream is bound as in and the new ObjectInputStream as returnObject.
   */
  @AfterReturning(pointcut = "(args(in) && (call(java.io.ObjectInputStream.new(java.io.InputStream)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "in,returnObject")
  public void afterReturningObjectInputStreamNew(InputStream in,
                              Object returnObject,
                              JoinPoint thisJoinPoint,
                              JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {

    long startTime = System.nanoTime();
    try {
      if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
        return;
      }
      AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
      TraceContextFactory.container.get().shouldTrace = false; //disable tracing of the agent's own calls
      if (StringUtils.isBasedOnInput(in)) {
        // The wrapped stream's taint is passed on to the ObjectInputStream through the Object
        // overload.
        propagateInputStream(thisJoinPoint, thisEnclosingJoinPointStaticPart, in, returnObject);
      }
    } catch (Exception e) {
      LoggerWrapper.error(e);
    } finally {
      TraceContextFactory.container.get().shouldTrace = true;
      TraceContextFactory.container.get().addAspectStatistic("ObjectInputStream_new", System.nanoTime() - startTime);
    }
  }

  /**
   * There is one of these per advice (byte[], String and InputStream), and each returns only the
   * thread's shouldTrace flag.
   */
  public static final boolean cxAjc$if$1$bf63219c(byte[] source){
    return TraceContextFactory.container.get().shouldTrace;
  }
  public static final boolean cxAjc$if$2$bf63219c(String source){
    return TraceContextFactory.container.get().shouldTrace;
  }
  public static final boolean cxAjc$if$3$bf63219c(InputStream in){
    return TraceContextFactory.container.get().shouldTrace;
  }

  /**
   * return a singleton object of this aspect. In case of creation failure, NoAspectBoundException will be thrown
   */
  public static StreamPropagationAspect aspectOf(){
    // Without this check, callers would receive null instead of the NoAspectBoundException
    // carrying the cause from static initialization.
    if (cxAjc$perSingletonInstance == null) {
      throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_stream_StreamPropagationAspect" , initFailureCause);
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
    // A failure here is stored rather than rethrown, so the class still loads and hasAspect
    // reports false.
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
    StreamPropagationAspect.cxAjc$perSingletonInstance = new StreamPropagationAspect();
  }

  public static StreamPropagationAspect cxAjc$perSingletonInstance;

}
