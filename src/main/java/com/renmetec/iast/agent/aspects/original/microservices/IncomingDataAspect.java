/*
 * Holds the single instance of an aspect that declares no advice, hands it out through aspectOf,
 * and reports through hasAspect whether it exists. The instance is created when the class loads.
 * If creating it throws, the cause is kept so that aspectOf reports it instead of class loading
 * failing.
 */
package com.renmetec.iast.agent.aspects.original.microservices;

import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.Aspect;

@Aspect
public class IncomingDataAspect {

    public static IncomingDataAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_microservices_IncomingDataAspect",initFailureCause);
        return cxAjc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return cxAjc$perSingletonInstance != null;
    }

    private static void initInstance() {
        cxAjc$perSingletonInstance = new IncomingDataAspect();
    }

    public static IncomingDataAspect cxAjc$perSingletonInstance;

    static {
        try {
            initInstance();
        } catch (Throwable initFailureCause) {
            IncomingDataAspect.initFailureCause = initFailureCause;
        }
    }

    private static Throwable initFailureCause;

}
