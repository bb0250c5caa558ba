/*
 * Reports each call to a java.util.Random next* method or Math.random as a sink, so that weak
 * randomness can be flagged. Calls made inside org.apache and org.glassfish packages are excluded,
 * and so is any call where the CommonPointcuts.shouldTrace pointcut does not hold. nextValueAdvice
 * clears the thread's shouldTrace flag and hands the join point to onRandomAspect, which builds
 * the invocation data and passes it to TaintSinkPropagation. It then restores the flag and records
 * the elapsed nanoseconds under "Random_01". The static initializer creates the single instance
 * that aspectOf returns.
 */
package com.renmetec.iast.agent.aspects.original.singlePoint;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.security.SecureRandom;

@Aspect
public class RandomAspect {

  /**
   * Holds whatever cxAjc$postClinit threw during class initialization, so aspectOf can pass it on
   * as the cause of NoAspectBoundException.
   */
  private static Throwable cxAjc$initFailureCause;

  public static RandomAspect cxAjc$perSingletonInstance;

  static {
    // Catching Throwable lets the class finish initializing even if the instance cannot be built;
    // cxAjc$perSingletonInstance then stays null and hasAspect returns false.
    try {
      cxAjc$postClinit();
    } catch (Throwable e) {
      cxAjc$initFailureCause = e;
    }
  }

  @After("(call(* java.util.Random.next(..))  || call(* java.util.Random.nextBoolean(..))  || call(* java.util.Random.nextBytes(..))  || call(* java.util.Random.nextDouble(..))  || call(* java.util.Random.nextGaussian(..))  || call(* java.util.Random.nextInt(..))  || call(* java.util.Random.nextFloat(..))  || call(* java.util.Random.nextLong(..))  || call(* java.lang.Math+.random(..))) && !within(org.apache..*) && !within(org.glassfish..*) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())")
  public void nextValueAdvice(JoinPoint jp, JoinPoint.StaticPart staticPart, JoinPoint.EnclosingStaticPart encStaticPart) {
    long startTime = System.nanoTime();
    try {
      // An early return still goes through the finally block, so the flag is reset and the timing
      // is recorded even when nothing is reported.
      if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
        return;
      }
      AspectUtils.printJoinPointData(jp, null);
      // Cleared while the call is being reported; the finally block sets it back to true on every
      // exit, including after an exception.
      TraceContextFactory.container.get().shouldTrace = false;
      onRandomAspect(jp, encStaticPart);
    } catch (Exception e) {
      LoggerWrapper.error(e);
    } finally {
      TraceContextFactory.container.get().shouldTrace = true;
      TraceContextFactory.container.get().addAspectStatistic("Random_01", System.nanoTime() - startTime);
    }

  }

  private void onRandomAspect(JoinPoint jp, JoinPoint.StaticPart encStaticPart) {
    try {
      // SecureRandom values are not reported as weak randomness
      if (!(jp.getTarget() instanceof SecureRandom)) {
        // Math.random is static, so its join point has no target and getTarget() returns null. The
        // instanceof test is then false, and the call is reported like an ordinary Random call.
        MethodInvocationData object = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(jp, encStaticPart, null, null, null,true);
        StringBuilder sb = new StringBuilder();
        TaintSinkPropagation taintSinkPropagation = new TaintSinkPropagation();
        // The builder is left empty because @After advice does not receive the generated random
        // value.
        taintSinkPropagation.propagateSink(sb, object, false, true);
      }
    } catch (Exception e) {
      LoggerWrapper.error(e);
    }
  }


  @SuppressWarnings({"MissingJavadoc", "MissingJavadocMethod", "MissingJavadocType"})
  public static RandomAspect aspectOf() {
    // Null only when cxAjc$postClinit failed, in which case the stored cause explains why.
    if (cxAjc$perSingletonInstance == null) {
      throw new NoAspectBoundException("com.renmetec.iast.agent.aspects.original.singlePoint.RandomAspect", cxAjc$initFailureCause);
    } else {
      return cxAjc$perSingletonInstance;
    }
  }

  @SuppressWarnings({"MissingJavadoc", "MissingJavadocMethod", "MissingJavadocType"})
  public static boolean hasAspect() {
    return cxAjc$perSingletonInstance != null;
  }

  private static void cxAjc$postClinit() {
    cxAjc$perSingletonInstance = new RandomAspect();
  }
}
