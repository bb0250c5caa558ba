/*
 * After calls to URL decoding, and to methods whose names suggest encoding, escaping or decoding,
 * return, these advices carry taint from an input-derived argument to the returned value. They
 * treat the call as the point where the data changed. Every advice follows one shape: it leaves at
 * once when the agent config's returnImmediately flag is set, logs the join point and clears the
 * thread's shouldTrace flag. If the source is input-based, it records a MethodInvocationData as
 * the change origin and passes source, result and origin to the common propagator. The finally
 * block always sets shouldTrace back to true and records elapsed nanoseconds under a per-advice
 * statistic key, and caught exceptions are logged and not rethrown.
 */
package com.renmetec.iast.agent.aspects.original.propagators;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.FindFirstTaintedStringInObjectAction;
import com.renmetec.iast.agent.utils.ObjectScanner;
import com.renmetec.iast.agent.utils.PropagateTaintedObjectAction;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

@Aspect
public class CommonPropagatorsAspect {

    /**
     * Matches only the two-argument URLDecoder.decode(String, String), binding the encoded text,
     * the charset name and the decoded result; stringEncodeAdvice excludes this exact call from
     * its decode* branch, so the call is handled here and not also there.
     */
    @AfterReturning(
            pointcut = "(args(s, enc) && (call(public static java.lang.String java.net.URLDecoder.decode(java.lang.String, java.lang.String)))" +
                    "&& com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace() )" +
                    "",
            argNames = "s,enc,returnObject",
            returning = "returnObject"
    )
    public void urlDecodeAdvice(String s, String enc, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        // Taken before the config check so the statistic in finally also covers the early-return
        // path.
        long startTime = System.nanoTime();
        try {
            // Returning here still runs the finally block, so shouldTrace is set to true and a
            // timing is recorded even when the agent is told to do nothing.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            // Cleared before any tracking work and restored only in finally, so it stays false for
            // the rest of this advice, including the propagator calls.
            TraceContextFactory.container.get().shouldTrace = false;
            // Only the encoded argument is checked, and unlike stringEncodeAdvice there is no
            // separate null test before this call.
            if (StringUtils.isBasedOnInput(s)) {
                // The third argument is null and the decoded string is recorded as the result, so
                // the origin describes this decode call and what it produced.
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject);
                // This propagator also receives the charset name, unlike the generic propagator
                // used by the other advices.
                TrackerUtils.getCommonPropagator().propagateUrlDecode(s, enc, returnObject, changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            // Set to true whatever value the flag held when the advice was entered.
            TraceContextFactory.container.get().shouldTrace = true;
            // Each advice uses its own key, so timings for the different pointcuts are kept apart.
            TraceContextFactory.container.get().addAspectStatistic("CommonPropagators_decode_01", System.nanoTime() - startTime);
        }
    }

    // Conditioning is applied within body
    private static final boolean urlDecodeConditioning(String s, String enc) {
        // Returns the thread's current shouldTrace flag, the same flag the advice bodies clear and
        // restore.
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Matches public String-returning calls whose first parameter is a String and whose name
     * contains encode, Encode, escape, Decode, HTMLEnc or URLEnc, ends in Escape or StringEnc, or
     * starts with decode, other than the URLDecoder call taken by urlDecodeAdvice. For example, a
     * call to urlEncodeValue(String) matches through *Encode*, and decodeName(String, int) matches
     * through decode* with the extra int absorbed by the two dots.
     */
    @AfterReturning(
            pointcut = "(args(value, ..) && ((call(public java.lang.String *.*encode*(java.lang.String, ..)) || " +
                    "(call(public java.lang.String *.*Encode*(java.lang.String, ..)) || " +
                    "(call(public java.lang.String *.*escape*(java.lang.String, ..)) || " +
                    "(call(public java.lang.String *.*Escape(java.lang.String, ..)) || " +
                    "(call(public java.lang.String *.*Decode*(java.lang.String, ..)) || " +
                    "(call(public java.lang.String *.*HTMLEnc*(java.lang.String, ..)) || " +
                    "(call(public java.lang.String *.*StringEnc(java.lang.String, ..)) || " +
                    "(call(public java.lang.String *.*URLEnc*(java.lang.String, ..)) || " +
                    "        (call(public java.lang.String *.decode*(java.lang.String, ..)) &&" +
                    "         !call(public static java.lang.String java.net.URLDecoder.decode(java.lang.String, java.lang.String)))" +
                    "))))))))" +
                    "&& com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace() ))" +
                    "",
            argNames = "value,returnObject",
            returning = "returnObject"
    )
    public void stringEncodeAdvice(String value, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            // The null test comes first, so a call made with a null first argument records and
            // propagates nothing.
            if (value != null && StringUtils.isBasedOnInput(value)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject);
                // The signature, target and full argument array go along with the source and
                // result, so the propagator sees the whole call and not only the first argument.
                TrackerUtils.getCommonPropagator().propagateGenericPropagator(value, returnObject, thisJoinPoint.getSignature(), thisJoinPoint.getTarget(), thisJoinPoint.getArgs(), changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("CommonPropagators_decode_02_encode_01", System.nanoTime() - startTime);
        }
    }
    // Conditioning is applied within body
    private static final boolean stringEncodeConditioning(String value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Matches public calls taking exactly one byte[] and returning byte[] whose name contains
     * encode, Encode, escape, Escape, decode or Decode; args(value) with no dots rules out methods
     * with further parameters.
     */
    @AfterReturning(
            pointcut = "(args(value) && ((call(public byte[] *.*encode*(byte[])) || " +
                    "(call(public byte[] *.*Encode*(byte[])) || " +
                    "(call(public byte[] *.*escape*(byte[])) || " +
                    "(call(public byte[] *.*Escape*(byte[])) || " +
                    "(call(public byte[] *.*decode*(byte[])) ||" +
                    "call(public byte[] *.*Decode*(byte[]))" +
                    "))))))" +
                    "&& com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace() )" +
                    "",
            argNames = "value,returnObject",
            returning = "returnObject"
    )
    public void bytesEncodeAdvice(byte[] value, byte[] returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(value)) {
                // The result bytes are turned into a String with the platform default charset only
                // for the recorded origin; a null result would throw here and be caught and logged
                // below.
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, new String(returnObject));
                // The propagator receives the raw arrays, not their String forms.
                TrackerUtils.getCommonPropagator().propagateGenericPropagator(value, returnObject, thisJoinPoint.getSignature(), thisJoinPoint.getTarget(), thisJoinPoint.getArgs(), changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("CommonPropagators_decode_03_encode_02", System.nanoTime() - startTime);
        }
    }
    // Conditioning is applied within body
    private static final boolean bytesEncodeConditioning(byte[] value) {
        return TraceContextFactory.container.get().shouldTrace;
    }


    /**
     * Same name patterns as bytesEncodeAdvice, but for calls that take a single String argument
     * and return byte[].
     */
    @AfterReturning(
            pointcut = "(args(value) && ((call(public byte[] *.*encode*(java.lang.String)) || " +
                    "(call(public byte[] *.*Encode*(java.lang.String)) || " +
                    "(call(public byte[] *.*escape*(java.lang.String)) || " +
                    "(call(public byte[] *.*Escape*(java.lang.String)) || " +
                    "(call(public byte[] *.*decode*(java.lang.String)) ||" +
                    "call(public byte[] *.*Decode*(java.lang.String))" +
                    "))))))" +
                    "&& com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace() )" +
                    "",
            argNames = "value,returnObject",
            returning = "returnObject"
    )
    public void stringToBytesEncodeAdvice(String value, byte[] returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(value)) {
                // As in bytesEncodeAdvice, only the recorded result is converted to a String;
                // propagation uses the byte[] itself.
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, new String(returnObject));
                TrackerUtils.getCommonPropagator().propagateGenericPropagator(value, returnObject, thisJoinPoint.getSignature(), thisJoinPoint.getTarget(), thisJoinPoint.getArgs(), changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("CommonPropagators_decode_04_encode_03", System.nanoTime() - startTime);
        }
    }
    // Conditioning is applied within body
    private static final boolean stringToBytesEncodeConditioning(String value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Same name patterns again, for calls that take a single byte[] argument and return String.
     */
    @AfterReturning(
            pointcut = "(args(value) && ((call(public java.lang.String *.*encode*(byte[])) || " +
                    "(call(public java.lang.String *.*Encode*(byte[])) || " +
                    "(call(public java.lang.String *.*escape*(byte[])) || " +
                    "(call(public java.lang.String *.*Escape*(byte[])) || " +
                    "(call(public java.lang.String *.*decode*(byte[])) ||" +
                    "call(public java.lang.String *.*Decode*(byte[]))" +
                    "))))))" +
                    "&& com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace() )" +
                    "",
            argNames = "value,returnObject",
            returning = "returnObject"
    )
    public void bytesToStringEncodeAdvice(byte[] value, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(value)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject);
                TrackerUtils.getCommonPropagator().propagateGenericPropagator(value, returnObject, thisJoinPoint.getSignature(), thisJoinPoint.getTarget(), thisJoinPoint.getArgs(), changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("CommonPropagators_decode_05_encode_04", System.nanoTime() - startTime);
        }
    }
    // Conditioning is applied within body
    private static final boolean bytesToStringEncodeConditioning(byte[] value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Matches public String-returning calls whose name contains encode and whose one parameter is
     * declared as Object, except for calls made from code inside the io.vertx.core and
     * io.vertx.ext.web packages.
     */
    @AfterReturning(
            pointcut = "(args(value) && " +
                    "(call(public java.lang.String *.*encode*(Object)) &&" +
                    " (!within(io.vertx.core..*) &&" +
                    " (!within(io.vertx.ext.web..*) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))))" +
                    "" +
                    "",
            argNames = "value,returnObject",
            returning = "returnObject"
    )
    public void objectEncodeAdvice(Object value, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            // The argument may be any object, so it is walked recursively and the action picks out
            // the first input-based string found inside it; a null result means no such string was
            // found and nothing is recorded.
            FindFirstTaintedStringInObjectAction findFirstTaintedStringInObjectAction = new FindFirstTaintedStringInObjectAction();
            ObjectScanner objectScanner = new ObjectScanner(findFirstTaintedStringInObjectAction);
            String taintedInput = objectScanner.processStringsRecursively(value);
            if(taintedInput != null) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject);
                // The propagation source is that found string, not the object passed to the call.
                TrackerUtils.getCommonPropagator().propagateGenericPropagator(taintedInput, returnObject, thisJoinPoint.getSignature(), thisJoinPoint.getTarget(), thisJoinPoint.getArgs(), changeOrigin);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("CommonPropagators_encode_Object", System.nanoTime() - startTime);
        }
    }
    // Conditioning is applied within body
    private static final boolean objectEncodeConditioning(Object value) {
        return TraceContextFactory.container.get().shouldTrace;
    }


    /**
     * Matches public calls named decode* that take a String first argument and are declared to
     * return Object.
     */
    @AfterReturning(
           pointcut = "(args(value, ..) && " +
                   "(call(public Object *.*decode*(String, ..)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))",
              argNames = "value,returnObject",
              returning = "returnObject"
    )
    public void objectDecodeAdvice(String value, Object returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            // Here the direction is reversed: the String argument is the source and the decoded
            // object is walked, with the action built from the join point and the source handling
            // each string found inside the result.
            if (StringUtils.isBasedOnInput(value)) {
                PropagateTaintedObjectAction propagateTaintedObjectAction = new PropagateTaintedObjectAction(thisJoinPoint, thisEnclosingJoinPointStaticPart, value);
                ObjectScanner objectScanner = new ObjectScanner(propagateTaintedObjectAction);
                // The scanner's return value is not used; the work happens in the action as
                // strings are visited.
                objectScanner.processStringsRecursively(returnObject);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("CommonPropagators_decode_Object", System.nanoTime() - startTime);
        }
    }
    // Conditioning is applied within body
    private static final boolean objectDecodeConditioning(String value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

}
