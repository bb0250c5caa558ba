package com.renmetec.iast.agent.aspects.original.threads;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.InheritedTraceContext;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.context.TraceContextKind;
import com.renmetec.iast.agent.dto.RequestInfo;
import com.renmetec.iast.agent.handler.RequestHandler;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.CodeCoverage;
import com.renmetec.iast.agent.utils.WeakIdentityHashMap;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.enums.RequestType;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Set;

/**
 * This class is an Aspect that associates a parent thread that starts a child thread in a single context. In addition,
 * it also deals with lambdas and executors.
 */
@Aspect
public class ThreadContextAspect {

    // Number of tasks nested inside the outermost task that a child thread is currently running.
    private static final ThreadLocal<Integer> nestedTaskDepth = new ThreadLocal<>();

    /**
     * This method is for intercepting 'Thread started' for the case of a parent thread starting a child thread.
     *
     * @param thisJoinPoint join point for advice (well, Aspect)
     * @param thisEnclosingJoinPointStaticPart contains meta data on the code that calls 'thread.start'
     */
    @Before(value = " ( " +
                        "call(public synchronized void java.lang.Thread+.start())" +
                        " || " +
                        " " +
                        "( "+
                            // Thread Submissions
                            "call(* java.util.concurrent.Executor+.execute(Runnable))" +
                            " || " +
                            // ExecutorService submit can be Runnable or Callable
                            "call(* java.util.concurrent.ExecutorService+.submit(Runnable, ..))" +
                            " || " +
                            "call(* java.util.concurrent.ExecutorService+.submit(java.util.concurrent.Callable, ..))" +
                        "" +
                        " ) " +
                    " ) " +
                    // guard the advice so that it will be called only if in tracing mode
                    " && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()")
    public void beforeThreadStart(JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        // Exceptions are logged and never reach the application's start, execute or submit call.
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, null);

            // the class that calls 'thread.start' or submits the task
            String className = thisEnclosingJoinPointStaticPart.getSignature().getDeclaringTypeName();

            // filter out ignored packages
            if (!CodeCoverage.isValidPackage(className)) {
                // Calls from packages outside code coverage never record a parent.
                return;
            }

            // get the current thread, the parent thread
            long parentThreadId = Thread.currentThread().getId();

            // This is the current thread's context, which becomes the parent's context for the
            // thread or task being started.
            TraceContext context = TraceContextFactory.getFactory().container.get();

