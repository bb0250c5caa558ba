/*
 * Carries input-tracking data through java.lang.String calls made by woven code, from the
 * arguments and receiver of each call onto its result. Every advice method follows one pattern: it
 * stops if the agent config sets returnImmediately, logs the join point, and clears the thread's
 * shouldTrace flag so String calls made by the agent are not advised in turn. It then tests
 * whether any operand is based on input, builds a MethodInvocationData for the call, and hands it
 * to a propagator from TrackerUtils. The finally block sets the flag back to true and adds the
 * elapsed nanoseconds to a per-advice statistic. Some regex-taking advice also reports a tracked
 * pattern through TaintSinkPropagation.
 */
package com.renmetec.iast.agent.aspects.original.string;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.dto.RequestEntryMetadata;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StackTraceUtils;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.util.Locale;

/**
 * Singleton aspect whose pointcuts each pair one String call shape with
 * CommonPointcuts.shouldTrace(). Each advice method receives the bound call operands plus the join
 * point and its enclosing static part, which createMethodInvocationData uses to describe the call.
 */
@Aspect
public class StringAspect {

	/**
	 * Keeps whatever the static initializer threw while creating the instance, so aspectOf can
	 * attach it as the cause when there is no instance to return.
	 */
	private static Throwable cxAjc$initFailureCause;
	/**
	 * The one shared instance; it stays null only if creation in the static initializer failed,
	 * which is what aspectOf and hasAspect test.
	 */
	public static StringAspect cxAjc$perSingletonInstance;

	// singleton aspect instance, created on class initialization; a failure is kept for aspectOf()
	static {
		try {
			// Runs once when the class is initialized; every advice call made afterwards reaches
			// the same instance.
			cxAjc$postClinit();
		} catch (Throwable e) {
			// The error is stored instead of rethrown, so class initialization still completes and
			// the aspect simply reports itself as unbound.
			cxAjc$initFailureCause = e;
		}
	}

	// ******************* equals *******************************************
	
	@After(value = "(args(value) && (target(targetObject) && (call(public boolean java.lang.String.equals(Object)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", argNames = "targetObject,value")
	public void afterEquals( String targetObject, String value,JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Declared @After rather than @AfterReturning, so it runs whether equals returned or
		// threw, and it never looks at the boolean result. It only records that a tracked string
		// took part in a comparison, and it decides what is tracked by membership in the thread's
		// propagatedObjects map rather than by isBasedOnInput.
		long startTime = System.nanoTime();
		try {
	
		    // Returning here still runs the finally block, so the flag is reset and the time is
		    // recorded even when the agent is set to do nothing.
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			// Cleared before any agent work so the String calls this method makes itself (length,
			// equals, contains below) are not advised in turn; the finally block restores it.
			TraceContextFactory.container.get().shouldTrace = false;
	
			// Empty strings on either side are skipped. targetObject needs no null test because a
			// target() binding only matches a call on a real receiver.
			if ( value!= null &&  value.length()>0 &&  targetObject.length()>0 ) {	
			
				TraceContext tc = TraceContextFactory.container.get();
				String taintedObject = null;
				// The argument wins over the receiver: if both strings are tracked, only value
				// gets the history entry. For plain.equals(tracked) the entry goes to tracked; for
				// tracked.equals(plain) it goes to the receiver.
				if(tc.propagatedObjects.containsKey(value))
					taintedObject = value;
				else if (tc.propagatedObjects.containsKey(targetObject))
					taintedObject = targetObject;
			
				// only comparisons made from the application's own classes are recorded
				if(taintedObject != null) {
					// The request entry data tells where the request first reached application
					// code; both checks below read from it.
					RequestEntryMetadata requestEntryMetadata = tc.requestEntryMetadata;
					String applicativeBaseMethod = requestEntryMetadata.lowestRequestEntryMethodName;
					// When the lowest request entry method is named doFilter, the comparison is
					// not recorded at all.
					if (applicativeBaseMethod.equals("doFilter"))
						return;
				
					// The declaring type of the enclosing signature is the class whose code
					// contains the equals call.
					String currentCallerClass = thisEnclosingJoinPointStaticPart.getSignature().getDeclaringType().getName();
					String applicativeBasePackage = requestEntryMetadata.lowestRequestEntryPackage;
					// The stored base package is reduced by StackTraceUtils.getApplicativePackage
					// before a plain substring test against the caller's class name; a caller
					// whose name does not contain it is skipped.
					applicativeBasePackage = StackTraceUtils.getApplicativePackage(applicativeBasePackage).toString();
					if (!currentCallerClass.contains(applicativeBasePackage))
						return;
				
					// The tracked string is passed as the invocation's target and the return slot
					// is null, since equals yields a boolean and no new string exists.
					MethodInvocationData changeOrigin = 
							tc.threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,taintedObject,null);
				
					// propagateHistory attaches the comparison as an event on the tracked string
					// itself; no new string is tracked.
					TrackerUtils.getStringPropagator().propagateHistory(taintedObject, changeOrigin);
				}
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			// Runs on every exit path, including the early returns above and any caught exception,
			// so the flag is set back to true whenever this advice finishes.
			TraceContextFactory.container.get().shouldTrace = true;
			// The label is a fixed key for this advice, and the value is the nanoseconds spent
			// inside it, including time spent on early returns.
			TraceContextFactory.container.get().addAspectStatistic("STR_equals_01" ,System.nanoTime()-startTime);
		}	
	}

	// ******************* String.new with String Param *******************************************
	
	@AfterReturning(pointcut = "(args(value) && (call(java.lang.String.new(java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "value,returnObject")
	public void afterReturningNewString( String value, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Runs only when the constructor returned normally, with returnObject bound to the new
		// string. Because new String(s) has the same content as s, the whole source is copied onto
		// the whole result.
		long startTime = System.nanoTime();
		try {
		    // Same early exit as every other advice; the finally block below still resets the flag
		    // and records the time.
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			// The new string is passed so the log line shows both the call and what it produced.
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// Null and empty sources are skipped before isBasedOnInput is asked, so only non-empty
			// input-based strings reach the propagator.
			if ( value!= null && value.length()>0 && StringUtils.isBasedOnInput(value)){ 			
				// A constructor call has no receiver, so the target slot is null and the new
				// string is named as the result.
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().getThreadMethodInvocationDataTracker().createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,null,returnObject);
					
				// Source first, destination second, origin last, the argument order shared by the
				// other whole-value copy calls in this aspect.
				TrackerUtils.getStringPropagator().propagateCopy(value,returnObject,changeOrigin);
			}

		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			// Restored after the copy is recorded, so String calls made inside the propagator are
			// not advised.
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_CTR_01" ,System.nanoTime()-startTime);
		}
	}

