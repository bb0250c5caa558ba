/*
 * Forwards URL-decode and generic-propagator events to the string tracker or byte-array tracker of
 * the trace context captured at construction, logging and swallowing any exception. For generic
 * propagators it also resolves the reflective Method that was called, and the tracker receives it
 * together with the target and the arguments.
 */
package com.renmetec.iast.agent.propagation;

import com.renmetec.iast.agent.propagation.trackers.ThreadAbstractTracker;
import com.renmetec.iast.agent.propagation.trackers.ThreadStringTracker;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.Signature;
import com.cx.repack.aspectj.lang.reflect.MethodSignature;

import java.lang.reflect.Method;

public class CommonPropagatorsPropagation extends AbstractDataPropagation {

    public CommonPropagatorsPropagation(ThreadStringTracker tracker){
        super(tracker);
    }

    /**
     * Ignores the tracker passed to the constructor and always returns the string tracker of the
     * captured context.
     */
    @Override
    public ThreadStringTracker getTracker(){
        return this.getContext().getThreadStringTracker();
    }

    /**
     * The tracker receives the result plus both the encoded and the decoded forms of the original
     * string.
     */
    public void propagateUrlDecode(String result, String origStringUrlEnc,
                                          String origStringUrlDec, MethodInvocationData changeOrigin) {
        try {
            this.getTracker().propagateTaintedUrlDecode(result, origStringUrlEnc, origStringUrlDec, changeOrigin);
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
    }

    /**
     * Byte-array sources go to the context's byte-array tracker rather than to the string tracker.
     */
    public void propagateGenericPropagator(Object result, byte[] origStrBytes, Signature signature,
                                                  Object target, Object[] reflectionArgs, MethodInvocationData methodInvocationData) {
        try {
            ThreadAbstractTracker threadBytearrayTracker = this.getContext().getThreadByteArrayTracker();
            Method method = getGenericPropagatorMethod(signature, target);
            threadBytearrayTracker.propagateTaintedGenericPropagator(result, origStrBytes,
                    methodInvocationData, target, method,
                    reflectionArgs);
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
    }

    public void propagateGenericPropagator(Object result, String origString, Signature signature,
                                                  Object target, Object[] reflectionArgs, MethodInvocationData methodInvocationData) {

        try {
            ThreadAbstractTracker threadStringTracker = this.getTracker();
            Method method = getGenericPropagatorMethod(signature, target);
            threadStringTracker.propagateTaintedGenericPropagator(result, origString,
                    methodInvocationData, target, method,
                    reflectionArgs);
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
    }

    /**
     * Returns null when signature or target is null; a signature that is not a MethodSignature
     * makes the cast throw, and the calling method's catch logs that exception.
     */
    private Method getGenericPropagatorMethod(Signature signature,
                                              Object target) {
        Method method = null;
        if (signature != null && target != null) {
            method = ((MethodSignature) signature).getMethod();
            // Interface methods are resolved to the target's own declared implementation
            if (method.getDeclaringClass().isInterface()) {
                try {
                    // getDeclaredMethod looks only at the target's exact class, so an
                    // implementation inherited from a superclass is not found and null is used
                    // instead.
                    method = target.getClass().getDeclaredMethod(signature.getName(), method.getParameterTypes());

                } catch (Exception e) {
                    method = null;
                }
            }
        }
        return method;
    }
}
