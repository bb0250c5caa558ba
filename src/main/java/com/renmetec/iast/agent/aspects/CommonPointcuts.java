/*
 * Declares a reusable AspectJ if() pointcut, so advice that uses it runs only while
 * TraceContextFactory.shouldTrace() returns true for the current call.
 */
package com.renmetec.iast.agent.aspects;

import com.renmetec.iast.agent.context.TraceContextFactory;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Pointcut;

/**
 *
 * Common pointcuts for all aspects
 */
@Aspect
public class CommonPointcuts {
    @Pointcut(value="if()")
    public static boolean shouldTrace(){
       return TraceContextFactory.shouldTrace();
    }

}
