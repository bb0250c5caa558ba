/*
 * After any HttpHandler's handle method on the JDK HTTP server runs, this advice checks whether
 * the text the agent has tracked for the exchange's response body is tainted. If it is, the advice
 * copies the request and response headers, the request method and the status code into the
 * thread's RequestInfo and reports the body text as a sink. All state is per thread through
 * TraceContextFactory.container. Tracing is switched off while the advice runs and switched back
 * on in finally, where the elapsed time is also recorded. The static block builds the one instance
 * that aspectOf returns.
 */
package com.renmetec.iast.agent.aspects.original.standalone;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.dto.RequestInfo;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.propagation.trackers.ThreadWriterTracker;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Aspect
public class SunServerAspect {
  @After(value = "(args(exchange) && (execution(* com.sun.net.httpserver.HttpHandler+.handle(com.sun.net.httpserver.HttpExchange)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "exchange")
  public void afterHttpHandlerHandle(com.sun.net.httpserver.HttpExchange exchange,
                              JoinPoint thisJoinPoint,
                              JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {

    // The start time is taken before the configuration check, so the finally block records a
    // duration even when the advice returns early.
    long startTime = System.nanoTime();
    try {
      // When returnImmediately is set, the advice does nothing except restore the flag and record
      // the timing in finally.
      if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
        return;
      }
      AspectUtils.printJoinPointData(thisJoinPoint, null);
      TraceContextFactory.container.get().shouldTrace = false; //disable tracing of the agent's own calls
      ThreadWriterTracker wtr = TraceContextFactory.container.get().getThreadWriterTracker();
      // The writer tracker maps the response body stream to the builder of text written through
      // it. A null or empty builder means there is nothing to inspect.
      StringBuilder currentStringBuilderCopy=wtr.getStringBuilder(exchange.getResponseBody());

        if (currentStringBuilderCopy!=null && currentStringBuilderCopy.length()>0) {
          // Taint is looked up using the builder object itself as the key in the thread's
          // propagated-objects map.
          PropagationInfo propagationInfo = TraceContextFactory.container.get().getPropagatedObjects().get(currentStringBuilderCopy);
          if (propagationInfo !=null && (propagationInfo.getTaintInfo().isTainted())) {
            MethodInvocationData changeOrigin =
                    TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart,
                            currentStringBuilderCopy.toString(), null, null, true);

            TraceContext currTraceContext = TraceContextFactory.container.get();
            RequestInfo requestInfo= currTraceContext.getRequestInfo();
            // getHeaders keeps only the first value of each header, so multi-valued headers lose
            // their later values here.
            requestInfo.setRequestHeaders(getHeaders(exchange.getRequestHeaders()));
            requestInfo.setRequestMethod(exchange.getRequestMethod());
            requestInfo.setResponseCode(exchange.getResponseCode());
            requestInfo.setResponseHeaders(getHeaders(exchange.getResponseHeaders()));

            TaintSinkPropagation propagator = new TaintSinkPropagation();
            propagator.propagateSink(currentStringBuilderCopy, changeOrigin, false,false);
          }
      }
    } catch (Exception e) {
      LoggerWrapper.error(e);
    } finally {
      // Tracing is re-enabled on every exit path, including the early return and a caught
      // exception, so the thread is not left untraced.
      TraceContextFactory.container.get().shouldTrace = true;
      TraceContextFactory.container.get().addAspectStatistic("SunServerAspect_HttpHandler.handle", System.nanoTime() - startTime);
    }
  }

  /**
   * Flattens multi-valued headers to name → first value. Names whose list is null or empty are
   * dropped; for example, Accept=[a, b] becomes Accept=a.
   */
  private Map<String, String> getHeaders(Headers headers) {
    Map<String, String> reHeaders = new HashMap<>();
    for(Map.Entry<String, List<String>> stringListEntry : headers.entrySet()) {
      List<String> values = stringListEntry.getValue();
      if(values!=null && values.size()>0) {
        reHeaders.put(stringListEntry.getKey(), values.get(0));
      }
    }
    return reHeaders;
  }

  /**
   * Returns the thread's shouldTrace flag and does not read the exchange.
   */
  public static final boolean cxAjc$if$1$bf63219c(HttpExchange exchange){
    return TraceContextFactory.container.get().shouldTrace;
  }

  /**
   * return a singleton object of this aspect. In case of creation failure, NoAspectBoundException will be thrown
   */
  public static SunServerAspect aspectOf(){
    if (cxAjc$perSingletonInstance == null) {
      throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_standalone_SunServerAspect" , initFailureCause);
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
    // Catching Throwable keeps class initialization from failing. The cause is saved so that
    // aspectOf can report it.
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
    SunServerAspect.cxAjc$perSingletonInstance = new SunServerAspect();
  }

  /**
   * This holds the instance returned by aspectOf. It stays null if postClinit threw.
   */
  public static SunServerAspect cxAjc$perSingletonInstance;

}
