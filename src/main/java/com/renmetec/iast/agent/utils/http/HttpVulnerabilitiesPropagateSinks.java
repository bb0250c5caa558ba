/*
 * Builds a RequestInfo snapshot of a finished HTTP exchange and reports response-level findings
 * through TaintSinkPropagation. The constructor fills requestInfo at once from four sources: the
 * request body, the response headers and status, and the response text. That text is the copy the
 * per-thread ThreadWriterTracker holds for the container's writer or output stream, found by
 * reflection on private fields of catalina, Jetty or Undertow response classes.
 * allHttpVulnerabilitiesPropogator then runs the checks in a fixed order: XSS on tainted response
 * text, CSRF-style parameters, first-request work for the scan, form parameter pollution and login
 * without audit. Every check reads the current thread's TraceContext and builds its
 * MethodInvocationData from the stored join point.
 */
package com.renmetec.iast.agent.utils.http;

import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.dto.RequestInfo;
import com.renmetec.iast.agent.handler.BackendServiceHandler;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.propagation.trackers.ThreadWriterTracker;
import com.renmetec.iast.agent.utils.ExceptionUtils;
import com.renmetec.iast.agent.utils.HttpUtils;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.WeakIdentityHashMap;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.model.agent.UserPrivilegeOfActiveScansByScanId;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance serves one response; all fields are set in the constructor and only read afterwards
 * by the checks.
 */
public class HttpVulnerabilitiesPropagateSinks {

    private static final String PATCH = "PATCH";
    /**
     * Lowercase substrings tested against each lowercased parameter name in propagateCSRFToken; a
     * name such as "X_Csrf_Token" hits both csrf and token but is reported once, since all the
     * tests sit in one OR.
     */
    private static final String CSRF = "csrf";
    private static final String XSRF = "xsrf";
    private static final String PASS = "pass";
    private static final String PSW = "psw";
    private static final String TOKEN = "token";
    private static final String CAPTCHA = "captcha";
    private static final String RAND = "rand";
    private AgentHttpServletResponseWrapper respWrapper;
    private AgentHttpServletRequestWrapper reqWrapper;
    /**
     * Passed with enclosingStaticPart to every createMethodInvocationData call, so each report is
     * tied to the intercepted call.
     */
    private JoinPoint joinPoint;
    private JoinPoint.StaticPart enclosingStaticPart;
    private RequestInfo requestInfo;
    /**
     * The raw container response, kept apart from respWrapper; its exact class name picks which
     * private fields hold the writer and the stream.
     */
    private Object originalServletResponse;

    /**
     * requestInfo is computed last because getRequestInfo reads originalServletResponse, which
     * must already be set; it ends up null when either wrapper is null or collecting fails.
     */
    public HttpVulnerabilitiesPropagateSinks(Object res, AgentHttpServletRequestWrapper curReqWrapper, AgentHttpServletResponseWrapper curRespWrapper, JoinPoint curjoinPoint, JoinPoint.StaticPart curenclosingStaticPart) {
        this.reqWrapper = curReqWrapper;
        this.respWrapper = curRespWrapper;
        this.joinPoint = curjoinPoint;
        this.enclosingStaticPart = curenclosingStaticPart;
        this.originalServletResponse = res;
        requestInfo = getRequestInfo(reqWrapper, respWrapper);
    }

