/*
 * Tracks how input-based (tainted) text flows through java.lang.StringBuffer by running AspectJ
 * advice after constructors, append, insert, replace, delete, reverse, substring, toString,
 * getChars, setCharAt, setLength and indexOf calls. Each advice method exits early when the agent
 * config sets returnImmediately, clears the thread's shouldTrace flag while it works, and in
 * finally sets the flag back and records elapsed nanoseconds under a fixed label. When the source
 * or target is input-based it builds a MethodInvocationData and passes it to a propagator from
 * TrackerUtils. Otherwise, for appends, it mirrors the change into the target's stored current
 * copy and grows the append-suffix length. The static initializer creates the singleton that
 * aspectOf returns, and the boolean if-methods read the same per-thread flag.
 */
package com.renmetec.iast.agent.aspects.original.string;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.runtime.internal.CFlowCounter;

import java.util.Map;

/**
 * A single instance of this aspect is kept in a static field; all per-call state lives in the
 * thread's trace context, not in instance fields.
 */
@Aspect
public class StringBufferAspect {
    /**
     * Holds whatever postClinit threw, so aspectOf can attach it as the cause when no instance
     * exists.
     */
    private static Throwable initFailureCause;
    /**
     * The singleton built by postClinit; it stays null if construction threw, and hasAspect and
     * aspectOf test exactly that.
     */
    public static StringBufferAspect cxAjc$perSingletonInstance;
    /**
     * CFlowCounter created in preClinit, before the singleton is built.
     */
    public static CFlowCounter cxAjc$cflowCounter$0;

    static {
        // preClinit runs outside the try, so a failure there aborts class initialization, while a
        // failure in postClinit is only stored.
        StringBufferAspect.preClinit();
        try {
            // If the constructor throws, the singleton stays null and later aspectOf calls fail
            // with the stored cause.
            StringBufferAspect.postClinit();
        } catch(Throwable e) {
            // The error is kept rather than rethrown, so the class still loads and the failure
            // surfaces lazily through aspectOf.
            initFailureCause = e;
        }
    }

    // Pointcut: propagate new SB from CharSequence
    @AfterReturning(pointcut = "(call(java.lang.StringBuffer.new(java.lang.CharSequence)) && (args(value) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))",
            returning = "returnObject", argNames = "value,returnObject")
    public void afterReturningNewCharSequence(CharSequence value, StringBuffer returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// The start time is taken before the returnImmediately check, so even an early return
    	// records a statistic in the finally block.
    	long startTime = System.nanoTime();
    	try {
            // With returnImmediately set, no propagation happens, but finally still sets
            // shouldTrace to true and adds the timing statistic.
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            // Receives the new buffer as the result to print; for constructors the returned object
            // is the freshly built StringBuffer.
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            // The flag is cleared before any StringBuffer method such as toString is called below,
            // and the if-condition methods return this flag, so those nested calls are not traced
            // while the flag is off.
            TraceContextFactory.container.get().shouldTrace = false;
            
            // Propagate from Object to SB
            if (StringUtils.isBasedOnInput(value)){
                // The change record takes the new buffer's text as its result snapshot, with null
                // in the third slot.
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                		.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                // Copies the argument's taint onto the new buffer; after new StringBuffer(cs) both
                // hold the same characters, so the full taint maps one-to-one.
                TrackerUtils.getStringBufferPropagator().propagateCopy(value, returnObject, changeOrigin);
            }
        }catch (Exception e) {
            // Any exception from propagation is logged and swallowed, so the caller's StringBuffer
            // use never fails because of tracking.
            LoggerWrapper.error(e);
        }finally {
            // Runs on every exit path, including the early return, so the thread's flag is always
            // left on after this advice.
            TraceContextFactory.container.get().shouldTrace = true;
            // Each advice method uses its own label, so time spent can be told apart per
            // intercepted operation.
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_CTR_01", (System.nanoTime() - startTime));
        }
    }
    
