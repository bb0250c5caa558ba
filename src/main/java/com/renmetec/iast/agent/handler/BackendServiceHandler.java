/*
 * Captures calls that reach a backend-service sink and turns them into taint sink reports for the
 * traced web application. handleBackendAdvice is the entry point: on a thread that already has a
 * method-invocation tracker the sink is propagated at once, otherwise a BackendServiceSinkEvent is
 * built and handleSinkEvent either sends it or parks it in savedEvents. sendSinkEvents drains an
 * application's parked events once its application id, scan id and project id are all known.
 * Events sent from a thread with no tracker get a short-lived trace context that
 * createContextAndSendEvent opens, reports through RequestHandler and resets in a finally block.
 */
package com.renmetec.iast.agent.handler;

import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.context.TraceContextKind;
import com.renmetec.iast.agent.dto.RequestEntryMetadata;
import com.renmetec.iast.agent.dto.RequestInfo;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.BackendServiceSinkEvent;
import com.renmetec.iast.agent.utils.ServerUtils;
import com.renmetec.iast.agent.utils.StackUtil;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.model.agent.UserPrivilegeOfActiveScansByScanId;
import com.renmetec.iast.common.utils.IpUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.reflect.SourceLocation;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BackendServiceHandler {

    /**
     * One counter is shared by all applications, so every parked event gets its own key;
     * incrementAndGet hands out 1, 2, 3 and so on and is never reset, so clearing a map does not
     * restart the numbering.
     */
    private static final AtomicInteger eventCount = new AtomicInteger(0);
    /**
     * Holds parked events per application name; sendSinkEvents empties an inner map but never
     * removes the application's entry from this outer map.
     */
    private static ConcurrentMap<String, ConcurrentMap<Integer, BackendServiceSinkEvent>> savedEvents = new ConcurrentHashMap<>();

    /**
     * Returns the live map itself, so callers read and can alter the same state that
     * handleSinkEvent and sendSinkEvents use.
     */
    public static ConcurrentMap<String, ConcurrentMap<Integer, BackendServiceSinkEvent>> getSavedEvents() {
        return savedEvents;
    }

    public static void handleBackendAdvice(String value, JoinPoint joinPoint,
                                           JoinPoint.StaticPart enclosingStaticPart, String returnObjectHash) {
        try {
            // Calls whose target object is of exactly this listener class are ignored before any
            // lookup is made.
            if (joinPoint.getThis() != null && "com.ibm.ws.kernel.launch.internal.ServerCommandListener"
                    .equals(joinPoint.getThis().getClass().getName())) {
                return;
            }
            // The application is found from the class that declares the enclosing code; a null
            // result means no web application is known for it, and the call is dropped without a
            // report.
            String applicationName = ServerUtils
                    .getCurrentWebAppName(enclosingStaticPart.getSignature().getDeclaringTypeName());
            if (applicationName != null) {
                TraceContextFactory factory = TraceContextFactory.getFactory();
                TraceContext context = factory.getContext();
                // No tracker means this thread is not inside a trace, so the event is kept with
                // taintRequired false and is sent or parked; with a tracker, the sink is recorded
                // in the running trace with the current stack and the last flag true.
                if(context.getThreadMethodInvocationDataTracker() == null){
                    BackendServiceSinkEvent backendServiceSinkEvent = new BackendServiceSinkEvent(joinPoint,
                            enclosingStaticPart, false, value, returnObjectHash);
                    handleSinkEvent(applicationName, backendServiceSinkEvent);
                } else {
                    MethodInvocationData changeOrigin = context.getThreadMethodInvocationDataTracker().createMethodInvocationData( joinPoint,  enclosingStaticPart,  null,
                            returnObjectHash, StackUtil.getStackTrace(enclosingStaticPart),  true);
                    new TaintSinkPropagation().propagateSink(changeOrigin, false, value);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Sends the event straight away only when the application id, the scan id and the scan's
     * project id are all other than -1; in every other case it falls through and parks the event.
     */
    private static void handleSinkEvent(String applicationName, BackendServiceSinkEvent backendServiceSinkEvent) {
        try {
            TraceContextFactory factory = TraceContextFactory.getFactory();
            long applicationId = factory.getApplicationIdByName(applicationName);
            long scanId = factory.getTracedApplicationScanId(applicationName);
            if (applicationId != -1 && scanId != -1) {
                Long projectId = UserPrivilegeOfActiveScansByScanId.getInstance().getProjectIdByScanId(scanId);
                if (projectId != -1) {
                    sendSinkEvent(applicationName, backendServiceSinkEvent);
                    return;
                }

            }
            ConcurrentMap<Integer, BackendServiceSinkEvent> appEvents = savedEvents.get(applicationName);
            // putIfAbsent followed by a fresh get means two threads racing on a new application
            // end up sharing one inner map instead of each writing into its own.
            if (appEvents == null) {
                savedEvents.putIfAbsent(applicationName, new ConcurrentHashMap<>());
                appEvents = savedEvents.get(applicationName);
            }
            appEvents.put(eventCount.incrementAndGet(), backendServiceSinkEvent);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Applies the same three -1 checks as handleSinkEvent, then sends each parked event of the
     * application and empties its map; while any id is still -1, nothing is sent and the events
     * stay parked. Events go out in the map's iteration order, which ConcurrentHashMap does not
     * tie to key order.
     */
    public static void sendSinkEvents(String applicationName) {
        try {
            TraceContextFactory factory = TraceContextFactory.getFactory();
            long applicationId = factory.getApplicationIdByName(applicationName);
            long scanId = factory.getTracedApplicationScanId(applicationName);
            if (applicationId != -1 && scanId != -1) {
                Long projectId = UserPrivilegeOfActiveScansByScanId.getInstance().getProjectIdByScanId(scanId);
                if (projectId != -1) {
                    ConcurrentMap<Integer, BackendServiceSinkEvent> appEvents = savedEvents.get(applicationName);
                    if (appEvents != null) {
                        for (BackendServiceSinkEvent backendServiceSinkEvent : appEvents.values()) {
                            sendSinkEvent(applicationName, backendServiceSinkEvent);
                        }
                        appEvents.clear();
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }

    }

    /**
     * The tracker check is made on the sending thread, which for parked events may differ from the
     * thread that captured them; no stack trace is passed here, and the last flag is false.
     */
    private static void sendSinkEvent(String applicationName, BackendServiceSinkEvent backendServiceSinkEvent) {
        try {
            if (TraceContextFactory.getFactory().getContext().getThreadMethodInvocationDataTracker() == null) {
                createContextAndSendEvent(applicationName, backendServiceSinkEvent);
            } else {
                TraceContextFactory factory = TraceContextFactory.getFactory();
                MethodInvocationData changeOrigin = factory.getContext().getThreadMethodInvocationDataTracker().createMethodInvocationData(backendServiceSinkEvent.getJoinPoint(),  backendServiceSinkEvent.getEnclosingStaticPart(),  null,
                        backendServiceSinkEvent.getReturnObjectHash(), null, false);
                new TaintSinkPropagation().propagateSink(changeOrigin, backendServiceSinkEvent.isTaintRequired(), backendServiceSinkEvent.getValue());
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    private static void createContextAndSendEvent(String applicationName,
                                                  BackendServiceSinkEvent backendServiceSinkEvent) {
        TraceContextFactory factory = TraceContextFactory.getFactory();
        try {
            // Opens an HTTP-kind trace context with an empty first argument so the event can be
            // reported like a request; the finally block resets it even when reporting fails.
            factory.startTraceContext("", applicationName, TraceContextKind.HTTP);
            SourceLocation sourceLocation = backendServiceSinkEvent.getEnclosingStaticPart().getSourceLocation();
            TraceContext context = factory.getContext();
            // The entry metadata is the enclosing code's declaring class name, source file, line
            // and method name.
            context.setRequestEntryMetadata(new RequestEntryMetadata(
                    backendServiceSinkEvent.getEnclosingStaticPart().getSignature().getDeclaringType()
                            .getName(),
                    sourceLocation.getFileName(), sourceLocation.getLine(),
                    backendServiceSinkEvent.getEnclosingStaticPart().getSignature().getName()));
            TaintSinkPropagation taintSinkPropagation = new TaintSinkPropagation();
            MethodInvocationData changeOrigin = context.getThreadMethodInvocationDataTracker().createMethodInvocationData( backendServiceSinkEvent.getJoinPoint(),  backendServiceSinkEvent.getEnclosingStaticPart(),  null,
                    backendServiceSinkEvent.getReturnObjectHash(), null, false);
            taintSinkPropagation.propagateSink(changeOrigin, backendServiceSinkEvent.isTaintRequired(), backendServiceSinkEvent.getValue());

            Map<String, String[]> params = new HashMap<>();
            params.put(backendServiceSinkEvent.getValue(), new String[]{backendServiceSinkEvent.getValue()});
            // The request info carries this host's IPv4 address, and the report goes out under a
            // fixed name with content type text/html and status 200.
            context.setRequestInfo(new RequestInfo(IpUtils.getIp4Address().getHostAddress()));
            RequestHandler.sendTaintInformation("BackendServiceSink", "text/html", 200);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            factory.resetContext();
        }
    }
}
