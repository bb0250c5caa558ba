/*
 * Reports cryptographic choices made by the application as taint sinks: the algorithm names passed
 * to Cipher and MessageDigest getInstance, RSA key-generation parameters, elliptic-curve names and
 * calls into Commons Codec DigestUtils. Each advice is limited by the shared shouldTrace pointcut
 * and returns early when the configuration's returnImmediately switch is set. While it works it
 * clears the trace context's shouldTrace flag, and it sets the flag to true in the finally block.
 * Each advice reduces its join point to a single string and hands it to onCryptoAspect, which
 * records the invocation and passes the string to TaintSinkPropagation.
 */
package com.renmetec.iast.agent.aspects.original.singlePoint;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.math.BigInteger;

@Aspect
public class CryptoAspect {

	/**
	 * The cflowbelow clause drops getInstance calls made anywhere beneath the execution of a
	 * single-argument DigestUtils method, because those calls are reported by the DigestUtils
	 * advices further down.
	 */
	@After(value = "" +
			"args(value, ..) && " +
			"(call(* javax.crypto.Cipher+.getInstance(java.lang.String, ..)) || " +
			"    call(* java.security.MessageDigest+.getInstance(java.lang.String, ..))) && " +
			"!cflowbelow(execution(* org.apache.commons.codec.digest.DigestUtils.*(*))) && " +
			"(com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) "
			, argNames = "value"
	)
	public void getInstanceAdvice(String value, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
		long startTime = System.nanoTime();
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return  ;
			}
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			TraceContextFactory.container.get().shouldTrace = false;
			onCryptoAspect(value, thisJoinPoint, thisJoinPointStaticPart);
		}
		catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			// The flag is set to true, not to a value saved on entry.
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("Crypto_getInstance_01",System.nanoTime()-startTime);
		}
	}

	/**
	 * Creates the invocation record for the current join point with the remaining arguments null
	 * and a null stack trace, then sends the value to the sink propagation as a StringBuilder. A
	 * null or empty value becomes an empty builder, so the sink is still reported, only without
	 * text. Failures are logged here, so the calling advice continues normally to its finally
	 * block.
	 */
	private void onCryptoAspect(String value, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
		try {
			MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisJoinPointStaticPart, null, null, (StackTraceElement[])null, true);
			StringBuilder sbValue;
			if(value != null && !value.isEmpty()) {
				sbValue = new StringBuilder(value);
			}else{
				sbValue = new StringBuilder();
			}
			new TaintSinkPropagation().propagateSink(sbValue, changeOrigin, false, true);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		}
	}

	/**
	 * Fires after an RSAKeyGenParameterSpec is constructed; the key size and public exponent are
	 * folded into one descriptive string.
	 */
	@After(value = "" +
			"args(keysize, publicExponent, ..) && " +
			"(call(java.security.spec.RSAKeyGenParameterSpec.new(int, java.math.BigInteger, ..)))" +
			"&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) "
			, argNames = "keysize, publicExponent"
	)
	public void createRSAKey(int keysize, BigInteger publicExponent, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
		long startTime = System.nanoTime();
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return  ;
			}
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			TraceContextFactory.container.get().shouldTrace = false;
			// For a 2048-bit key with exponent 65537 the reported value is "keysize = 2048 ;
			// publicExponent = 65537"; a null exponent appears as "null".
			onCryptoAspect("keysize = " + keysize + " ; publicExponent = " + publicExponent, thisJoinPoint, thisJoinPointStaticPart);
		}
		catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("RSAKeyGenParameterSpec_01",System.nanoTime()-startTime);
		}
	}

	/**
	 * The curve name given to ECGenParameterSpec is reported unchanged, and a null name becomes
	 * empty text in onCryptoAspect.
	 */
	@After(value = "" +
			"args(stdName) && " +
			"(call(java.security.spec.ECGenParameterSpec.new(String)))" +
			"&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) "
			, argNames = "stdName"
	)
	public void createECDSAKey(String stdName, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
		long startTime = System.nanoTime();
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return  ;
			}
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			TraceContextFactory.container.get().shouldTrace = false;
			onCryptoAspect(stdName, thisJoinPoint, thisJoinPointStaticPart);
		}
		catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("ECGenParameterSpec_01",System.nanoTime()-startTime);
		}
	}

	/**
	 * The hashed data is bound but not reported. The value passed on is the method name, such as
	 * "md5Hex", so the sink names the algorithm rather than the hashed content.
	 */
	@After(value = "args(data) && " +
			"  ( " +
			"  (call(* org.apache.commons.codec.digest.DigestUtils.md2Hex(*))) || " +
			"(call(* org.apache.commons.codec.digest.DigestUtils.md5Hex(*))) || " +
			"(call(* org.apache.commons.codec.digest.DigestUtils.shaHex(*))) || " +
			"(call(* org.apache.commons.codec.digest.DigestUtils.sha1Hex(*))) || " +
			"(call(* org.apache.commons.codec.digest.DigestUtils.sha3_224Hex(*)))" +
			") && " +
			"(com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())"
		, argNames = "data")
	public void digestUtilsHex(Object data, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
		long startTime = System.nanoTime();
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return  ;
			}
			AspectUtils.printJoinPointData(thisJoinPoint,null);
			TraceContextFactory.container.get().shouldTrace = false;
			onCryptoAspect(thisJoinPointStaticPart.getSignature().getName(), thisJoinPoint, thisJoinPointStaticPart);
		}
		catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("DigestUtils_01",System.nanoTime()-startTime);
		}
	}
	/**
	 * The raw-digest variants are skipped when reached beneath a call to one of the hex variants.
	 * If a hex method computes its digest through one of these methods, that call is therefore
	 * reported once, by digestUtilsHex.
	 */
	@After(value = "args(data) && " +
			"  ( " +
			"  (call(* org.apache.commons.codec.digest.DigestUtils.md2(*))) || " +
			"(call(* org.apache.commons.codec.digest.DigestUtils.md5(*))) || " +
			"(call(* org.apache.commons.codec.digest.DigestUtils.sha1(*))) || " +
			"(call(* org.apache.commons.codec.digest.DigestUtils.sha(*))) || " +
			"(call(* org.apache.commons.codec.digest.DigestUtils.sha3_224(*)))" +
			") && " +
			"( " +
			"  !cflowbelow(call(* org.apache.commons.codec.digest.DigestUtils.md2Hex(*))) && " +
			"!cflowbelow(call(* org.apache.commons.codec.digest.DigestUtils.md5Hex(*))) && " +
			"!cflowbelow(call(* org.apache.commons.codec.digest.DigestUtils.shaHex(*))) && " +
			"!cflowbelow(call(* org.apache.commons.codec.digest.DigestUtils.sha1Hex(*))) && " +
			"!cflowbelow(call(* org.apache.commons.codec.digest.DigestUtils.sha3_224Hex(*))) " +
			")" +
			"&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())"
			, argNames = "data")
	public void digestUtils(Object data, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
		long startTime = System.nanoTime();
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return  ;
			}
			AspectUtils.printJoinPointData(thisJoinPoint,null);
			TraceContextFactory.container.get().shouldTrace = false;
			onCryptoAspect(thisJoinPointStaticPart.getSignature().getName(), thisJoinPoint, thisJoinPointStaticPart);
		}
		catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			// Uses the same statistic key as digestUtilsHex, so timings from the two advices
			// cannot be told apart in the statistics.
			TraceContextFactory.container.get().addAspectStatistic("DigestUtils_01",System.nanoTime()-startTime);
		}
	}

	/**
	 * Covers the DigestUtils constructor that takes an algorithm name; that name is the reported
	 * value.
	 */
	@After(value = "args(name) && " +
			"call(org.apache.commons.codec.digest.DigestUtils.new(java.lang.String)) && " +
			"(com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) "
	, argNames = "name")
	public void digestUtilsNew(String name, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
		long startTime = System.nanoTime();
		try {
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			TraceContextFactory.container.get().shouldTrace = false;
			onCryptoAspect(name, thisJoinPoint, thisJoinPointStaticPart);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("DigestUtils_01_New", System.nanoTime() - startTime);
		}
	}
}