	// ******************* String.new with StringBuffer Param *******************************************
	
	@AfterReturning(pointcut = "(args(value) && (call(java.lang.String.new(java.lang.StringBuffer)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "value,returnObject")
	public void afterReturningNewStringBuffer( StringBuffer value, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Same flow as the String-copy advice, but the source is the StringBuffer whose content
		// the constructor read; each constructor parameter type needs its own advice because the
		// pointcut names one type.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// length() is read from the buffer after the constructor ran, so an empty buffer
			// produces an empty string and nothing is propagated.
			if ( value!= null && value.length()>0 && StringUtils.isBasedOnInput(value)){		
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().getThreadMethodInvocationDataTracker().createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,null,returnObject);
				// The propagateCopy overload taking a StringBuffer maps the buffer's tracking onto
				// the new string.
				TrackerUtils.getStringPropagator().propagateCopy(value,returnObject,changeOrigin);
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_CTR_02" ,System.nanoTime()-startTime);
		}
	}

	// ******************* String.new with StringBuilder Param *******************************************

	@AfterReturning(pointcut = "(args(value) && (call(java.lang.String.new(java.lang.StringBuilder)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))" , returning = "returnObject", argNames = "value,returnObject")
	public void afterReturningNewStringBuilder( StringBuilder value, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// StringBuilder counterpart of the two advice methods above, with its own statistic label.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// Empty builders are skipped the same way as empty buffers.
			if ( value!= null && value.length()>0 && StringUtils.isBasedOnInput(value)){	
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().getThreadMethodInvocationDataTracker().createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,null,returnObject);
				// Maps the builder's tracking onto the string the constructor returned.
				TrackerUtils.getStringPropagator().propagateCopy(value,returnObject,changeOrigin);
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_CTR_03" ,System.nanoTime()-startTime);
		}
	}

	// ******************* copyValueOf & valueOf with char[] Param *******************************************

	//valueOf(char[] data),String.new(char[]) ,copyValueOf(char[] data)
	@AfterReturning(pointcut = "(args(value) && ((call(java.lang.String.new(char[])) || (call(public java.lang.String java.lang.String.copyValueOf(char[])) || call(public static java.lang.String java.lang.String.valueOf(char[])))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "value,returnObject")
	public void afterReturningNewOrValueOfCharArray(char[] value,String returnObject,JoinPoint thisJoinPoint,JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// One advice serves three calls that build a string from an entire char array: the char[]
		// constructor, copyValueOf and valueOf; the statistic label names all three.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// No null or length guard precedes this test, unlike the String, StringBuffer and
			// StringBuilder advice; the array goes to isBasedOnInput as it is.
			if (StringUtils.isBasedOnInput(value)){
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().getThreadMethodInvocationDataTracker().createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,null,returnObject);
				// The char[] overload of propagateCopy maps the whole array onto the whole result.
				TrackerUtils.getStringPropagator().propagateCopy(value,returnObject,changeOrigin);
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_CTR_04_copyValueOf_01_valueOf_01" ,System.nanoTime()-startTime);
		}
	}

	// ******************* valueOf with char Param *******************************************
	
	@AfterReturning(pointcut = "(args(value) && (call(public static java.lang.String java.lang.String.valueOf(char)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "value,returnObject")
	public void afterReturningValueOfChar(char value,String returnObject,JoinPoint thisJoinPoint,JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// A single char carries no tracking of its own, so the decision uses the char together
		// with the enclosing method's signature. The same kind of signature string is what
		// afterReturningCharAt passes to propagateCharAt when it records a char read from a
		// tracked string.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// The enclosing signature's toString is the caller key for the test.
			if (StringUtils.isBasedOnCharInput(value,thisEnclosingJoinPointStaticPart.getSignature().toString())){
				// The same signature string is built again for the propagator call, so the test
				// and the propagation use the same key.
				String callerSignature = thisEnclosingJoinPointStaticPart.getSignature().toString();
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,null,returnObject);
				// propagateCharToString receives the char, the one-char result, the origin and the
				// caller key.
				TrackerUtils.getStringPropagator().propagateCharToString(value,returnObject,changeOrigin,callerSignature);	
			}	
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_valueOf_2" ,System.nanoTime()-startTime);
		}
	}

	// ******************* valueOf with Object obj Param *******************************************

	@AfterReturning(pointcut = "(args(value) && (call(public static java.lang.String java.lang.String.valueOf(java.lang.Object)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))"
		, returning = "returnObject", argNames = "value,returnObject")
	public void afterReturningValueOfObject(Object value,String returnObject,JoinPoint thisJoinPoint,JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Only Exception arguments are handled. For those, String.valueOf returns the exception's
		// toString, which for a Throwable is its class name followed by its message; for example,
		// new Exception("abc") gives "java.lang.Exception: abc". The message is therefore only a
		// part of the result, which is why the generic propagator is used instead of a copy.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// instanceof is false for null, so valueOf(null) and every non-exception object pass
			// through with nothing recorded.
			if (value instanceof Exception && StringUtils.isBasedOnInput(((Exception)value).getMessage())) {
				MethodInvocationData changeOrigin =
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,null,returnObject);
				// The message is the source and the result string the destination; the three
				// middle arguments are passed as null.
				TrackerUtils.getCommonPropagator().propagateGenericPropagator(((Exception)value).getMessage(), returnObject, null, null, null,changeOrigin);
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_valueOf_2" ,System.nanoTime()-startTime);
		}
	}

	// ******************* String.new with byte[] Param *******************************************

	//String.new(byte[]),String.new(byte[], Charset),String.new(byte[], String),String.new(byte[], int)
	@AfterReturning(pointcut = "(args(value, ..) && ((call(java.lang.String.new(byte[])) || (call(java.lang.String.new(byte[], java.nio.charset.Charset)) || (call(java.lang.String.new(byte[], java.lang.String)) || call(java.lang.String.new(byte[], int))))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "value,returnObject")
	public void afterReturningNewByteArray(byte[] value,String returnObject,JoinPoint thisJoinPoint,JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Covers four constructors. args(value, ..) binds only the array, so the charset, charset
		// name or int argument plays no part, and the whole array is treated as the source of the
		// whole string.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// isBasedOnInput takes the byte array directly; there is no separate emptiness test
			// here.
			if (StringUtils.isBasedOnInput(value)){
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,null,returnObject);
				// The byte[] overload of propagateCopy maps the array onto the decoded result.
				TrackerUtils.getStringPropagator().propagateCopy(value,returnObject,changeOrigin);
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_CTR_05" ,System.nanoTime()-startTime);
		}
	}

	// ******************* copyValueOf & valueOf with char[] Param2 *******************************************

	// valueOf(char[] data, int offset, int count),String.new(char[],int,int),copyValueOf(char[] data, int offset, int count)
	@AfterReturning(pointcut = "(args(value, offset, count) && ((call(java.lang.String.new(char[], int, int)) || (call(public java.lang.String java.lang.String.copyValueOf(char[], int, int)) || call(public static java.lang.String java.lang.String.valueOf(char[], int, int)))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "value,offset,count,returnObject")
	public void afterReturningNewOrValueOfCharArrayRange(char[] value, int offset, int count,String returnObject,JoinPoint thisJoinPoint,JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// The pointcut binds offset and count, so only the selected slice of the array is the
		// source of the result.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// The whole array is tested, not just the slice, so a slice taken from an array with
			// tracked content reaches the propagator.
			if (StringUtils.isBasedOnInput(value)) {
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,null,returnObject);
				// count is turned into an exclusive end index: offset 3 and count 4 give range 3
				// to 7, the four chars that form the result.
				TrackerUtils.getStringPropagator().propagateCopy(value, offset, (offset+count),returnObject,changeOrigin);	
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_CTR_06_copyValueOf_02_valueOf_03" ,System.nanoTime()-startTime);
		}
	}
	
	// ******************* String.new with byte[] range Param *******************************************
	
	//String.new(byte[] data, int offset, int length) ,String.new(byte[] data, int offset, int length,...)
	@AfterReturning(pointcut = "(args(value, offset, length, ..) && ((call(java.lang.String.new(byte[], int, int)) || (call(java.lang.String.new(byte[], int, int, java.nio.charset.Charset)) || call(java.lang.String.new(byte[], int, int, java.lang.String)))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "value,offset,length,returnObject")
	public void afterReturningNewByteArrayRange(byte[] value, int offset, int length,String returnObject,JoinPoint thisJoinPoint,JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Covers the byte[] range constructors with or without a charset; args(value, offset,
		// length, ..) ignores any trailing charset argument.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// As with the other array advice, the whole array decides whether to propagate.
			if (StringUtils.isBasedOnInput(value)) {
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,null,returnObject);
				// length becomes an exclusive end index: offset 0 and length 10 give bytes 0 to
				// 10.
				TrackerUtils.getStringPropagator().propagateCopy(value, offset, (offset+length),returnObject,changeOrigin);	
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_CTR_07" ,System.nanoTime()-startTime);
		}
	}
	
	// ******************* String.new with bytes[] Param *******************************************
	
	//String.new(byte[] data, int hibyte, int offset, int count)
	@AfterReturning(pointcut = "(args(value, hibyte, offset, count) && (call(java.lang.String.new(byte[], int, int, int)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "value,hibyte,offset,count,returnObject")
	public void afterReturningNewByteArrayHibyte(byte[] value, int hibyte, int offset, int count, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Handles the four-int byte[] constructor; only the array and the offset and count range
		// feed the propagation.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// The same whole-array test as the other byte[] advice.
			if (StringUtils.isBasedOnInput(value)) {
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,null,returnObject);
				// count becomes an exclusive end: offset 2 and count 5 give bytes 2 to 7.
				TrackerUtils.getStringPropagator().propagateCopy(value, offset, (offset+count),returnObject,changeOrigin);	
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_CTR_08" ,System.nanoTime()-startTime);
		}
	}

	// ******************* concat *******************************************	
	@AfterReturning(pointcut = "(args(value) && (target(targetObject) && (call(public java.lang.String java.lang.String.concat(java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))"
				,returning = "returnObject", argNames = "value,targetObject,returnObject")
	public void afterReturningConcat( String value, String targetObject, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Either operand being tracked is enough. In the result the receiver's text comes first
		// and the argument's follows: "ab".concat("cd") gives "abcd", with the receiver at 0 to 2
		// and the argument at 2 to 4.
		long startTime = System.nanoTime();
		try {	
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// Both sides are tested because a tracked suffix appended to a plain string must still
			// be followed.
			if ( StringUtils.isBasedOnInput(value) || StringUtils.isBasedOnInput(targetObject)){		
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,returnObject);
				// Receiver, result, then the appended argument, followed by the origin.
				TrackerUtils.getStringPropagator().propagateConcat(targetObject, returnObject, value, changeOrigin);	
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_concat_01" ,System.nanoTime()-startTime);
		}
	}

	// ******************* trim *******************************************	
	@AfterReturning(pointcut = "(target(targetObject) && (target(java.lang.String) && (call(public java.lang.String java.lang.String.trim()) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))"
				,returning = "returnObject", argNames = "targetObject,returnObject")
	public void afterReturningTrim( String targetObject, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Only the receiver can be tracked, since trim takes no arguments. Trimming moves content
		// to the left: "  ab " becomes "ab", with the text starting at index 0 instead of 2.
		long startTime = System.nanoTime();
		try {	
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// An untracked receiver means the trimmed result has nothing to carry.
			if ( StringUtils.isBasedOnInput(targetObject) ){		
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,returnObject);
				// propagateTrim gets both the original and the trimmed string, so it can work out
				// the cut from their contents.
				TrackerUtils.getStringPropagator().propagateTrim(targetObject, returnObject, changeOrigin);	
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_trim_01" ,System.nanoTime()-startTime);
		}
	}

	// ******************* toLowerCase *******************************************	
	@AfterReturning(pointcut = "(target(targetObject) && (call(public java.lang.String java.lang.String.toLowerCase()) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))"
				,returning = "returnObject", argNames = "targetObject,returnObject")
	public void afterReturningToLowerCase( String targetObject, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// The no-argument form passes a null locale to propagateToLower, while the Locale form
		// passes its argument; this is the only difference between the two advice methods.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// Only the receiver is tested; the result has no other source.
			if ( StringUtils.isBasedOnInput(targetObject) ){		
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,returnObject);
				// Both strings are given because case mapping can change length in some locales,
				// so the result is not always index-aligned with the receiver.
				TrackerUtils.getStringPropagator().propagateToLower(targetObject, null, returnObject, changeOrigin);	

			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_toLowerCase_01" ,System.nanoTime()-startTime);
		}
	}

	// ******************* toLowerCase with Locale Param *******************************************	
	@AfterReturning(pointcut = "(args(locale) && (target(targetObject) && (call(public java.lang.String java.lang.String.toLowerCase(java.util.Locale)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))"
				,returning = "returnObject", argNames = "locale,targetObject,returnObject")
	public void afterReturningToLowerCaseLocale( Locale locale, String targetObject, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Same as the plain lower-case advice, but the bound locale reaches the propagator, since
		// case rules depend on it.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// The locale is never tested; only the receiver's content decides.
			if ( StringUtils.isBasedOnInput(targetObject) ){		
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,returnObject);
				// The caller's locale is forwarded unchanged.
				TrackerUtils.getStringPropagator().propagateToLower(targetObject, locale, returnObject, changeOrigin);	

			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_toLowerCase_02" ,System.nanoTime()-startTime);
		}
	}

	// ******************* toUpperCase *******************************************	
	@AfterReturning(pointcut = "(target(targetObject) && (call(public java.lang.String java.lang.String.toUpperCase()) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))"
				,returning = "returnObject", argNames = "targetObject,returnObject")
	public void afterReturningToUpperCase( String targetObject, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Upper-casing can change length: "ß".toUpperCase() gives "SS", so positions in the result
		// may not match positions in the receiver, which is why both strings reach the propagator.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// Only the receiver can carry tracking into the upper-cased result.
			if ( StringUtils.isBasedOnInput(targetObject) ){		
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,returnObject);
				// Null locale marks the no-argument form, as in the lower-case advice.
				TrackerUtils.getStringPropagator().propagateToUpper(targetObject, null, returnObject, changeOrigin);	

			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_toUpperCase_01" ,System.nanoTime()-startTime);
		}
	}

	// ******************* toUpperCase with Locale Param *******************************************	
	@AfterReturning(pointcut = "(args(locale) && (target(targetObject) && (call(public java.lang.String java.lang.String.toUpperCase(java.util.Locale)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))"
					,returning = "returnObject", argNames = "locale,targetObject,returnObject")
	public void afterReturningToUpperCaseLocale( Locale locale, String targetObject, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Locale form of the upper-case advice; the bound locale is forwarded to propagateToUpper.
		long startTime = System.nanoTime();
		try {		
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// The locale argument is not checked for input.
			if ( StringUtils.isBasedOnInput(targetObject) ){		
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,returnObject);
				// Same argument order as propagateToLower: receiver, locale, result, origin.
				TrackerUtils.getStringPropagator().propagateToUpper(targetObject, locale, returnObject, changeOrigin);	

			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_toUpperCase_02" ,System.nanoTime()-startTime);
		}
	}

	// ******************* split by String *******************************************	
	@AfterReturning(pointcut = "(args(regex) && (target(targetObject) && (call(public java.lang.String[] java.lang.String.split(java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))"
		    ,returning = "returnObjects", argNames = "regex,targetObject,returnObjects")
	public void afterReturningSplit( String regex, String targetObject, String[] returnObjects, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// The result is an array, so the invocation records no return object; the array itself
		// goes to propagateSplit with limit 0, the limit String.split(String) uses.
		long startTime = System.nanoTime();
		try {	
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			// The whole result array is passed so the log shows every piece.
			AspectUtils.printJoinPointData(thisJoinPoint, returnObjects);
			TraceContextFactory.container.get().shouldTrace = false;
			// A tracked pattern alone is enough to propagate into the pieces, even when the
			// receiver is not tracked.
			if ( StringUtils.isBasedOnInput(targetObject) || StringUtils.isBasedOnInput(regex)){	
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,null);
				TrackerUtils.getStringPropagator().propagateSplit(targetObject, regex,0, returnObjects, changeOrigin);	
			}
			// Separate from the propagation above: a tracked regex is also reported as a sink,
			// with the regex as the invocation target, so one call can run both blocks.
			if ( StringUtils.isBasedOnInput(regex) ){
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,regex,null);
				// A new TaintSinkPropagation is made for each report, with the regex as the only
				// checked value.
				new TaintSinkPropagation().propagateSink(changeOrigin, new String[]{regex});
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_split_01" ,System.nanoTime()-startTime);
		}
	}

	// ******************* split by String with limit *******************************************	
	@AfterReturning(pointcut = "(args(regex, limit) && (target(targetObject) && (call(public java.lang.String[] java.lang.String.split(java.lang.String, int)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))"
				    ,returning = "returnObjects", argNames = "regex,limit,targetObject,returnObjects")
	public void afterReturningSplitLimit( String regex, int limit, String targetObject, String[] returnObjects, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Same as the one-argument split advice, but the caller's limit reaches the propagator:
		// "a,b,c".split(",", 2) gives ["a", "b,c"], so the last piece keeps the remaining
		// separators.
		long startTime = System.nanoTime();
		try {	
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObjects);
			TraceContextFactory.container.get().shouldTrace = false;
			// Either the receiver or the pattern being tracked triggers propagation.
			if ( StringUtils.isBasedOnInput(targetObject) || StringUtils.isBasedOnInput(regex)){		
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,null);
				// Limit is passed as given, so a limit of 0 here behaves like the one-argument
				// advice.
				TrackerUtils.getStringPropagator().propagateSplit(targetObject, regex, limit, returnObjects, changeOrigin);	
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_split_02" ,System.nanoTime()-startTime);
		}
	}

	// *******************  replace(CharSequence target, CharSequence replacement)*****************************
	
	@AfterReturning(pointcut = "(args(targetSeq, repSeq) && (target(targetObject) && (call(public java.lang.String java.lang.String.replace(java.lang.CharSequence, java.lang.CharSequence)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))"
				, returning = "returnObject", argNames = "targetSeq,repSeq,targetObject,returnObject")
	public void afterReturningReplaceCharSequence( CharSequence targetSeq, CharSequence repSeq, String targetObject, String returnObject, 
									   JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Any of receiver, target sequence or replacement being tracked triggers propagation. The
		// two CharSequence arguments are turned into Strings first so that isBasedOnInput and the
		// propagators receive String values.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// Three independent tests; the first tracked operand ends the chain.
			if (StringUtils.isBasedOnInput(targetObject) 
				|| StringUtils.isBasedOnInput(String.valueOf(targetSeq))
				|| StringUtils.isBasedOnInput(String.valueOf(repSeq))) { 
			
				// String.valueOf gives the sequence's toString, so a StringBuilder argument is
				// handled by its current text.
				String toReplace = String.valueOf(targetSeq);
				String replacement = String.valueOf(repSeq);
				// Built with both the receiver and the result, since the result is a new string
				// derived from the receiver.
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,returnObject);
				
				// propagateCopy is called with the receiver as both source and destination and no
				// origin, and this happens before the replace itself is recorded.
				TrackerUtils.getStringPropagator().propagateCopy(targetObject,targetObject,null);		
				// A '$' anywhere in the replacement sends the whole change to the generic
				// propagator instead of the position-based propagateReplace; the same switch
				// appears in all four replace advice methods.
				if (replacement.contains("$"))
					TrackerUtils.getCommonPropagator().propagateGenericPropagator(targetObject, returnObject, null, null, null, changeOrigin);
				else
					TrackerUtils.getStringPropagator().propagateReplace(targetObject, returnObject, toReplace, replacement, changeOrigin);		
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_replace_01" ,System.nanoTime()-startTime);
		}
	}

	// *******************  replace(char oldChar, char newChar)*****************************
	@AfterReturning(pointcut = "(target(targetObject) && (call(public java.lang.String java.lang.String.replace(char, char)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))"
				, returning = "returnObject", argNames = "targetObject,returnObject")
	public void afterReturningReplaceChar(String targetObject, String returnObject, 
								JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// The pointcut binds no arguments, so oldChar and newChar are read from the join point.
		// String.valueOf on a boxed Character gives a one-char string: replace('a', 'b') yields
		// "a" and "b". Only the receiver is tested, because a char argument carries no tracking.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// Only the receiver is checked; the two chars are not.
			if ( StringUtils.isBasedOnInput(targetObject) ){		
				// getArgs returns the call's arguments in order, so index 0 is oldChar and index 1
				// is newChar.
				Object[] args = thisJoinPoint.getArgs();
				String toReplace =  String.valueOf(args[0]);
				String replacement = String.valueOf(args[1]);
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,returnObject);
				// Same self-copy with no origin as in the CharSequence replace advice, done before
				// the replace is recorded.
				TrackerUtils.getStringPropagator().propagateCopy(targetObject,targetObject,null);		
				// With a char replacement this is true only when newChar is '$'.
				if (replacement.contains("$"))
					TrackerUtils.getCommonPropagator().propagateGenericPropagator(targetObject, returnObject, null, null, null, changeOrigin);
				else
					TrackerUtils.getStringPropagator().propagateReplace(targetObject, returnObject, toReplace, replacement, changeOrigin);
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_replace_02" ,System.nanoTime()-startTime);
		}
	}

	// *******************  replaceFirst(String regex, String replacement)*****************************
	@AfterReturning(pointcut = "(args(regex, replacement) && (target(targetObject) && (call(public java.lang.String java.lang.String.replaceFirst(java.lang.String, java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", returning = "returnObject", argNames = "regex,replacement,targetObject,returnObject")
	public void afterReturningReplaceFirst(String regex, String replacement, String targetObject, String returnObject, 
								  JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// In replaceFirst and replaceAll a '$' in the replacement is a group reference in
		// java.util.regex syntax: "a1".replaceFirst("(\\d)", "<$1>") gives "a<1>". Copied text
		// then cannot be placed from the literal replacement, so such calls go to the generic
		// propagator.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// Any tracked operand among receiver, pattern and replacement triggers propagation.
			if (StringUtils.isBasedOnInput(targetObject) 
				|| StringUtils.isBasedOnInput(regex) 
				|| StringUtils.isBasedOnInput(replacement)) { 
				
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,returnObject);
				// Self-copy with no origin before the replacement is recorded, matching the other
				// replace advice.
				TrackerUtils.getStringPropagator().propagateCopy(targetObject,targetObject,null);	
				if (replacement.contains("$"))
					TrackerUtils.getCommonPropagator().propagateGenericPropagator(targetObject, returnObject, null, null, null, changeOrigin);
				else				
					TrackerUtils.getStringPropagator().propagateReplaceFirst(targetObject, returnObject, regex, replacement, changeOrigin);		
			}	
			// A tracked pattern is also reported as a sink, independent of the propagation above.
			if ( StringUtils.isBasedOnInput(regex) ){
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,regex,null);
				// The regex is the only value the sink check gets.
				new TaintSinkPropagation().propagateSink(changeOrigin, new String[]{regex});
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_replaceFirst_01" ,System.nanoTime()-startTime);
		}
	}

	// *******************  replaceAll(String regex, String replacement)*****************************
	
	@AfterReturning(pointcut = "(args(regexp, replacement) && (target(targetObject) && (call(public java.lang.String java.lang.String.replaceAll(java.lang.String, java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))"
		    , returning = "returnObject", argNames = "regexp,replacement,targetObject,returnObject")
	public void afterReturningReplaceAll(String regexp, String replacement, String targetObject, String returnObject, 
								JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Same flow as replaceFirst but for every match; the pattern parameter is named regexp
		// here.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// Any of the three operands being tracked is enough.
			if (StringUtils.isBasedOnInput(targetObject) 
				|| StringUtils.isBasedOnInput(regexp) 
				|| StringUtils.isBasedOnInput(replacement)) {
				
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,returnObject);
				TrackerUtils.getStringPropagator().propagateCopy(targetObject,targetObject,null);		
				// '$' group references send the change to the generic propagator, as in
				// replaceFirst.
				if (replacement.contains("$"))
					TrackerUtils.getCommonPropagator().propagateGenericPropagator(targetObject, returnObject, null, null, null, changeOrigin);
				else					
					TrackerUtils.getStringPropagator().propagateReplaceAll(targetObject, returnObject, regexp,replacement,changeOrigin);	
			}
			// A tracked pattern is reported as a sink as well, in the same way as replaceFirst and
			// split.
			if ( StringUtils.isBasedOnInput(regexp) ){
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,regexp,null);
				new TaintSinkPropagation().propagateSink(changeOrigin, new String[]{regexp});
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e); 
		} finally {	
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_replaceAll_01" ,System.nanoTime()-startTime);
		}
	}

	// *******************  substring(int beginIndex) *****************************
	@AfterReturning(pointcut = "(call(public java.lang.String java.lang.String.substring(int)) && (args(start) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", returning = "returnObject", argNames = "start,targetObject,returnObject")
	public void afterReturningSubstringBegin(int start, String targetObject, String returnObject, 
									JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// The end index is the receiver's length: "abcdef".substring(2) maps range 2 to 6, the
		// "cdef" that forms the result.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// Only the receiver can carry tracking into the substring.
			if (StringUtils.isBasedOnInput(targetObject)){ 
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,returnObject);
				// The range overload of propagateCopy copies just the chars between start and the
				// end onto the result.
				TrackerUtils.getStringPropagator().propagateCopy(targetObject, start, targetObject.length(),returnObject, changeOrigin);
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_substring_01" ,System.nanoTime()-startTime);
		}
	}

	// *******************  substring(int beginIndex, int endIndex) *****************************
	@AfterReturning(pointcut = "(call(public java.lang.String java.lang.String.substring(int, int)) && (args(start, end) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", returning = "returnObject", argNames = "start,end,targetObject,returnObject")
	public void afterReturningSubstringRange(int start, int end, String targetObject, String returnObject, 
									JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// start and end are already the exclusive range String.substring uses:
		// "abcdef".substring(1, 4) maps range 1 to 4, giving "bcd".
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// An untracked receiver leaves nothing to copy.
			if (StringUtils.isBasedOnInput(targetObject)){ 
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,returnObject);
				// The same range overload as the one-argument form, with the caller's end index.
				TrackerUtils.getStringPropagator().propagateCopy(targetObject, start, end,returnObject, changeOrigin);
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_substring_02" ,System.nanoTime()-startTime);
		}
	}

	// ******************* charAt ************************************************************			
	@AfterReturning(pointcut = "(args(index) && (target(targetObject) && (call(public char java.lang.String.charAt(int)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", returning = "returnObject", argNames = "index,targetObject,returnObject")
	public void afterReturningCharAt(int index, String targetObject, char returnObject, 
							JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// The result is a char, so the invocation records no return object; the index, the char
		// and the enclosing signature go to propagateCharAt. That signature is the key
		// afterReturningValueOfChar later hands to isBasedOnCharInput.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			// The char result is boxed for logging.
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			if ( StringUtils.isBasedOnInput(targetObject)){	
				// Built from the enclosing method's signature, the same way
				// afterReturningValueOfChar builds its key.
				String callerSignature = thisEnclosingJoinPointStaticPart.getSignature().toString();
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,null);
				
				// Receiver, index, the char read, origin, then caller key.
				TrackerUtils.getStringPropagator().propagateCharAt(targetObject,index,returnObject, changeOrigin,callerSignature);	
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_charAt_01" ,System.nanoTime()-startTime);
		}
	}

	// ******************** format *************************************************

	@AfterReturning(pointcut = "(args(format, args) && (call(public java.lang.String java.lang.String.format(java.lang.String, java.lang.Object...)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "format,args,returnObject")
	public void afterReturningFormat(String format, Object[] args, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Propagates when the format string or any argument is tracked. The whole argument array
		// reaches propagateFormat with a null locale, which marks this form apart from the Locale
		// overload.
		long startTime = System.nanoTime();
		try {
			if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// isBasedOnInput is given the Object[] directly, so a single tracked argument is
			// enough.
			if (StringUtils.isBasedOnInput(format)
					|| StringUtils.isBasedOnInput(args)) {

				// format is static, so the target slot is null and only the result is named.
				MethodInvocationData changeOrigin =
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject);

				// Format string, arguments, result, locale (null here), origin.
				TrackerUtils.getStringPropagator().propagateFormat(format, args, returnObject, null, changeOrigin);
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_format_01" ,System.nanoTime()-startTime);
		}
	}

	/**
	 * Locale overload of format; identical to the advice above except that the bound locale
	 * reaches the propagator.
	 */
	@AfterReturning(pointcut = "(args(locale, format, args) && (call(public java.lang.String java.lang.String.format(java.util.Locale, java.lang.String, java.lang.Object...)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "locale,format,args,returnObject")
	public void afterReturningFormatLocale(Locale locale, String format, Object[] args, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// The locale itself is never tested for input.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			if (StringUtils.isBasedOnInput(format)
				|| StringUtils.isBasedOnInput(args)) {
				
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,null,returnObject);
				
				// The caller's locale is forwarded in the fourth position.
				TrackerUtils.getStringPropagator().propagateFormat(format, args, returnObject, locale, changeOrigin);
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_format_02" ,System.nanoTime()-startTime);
		}
	}

	// ******************** contains **************************************************			

	@AfterReturning(pointcut = "(args(s) && (target(targetObject) && (call(public boolean java.lang.String.contains(java.lang.CharSequence)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", returning = "returnObject", argNames = "s,targetObject,returnObject")
	public void afterReturningContains(CharSequence s, String targetObject, boolean returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// The result is a boolean, so nothing new is tracked; the call is only recorded as history
		// on the receiver, even when it is the searched-for sequence s that is tracked.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// Either the receiver or the searched sequence triggers the record.
			if (StringUtils.isBasedOnInput(targetObject) || StringUtils.isBasedOnInput(s)){	
	
					// Receiver as target, no return object.
					MethodInvocationData changeOrigin = 
							TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,null);
					// The history goes onto the receiver whichever operand triggered it.
					TrackerUtils.getStringPropagator().propagateHistory(targetObject, changeOrigin);
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_contains_01" ,System.nanoTime()-startTime);
		}
	}

	// ******************** indexOf **************************************************			

	@AfterReturning(pointcut = "(target(targetObject) && (call(public int java.lang.String.indexOf(..)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "targetObject,returnObject")
	public void afterReturningIndexOf(String targetObject, int returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// The (..) in the pointcut matches every public int indexOf overload, whatever its
		// arguments; none of them are bound, so only the receiver is checked, and the int result
		// only adds a history entry.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// Arguments of any indexOf form are not examined.
			if (StringUtils.isBasedOnInput(targetObject)){	
	
					MethodInvocationData changeOrigin = 
							TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,null);
					// Records the search on the receiver without creating a tracked result.
					TrackerUtils.getStringPropagator().propagateHistory(targetObject, changeOrigin);
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_indexOf_01" ,System.nanoTime()-startTime);
		}
	}

	// *******************  toCharArray *****************************
	@AfterReturning(pointcut = "(target(targetObject) && (call(public char[] java.lang.String.toCharArray()) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "targetObject,returnObject")
	public void afterReturningToCharArray(String targetObject, char[] returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// The result is a char[], so the char-array propagator copies the receiver's tracking onto
		// the returned array and the invocation itself records no return object.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// Only a tracked receiver leads to a copy.
			if (StringUtils.isBasedOnInput(targetObject)){ 
	
					MethodInvocationData changeOrigin = 
							TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,null);
					// getCharArrPropagator, not the string propagator, because the destination is
					// an array.
					TrackerUtils.getCharArrPropagator().propagateCopy(targetObject, returnObject, changeOrigin);	
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_toCharArray_01" ,System.nanoTime()-startTime);
		}
	}

	// *******************  join(CharSequence delimiter, CharSequence... elements) *****************************
	@AfterReturning(pointcut = "(args(delimiter, elements) && (call(public java.lang.String java.lang.String.join(java.lang.CharSequence, java.lang.CharSequence...)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "delimiter,elements,returnObject")
	public void afterReturningJoinArray(CharSequence delimiter, CharSequence[] elements, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Propagates when the delimiter or any element is tracked. delimiter.toString() cannot
		// meet null here, because String.join throws on a null delimiter and @AfterReturning runs
		// only on a normal return. For example, join("-", "a", "b") gives "a-b".
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// elements is the varargs array, tested as a whole.
			if (StringUtils.isBasedOnInput(delimiter) 
				|| StringUtils.isBasedOnInput(elements)) {
				// join is static, so the target slot is null.
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,null,returnObject);
				// The delimiter is passed as a String, the elements as the original array.
				TrackerUtils.getStringPropagator().propagateJoin(delimiter.toString(), elements, returnObject, changeOrigin);
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_join_01" ,System.nanoTime()-startTime);
		}
	}

	// *******************  join(CharSequence delimiter, Iterable<? extends CharSequence> elements) *****************************
	@AfterReturning(pointcut = "(args(delimiter, elements) && (call(public java.lang.String java.lang.String.join(java.lang.CharSequence, java.lang.Iterable<? extends java.lang.CharSequence>)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "delimiter,elements,returnObject")
	public void afterReturningJoinIterable(CharSequence delimiter, Iterable<? extends CharSequence> elements, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Iterable form of join; the same rules as the array form, with the Iterable passed to the
		// propagator as given.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// The Iterable is handed to isBasedOnInput whole.
			if (StringUtils.isBasedOnInput(delimiter) 
				|| StringUtils.isBasedOnInput(elements)) {
				MethodInvocationData changeOrigin = 
						TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,null,returnObject);
				// Delimiter string, elements, result, origin.
				TrackerUtils.getStringPropagator().propagateJoin(delimiter.toString(), elements, returnObject, changeOrigin);
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_join_02" ,System.nanoTime()-startTime);
		}
	}
	
	
	// ******************** getChars **************************************************					
	
	@After(value="(call(public void java.lang.String.getChars(int, int, char[], int)) && (args(srcBegin, srcEnd, dst, dstBegin) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", 
	      argNames="srcBegin,srcEnd,dst,dstBegin,targetObject")
	public void afterGetChars(int srcBegin, int srcEnd, char[] dst, int dstBegin, String targetObject, 
							  JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// getChars returns nothing and fills dst in place, so this is @After and runs after a
		// normal return or a thrown exception alike. Propagation happens only when copying starts
		// at dst index 0 and the source range is at least dst.length long: srcBegin 2, srcEnd 7
		// with a dst of length 5 qualifies, while a dst of length 8 does not.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			TraceContextFactory.container.get().shouldTrace = false;
			// The two index tests come before isBasedOnInput, so partial copies into a larger
			// array are never recorded.
			if (dstBegin==0 && (srcEnd-srcBegin)>= dst.length && StringUtils.isBasedOnInput(targetObject)){
	
					// The receiver is the target; there is no return value to name.
					MethodInvocationData changeOrigin = 
							TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,null);
					// The char-array propagator maps receiver range srcBegin to srcEnd onto dst.
					TrackerUtils.getCharArrPropagator().propagateCopy(targetObject, srcBegin, srcEnd,dst, changeOrigin);
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_getChars_01" ,System.nanoTime()-startTime);	
		}
	}


	// *******************  getBytes(int srcBegin, int srcEnd, byte dst[], int dstBegin) *****************************
	@After(value="(call(public void java.lang.String.getBytes(int, int, byte[], int)) && (args(srcBegin, srcEnd, dst, dstBegin) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))", 
	       argNames="srcBegin,srcEnd,dst,dstBegin,targetObject")
	public void afterGetBytesRange(int srcBegin, int srcEnd, byte[] dst, int dstBegin, String targetObject, 
								   JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Byte counterpart of getChars, with the same start-at-0 and covers-dst test. This
		// String.getBytes overload keeps one byte per char, so receiver positions and dst
		// positions line up one to one.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			TraceContextFactory.container.get().shouldTrace = false;
			// The same three-part test as afterGetChars.
			if (dstBegin==0 && (srcEnd-srcBegin)>= dst.length && StringUtils.isBasedOnInput(targetObject)){
	
					MethodInvocationData changeOrigin = 
							TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,null);
					// getByteArrPropagator copies receiver range srcBegin to srcEnd onto dst.
					TrackerUtils.getByteArrPropagator().propagateCopy(targetObject, srcBegin, srcEnd,dst, changeOrigin);
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_getBytes_01" ,System.nanoTime()-startTime);	
		}
	}
	// *******************  getBytes(Charset charset)  getBytes(String charsetName)  getBytes() *****************************
	@AfterReturning(pointcut = "(target(targetObject) && ((call(public byte[] java.lang.String.getBytes()) || (call(public byte[] java.lang.String.getBytes(java.nio.charset.Charset)) || call(public byte[] java.lang.String.getBytes(java.lang.String)))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "targetObject,returnObject")
	public void afterReturningGetBytes(String targetObject, byte[] returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Covers getBytes with no argument, a Charset or a charset name, and maps the whole
		// receiver onto the whole returned array. The array may be longer than the string: "é"
		// encodes to two bytes in UTF-8.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
			TraceContextFactory.container.get().shouldTrace = false;
			// Only a tracked receiver leads to a copy; the charset argument is not bound.
			if (StringUtils.isBasedOnInput(targetObject)){ 
	
					MethodInvocationData changeOrigin = 
							TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,targetObject,null);
					// The byte-array overload taking the whole source and the whole result.
					TrackerUtils.getByteArrPropagator().propagateCopy(targetObject, returnObject, changeOrigin);	
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_getBytes_02" ,System.nanoTime()-startTime);		
		}
	}
	// *******************  matches(String regex) *****************************
	@After(value="(args(regex) && (call(public boolean java.lang.String.matches(java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", 
		   argNames="regex")
	public void afterMatches(String regex, 
							JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Only the regex is bound, not the receiver, and the boolean result is ignored; the advice
		// only reports a tracked pattern as a sink. Being @After, it also runs when matches
		// throws, for instance a PatternSyntaxException for a malformed pattern.
		long startTime = System.nanoTime();
		try {
		    if ( ConfigurationSetup.getConfig().getAgentConfig().returnImmediately ) return;
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			TraceContextFactory.container.get().shouldTrace = false;
			// An untracked pattern produces no report.
			if (StringUtils.isBasedOnInput(regex)){ 
	
					// The regex is the invocation target, since no receiver is bound.
					MethodInvocationData changeOrigin = 
							TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart,regex,null);
					// A new sink propagation checks the regex as the only value.
					new TaintSinkPropagation().propagateSink(changeOrigin, new String[]{regex});
			}
		} catch (Exception e) {
		    LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("STR_matches_01" ,System.nanoTime()-startTime);	
		}
	}

	// <<<<<<<<<<< Helper Methods >>>>>>>>>>>

	//equals
	public static final boolean cxAjc$if$1$bf63219c(String targetObject, String value) { return TraceContextFactory.container.get().shouldTrace ; }
	
	//String.new with String Param
	public static final boolean cxAjc$if$2$bf63219c(String value ) { return TraceContextFactory.container.get().shouldTrace ; }

	//String.new with StringBuffer Param
	public static final boolean cxAjc$if$3$bf63219c(StringBuffer value) { return TraceContextFactory.container.get().shouldTrace ; }

	//String.new with StringBuilder Param
	public static final boolean cxAjc$if$4$bf63219c(StringBuilder value) { return TraceContextFactory.container.get().shouldTrace; }

	//valueOf(char[]),String.new(char[]),copyValueOf(char[])
	public static final boolean cxAjc$if$5$bf63219c(char[] value) { return TraceContextFactory.container.get().shouldTrace; }

	//valueOf(char)
	public static final boolean cxAjc$if$6$bf63219c(char value) { return TraceContextFactory.container.get().shouldTrace; }

	//valueOf(Object)
	public static final boolean cxAjc$if$7$bf63219c(Object value) { return TraceContextFactory.container.get().shouldTrace; }

	//String.new(byte[]),String.new(byte[], ...)
	public static final boolean cxAjc$if$8$bf63219c(byte[] value) { return TraceContextFactory.container.get().shouldTrace; }

	//String.new(char[] data, int offset, int count)	
	public static final boolean cxAjc$if$9$bf63219c(char[] value, int offset, int count) { return TraceContextFactory.container.get().shouldTrace; }

	//String.new(byte[] data, int offset, int length)	
	public static final boolean cxAjc$if$10$bf63219c(byte[] value, int offset, int length) { return TraceContextFactory.container.get().shouldTrace; }
	
	//String.new(byte[] ascii, int hibyte, int offset, int count)
	public static final boolean cxAjc$if$11$bf63219c(byte[] value, int hibyte, int offset, int count) { return TraceContextFactory.container.get().shouldTrace; }

	//concat
	public static final boolean cxAjc$if$12$bf63219c(String value, String targetObject) { return TraceContextFactory.container.get().shouldTrace; }		

	//trim
	public static final boolean cxAjc$if$13$bf63219c(String targetObject) { return TraceContextFactory.container.get().shouldTrace; }

	//toLowerCase
	public static final boolean cxAjc$if$14$bf63219c(String targetObject) { return TraceContextFactory.container.get().shouldTrace; }

	//toLowerCase with Locale Param
	public static final boolean cxAjc$if$15$bf63219c(Locale locale, String targetObject) { return TraceContextFactory.container.get().shouldTrace; }			

	//toUpperCase
	public static final boolean cxAjc$if$16$bf63219c(String targetObject) { return TraceContextFactory.container.get().shouldTrace; }

	//toUpperCase with Locale Param
	public static final boolean cxAjc$if$17$bf63219c(Locale locale, String targetObject) { return TraceContextFactory.container.get().shouldTrace; }			

	//split by String
	public static final boolean cxAjc$if$18$bf63219c(String regex, String targetObject) { return TraceContextFactory.container.get().shouldTrace; }

	//split by String with limit
	public static final boolean cxAjc$if$19$bf63219c(String regex, int limit, String targetObject) { return TraceContextFactory.container.get().shouldTrace; }

	//replace(CharSequence target, CharSequence replacement)		
	public static final boolean cxAjc$if$20$bf63219c(CharSequence targetSeq, CharSequence repSeq, String targetObject) { return TraceContextFactory.container.get().shouldTrace; }
		
	//replace(char oldChar,char newChar)
	public static final boolean cxAjc$if$21$bf63219c(String targetObject) { return TraceContextFactory.container.get().shouldTrace; }
	
	//replaceFirst(String regex, String replacement)
	public static final boolean cxAjc$if$22$bf63219c(String regex, String replacement, String targetObject) { return TraceContextFactory.container.get().shouldTrace; }

	//replaceAll(String regex, String replacement)
	public static final boolean cxAjc$if$23$bf63219c(String regexp,String replacement, String targetObject) { return TraceContextFactory.container.get().shouldTrace; }

	//substring(int beginIndex)
	public static final boolean cxAjc$if$24$bf63219c(int start,String targetObject) {return TraceContextFactory.container.get().shouldTrace;}

	//substring(int beginIndex, int endIndex)
	public static final boolean cxAjc$if$25$bf63219c(int start,int end,String targetObject) {return TraceContextFactory.container.get().shouldTrace;}

	//charAt
	public static final boolean cxAjc$if$26$bf63219c(int index,String targetObject) {return TraceContextFactory.container.get().shouldTrace;}

	//format
	public static final boolean cxAjc$if$27$bf63219c(String format,Object[] args) {return TraceContextFactory.container.get().shouldTrace;}

	//format
	public static final boolean cxAjc$if$28$bf63219c(Locale locale,String format,Object[] args) {return TraceContextFactory.container.get().shouldTrace;}
	
	//contains
	public static final boolean cxAjc$if$29$bf63219c(CharSequence s,String targetObject) {return TraceContextFactory.container.get().shouldTrace;}

	//indexOf
	public static final boolean cxAjc$if$30$bf63219c(String targetObject) {return TraceContextFactory.container.get().shouldTrace;}

	//toCharArray
	public static final boolean cxAjc$if$31$bf63219c(String targetObject) {return TraceContextFactory.container.get().shouldTrace;}

	//join(CharSequence delimiter, CharSequence... elements)
	public static final boolean cxAjc$if$32$bf63219c(CharSequence delimiter, CharSequence[] elements) {return TraceContextFactory.container.get().shouldTrace;}

	//join(CharSequence delimiter, Iterable<? extends CharSequence> elements)
	public static final boolean cxAjc$if$33$bf63219c(CharSequence delimiter, Iterable<? extends CharSequence> elements) {return TraceContextFactory.container.get().shouldTrace;}

	//getChars
	public static final boolean cxAjc$if$34$bf63219c(int srcBegin,int srcEnd,char dst[],int dstBegin,String targetObject) {return TraceContextFactory.container.get().shouldTrace;}

	//getBytes
	public static final boolean cxAjc$if$35$bf63219c(int srcBegin,int srcEnd, byte dst[],int dstBegin,String targetObject) {return TraceContextFactory.container.get().shouldTrace;}

	//getBytes(), getBytes(Charset), getBytes(String)
	public static final boolean cxAjc$if$36$bf63219c(String targetObject) {return TraceContextFactory.container.get().shouldTrace;}

	//matches
	public static final boolean cxAjc$if$37$bf63219c(String regex) {return TraceContextFactory.container.get().shouldTrace;}

	/**
	 * Returns the shared instance, or throws NoAspectBoundException carrying the stored
	 * initialization error when the instance was never created.
	 */
	public static StringAspect aspectOf() {
		// A null instance means cxAjc$postClinit threw during class initialization.
		if (cxAjc$perSingletonInstance == null)
			throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_string_StringAspect", cxAjc$initFailureCause);
		return cxAjc$perSingletonInstance;
	}

	/**
	 * True once the static initializer has created the instance.
	 */
	public static boolean hasAspect() {
		return cxAjc$perSingletonInstance != null;
	}

	/**
	 * Called only from the static initializer; any exception it throws is kept in
	 * cxAjc$initFailureCause.
	 */
	private static void cxAjc$postClinit() {
		cxAjc$perSingletonInstance = new StringAspect();
	}
	
}