    /**
     * May return null; see the constructor.
     */
    public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    /**
     * Body order: the wrapper's buffered bytes when the context allows reading the body; if that
     * is null or empty, a body rebuilt from parameters by HttpUtils; if that is null, the earlier
     * raw body. If there is none, a raw read is made regardless of canReadBody. For example,
     * canReadBody false and a null parameter body lead to that last raw read, while an empty raw
     * body and a null parameter body give "".
     */
    private RequestInfo getRequestInfo(Object req, Object res) {
        try {
            String requestBody = null;
            String realBody = null;
            boolean canReadBody = TraceContextFactory.getFactory().getContext().canReadBody();
            if (canReadBody && req != null) {
                realBody = readRealBody((AgentHttpServletRequestWrapper) req);
                requestBody = realBody;
            }
            if ((requestBody == null || requestBody.equals("")) && req != null) {
                requestBody = HttpUtils.getParamBasedBody(req);
            }
            if (requestBody == null) {
                if (realBody != null) {
                    requestBody = realBody;
                } else if (req != null) {
                    requestBody = readRealBody((AgentHttpServletRequestWrapper) req);
                }
            }
            String responseBody = null;
            Map<String, String> responseHeaders = HttpUtils.getHeadersInfoResp(res);
            String contentType = responseHeaders.get("content-type");
            // Response text is read unless the content type starts with "image", so image bytes
            // are not treated as a body; a missing content-type still reads.
            if (contentType == null || !contentType.startsWith("image")) {
                PrintWriter printWriter = getPrintWriter(originalServletResponse);
                OutputStream outputStream = getOutputStream(originalServletResponse);

                // An empty copy for the PrintWriter falls back to the Writer held in its "out"
                // field, for text the tracker recorded on the inner writer.
                if (printWriter != null) {
                    responseBody = getWriterStringBuilderCopy(printWriter);
                    if (responseBody.isEmpty()) {
                        Writer outWriter = (Writer) ReflectUtils.getPrivateFieldValue(printWriter, "out");
                        if (outWriter != null) {
                            responseBody = getWriterStringBuilderCopy(outWriter);
                        }
                    }
                }

                // The output stream is tried only when no writer text was found: first the
                // tracker's copy keyed by the stream, then a builder the tracker finds for a
                // writer wrapping the stream.
                if (responseBody == null || responseBody.isEmpty()) {
                    if (outputStream != null) {
                        responseBody = getWriterStringBuilderCopy(outputStream);
                        if (responseBody == null || responseBody.isEmpty()) {
                            ThreadWriterTracker wtr = TraceContextFactory.getFactory().getContext().getThreadWriterTracker();
                            StringBuilder responseStringBuilder = wtr.findOutputStreamInWriter(outputStream);
                            if (responseStringBuilder != null) {
                                responseBody = responseStringBuilder.toString();
                            }
                        }
                    }
                }

            }
            // Non-ASCII characters are stripped, e.g. "café" becomes "caf". A null body becomes
            // "", so propogateParameterPollution can lowercase it without a null test.
            responseBody = responseBody == null ? "" : responseBody.toString().replaceAll("[^\\p{ASCII}]", "");
            // Status stays 200 when there is no response object and becomes -1 when the reflective
            // getStatus call fails.
            int stat = 200;
            if (res != null) {
                try {
                    stat = (int) ReflectUtils.invokeMethod(res.getClass(),
                            "getStatus", new Class[]{}, res);
                } catch (Exception e) {
                    LoggerWrapper.warn(req.getClass().getSimpleName() + " cannot run method: getStatus, error: " + e.getMessage());
                    stat = -1;
                }
            }

            // A RequestInfo is built only when both wrappers are present; otherwise the method
            // returns null.
            if (req != null && res != null) {
                // The parameter map cached in the context is preferred; the request's own
                // getParameterMap is called only when none was stored.
                Map<String, String[]> parameterMap = TraceContextFactory.getFactory().getContext().getRequestParameterMap();
                if (parameterMap == null) {
                    parameterMap = (Map<String, String[]>) ReflectUtils.invokeMethod(req.getClass(),
                            "getParameterMap", new Class[]{}, req);
                }
                return new RequestInfo(HttpUtils.getHeadersInfo(req),
                        requestBody,
                        (String) ReflectUtils.invokeMethod(req.getClass(),
                                "getMethod", new Class[]{}, req),
                        HttpUtils.getClientIp(req),
                        parameterMap,
                        stat,
                        responseHeaders,
                        responseBody);
            }
        } catch (Exception e) {
            // Any failure while collecting is logged and yields null instead of escaping the
            // constructor.
            LoggerWrapper.error(e);
        }
        return null;
    }

