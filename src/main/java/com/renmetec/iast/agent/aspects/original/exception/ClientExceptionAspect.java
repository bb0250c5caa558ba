/*
 * Logs at debug level the stack trace of exceptions seen by two advices. One fires when any method
 * execution ends by throwing, and the other fires after any call to a no-argument Throwable
 * constructor returns. Both fetch the current trace context and hand the throwable to one handler,
 * which keeps a set of already-logged keys in that context.
 */
package com.renmetec.iast.agent.aspects.original.exception;

import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.AfterThrowing;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 
 * After any exception is thrown or constructed, logs its stack trace once per
 * trace context.
 * 
 */
@Aspect
public class ClientExceptionAspect {
    private static Throwable cxAjc$initFailureCause;
    public static ClientExceptionAspect cxAjc$perSingletonInstance;

    static {
        try {
            cxAjc$postClinit();
        } catch (Throwable e) {
            cxAjc$initFailureCause = e;
        }
    }

    /**
     * An exception passing up through several methods triggers this advice at each frame; the
     * duplicate check in the handler keeps it to one log entry.
     */
    @AfterThrowing(pointcut = "execution(* *(..))", throwing = "throwable", argNames = "throwable")
    public void afterThrowingMethodExecution(Throwable throwable) {
        TraceContext context = TraceContextFactory.factory.getContext();
        HandleClientException(throwable, context);
    }


    @AfterReturning(pointcut = "call(java.lang.Throwable+.new())", returning = "throwable", argNames = "throwable")
    public void afterReturningThrowableNew(Throwable throwable) {
        TraceContext context = TraceContextFactory.factory.getContext();
        HandleClientException(throwable, context);
    }

    private void HandleClientException(Throwable throwable, TraceContext context) {
        try {
            // The key joins the message and Class.toString, for example "boomclass
            // java.lang.IllegalStateException", or "nullclass ..." when there is no message, so
            // equal-looking exceptions from different places count as one.
            String exceptionHash = throwable.getMessage() + throwable.getClass();

            if (context.clientExceptions.contains(exceptionHash)) {
                return; //skip this one. already saved as client exception
            }

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);

            // The key is stored only after the trace has printed, so if printing throws, the same
            // exception is tried again next time.
            context.clientExceptions.add(exceptionHash);
            LoggerWrapper.debug("ClientExceptionAspect after() throwing: " + sw.toString());
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    public static ClientExceptionAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_exception_ClientExceptionAspect",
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
        cxAjc$perSingletonInstance = new ClientExceptionAspect();
    }
}
