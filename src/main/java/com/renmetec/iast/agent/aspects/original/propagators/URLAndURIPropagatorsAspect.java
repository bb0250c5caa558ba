/*
 * Carries taint from a string to the URL built from it, and from a URL to the URI it converts to.
 * After new URL(String) returns and the string is input-based, one origin record is built with the
 * URL's path as output, and the generic propagator is called twice: once for the full URL text and
 * once for the path. After URL.toURI() returns, the URL's path is the source and the URI's text is
 * the target. Both advices only run after a normal return, clear the thread's shouldTrace flag
 * while working, and restore it and record timing in finally.
 */
package com.renmetec.iast.agent.aspects.original.propagators;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.net.URI;
import java.net.URL;

@Aspect
public class URLAndURIPropagatorsAspect {
    private static Throwable cxAjc$initFailureCause;
    public static URLAndURIPropagatorsAspect cxAjc$perSingletonInstance;

    static {
        try {
            cxAjc$postClinit();
        } catch (Throwable e) {
            cxAjc$initFailureCause = e;
        }
    }

    /**
     * URL+ also matches subclasses of URL. The constructor argument is bound as value and the new
     * object as url.
     */
    @AfterReturning(pointcut = "(args(value) && (call(java.net.URL+.new(java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "url", argNames = "value,url")
    public void afterReturningURLNew(final String value,
            final URL url, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            // Passes the new URL as the result to print with the join point.
            AspectUtils.printJoinPointData(thisJoinPoint, url);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(value)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().getThreadMethodInvocationDataTracker()
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, value, url.getPath());

                // Tainting both the full text and the path lets later lookups by either string
                // find the history. Both calls share one origin record.
                TrackerUtils.getCommonPropagator().propagateGenericPropagator(value, url.toString(), thisJoinPoint.getSignature(), thisJoinPoint.getTarget(), thisJoinPoint.getArgs(), changeOrigin);
                TrackerUtils.getCommonPropagator().propagateGenericPropagator(value, url.getPath(), thisJoinPoint.getSignature(), thisJoinPoint.getTarget(), thisJoinPoint.getArgs(), changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("URLAndURIPropagatorsAspect_URL_CTR_01", (System.nanoTime() - startTime));
        }
    }

    /**
     * target(url) binds the receiver of toURI, and returning binds the produced URI.
     */
    @AfterReturning(pointcut = "(call(* java.net.URL+.toURI()) && (target(url) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "uri", argNames = "url,uri")
    public void afterReturningToURI(final URL url,
            final URI uri, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, uri);
            TraceContextFactory.container.get().shouldTrace = false;
            // The path is the source here, matching the path the constructor advice tainted.
            if (StringUtils.isBasedOnInput(url.getPath())) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().getThreadMethodInvocationDataTracker()
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, url.getPath(), uri.toString());

                TrackerUtils.getCommonPropagator().propagateGenericPropagator(url.getPath(), uri.toString(), thisJoinPoint.getSignature(), thisJoinPoint.getTarget(), thisJoinPoint.getArgs(), changeOrigin);
            }
        } catch (Exception e) {
            // Any Exception, including one thrown while reading the URL or URI, is logged and not
            // passed to the caller.
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("URLAndURIPropagatorsAspect_toURI", (System.nanoTime() - startTime));
        }
    }

    /**
     * Guard for the first advice's pointcut. It ignores its argument and only reports the thread's
     * shouldTrace flag.
     */
    public static final boolean cxAjc$if$1$bf63219c(String value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Same guard for the toURI pointcut. The bound URL is unused.
     */
    public static final boolean cxAjc$if$2$bf63219c(URL url) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Throws NoAspectBoundException carrying the initializer's failure if the singleton was never
     * created.
     */
    public static URLAndURIPropagatorsAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_propagators_URLAndURIPropagatorsAspect",
                    cxAjc$initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        if (cxAjc$perSingletonInstance != null) {
            return true;
        }
        return false;
    }

    private static void cxAjc$postClinit() {
        cxAjc$perSingletonInstance = new URLAndURIPropagatorsAspect();
    }

}