    /**
     * Matches the exact runtime class name, so subclasses or other containers give null. The
     * catalina ResponseFacade keeps its writer on the inner "response" object; the Jetty and
     * Undertow classes hold it directly. A null response throws here, and every caller runs it
     * inside a try block.
     */
    private PrintWriter getPrintWriter(Object originalServletResponse) throws IllegalAccessException {
        if (originalServletResponse.getClass().getName().equals("org.apache.catalina.connector.ResponseFacade")) {
            Object response = ReflectUtils.getPrivateFieldValue(originalServletResponse, "response");
            return (PrintWriter) ReflectUtils.getPrivateFieldValue(response, "writer");
        } else if (originalServletResponse.getClass().getName().equals("org.eclipse.jetty.server.Response")) {
            return (PrintWriter) ReflectUtils.getPrivateFieldValue(originalServletResponse, "_writer");
        } else if (originalServletResponse.getClass().getName().equals("io.undertow.servlet.spec.HttpServletResponseImpl")) {
            return (PrintWriter) ReflectUtils.getPrivateFieldValue(originalServletResponse, "writer");
        }
        return null;
    }

    /**
     * Mirrors getPrintWriter with different field names; a container added to one method needs the
     * same entry here.
     */
    private OutputStream getOutputStream(Object originalServletResponse) throws IllegalAccessException {
        if (originalServletResponse.getClass().getName().equals("org.apache.catalina.connector.ResponseFacade")) {
            Object response = ReflectUtils.getPrivateFieldValue(originalServletResponse, "response");
            return (OutputStream) ReflectUtils.getPrivateFieldValue(response, "outputStream");
        } else if (originalServletResponse.getClass().getName().equals("org.eclipse.jetty.server.Response")) {
            return (OutputStream) ReflectUtils.getPrivateFieldValue(originalServletResponse, "_out");
        } else if (originalServletResponse.getClass().getName().equals("io.undertow.servlet.spec.HttpServletResponseImpl")) {
            return (OutputStream) ReflectUtils.getPrivateFieldValue(originalServletResponse, "servletOutputStream");
        }
        return null;
    }

    /**
     * Looks up the tracker's copy of text written through the given writer or stream object, keyed
     * by that object.
     */
    private String getWriterStringBuilderCopy(Object writer) {
        ThreadWriterTracker wtr = TraceContextFactory.getFactory().getContext().getThreadWriterTracker();
        StringBuilder responseStringBuilder = wtr.getCurrentStringBuilderCopy(writer);
        return responseStringBuilder.toString();
    }

    /**
     * Decodes with the platform default charset. IOException and IllegalStateException, thrown
     * directly or found as the root cause of another exception, count as no body and are not
     * logged. Other failures are logged, and every failure returns null.
     */
    private String readRealBody(AgentHttpServletRequestWrapper req) {
        String requestBody = null;
        try {
            if (req != null) {
                requestBody = new String(req.getBody());
            }
        } catch (IOException | IllegalStateException e) {

        } catch (Exception e) {
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            if (!(rootCause instanceof IOException) &&
                    !(rootCause instanceof IllegalStateException)) {
                LoggerWrapper.error(e);
            }
        }
        return requestBody;
    }

    /**
     * Order matters: propagateXSSData stores requestInfo in the context before the rest run. The
     * first-request step also decides firstRequest before it registers the scan, so later
     * responses of the same scan are no longer first.
     */
    public void allHttpVulnerabilitiesPropogator() {
        propagateXSSData();
        propagateCSRFToken();
        propogateVulnerabilitiesFromFirstResuest();
        propogateParameterPollution();
        propagateLoginWithoutAudit(respWrapper.getStatus());
    }

