/*
 * Registers a standalone application when any public static void main(String[]) starts, by handing
 * the join point to StandaloneTraceContextUtil. It also records its own run time as an aspect
 * statistic. The singleton is built in the static block and returned by aspectOf.
 */
package com.renmetec.iast.agent.aspects.original.standalone;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.StandaloneTraceContextUtil;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;

@Aspect
public class MainAspect {

  static {
    try {
      MainAspect.postClinit();
    } catch (Throwable e) {
      initFailureCause = e;
    }
  }

  /**
   * Matches main in any package. The finally block adds the statistic even when returnImmediately
   * causes an early return.
   */
  @Before(value = "execution(public static void *..main(String[]))", argNames = "")
  public void beforeMain(JoinPoint thisJoinPoint) {
    long startTime = System.nanoTime();
    try {
      if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately){
        return;
      }
      AspectUtils.printJoinPointData(thisJoinPoint, null);
      StandaloneTraceContextUtil.registerStandaloneApp(thisJoinPoint);
    } catch (Exception e) {
      LoggerWrapper.error(e);
    } finally {
      TraceContextFactory.container.get().addAspectStatistic("MainAspect_main", System.nanoTime() - startTime);
    }
  }

  /**
   * Has no initializer, so a cause stored by the earlier static block is not overwritten.
   */
  private static Throwable initFailureCause;

public static MainAspect cxAjc$perSingletonInstance;

/**
 * Throws NoAspectBoundException with the saved cause when the static block failed.
 */
public static MainAspect aspectOf() {
		if (cxAjc$perSingletonInstance == null) {
			throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_standalone_MainAspect",initFailureCause);
		}
		return cxAjc$perSingletonInstance;
	}

public static boolean hasAspect() {
		if(cxAjc$perSingletonInstance != null)
			return true;
		else
			return false;
	}

    private static void postClinit() {
    	cxAjc$perSingletonInstance = new MainAspect();
}
}