            // The child reads this same inherited context in setChildContext. That is why the
            // parent data is stored in a before-advice, ahead of the start or submit.
            final InheritedTraceContext inheritedTraceContext = TraceContextFactory.getFactory().inheritedTraceContext.get();
            // only if not in the context of a parent thread, set it
            if (inheritedTraceContext.threadParentId == -1) {

                // A value of -1 means no parent has been recorded. Once set, later starts from
                // this thread keep the first parent id and data, so a nested child still carries
                // the original request.
                inheritedTraceContext.threadParentId = parentThreadId;

                // set the parent's data
                inheritedTraceContext.internalThreadDataPrevParent = new TraceContextFactory.InternalThreadData(context.requestEntryMetadata,
                        context.propagatedObjects,
                        context.getRequestSinkData(), context.getApplicationName(), context.requestHashBasedOnClassAndMethod,
                        context.getInitialRequestURL(), context.getRequestURL(), context.getRequestProtocol());

            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * This method is for handling a Runnable or Callable that runs in a sub thread, so that the sub thread
     * is mapped to the context of its parent thread.
     *
     * @param thisJoinPoint join point for advice (well, Aspect)
     */
    @Before(value = "(execution(public void Runnable+.run()) " +
            "|| " +
            "execution(* java.util.concurrent.Callable+.call())" +
            ")" +
            " "
    )
    public void beforeRunnableOrCallable(JoinPoint thisJoinPoint) {
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);

            // There is no if() guard on this advice, so it runs whether or not the current context
            // traces. setChildContext does nothing when no parent was recorded.
            setChildContext();
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Set the context of the child thread with the relevant data that needs to be inherited from the parent thread.
     */
    private void setChildContext() {
        final InheritedTraceContext inheritedTraceContext = TraceContextFactory.getFactory().inheritedTraceContext.get();
        final long parentThreadId = inheritedTraceContext.threadParentId;

        // A thread without a recorded parent keeps its own context untouched, and so does a thread
        // already tracing: a lambda nested in the task (in the application or a library) must not
        // restart the context and drop the sinks found so far.
        if (parentThreadId != -1 && !TraceContextFactory.container.get().shouldTrace) {
            nestedTaskDepth.remove();
            TraceContextFactory factory = TraceContextFactory.getFactory();
            TraceContextFactory.InternalThreadData internalThreadDataPrevParent = inheritedTraceContext.internalThreadDataPrevParent;
            if (internalThreadDataPrevParent != null) {
                // start trace-context
                factory.startTraceContext(internalThreadDataPrevParent.requestURL, internalThreadDataPrevParent.appName, TraceContextKind.HTTP);
                // startTraceContext gives the thread a fresh inherited context; the child keeps the
                // record it runs under, which copyContextToParent reads at the task's end.
                TraceContextFactory.inheritedTraceContext.set(inheritedTraceContext);
                // startTraceContext replaces the container's context, so the child context is read
                // after it, not before.
                TraceContext childThreadContext = TraceContextFactory.container.get();

                // restore the request entry metadata of the parent thread
                childThreadContext.setRequestEntryMetadata(internalThreadDataPrevParent.parentRequestEntryMetadata);
                // restore the initial URL value
                childThreadContext.setInitialRequestURL(internalThreadDataPrevParent.initialRequestURL);
                // restore the URL value that was before the threading
                childThreadContext.setRequestURL(internalThreadDataPrevParent.requestURL);
                // copy the request hash of the parent thread
                childThreadContext.requestHashBasedOnClassAndMethod = internalThreadDataPrevParent.requestHashBasedOnClassAndMethod;
                // restore the protocol value
                childThreadContext.setRequestProtocol(internalThreadDataPrevParent.requestProtocol);
                // The child of a request with a URL (standalone ones have none) reports as HTTP, so
                // its findings carry the parent's URL and hash rather than stand-alone metadata.
                if (internalThreadDataPrevParent.requestURL != null) {
                    childThreadContext.setRequestInfo(new RequestInfo(RequestType.HTTP, null));
                }

                // make the map of the child thread such that it will have weak implementation
                childThreadContext.propagatedObjects = new WeakIdentityHashMap<>();

                // The child gets a fresh map, and the parent's entries are copied into it while
                // holding the parent map's lock.
                WeakIdentityHashMap weakIdentityHashMap;
                // access the parent thread's map, and synchronize on it
                // in order to prevent 'ConcurrentModificationException'
                synchronized (internalThreadDataPrevParent.parentMap) {
                    // extract a local reference to the child thread's map
                    weakIdentityHashMap = childThreadContext.propagatedObjects;
                    // copy the parent thread's map to the child thread's map
                    putAllFromMap(internalThreadDataPrevParent.parentMap,
                            weakIdentityHashMap);
                }
            }
        } else if (parentThreadId != -1 && parentThreadId != Thread.currentThread().getId()) {
            // a task nested in the child's running task; its end must not finish the outer task
            Integer depth = nestedTaskDepth.get();
            nestedTaskDepth.set(depth == null ? 1 : depth + 1);
        }
    }

    /**
     * Copy all of the entries of map 'from' into map 'to'.
     *
     * @param from the map from which the elements will be copied
     * @param to the map to which the elements will be copied
     */
    private void putAllFromMap(Map from, Map to) {
        // This iterates over 'from' without locking. Callers must hold the lock of whichever map
        // another thread may change.
        Set<Map.Entry<Object, Object>> entries = from.entrySet();
        for (Map.Entry<Object, Object> entry : entries) {
            // An existing key is overwritten, so the copied value wins.
            to.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * This method is for handling lambdas that run in a nested sub thread, so that the sub thread
     * is mapped to the context of its parent thread.
     *
     * @param thisJoinPoint join point for advice (well, Aspect)
     */
    @Before(value = "execution(void lambda$*(..))")
    public void beforeLambda(JoinPoint thisJoinPoint) {
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);

            // Lambdas are matched only by the synthetic name pattern lambda$* with a void return.
            // As with run and call, nothing happens without a recorded parent.
            setChildContext();
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Copy all of the objects of the sub thread into the parent thread's map.
     *
     * @param thisJoinPoint join point for advice (well, Aspect)
     */
    @After(value = "(execution(void lambda$*(..)) " +
            " && " +
            "com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()" +
            ")" +
            " "
    )
    public void afterLambda(JoinPoint thisJoinPoint) {
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);

            // This only runs while tracing, per the isTracing4 guard.
            copyContextToParent();
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Copy all of the objects of the sub thread into the parent thread's map.
     *
     * @param thisJoinPoint join point for advice (well, Aspect)
     */
    @After(value = "((" +
            "execution(public void Runnable+.run())" +
            " || execution(* java.util.concurrent.Callable+.call())" +
            ")" +
            // guard the advice so that it will be called only if in tracing mode
            " && " +
            "com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()" +
            ")" +
            " "
    )
    public void afterRunnableOrCallable(JoinPoint thisJoinPoint) {
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);

            copyContextToParent();
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Copy the objects of the sub thread into the parent thread's map.
     */
    private void copyContextToParent() {
        final InheritedTraceContext inheritedTraceContext = TraceContextFactory.getFactory().inheritedTraceContext.get();
        final long parentThreadId = inheritedTraceContext.threadParentId;
        TraceContextFactory.InternalThreadData parentData = inheritedTraceContext.internalThreadDataPrevParent;

        // Only threads with a recorded parent other than themselves copy back, send and reset. The
        // parent shares the record it made, and a Vert.x event loop hands tasks to itself.
        if (parentThreadId != -1 && parentThreadId != Thread.currentThread().getId()) {
            // The end of a nested task leaves the outer task's context in place.
            Integer depth = nestedTaskDepth.get();
            if (depth != null && depth > 0) {
                nestedTaskDepth.set(depth - 1);
                return;
            }
            // The finally resets this thread's context even if sending fails. The exception still
            // reaches the caller's catch, where it is logged.
            try {
                TraceContext childThreadContext = TraceContextFactory.getFactory().container.get();

                WeakIdentityHashMap weakIdentityHashMap;
                // A cleared weak reference means the parent request's data is gone, so nothing is
                // copied back. The taint data is still sent and the context is still reset.
                if (parentData != null) {
                    // if 'requestEntryMetadataWeakRef' no longer holds a value then there is no need to propagate
                    if (parentData.requestEntryMetadataWeakRef.get() != null) {
                        // extract the local reference to the map of the current thread
                        weakIdentityHashMap = childThreadContext.propagatedObjects;

                        // Copy the map objects of the child thread into the map of the parent thread
                        synchronized (parentData.parentMap) {
                            // The parent map is locked because the parent thread may still be
                            // using it. The child's own map is read without a lock.
                            putAllFromMap(weakIdentityHashMap, parentData.parentMap);
                        }
                    }
                }

                // This is sent with HTTP 200 whether or not anything was copied back.
                RequestHandler.sendTaintInformation("NewThreadSink", "", HttpURLConnection.HTTP_OK);
            }
            finally {
                // reset the trace context of this sub thread
                TraceContextFactory.getFactory().resetContext();
            }
        }
    }


    // guards used by the 'if()' pointcuts of the advices above
    public static final boolean isTracing1() {
        // These guards are static because the if() pointcuts call them by name. Renaming one
        // requires changing the matching pointcut string.
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean isTracing4() {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean isTracing5() {
        return TraceContextFactory.container.get().shouldTrace;
    }
}
