/*
 * Runs before outgoing HTTP calls made through Apache HttpClient.execute or the JDK's
 * HttpURLConnection. It tags the request with the current service breadcrumb's uuid and sequence
 * id, and records the call's method and URL, cut before any query string, as an HTTP sink on that
 * breadcrumb. Both advice methods work the same way: they clear the thread's shouldTrace flag,
 * reach the request only by reflection, log and swallow any exception, then set the flag to true
 * and record their elapsed nanoseconds under a fixed statistic key. Headers are written only when
 * breadcrumb trails are enabled, but the sink is recorded whenever a breadcrumb exists.
 */
package com.renmetec.iast.agent.aspects.original.microservices;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.dto.manager.breadcrumbs.Media;
import com.renmetec.iast.common.model.dto.manager.breadcrumbs.MediaMetaDataType;
import com.renmetec.iast.common.model.dto.manager.breadcrumbs.MediaType;
import com.renmetec.iast.common.model.dto.manager.breadcrumbs.ServiceBreadcrumb;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;
import com.cx.repack.aspectj.weaver.loadtime.Agent;

import java.net.URI;
import java.net.URL;

@Aspect
public class OutgoingDataAspect {

    /**
     * Matches execute(HttpUriRequest) on any HttpClient subtype and binds the request as a plain
     * Object, so every method on it is reached through reflection on its runtime class.
     */
    @Before(value = "(args(req) && call(public * org.apache.http.client.HttpClient+.execute(org.apache.http.client.methods.HttpUriRequest)))", argNames = "req")
    public void beforeHttpClientExecute(Object req, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        try {
            // Returning here still runs finally, so shouldTrace is set to true and the statistic
            // is recorded even on this early exit.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            // Cleared so that advice guarded by the shouldTrace test, such as the MongoDB
            // pointcuts, does not fire for calls made while this advice works; finally sets it to
            // true whatever it was on entry.
            TraceContextFactory.container.get().shouldTrace = false;
            if (ConfigurationSetup.getConfig().getAgentConfig().isEnableBreadcrumbTrails()) {
                TraceContext traceContext = TraceContextFactory.getFactory().getContext();
                ServiceBreadcrumb serviceBreadcrumb = traceContext.getServiceBreadcrumb();
                if (serviceBreadcrumb != null) {
                    // The sequence id is sent as its decimal text, for example 3 becomes "3";
                    // unlike the HttpURLConnection advice, no check is made for a header already
                    // present.
                    ReflectUtils.invokeMethod(req.getClass(), "addHeader", new Class[]{String.class, String.class}, req, ServiceBreadcrumb.CX_UUID, serviceBreadcrumb.getUuid());
                    ReflectUtils.invokeMethod(req.getClass(), "addHeader", new Class[]{String.class, String.class}, req, ServiceBreadcrumb.CX_SEQUENCE, String.valueOf(serviceBreadcrumb.getSequenceId()));
                }
            }
            URI uri = (URI) ReflectUtils.invokeMethod(req.getClass(), "getURI", new Class[0], req);
            String method = (String) ReflectUtils.invokeMethod(req.getClass(), "getMethod", new Class[0], req);
            String str = uri.toString();
            // drop the query string
            int index = str.indexOf("?");
            if (index != -1) str = str.substring(0, index);
            extractDBInfoForServiceBreadcrumbs(str, method);
        } catch (Exception ex) {
            // Any failure, such as a missing reflective method or a null URI, is logged and
            // swallowed, so the application's request still goes ahead.
            LoggerWrapper.error(ex);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("OutgoingAspect_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Fires before each of getResponseCode, getResponseMessage, getContent, getOutputStream and
     * getInputStream, so the same connection can pass through this advice several times.
     */
    @Before(value = "(target(con) && (call(public * java.net.HttpURLConnection.getResponseCode()) || (call(public * java.net.HttpURLConnection.getResponseMessage()) || (call(public * java.net.HttpURLConnection.getContent()) || (call(public * java.net.HttpURLConnection.getOutputStream()) || call(public * java.net.HttpURLConnection.getInputStream()))))))", argNames = "con")
    public void beforeHttpURLConnectionOpen(Object con, JoinPoint thisJoinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            // The JDK's connection (sun.net.www.protocol.http) is in a package java.base does not
            // open; its methods are called reflectively below.
            Agent.openModule(con.getClass(), OutgoingDataAspect.class);
            if (ConfigurationSetup.getConfig().getAgentConfig().isEnableBreadcrumbTrails()) {
                TraceContext traceContext = TraceContextFactory.getFactory().getContext();
                ServiceBreadcrumb serviceBreadcrumb = traceContext.getServiceBreadcrumb();
                if (serviceBreadcrumb != null) {
                    if (serviceBreadcrumb != null) {
                        // request properties can only be set before the connection is established
                        boolean connected = (Boolean) ReflectUtils.getPrivateFieldValue(con, "connected");
                        if (!connected) {
                            Object uuid = ReflectUtils.invokeMethod(con.getClass(), "getRequestProperty", new Class[]{String.class}, con, ServiceBreadcrumb.CX_UUID);
                            // Because one connection can reach here more than once, both
                            // properties are set only while the uuid property is still absent,
                            // which keeps them from being set twice.
                            if (uuid == null) {
                                ReflectUtils.invokeMethod(con.getClass(), "setRequestProperty", new Class[]{String.class, String.class}, con, ServiceBreadcrumb.CX_UUID, serviceBreadcrumb.getUuid());
                                ReflectUtils.invokeMethod(con.getClass(), "setRequestProperty", new Class[]{String.class, String.class}, con, ServiceBreadcrumb.CX_SEQUENCE, String.valueOf(serviceBreadcrumb.getSequenceId()));
                            }
                        }
                    }
                }
            }
            // The URL is cut at the first ? in the same way as in the HttpClient advice, and the
            // method is whatever getRequestMethod returns, such as GET.
            URL url = (URL) ReflectUtils.invokeMethod(con.getClass(), "getURL", new Class[0], con);
            String str = url.toString();
            // drop the query string
            int index = str.indexOf("?");
            if (index != -1) str = str.substring(0, index);
            String method = (String) ReflectUtils.invokeMethod(con.getClass(), "getRequestMethod", new Class[0], con);
            extractDBInfoForServiceBreadcrumbs(str, method);
        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("OutgoingAspect_02", System.nanoTime() - startTime);
        }
    }

    /**
     * Appends one HTTP Media to the current thread's breadcrumb, with the method and URL as sink
     * metadata, and does nothing when there is no breadcrumb; it does not consult
     * isEnableBreadcrumbTrails.
     */
    private void extractDBInfoForServiceBreadcrumbs(String url, String method) {
        TraceContext traceContext = TraceContextFactory.getFactory().getContext();
        ServiceBreadcrumb serviceBreadcrumb = traceContext.getServiceBreadcrumb();
        if (serviceBreadcrumb != null) {
            Media media = new Media(MediaType.HTTP);
            media.addSinkMetaData(MediaMetaDataType.HTTP_METHOD, method);
            media.addSinkMetaData(MediaMetaDataType.HTTP_URL, url);
            serviceBreadcrumb.addSink(media);
        }
    }

    /**
     * Throws NoAspectBoundException carrying the stored cause when the static initializer failed
     * to create the instance.
     */
    public static OutgoingDataAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_microservices_OutgoingDataAspect",initFailureCause);
        return cxAjc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return cxAjc$perSingletonInstance != null;
    }

    private static void initInstance() {
        cxAjc$perSingletonInstance = new OutgoingDataAspect();
    }

    public static OutgoingDataAspect cxAjc$perSingletonInstance;

    static {
        // Any Throwable from creating the instance is kept in initFailureCause instead of failing
        // class loading, so it shows up on the first aspectOf call.
        try {
            initInstance();
        } catch (Throwable initFailureCause) {
            OutgoingDataAspect.initFailureCause = initFailureCause;
        }
    }

    private static Throwable initFailureCause;

}
