/*
 * Treats outbound HTTP client targets as sinks. After a traced call that takes a URL as its first
 * argument, it checks whether the URL text is input-derived and, if so, reports it; the calls are
 * RestTemplate request methods, CXF WebClient.create, JAX-RS Client.target, Apache Http* request
 * constructors and, for Strings only, okhttp HttpUrl.parse. The String and URI advice follow the
 * same order: honour returnImmediately, clear the thread's shouldTrace flag, test the value, call
 * processAspect, then in finally restore the flag and record a timing under a per-advice key.
 * processAspect builds an invocation record with a captured stack trace and passes the values to
 * TaintSinkPropagation.
 */
package com.renmetec.iast.agent.aspects.original.rest;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StackUtil;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.net.URI;
import java.util.Arrays;

@Aspect
public class RestSinksAspect {
    private static Throwable cxAjc$initFailureCause;
    public static RestSinksAspect cxAjc$perSingletonInstance;

    // create the singleton instance, keeping the failure cause for aspectOf()
    static {
        try {
            cxAjc$postClinit();
        } catch (Throwable e) {
            cxAjc$initFailureCause = e;
        }
    }

    /**
     * args(value, ..) binds the first argument, so only overloads whose first parameter is a
     * String match; for example, getForObject(String url, Class, Object...) binds url.
     */
    @After(value = "(args(value, ..) && (call(public * org.springframework.web.client.RestTemplate.getFor*(String, ..))" +
            " || call(public * org.springframework.web.client.RestTemplate.postFor*(String, ..))" +
            " || call(public * org.springframework.web.client.RestTemplate.patchFor*(String, ..))" +
            " || call(public * org.springframework.web.client.RestTemplate.delete(String, ..))" +
            " || call(public * org.springframework.web.client.RestTemplate.put(String, ..))" +
            " || call(public * org.springframework.web.client.RestTemplate.exchange(String, ..))" +
            " || call(public * org.springframework.web.client.RestTemplate.optionsForAllow(String, ..))" +
            " || call(public * org.springframework.web.client.RestTemplate.headForHeaders(String, ..))" +
            " || call(public * org.apache.cxf.jaxrs.client.WebClient.create(String, ..))" +
            " || call(public * javax.ws.rs.client.Client.target(String))" +
            " || call(org.apache.http.client.methods.Http*.new(String))" +
            " || call(public * okhttp3.HttpUrl.parse(String))" +
            ") && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())",
            argNames = "value")
    public void afterRestCallString(String value, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        // Start time for the statistic; finally records the elapsed time on every path, including
        // the early return.
        long startInsertTime = System.nanoTime();
        try {

            // Returning here still runs finally, so shouldTrace is set to true and the timing is
            // recorded.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, null);

            //turn-off thread filter
            TraceContextFactory.container.get().shouldTrace = false;

            if (StringUtils.isBasedOnInput(value)) {
                // The String itself is the single value passed to processAspect.
                processAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, value);
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so the intercepted call's result is
            // unaffected.
            LoggerWrapper.error(e);
        } finally {
            //turn-on thread filter
            TraceContextFactory.container.get().shouldTrace = true;

            //collect aspect metric
            TraceContextFactory.container.get().addAspectStatistic("RestSinksAspect_String_01", System.nanoTime() - startInsertTime);
        }
    }

    /**
     * Matches the same clients with a URI first argument. HttpUrl.parse has no URI form here, and
     * WebClient.create matches only its single-argument URI overload, unlike the String pointcut's
     * (String, ..).
     */
    @After(value = "(args(uri, ..) && (call(public * org.springframework.web.client.RestTemplate.getFor*(java.net.URI, ..))" +
            " || call(public * org.springframework.web.client.RestTemplate.postFor*(java.net.URI, ..))" +
            " || call(public * org.springframework.web.client.RestTemplate.patchFor*(java.net.URI, ..))" +
            " || call(public * org.springframework.web.client.RestTemplate.delete(java.net.URI, ..))" +
            " || call(public * org.springframework.web.client.RestTemplate.put(java.net.URI, ..))" +
            " || call(public * org.springframework.web.client.RestTemplate.exchange(java.net.URI, ..))" +
            " || call(public * org.springframework.web.client.RestTemplate.optionsForAllow(java.net.URI, ..))" +
            " || call(public * org.springframework.web.client.RestTemplate.headForHeaders(java.net.URI, ..))" +
            " || call(public * org.apache.cxf.jaxrs.client.WebClient.create(java.net.URI))" +
            " || call(org.apache.http.client.methods.Http*.new(java.net.URI))" +
            " || call(public * javax.ws.rs.client.Client.target(java.net.URI))" +
            ") && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())",
            argNames = "uri")
    public void afterRestCallURI(URI uri, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startInsertTime = System.nanoTime();
        try {

            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, null);

            //turn-off thread filter
            TraceContextFactory.container.get().shouldTrace = false;

            // The URI is tested and reported through its toString text, so both steps see the full
            // URI string.
            if (StringUtils.isBasedOnInput(uri.toString())) {
                processAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, uri.toString());
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            //turn-on thread filter
            TraceContextFactory.container.get().shouldTrace = true;

            //collect aspect metric
            TraceContextFactory.container.get().addAspectStatistic("RestSinksAspect_URI_02", System.nanoTime() - startInsertTime);
        }
    }

    /**
     * Records one sink event. The invocation record carries no value fields, only a stack trace
     * that StackUtil.getStackTrace takes for the call site. The varargs values are passed on as a
     * list. Its own catch logs failures, so they never reach the calling advice's catch.
     */
    private void processAspect(JoinPoint joinPoint, JoinPoint.StaticPart staticPart, String... value) {
        try {

            MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(joinPoint, staticPart, null,null,
                    StackUtil.getStackTrace(staticPart), true);

            TaintSinkPropagation sinkPropagation = new TaintSinkPropagation();
            sinkPropagation.propagateSink(Arrays.asList(value),changeOrigin);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Returns the thread's shouldTrace flag; value is not read.
     */
    public static final boolean cxAjc$if$1$bf63219c(String value) {return TraceContextFactory.container.get().shouldTrace;}

    /**
     * Returns the thread's shouldTrace flag; uri is not read.
     */
    public static final boolean cxAjc$if$2$bf63219c(URI uri) {return TraceContextFactory.container.get().shouldTrace;}

    /**
     * Returns the singleton, or throws NoAspectBoundException carrying the stored initializer
     * failure when construction failed.
     */
    public static RestSinksAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_rest_RestSinksAspect",
                    cxAjc$initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return cxAjc$perSingletonInstance != null;
    }

    /**
     * Called from the static initializer; if it throws, cxAjc$perSingletonInstance stays null.
     */
    private static void cxAjc$postClinit() {
        cxAjc$perSingletonInstance = new RestSinksAspect();
    }
}