    // Pointcut: propagate new SB from String
    @AfterReturning(pointcut = "(call(java.lang.StringBuffer.new(java.lang.String)) && (args(value) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))",
            returning = "returnObject", argNames = "value,returnObject")
    public void afterReturningNewString(String value, StringBuffer returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// Same flow as the CharSequence constructor advice, for new StringBuffer(String), and
    	// timed under its own label.
    	long startTime = System.nanoTime();
    	try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            
            // Propagate from object to SB
            if (StringUtils.isBasedOnInput(value)){
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                		.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                // The whole String maps onto the new buffer, starting at index 0.
                TrackerUtils.getStringBufferPropagator().propagateCopy(value, returnObject, changeOrigin);
            }
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_CTR_02", (System.nanoTime() - startTime));
        }
    }
    
    // Pointcut: propagate from char to SB
    @AfterReturning(pointcut = "(call(public java.lang.StringBuffer java.lang.StringBuffer.append(char)) && (args(value) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject", argNames = "value,targetObject,returnObject")
    public void afterReturningAppendChar(char value, StringBuffer targetObject, StringBuffer returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// Handles append(char). A single char carries no identity of its own, so the caller
    	// signature decides whether it counts as input.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            // The signature of the method that contains the append call is passed both to the
            // input check and to the propagator.
            String callerSignature = thisEnclosingJoinPointStaticPart.getSignature().toString();
            // Propagating the  char append
            if (StringUtils.isBasedOnCharInput(value, callerSignature)){
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                						.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                // The new character is at the end of returnObject; the propagator takes the char
                // and the caller signature to extend the taint there.
                TrackerUtils.getStringBufferPropagator().propagateCharAppend(returnObject, value, changeOrigin, callerSignature);
            }
            // Clean propagation info on legal ignore
            else {
                // Not input-based: if the target is already tracked, its propagation info must
                // follow the append so that later offsets still line up.
                PropagationInfo pInfo = TraceContextFactory.container.get().propagatedObjects.get(targetObject);
                if(pInfo!= null){
                    // One char was appended, so the untainted suffix after the tracked region
                    // grows by exactly one.
                    pInfo.taintInfo.taintHistoryAppendSuffixLength++;
                    ((StringBuffer)pInfo.getCurrentCopy()).append(value);
                }
            }
        }catch (Exception e) {
            // A failure in either branch is only logged; a partly applied update to pInfo is not
            // rolled back.
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_append_01", (System.nanoTime() - startTime));
        }
    }
    
    // Pointcut: propagate from String to SB
    @AfterReturning(pointcut = "(args(value) && (target(targetObject) && (call(public java.lang.StringBuffer java.lang.StringBuffer.append(java.lang.String)) && (!cflowbelow(execution(* org.springframework.beans.factory..*())) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))))",
            returning = "returnObject", argNames = "value,targetObject,returnObject")
    public void afterReturningAppendString(String value, StringBuffer targetObject, StringBuffer returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// Handles append(String), except when called beneath execution of any method in Spring's
    	// beans.factory packages, which the pointcut excludes.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            // Propagating string append with non empty string
            if((value == null && targetObject.length() > 0) || value.length() > 0){
                // propagatedObjects maps tracked objects to their PropagationInfo; here it is used
                // both as a taint test on the value and as a lookup for the target.
                Map propagatedObjects = TraceContextFactory.container.get().propagatedObjects;
                // Propagate if holds propagation data
                if(value != null && propagatedObjects.containsKey(value)){
                    MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
							.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null,returnObject.toString());
                    // returnObject is the same buffer as targetObject, because append returns
                    // this. The appended String's taint is placed at the end.
                    TrackerUtils.getStringBufferPropagator().propagateAppend(returnObject, String.valueOf(value), changeOrigin);
                }
                // Clean propagation info on legal ignore
                else{
                    // Updates the copy only when the buffer already held text before this append.
                    // Example: "ab" + "cd" gives length 4 > 2, so it updates; "" + "cd" gives 2 >
                    // 2, false, so a freshly started buffer is skipped.
                    if(value == null || targetObject.length() > value.length()){
                        PropagationInfo pInfo = (PropagationInfo)propagatedObjects.get(targetObject);
                        if(pInfo != null){
                        	// StringBuffer.append(null) writes the four characters "null", hence
                        	// the 4. Otherwise the suffix grows by the appended length, e.g. 2 for
                        	// "cd".
                        	pInfo.taintInfo.taintHistoryAppendSuffixLength += value != null? value.toString().length() : 4;
                            ((StringBuffer)pInfo.getCurrentCopy()).append(value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_append_02", (System.nanoTime() - startTime));
        }
    }
    
    // Pointcut: propagate from StringBuffer or CharSequence to SB
    @AfterReturning(pointcut = "(args(value) && (target(targetObject) && ((call(public java.lang.StringBuffer java.lang.StringBuffer.append(java.lang.StringBuffer)) || call(public java.lang.StringBuffer java.lang.StringBuffer.append(java.lang.CharSequence))) && (!cflowbelow(execution(* org.springframework.beans.factory..*())) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))))",
            returning = "returnObject", argNames = "value,targetObject,returnObject")
    public void afterReturningAppendCharSequence(CharSequence value, StringBuffer targetObject, StringBuffer returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// Covers append(StringBuffer) and append(CharSequence), with the same Spring beans.factory
    	// exclusion and the same non-empty test as the String variant.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            // Propagating string append with non empty value
            if((value == null && targetObject.length() > 0) || value.length() > 0){
                Map propagatedObjects = TraceContextFactory.container.get().propagatedObjects;
                // Propagate if holds propagation data
                if(value != null && propagatedObjects.containsKey(value)){
                    MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
							.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                    if(value instanceof StringBuffer){
                        // For sb.append(sb), the buffer has already doubled by the time this runs,
                        // so half its length is the appended part. Example: "ab" becomes "abab",
                        // 4/2 = 2.
                        int originalValueLength = (value == targetObject) ? value.length()/2 :  value.length();
                        // Appends taint for value[0, originalValueLength) onto the target, so a
                        // self-append does not treat the doubled text as the source.
                        TrackerUtils.getStringBufferPropagator().propagateAppend(targetObject, (StringBuffer)value, 0, originalValueLength, changeOrigin);
                    }
                    else if(value instanceof StringBuilder){
                        TrackerUtils.getStringBufferPropagator().propagateAppend(targetObject, (StringBuilder)value, changeOrigin);
                    }
                    else if(value instanceof String){
                        TrackerUtils.getStringBufferPropagator().propagateAppend(targetObject, (String)value, changeOrigin);
                    }
                }
                // Clean propagation info on legal ignore
                else{
                    // Same untracked-value path as the String append: the copy is updated only
                    // when the buffer held text before the append, and a null value counts as four
                    // characters.
                    if(value == null || targetObject.length() > value.length()){
                        PropagationInfo pInfo = (PropagationInfo)propagatedObjects.get(targetObject);
                        if(pInfo != null){
                        	pInfo.taintInfo.taintHistoryAppendSuffixLength += value != null? value.toString().length() : 4;
                            ((StringBuffer)pInfo.getCurrentCopy()).append(value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_append_03", (System.nanoTime() - startTime));
        }
    }
    
    // Pointcut: propagate from primitive to SB
    @AfterReturning(pointcut = "(args(value) && (target(targetObject) && ((call(public java.lang.StringBuffer java.lang.StringBuffer.append(boolean)) || (call(public java.lang.StringBuffer java.lang.StringBuffer.append(double)) || (call(public java.lang.StringBuffer java.lang.StringBuffer.append(float)) || (call(public java.lang.StringBuffer java.lang.StringBuffer.append(int)) || call(public java.lang.StringBuffer java.lang.StringBuffer.append(long)))))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject", argNames = "value,targetObject,returnObject")
    public void afterReturningAppendPrimitive(Object value, StringBuffer targetObject, StringBuffer returnObject, JoinPoint thisJoinPoint) {
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            // Looked up directly by the target buffer; a buffer with no entry is left alone.
            PropagationInfo pInfo = TraceContextFactory.container.get().propagatedObjects.get(targetObject);
            if(pInfo!= null){
            	// The value arrives boxed, so it is never null here. The suffix grows by its
            	// printed length, e.g. 123 gives 3, true gives 4 and 1.5 gives 3.
            	pInfo.taintInfo.taintHistoryAppendSuffixLength += value != null? String.valueOf(value).length() : 4;
                ((StringBuffer)pInfo.getCurrentCopy()).append(value);
            }
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_append_04", (System.nanoTime() - startTime));
        }
    }
    
    // Pointcut: propagate from Basic to SB
    @AfterReturning(pointcut = "(args(value) && (target(targetObject) && ((call(public java.lang.StringBuffer java.lang.StringBuffer.append(java.lang.Object)) || call(public java.lang.StringBuffer java.lang.StringBuffer.append(char[]))) && (!cflowbelow(execution(* org.springframework.beans.factory..*())) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))))",
            returning = "returnObject", argNames = "value,targetObject,returnObject")
    public void afterReturningAppendObject(Object value, StringBuffer targetObject, StringBuffer returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// Handles append(Object) and append(char[]), except beneath Spring beans.factory
    	// execution, and tests both the raw value and its string form for input.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            
            // A char[] needs its own isBasedOnInput overload and its own propagateAppend overload
            // further down.
            boolean isCharArray = value != null && value instanceof char[];
            // Non-null is all that is required here; it guards both value.toString() calls.
            boolean isObject = value != null;
            
            // The char[] overload is used for arrays, the Object overload for other non-null
            // values, and null is never input.
            boolean isBasedOnInput = isCharArray ?
                    StringUtils.isBasedOnInput((char[])value) :
                    isObject && StringUtils.isBasedOnInput(value);
            // Also check value.toString() for propagation
            if(isBasedOnInput || (isObject && StringUtils.isBasedOnInput(value.toString()))){
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                						.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                if(isCharArray) {
                    // StringBuffer.append(char[]) writes the array's characters, so taint is
                    // mapped from the array itself.
                    TrackerUtils.getStringBufferPropagator().propagateAppend(returnObject, (char[]) value, changeOrigin);
                }
                else {
                    // Any other object is appended as its String.valueOf form, matching what
                    // StringBuffer.append(Object) writes.
                    TrackerUtils.getStringBufferPropagator().propagateAppend(returnObject, String.valueOf(value), changeOrigin);
                }
            }
            // Clean propagation info on legal ignore
            else{
                PropagationInfo pInfo = TraceContextFactory.container.get().propagatedObjects.get(targetObject);
                if(pInfo!= null){
                    // The suffix length must match what append wrote: the array length for char[],
                    // toString length for other objects, 4 for null.
                    int len = 0;
                    if(value != null && value instanceof char[])
                        len = ((char[])value).length;
                    else
                        len = value != null? value.toString().length() : 4;
                    pInfo.taintInfo.taintHistoryAppendSuffixLength += len;
                    ((StringBuffer)pInfo.getCurrentCopy()).append(value);
                }
            }
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_append_05", (System.nanoTime() - startTime));
        }
    }
    
    // Pointcut: propagate from CharSequence range to SB
    @AfterReturning(pointcut = "(args(value, start, end) && (target(targetObject) && (call(public java.lang.StringBuffer java.lang.StringBuffer.append(java.lang.CharSequence, int, int)) && (!cflowbelow(execution(* org.springframework.beans.factory..*())) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))))",
            returning = "returnObject", argNames = "value,start,end,targetObject,returnObject")
    public void afterReturningAppendCharSequenceRange(CharSequence value, int start, int end, StringBuffer targetObject, StringBuffer returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// Handles append(CharSequence, start, end), except beneath Spring beans.factory execution;
    	// only characters start..end-1 of the value were appended.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            Map propagatedObjects = TraceContextFactory.container.get().propagatedObjects;
            // Propagate if holds propagation data
            if(propagatedObjects.containsKey(value)){
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                							.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                // Passes the range so that only value[start, end) taint lands at the buffer's end.
                TrackerUtils.getStringBufferPropagator().propagateAppend(targetObject, value, start, end, changeOrigin);
            }
            // Clean propagation info on legal ignore
            else{
                PropagationInfo pInfo = (PropagationInfo)propagatedObjects.get(targetObject);
                if(pInfo!= null){
                	// The appended length is end - start, e.g. start 2 and end 5 add 3.
                	pInfo.taintInfo.taintHistoryAppendSuffixLength += end - start;
                    ((StringBuffer)pInfo.getCurrentCopy()).append(value,start,end);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_append_06",(System.nanoTime()-startTime));
        }
    }
    
    // Pointcut: propagate from char[] to SB
    @AfterReturning(pointcut = "(args(value, offset, len) && (target(targetObject) && (call(public java.lang.StringBuffer java.lang.StringBuffer.append(char[], int, int)) && (!cflowbelow(execution(* org.springframework.beans.factory..*())) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))))",
            returning = "returnObject", argNames = "value,offset,len,targetObject,returnObject")
    public void afterReturningAppendCharArrayRange(char[] value, int offset, int len, StringBuffer targetObject, StringBuffer returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// Handles append(char[], offset, len), except beneath Spring beans.factory execution; note
    	// the len argument is a count, not an end index.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            Map propagatedObjects = TraceContextFactory.container.get().propagatedObjects;
            // Propagate if holds propagation data
            if(propagatedObjects.containsKey(value)){
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
											.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                // The count is turned into an end index for the propagator: offset 1 and len 3
                // give range 1..4.
                TrackerUtils.getStringBufferPropagator().propagateAppend(targetObject, value, offset, offset+len, changeOrigin);
            }
            // Clean propagation info on legal ignore
            else{
                PropagationInfo pInfo = (PropagationInfo)propagatedObjects.get(targetObject);
                if(pInfo!= null){
                	// A null array adds nothing to the suffix; otherwise len characters were
                	// written.
                	pInfo.taintInfo.taintHistoryAppendSuffixLength += value != null? len : 0;
                    ((StringBuffer)pInfo.getCurrentCopy()).append(value,offset,len);
                }
            }
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_append_07",(System.nanoTime()-startTime));
        }
    }
    
    // Pointcut: propagate reverse on SB
    @AfterReturning(pointcut = "(call(public java.lang.StringBuffer java.lang.StringBuffer.reverse()) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))",
            returning = "returnObject", argNames = "targetObject,returnObject")
    public void afterReturningReverse(StringBuffer targetObject, StringBuffer returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// reverse changes character order only, so an untracked buffer needs no update at all.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            // Propagate if baseOnInput
            if (StringUtils.isBasedOnInput(targetObject)){
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
						.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                // The propagator remaps the buffer's own taint positions to their mirrored
                // indices.
                TrackerUtils.getStringBufferPropagator().propagateReverse(returnObject, changeOrigin);
            }
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_reverse_01",(System.nanoTime()-startTime));
        }
    }
    
    // Pointcut: propagate from CharSequence to SB on insert
    @AfterReturning(pointcut = "(args(offset, value) && (target(targetObject) && (call(public java.lang.StringBuffer java.lang.StringBuffer.insert(int, java.lang.CharSequence)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject", argNames = "offset,value,targetObject,returnObject")
    public void afterReturningInsertCharSequence(int offset, CharSequence value, StringBuffer targetObject, StringBuffer returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// Handles insert(int, CharSequence); taint on either the inserted value or the existing
    	// buffer triggers propagation, since insertion shifts existing taint too.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            // Propagate if basedOnInput or in propagatedObj
            if (StringUtils.isBasedOnInput(value) || StringUtils.isBasedOnInput(targetObject)){
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
										.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null,returnObject.toString());
                // Handle StringBuffer / CharSequence
                if(value instanceof StringBuffer){
                    // sb.insert(i, sb) doubles the buffer before this advice runs, so half its
                    // length is the inserted part, as in the self-append case.
                    int originalValueLength = (value == targetObject) ? value.length()/2 :  value.length();
                    // A replace whose start and end are both offset removes nothing and inserts
                    // the value there. Example: "abcd" with offset 2 and "X" gives "abXcd".
                    TrackerUtils.getStringBufferPropagator().propagateReplace(returnObject, offset, offset, (StringBuffer)value, 0, originalValueLength, changeOrigin);
                }
                else {
                    // Any non-StringBuffer CharSequence, including a String or StringBuilder, uses
                    // the general replace overload with its full length.
                    TrackerUtils.getStringBufferPropagator().propagateReplace(returnObject, offset, offset, value, changeOrigin);
                }
            }
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_insert_01",(System.nanoTime()-startTime));
        }
    }
    
    // Pointcut: propagate from basic to SB on insert
    @AfterReturning(pointcut = "(args(offset, value) && (target(targetObject) && ((call(public java.lang.StringBuffer java.lang.StringBuffer.insert(int, java.lang.Object)) || (call(public java.lang.StringBuffer java.lang.StringBuffer.insert(int, char[])) || (call(public java.lang.StringBuffer java.lang.StringBuffer.insert(int, boolean)) || (call(public java.lang.StringBuffer java.lang.StringBuffer.insert(int, char)) || (call(public java.lang.StringBuffer java.lang.StringBuffer.insert(int, java.lang.String)) || (call(public java.lang.StringBuffer java.lang.StringBuffer.insert(int, double)) || (call(public java.lang.StringBuffer java.lang.StringBuffer.insert(int, float)) || (call(public java.lang.StringBuffer java.lang.StringBuffer.insert(int, int)) || call(public java.lang.StringBuffer java.lang.StringBuffer.insert(int, long)))))))))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject", argNames = "offset,value,targetObject,returnObject")
    public void afterReturningInsertObjectOrPrimitive(int offset, Object value, StringBuffer targetObject, StringBuffer returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// Handles insert of an Object, char[], String and every primitive overload at an index;
    	// primitives arrive boxed in value.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            // A char[] is propagated from the array, not from its toString form.
            boolean isCharArray = value != null && value instanceof char[];
            // A boxed value's class is a wrapper type, never a primitive type, so this is true for
            // every non-null value.
            boolean isObject = value != null && !value.getClass().isPrimitive();

            // The buffer is checked first; if it is already input-based, the value check is
            // skipped since propagation will run anyway.
            boolean targetObjectBasedOnInput = StringUtils.isBasedOnInput(targetObject);
            boolean valueBasedOnInput = false;
            if(!targetObjectBasedOnInput){
                // insert(int, char) arrives as a Character and is judged like append(char), by
                // value plus the calling method's signature.
                if(value.getClass().equals(Character.class)){
                    valueBasedOnInput = StringUtils.isBasedOnCharInput((Character)value, thisEnclosingJoinPointStaticPart.getSignature().toString());
                }
                else{
                    boolean isBasedOnInput = isCharArray ?
                            StringUtils.isBasedOnInput((char[])value) :
                            isObject && StringUtils.isBasedOnInput(value);

                    // As in append(Object), the value's string form gives a second chance to count
                    // as input.
                    valueBasedOnInput = isBasedOnInput || (isObject && StringUtils.isBasedOnInput(value.toString()));

                }
            }
            // Either side being input-based is enough, because insertion shifts the existing taint
            // even when the new text is clean.
            if (targetObjectBasedOnInput || valueBasedOnInput){
                    MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                            .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                if(isCharArray) {
                    // A zero-width replace at offset inserts the array's characters there.
                    TrackerUtils.getStringBufferPropagator().propagateReplace(returnObject, offset, offset, (char[])value, changeOrigin);
                }
                else {
                    if(value.getClass().equals(Character.class)){
                        String callerSignature = thisEnclosingJoinPointStaticPart.getSignature().toString();
                        // The char is inserted with the caller signature, matching how its input
                        // check was made.
                        TrackerUtils.getStringBufferPropagator().propagateCharReplace(returnObject, offset, offset, (Character)value, changeOrigin, callerSignature);
                    }
                    else{
                        // Strings, numbers, booleans and other objects are inserted as their
                        // String.valueOf text, which is what StringBuffer.insert writes.
                        TrackerUtils.getStringBufferPropagator().propagateReplace(returnObject, offset, offset, String.valueOf(value), changeOrigin);
                    }
                }
            }
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_insert_02",(System.nanoTime()-startTime));
        }
    }
    
    // Pointcut: propagate from CharSequence range to SB on insert
    @AfterReturning(pointcut = "(args(offset, s, start, end) && (target(targetObject) && (call(public java.lang.StringBuffer java.lang.StringBuffer.insert(int, java.lang.CharSequence, int, int)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject", argNames = "offset,s,start,end,targetObject,returnObject")
    public void afterReturningInsertCharSequenceRange(int offset, CharSequence s, int start, int end, StringBuffer targetObject, StringBuffer returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// Handles insert(int, CharSequence, start, end): s[start, end) is placed at offset.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            // isBasedOnInput is used for the CharSequence here, not a propagatedObjects lookup.
            if (StringUtils.isBasedOnInput(s) || StringUtils.isBasedOnInput(targetObject)){
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
											.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                // Zero-width replace at offset with the sub-range start..end of s.
                TrackerUtils.getStringBufferPropagator().propagateReplace(returnObject, offset, offset, s, start, end, changeOrigin);
            }
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_insert_03",(System.nanoTime()-startTime));
        }
    }
    
    // Pointcut: propagate from char[] range to StringBuffer on insert
    @AfterReturning(pointcut = "(args(index, str, offset, len) && (target(targetObject) && (call(public java.lang.StringBuffer java.lang.StringBuffer.insert(int, char[], int, int)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject", argNames = "index,str,offset,len,targetObject,returnObject")
    public void afterReturningInsertCharArrayRange(int index, char[] str, int offset, int len, StringBuffer targetObject, StringBuffer returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// Handles insert(index, char[], offset, len), where len is a count that must be turned
    	// into an end index.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(str) || StringUtils.isBasedOnInput(targetObject)){
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
											.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                // Inserts str[offset, offset+len) at index; for example offset 2 and len 3 give
                // source range 2..5.
                TrackerUtils.getStringBufferPropagator().propagateReplace(returnObject, index, index, str, offset, offset+len, changeOrigin);
            }
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_insert_04",(System.nanoTime()-startTime));
        }
    }
    
    // Pointcut: propagate on replace execution
    @AfterReturning(pointcut = "(call(public java.lang.StringBuffer java.lang.StringBuffer.replace(int, int, java.lang.String)) && (args(start, end, str) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject", argNames = "start,end,str,targetObject,returnObject")
    public void afterReturningReplace(int start, int end, String str, StringBuffer targetObject, StringBuffer returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// Handles replace(start, end, String); a change on either the buffer or the new text is
    	// tracked.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(str) || StringUtils.isBasedOnInput(targetObject)){
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
											.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                // The propagator gets the raw start and end from the call, and returnObject is the
                // target buffer itself.
                TrackerUtils.getStringBufferPropagator().propagateReplace(returnObject, start, end, str, changeOrigin);
            }
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_replace_01",(System.nanoTime()-startTime));
        }
    }
    
    // Pointcut: propagate on substring function
    @AfterReturning(pointcut = "(call(public java.lang.String java.lang.StringBuffer.substring(int)) && (args(start) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject", argNames = "start,targetObject,returnObject")
    public void afterReturningSubstringBegin(int start, StringBuffer targetObject, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// Handles substring(start); the result is a new String, so the String propagator is used
    	// rather than the buffer one.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(targetObject)){
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
											.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                // The end is the buffer's current length: substring(2) on "abcdef" copies taint
                // for 2..6 to "cdef".
                TrackerUtils.getStringPropagator().propagateCopy(targetObject, start, targetObject.length(), returnObject, changeOrigin);
            }
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_substring_01",(System.nanoTime()-startTime));
        }
    }
    
    // Pointcut: propagate on substring function with range
    @AfterReturning(pointcut = "(call(public java.lang.String java.lang.StringBuffer.substring(int, int)) && (args(start, end) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject", argNames = "start,end,targetObject,returnObject")
    public void afterReturningSubstringRange(int start, int end, StringBuffer targetObject, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// Same as substring(start), with an explicit end index taken from the call.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(targetObject)){
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
											.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                // Copies taint for targetObject[start, end) onto the returned String.
                TrackerUtils.getStringPropagator().propagateCopy(targetObject, start, end, returnObject, changeOrigin);
            }
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_substring_02",(System.nanoTime()-startTime));
        }
    }
    
    // Pointcut: propagate on toString
    @AfterReturning(pointcut = "(call(public java.lang.String java.lang.StringBuffer.toString()) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))",
            returning = "returnObject", argNames = "targetObject,returnObject")
    public void afterReturningToString(StringBuffer targetObject, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// toString produces a String holding the buffer's full text, so the whole taint is copied.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(targetObject)){
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
											.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject);
                TrackerUtils.getStringPropagator().propagateCopy(targetObject, returnObject, changeOrigin);
            }
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_toString_01",(System.nanoTime()-startTime));
        }
    }
    
    // Pointcut: propagate on delete
    @AfterReturning(pointcut = "(call(public java.lang.StringBuffer java.lang.StringBuffer.delete(int, int)) && (args(start, end) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject", argNames = "start,end,targetObject,returnObject")
    public void afterReturningDelete(int start, int end, StringBuffer targetObject, StringBuffer returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// Handles delete(start, end), expressed as replacing that range with an empty string.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(targetObject)){
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
											.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                // Example: delete(1, 3) on "abcde" gives "ade"; taint after index 3 shifts left by
                // 2.
                TrackerUtils.getStringBufferPropagator().propagateReplace(returnObject, start, end, "", changeOrigin);
            }
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_delete_01",(System.nanoTime()-startTime));
        }
    }
    
    // Pointcut: propagate on deleteCharAt
    @AfterReturning(pointcut = "(call(public java.lang.StringBuffer java.lang.StringBuffer.deleteCharAt(int)) && (args(start) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject", argNames = "start,targetObject,returnObject")
    public void afterReturningDeleteCharAt(int start, StringBuffer targetObject, StringBuffer returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// deleteCharAt removes one character, so it is treated as delete(start, start + 1).
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(targetObject)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
											.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject.toString());
                // Example: deleteCharAt(2) on "abcd" is replace 2..3 with "", giving "abd".
                TrackerUtils.getStringBufferPropagator().propagateReplace(returnObject, start, start + 1, "", changeOrigin);
            }
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_deleteCharAt_01",(System.nanoTime()-startTime));
        }
    }
    
    // Pointcut: propagate on appendCodePoint
    @AfterReturning(pointcut = "(call(public java.lang.StringBuffer java.lang.StringBuffer.appendCodePoint(int)) && (args(code) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            returning = "returnObject", argNames = "code,targetObject,returnObject")
    public void afterReturningAppendCodePoint(int code, StringBuffer targetObject, StringBuffer returnObject, JoinPoint thisJoinPoint) {
    	// appendCodePoint is never treated as input; only an existing entry for the buffer is kept
    	// in step.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            PropagationInfo pInfo = TraceContextFactory.container.get().propagatedObjects.get(targetObject);
            if(pInfo != null){
            	// The suffix grows by one per call, and the copy gets the same code point through
            	// appendCodePoint.
            	pInfo.taintInfo.taintHistoryAppendSuffixLength++;
                ((StringBuffer)pInfo.getCurrentCopy()).appendCodePoint(code);
            }
        }
        catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_appendCodePoint_01",(System.nanoTime()-startTime));
        }
    }
    
    // Pointcut: propagate on getChars (shifts taint to the destination char array)
    @After(value = "(call(public void java.lang.StringBuffer.getChars(int, int, char[], int)) && (args(srcBegin, srcEnd, dst, dstBegin) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            argNames = "srcBegin,srcEnd,dst,dstBegin,targetObject")
    public void afterGetChars(int srcBegin, int srcEnd, char[] dst, int dstBegin, StringBuffer targetObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// @After runs whether getChars returned or threw; it returns void, so there is no result
    	// object.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            // No return value exists for getChars, so null is printed as the result.
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            // The buffer being input-based, or the destination array already being tracked, brings
            // in the array.
            if((StringUtils.isBasedOnInput(targetObject) || StringUtils.isBasedOnInput(dst))){
                // Only when copying starts at dst[0] and covers at least the whole array. Example:
                // dst length 5, srcBegin 2, srcEnd 7 gives 5 >= 5, which propagates; dstBegin 1
                // skips.
                if(dstBegin == 0 && (srcEnd - srcBegin >= dst.length)) {
                    MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
														.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, new String(dst));
                    // The char[] propagator maps buffer range srcBegin..srcEnd onto the array.
                    TrackerUtils.getCharArrPropagator().propagateCopy(targetObject, srcBegin, srcEnd, dst, changeOrigin);
                }
            }
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_getChars_01",(System.nanoTime()-startTime));
        }
    }

    // Pointcut: propagate on setCharAt
    @After(value = "(call(public void java.lang.StringBuffer.setCharAt(int, char)) && (args(index, ch) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            argNames = "index,ch,targetObject")
    public void afterSetCharAt(int index, char ch, StringBuffer targetObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// setCharAt returns void, so the target buffer itself is the changed object and the result
    	// snapshot.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            // A tracked char (judged with the caller signature) or an already tracked buffer is
            // enough to record the change.
            if (StringUtils.isBasedOnCharInput(ch, thisEnclosingJoinPointStaticPart.getSignature().toString()) || StringUtils.isBasedOnInput(targetObject)) {
            	MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
											.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, targetObject.toString());
                // Treated as replacing index..index+1 with the one-char string, e.g. index 1 on
                // "abc" with 'X' gives "aXc".
                TrackerUtils.getStringBufferPropagator().propagateReplace(targetObject, index, index + 1, Character.toString(ch), changeOrigin);
            }
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_setCharAt_01",(System.nanoTime()-startTime));
        }
    }
    
    // Pointcut: propagate on setLength
    @After(value = "(call(public void java.lang.StringBuffer.setLength(int)) && (args(newLength) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
            argNames = "newLength,targetObject")
    public void afterSetLength(int newLength, StringBuffer targetObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// setLength can cut or pad the buffer, so only a buffer that is already input-based needs
    	// its taint adjusted.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            if(StringUtils.isBasedOnInput(targetObject)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
											.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, targetObject.toString());
                // The propagator gets the new length to cut or pad the tracked range to match.
                TrackerUtils.getStringBufferPropagator().propagateSetLength(targetObject, newLength, changeOrigin);
            }
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_setLength_01",(System.nanoTime()-startTime));
        }
    }
    
    // Pointcut: propagate on indexOf()
    @AfterReturning(pointcut = "(target(targetObject) && (call(public int java.lang.StringBuffer.indexOf(..)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))",
            returning = "returnObject", argNames = "targetObject,returnObject")
    public void afterReturningIndexOf(StringBuffer targetObject, int returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    	// Covers every indexOf overload; the int result is passed only for printing.
    	long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(targetObject)){
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
											.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, null);
                // Adds this read to the buffer's history without mapping any characters, since
                // indexOf does not modify the buffer.
                TrackerUtils.getStringBufferPropagator().propagateHistory(targetObject, changeOrigin);
            }
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("STR_BUF_indexOf_01",(System.nanoTime()-startTime));
        }
    }
    
    // Pointcut if() conditions: advice runs only while tracing is enabled on the current thread
    public static final boolean cxAjc$if$1$bf63219c(CharSequence value) { return TraceContextFactory.container.get().shouldTrace; }

    /**
     * Like the other if-condition methods, this returns the current thread's shouldTrace flag
     * whatever arguments it gets, so all advice shares one on/off switch.
     */
    public static final boolean cxAjc$if$2$bf63219c(String value) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$3$bf63219c(char value, StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$4$bf63219c(String value, StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$5$bf63219c(CharSequence value, StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$6$bf63219c(Object value, StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$7$bf63219c(Object value, StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$8$bf63219c(CharSequence value, int start, int end, StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$9$bf63219c(char[] value, int offset, int len, StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$10$bf63219c(StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$11$bf63219c(int offset, CharSequence value, StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$12$bf63219c(int offset, Object value, StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$13$bf63219c(int offset, CharSequence s, int start, int end, StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$14$bf63219c(int index, char[] str, int offset, int len, StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$15$bf63219c(int start, int end, String str, StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$16$bf63219c(int start, StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$17$bf63219c(int start, int end, StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$18$bf63219c(StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$19$bf63219c(int start, int end, StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$20$bf63219c(int start, StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$21$bf63219c(int code, StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$22$bf63219c(int srcBegin, int srcEnd, char[] dst, int dstBegin, StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$23$bf63219c(int index, char ch, StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    public static final boolean cxAjc$if$24$bf63219c(int newLength, StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }

    /**
     * The last of these checks; every one reads the flag that the advice methods clear and then
     * set again.
     */
    public static final boolean cxAjc$if$25$bf63219c(StringBuffer targetObject) { return TraceContextFactory.container.get().shouldTrace; }
    
    /**
     * Gives callers the singleton, and fails when static initialization could not build it.
     */
    public static StringBufferAspect aspectOf() {
        if(StringBufferAspect.cxAjc$perSingletonInstance == null) {
            // The thrown exception carries the stored postClinit failure as its cause, or null if
            // none was recorded.
            throw new NoAspectBoundException(
                    "com_renmetec_iast_agent_aspects_original_string_StringBufferAspect",
                    StringBufferAspect.initFailureCause);
        }
        return StringBufferAspect.cxAjc$perSingletonInstance;
    }
    /**
     * Reports whether the singleton exists, without throwing.
     */
    public static boolean hasAspect() {
        return cxAjc$perSingletonInstance != null;
    }
    /**
     * Builds the singleton; any throw from here is stored in initFailureCause by the static block.
     */
    private static void postClinit() {
        cxAjc$perSingletonInstance = new StringBufferAspect();
    }
    /**
     * Creates the counter before the singleton, and outside the static block's try.
     */
    private static void preClinit() {
        cxAjc$cflowCounter$0 = new CFlowCounter();
    }
}