    /**
     * Reports only when the context captured both a user name and a password and no audit was
     * flagged. Status 400 or above counts as a failed login, e.g. 401 gives FAILED_LOGIN_NOT_AUDIT
     * and 302 gives SUCCESSFUL_LOGIN_NOT_AUDIT. This method has no try block, so its exceptions
     * reach the caller.
     */
    private void propagateLoginWithoutAudit(int responseStatus) {
        TraceContext.UserCredentialHolder userCredentialHolder = TraceContextFactory.getFactory().getContext().userCredentialHolder;
        if (userCredentialHolder.getUserName() != null && userCredentialHolder.getPassword() != null && !userCredentialHolder.isLoginAudit()) {
            MethodInvocationData changeOrigin = TraceContextFactory.getFactory().getContext().threadMethodInvocationDataTracker.createMethodInvocationData(joinPoint, enclosingStaticPart, null, null);
            if (responseStatus >= 400) {
                new TaintSinkPropagation().propagateSink(changeOrigin, false, new String[]{"FAILED_LOGIN_NOT_AUDIT: " + userCredentialHolder.getUserName()});
            } else {
                new TaintSinkPropagation().propagateSink(changeOrigin, false, new String[]{"SUCCESSFUL_LOGIN_NOT_AUDIT: " + userCredentialHolder.getUserName()});
            }
        }
    }

