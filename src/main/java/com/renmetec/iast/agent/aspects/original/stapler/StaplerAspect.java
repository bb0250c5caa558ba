/*
 * After a call to invoke on any Stapler Function, this advice fingerprints the Java method behind
 * the function and stores the fingerprint on the thread's trace context. It does this only for
 * InstanceFunction targets, whose private field m holds the java.lang.reflect.Method, and it reads
 * that field reflectively. The fingerprint combines the declaring class's canonical name with the
 * method's full string form. As in the other aspects, tracing is off during the advice and
 * restored in finally, where the elapsed time is recorded.
 */
package com.renmetec.iast.agent.aspects.original.stapler;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;

@Aspect
public class StaplerAspect {
  /**
   * This is a call pointcut, so it matches at the calling site; the Function being invoked is
   * bound as targetObject.
   */
  @After(value = "(call(public abstract Object org.kohsuke.stapler.Function+.invoke(..)) && (target(targetObject) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "targetObject")
  public void afterFunctionInvoke(Object targetObject,
                              JoinPoint thisJoinPoint) {


    long startTime = System.nanoTime();
    try {
      if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
        return;
      }
      AspectUtils.printJoinPointData(thisJoinPoint, null);
      TraceContextFactory.container.get().shouldTrace = false; //disable tracing of the agent's own calls
      // The class is checked by name. Other Function types leave requestHashBasedOnClassAndMethod
      // untouched.
      if (ReflectUtils.instanceOf(targetObject.getClass(), "org.kohsuke.stapler.Function$InstanceFunction")) {
        java.lang.reflect.Method m = (java.lang.reflect.Method)ReflectUtils.getPrivateFieldValue(targetObject, "m");
        // getCanonicalName returns null for local and anonymous classes. The hash below then
        // counts that part as 0.
        String className = m.getDeclaringClass().getCanonicalName();
        // Method.toString includes the modifiers, return type, declaring class, name and parameter
        // types, so overloads produce different strings.
        String methodName = m.toString();
        int result = 0;
        // The result expands to 31*h(className) + h(methodName). If both parts are null the result
        // is 0, and if only the method string is present it equals that string's hashCode.
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        // This overwrites any value set earlier on the same context, so the last matching invoke
        // wins.
        TraceContextFactory.getFactory().getContext().requestHashBasedOnClassAndMethod = result;
      }
    } catch (Exception e) {
      LoggerWrapper.error(e);
    } finally {
      TraceContextFactory.container.get().shouldTrace = true;
      TraceContextFactory.container.get().addAspectStatistic("stapler.Function.invoke", System.nanoTime() - startTime);
    }
  }

  /**
   * Returns the thread's shouldTrace flag and ignores targetObject.
   */
  public static final boolean cxAjc$if$1$3c3bce98(Object targetObject){
    return TraceContextFactory.container.get().shouldTrace;
  }

  /**
   * return a singleton object of this aspect. In case of creation failure, NoAspectBoundException will be thrown
   */
  public static StaplerAspect aspectOf(){
    if (cxAjc$perSingletonInstance == null) {
      throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_stapler_StaplerAspect" , initFailureCause);
    }
    return cxAjc$perSingletonInstance;
  }

  /**
   * return true if singleton object of this aspect is not null
   */
  public static boolean hasAspect() {
    if (cxAjc$perSingletonInstance == null) {
      return false;
    }
    return true;
  }

  /**
   * in case of exception or error in class loading, store it in initFailureCause for future access
   */
  private static Throwable initFailureCause;

  static {
    try {
      postClinit();
    } catch (Throwable t) {
      initFailureCause=t;
    }
  }

  /**
   * creates singleton instance of this aspect for future use
   */
  private static void postClinit(){
    StaplerAspect.cxAjc$perSingletonInstance = new StaplerAspect();
  }

  public static StaplerAspect cxAjc$perSingletonInstance;

}