    /**
     * Propagates the taint of each tainted writer copy onto the matching parts of the response copy.
     */
    private void composeTaintedOutput(TraceContext currTraceContext, StringBuilder responseCopy) {
        try {
            ThreadWriterTracker writerTracker = currTraceContext.getThreadWriterTracker();
            Collection<StringBuilder> taintedWritersStringBuilderCopies = writerTracker.getTaintedWritersStringBuilderCopies();
            for (StringBuilder taintedWriterStringBuilderCopy : taintedWritersStringBuilderCopies) {
                String taintedWriterStringValue = taintedWriterStringBuilderCopy.toString();
                // Each tainted copy is split on the faces save-state marker, and each piece is
                // looked up in the response on its own. Taint on the piece's first occurrence in
                // the copy is mapped onto its first occurrence in responseCopy. For example, "abc"
                // at index 5 in the copy and 12 in the response maps copy range 5..8 onto response
                // range 12..15. An empty piece matches at index 0 with a zero-length range.
                String[] taintedWriterStringValueParts = taintedWriterStringValue.split("~com.sun.faces.saveStateFieldMarker~");
                for (String taintedWriterStringValuePart : taintedWriterStringValueParts) {
                    int startIndex = responseCopy.indexOf(taintedWriterStringValuePart);
                    if (startIndex >= 0) {
                        int replacementStart = taintedWriterStringBuilderCopy.indexOf(taintedWriterStringValuePart);
                        TrackerUtils.getStringBuilderPropagator().propagateReplace(responseCopy, startIndex, startIndex + taintedWriterStringValuePart.length(), taintedWriterStringBuilderCopy, replacementStart, replacementStart + taintedWriterStringValuePart.length(), null);
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Three tiers. First, the wrapper's writer copies that are themselves keys in the
     * propagated-objects map. If none, the tracker's JSP writer copies, then the container's
     * PrintWriter, its inner writer, and the output stream. If still nothing tainted is reported,
     * the wrapper's full copy is merged with taint from all tainted writer copies and reported, or
     * an empty builder is reported when there is no copy.
     */
    private void propagateXSSData() {
        try {
            TraceContext currTraceContext = TraceContextFactory.getFactory().getContext();
            currTraceContext.setRequestInfo(requestInfo);
            List<StringBuilder> outputWriterStringBuilderCopies = new ArrayList<>();
            StringBuilder outputWriterStringBuilderCopy = null;
            boolean isTaintedOutputWriterStringBuilderCopies = false;
            if (respWrapper != null) {
                outputWriterStringBuilderCopies = respWrapper.getOutputWriterStringBuilderCopy();
            }

            boolean xssFound = false;
            // Every tainted wrapper copy is reported, not just the first.
            for (StringBuilder stringBuilder : outputWriterStringBuilderCopies) {
                if (TraceContextFactory.getFactory().getContext().getPropagatedObjects().containsKey(stringBuilder)) {
                    isTaintedOutputWriterStringBuilderCopies = true;
                    propagateXSSData(stringBuilder);
                    xssFound = true;
                }
            }

            if (!xssFound) {
                try {
                    ThreadWriterTracker wtr = TraceContextFactory.getFactory().getContext().getThreadWriterTracker();
                    List<StringBuilder> stringBuilders = wtr.getJspWriterImplStringBuilderCopies();
                    boolean isXssfound = false;
                    for (StringBuilder builder : stringBuilders) {
                        // The || short-circuits, so once one JSP copy is reported the remaining
                        // ones are not tried.
                        isXssfound = isXssfound || tryToPropagateXSSData(builder);
                    }
                    // Returning here also skips the final fallback.
                    if (isXssfound) {
                        return;
                    }

                    PrintWriter printWriter = getPrintWriter(originalServletResponse);
                    OutputStream outputStream = getOutputStream(originalServletResponse);

                    if (printWriter != null) {
                        StringBuilder responseStringBuilder = wtr.getCurrentStringBuilderCopy(printWriter);
                        isXssfound = tryToPropagateXSSData(responseStringBuilder);
                        if (!isXssfound) {
                            Writer outWriter = (Writer) ReflectUtils.getPrivateFieldValue(printWriter, "out");
                            if (outWriter != null) {
                                responseStringBuilder = wtr.getCurrentStringBuilderCopy(outWriter);
                                isXssfound = tryToPropagateXSSData(responseStringBuilder);
                            }
                        }
                    }
                    // Stream lookups run only when the writers found nothing. The builder for a
                    // writer wrapping the stream is tried before the stream's own copy, the
                    // reverse of the order in getRequestInfo.
                    if (outputStream != null) {
                        if (!isXssfound) {
                            StringBuilder responseStringBuilder = wtr.findOutputStreamInWriter(outputStream);
                            if (responseStringBuilder != null) {
                                isXssfound = tryToPropagateXSSData(responseStringBuilder);
                            }
                        }
                        if (!isXssfound) {
                            StringBuilder responseStringBuilder = wtr.getCurrentStringBuilderCopy(outputStream);
                            isXssfound = tryToPropagateXSSData(responseStringBuilder);
                        }
                    }
                    // A hit from a writer or the stream skips the fallback below; an exception in
                    // this tier leaves the flag false, so the fallback still runs.
                    isTaintedOutputWriterStringBuilderCopies = isXssfound;
                } catch (Exception e) {
                    LoggerWrapper.error(e);
                }
            }


            // In this branch a report is always made, even for an empty builder, so a response
            // with no tainted copy still yields one XSS sink call.
            if (!isTaintedOutputWriterStringBuilderCopies) {
                if (respWrapper != null && respWrapper.getCopy() != null) {
                    composeTaintedOutput(currTraceContext, respWrapper.getCopy());
                    outputWriterStringBuilderCopy = respWrapper.getCopy();
                }
                if (outputWriterStringBuilderCopy == null) {
                    outputWriterStringBuilderCopy = new StringBuilder();
                }
                propagateXSSData(outputWriterStringBuilderCopy);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Compares map keys by identity, not text, so a builder with equal content that is not itself
     * tracked returns false. Null or empty builders return false without scanning.
     */
    private boolean tryToPropagateXSSData(StringBuilder responseStringBuilder) {
        WeakIdentityHashMap<Object, PropagationInfo> map = TraceContextFactory.getFactory().getContext().getPropagatedObjects();
        if (responseStringBuilder != null && responseStringBuilder.length() > 0) {
            for (Object curTaintedObject : map.keySet()) {
                if (curTaintedObject instanceof StringBuilder) {
                    StringBuilder StringBuilderFromMap = (StringBuilder) curTaintedObject;
                    if (StringBuilderFromMap == responseStringBuilder) {
                        propagateXSSData(StringBuilderFromMap);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void propagateXSSData(StringBuilder stringBuilder) {
        try {
            // The invocation data carries the builder's current text, and the builder itself is
            // passed as the sink object.
            MethodInvocationData changeOrigin = TraceContextFactory.getFactory().getContext().threadMethodInvocationDataTracker.createMethodInvocationData(joinPoint, enclosingStaticPart, stringBuilder.toString(), null, null, true);
            new TaintSinkPropagation().propagateSink(stringBuilder, changeOrigin, false, false);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }


    private void propagateFirstRequest() {
        try {
            // Called only on the first request of a scan; both the invocation data and the sink
            // value are empty strings.
            MethodInvocationData changeOrigin = TraceContextFactory.getFactory().getContext().threadMethodInvocationDataTracker.createMethodInvocationData(joinPoint, enclosingStaticPart, "", null, null, true);
            new TaintSinkPropagation().propagateSink("", changeOrigin, false, false);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }


    /**
     * Runs only for POST, DELETE, PUT and PATCH, compared case-sensitively, so "post" is skipped.
     * Each matching parameter is reported on its own with text such as "csrf : _csrf : [abc]",
     * built with Arrays.toString over its values. A null requestInfo or method ends the check in
     * the catch block.
     */
    private void propagateCSRFToken() {
        try {
            if (requestInfo.getRequestMethod().equals("POST")
                    || requestInfo.getRequestMethod().equals("DELETE")
                    || requestInfo.getRequestMethod().equals("PUT")
                    || requestInfo.getRequestMethod().equals(PATCH)) {
                Map<String, String[]> parameterMap = TraceContextFactory.getFactory().getContext().getRequestParameterMap();
                if (parameterMap == null) {
                    // Falls back to the wrapper's parameters when the context has none cached, as
                    // getRequestInfo does.
                    parameterMap = reqWrapper.getParameterMap();
                }
                for (String key : parameterMap.keySet()) {
                    if (key.toLowerCase().contains(CSRF) || key.toLowerCase().contains(XSRF) || key.toLowerCase().contains(PASS) || key.toLowerCase().contains(PSW) ||
                            key.toLowerCase().contains(TOKEN) || key.toLowerCase().contains(CAPTCHA) || key.toLowerCase().contains(RAND)) {
                        String[] token = parameterMap.get(key);
                        String csrf = "csrf : " + key.toLowerCase() + " : " + Arrays.toString(token);
                        MethodInvocationData changeOrigin = TraceContextFactory.getFactory().getContext().threadMethodInvocationDataTracker.createMethodInvocationData(joinPoint, enclosingStaticPart, csrf, null, null, true);
                        new TaintSinkPropagation().propagateSink(changeOrigin, false, new String[]{csrf});
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    private void propogateVulnerabilitiesFromFirstResuest() {
        // firstRequest must be set before the three steps that read it. The scan is registered
        // last, so the test above sees the registry as it was before this response.
        TraceContextFactory.getFactory().getContext().firstRequest = isFirstRequest();
        propogateXssSinkForFirstRequest();
        propogateSessionTimeOut();
        propogateUserCredentials();
        addScanFirstResuest();
    }


    private void propogateXssSinkForFirstRequest() {
        if (TraceContextFactory.getFactory().getContext().firstRequest) {
            propagateFirstRequest();
        }
    }


    /**
     * A scan counts as first while the active-scans registry returns -1 as its project id;
     * addScanFirstResuest registers the scan id with the application id only after this test has
     * run.
     */
    private boolean isFirstRequest() {
        TraceContext traceContext = TraceContextFactory.getFactory().getContext();
        long scanId = traceContext.getScanId();
        long appIdFromMap = UserPrivilegeOfActiveScansByScanId.getInstance().getProjectIdByScanId(scanId);
        if (appIdFromMap == -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method adds the current scan id to the active scans map
     */
    private void addScanFirstResuest() {
        TraceContext traceContext = TraceContextFactory.getFactory().getContext();
        // Runs on every response, not only the first, so the scan is registered and sink events
        // are sent each time.
        long scanId = traceContext.getScanId();
        long appId = traceContext.getApplicationId();
        UserPrivilegeOfActiveScansByScanId.getInstance().addActiveScan(scanId, appId);
        sendBackendSinkEvents();
    }

    /**
     * This method send a sink event to backend
     */
    private void sendBackendSinkEvents() {
        // No event is sent while the context has no application name.
        String applicationName = TraceContextFactory.getFactory().getContext().getApplicationName();
        if (applicationName != null) {
            BackendServiceHandler.sendSinkEvents(applicationName);
        }
    }

    /**
     * This method propogate user credentials
     */
    private void propogateUserCredentials() {
        try {
            boolean isAdmin = UserPrivilegeOfActiveScansByScanId.getInstance().getIsAdmin();
            // Reported only on the first request and only when the registry flags the user as
            // admin; the message embeds the registry's user name.
            if (TraceContextFactory.getFactory().getContext().firstRequest && isAdmin) {
                String userName = UserPrivilegeOfActiveScansByScanId.getInstance().getUserName();
                MethodInvocationData changeOrigin = TraceContextFactory.getFactory().getContext().threadMethodInvocationDataTracker.createMethodInvocationData(joinPoint, enclosingStaticPart, null, null);
                new TaintSinkPropagation().propagateSink(changeOrigin, false, new String[]{"User name System.getProperty('user.name'):" + userName});
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * This method propogate session timeout information
     */
    private void propogateSessionTimeOut() {
        try {
            // The flag is set before the interval is read, so a failing getMaxInactiveInterval
            // call still leaves it set and the report is not retried.
            if (!TraceContextFactory.getFactory().getContext().alreadySentSessionVulnerabilities) {
                // getSession(false) is called reflectively on the underlying request, so checking
                // never creates a session; with no session nothing is reported and the flag stays
                // unset.
                Object httpSession = ReflectUtils.invokeMethod(reqWrapper.getUnderlyingRequest().getClass(), "getSession",
                        new Class[]{boolean.class}, reqWrapper.getUnderlyingRequest(), false);
                if (httpSession != null) {
                    TraceContextFactory.getFactory().getContext().alreadySentSessionVulnerabilities = true;
                    int maxInactiveInterval = (int) ReflectUtils.invokeMethod(httpSession.getClass(), "getMaxInactiveInterval", new Class[]{}, httpSession);
                    MethodInvocationData changeOrigin = TraceContextFactory.getFactory().getContext().threadMethodInvocationDataTracker.createMethodInvocationData(joinPoint, enclosingStaticPart, null, null);
                    new TaintSinkPropagation().propagateSink(changeOrigin, false, new String[]{"Session Inactive Interval is: " + maxInactiveInterval});
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Opening form tags with attributes. [^\/>] excludes '/', so only tags with no slash before
     * their closing '>' match; e.g. <form method="post" class="x"> matches.
     */
    private static String regexForm = "<form\\s+[^\\/>]+>";
    private static Pattern patternForm = Pattern.compile(regexForm);
    /**
     * Applied to the lowercased body, so method = 'POST' in the page also matches; the value must
     * be quoted.
     */
    private static String regexMethod = "method\\s*=\\s*[\"']post[\"']";
    private static Pattern patternMethod = Pattern.compile(regexMethod);
    /**
     * Matches only an empty action, action="" or action=''.
     */
    private static String regexAction = "action\\s*=\\s*[\"'][\"']";
    private static Pattern patternAction = Pattern.compile(regexAction);

    /**
     * Reports the first form that posts and either has an empty action or no "action" text at all.
     * The form tag is passed as the input parameter, and the whole original-case response body as
     * the sink value. Later forms are not examined.
     */
    private void propogateParameterPollution() {
        try {
            List<String> allForms = new ArrayList<>();
            Matcher matchForm = patternForm.matcher(requestInfo.getResponseBody().toLowerCase());
            while (matchForm.find()) {
                allForms.add(matchForm.group());
            }

            for (String form : allForms) {
                Matcher matchMethod = patternMethod.matcher(form);
                Matcher matchAction = patternAction.matcher(form);
                if (matchMethod.find() && (matchAction.find() || !form.contains("action"))) {
                    MethodInvocationData changeOrigin = TraceContextFactory.getFactory().getContext().threadMethodInvocationDataTracker.createMethodInvocationData(joinPoint, enclosingStaticPart, null, null);
                    List<Object> param = new ArrayList<>();
                    param.add(form);
                    changeOrigin.setInParamsValue(param);
                    new TaintSinkPropagation().propagateSink(changeOrigin, false, new String[]{requestInfo.getResponseBody()});
                    break;
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }
}
