/*
 * Records, once per trace context, where a request first entered application code through a JSF
 * managed bean. Before any method runs in a class annotated with a ManagedBean type, the advice
 * reads the context's RequestEntryMetadata. If no definite entry has been found yet, it stores the
 * bean's class name, source file, line and method name there and marks the entry definite.
 * shouldTrace is cleared during this work and restored in finally, together with the timing
 * statistic.
 */
package com.renmetec.iast.agent.aspects.original.frameworks.jsf;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.dto.RequestEntryMetadata;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;
import com.cx.repack.aspectj.lang.reflect.SourceLocation;

@Aspect
public class JSFAspect {
    private static Throwable cxAjc$initFailureCause;
    public static JSFAspect cxAjc$perSingletonInstance;

    static {
        try {
            cxAjc$postClinit();
        } catch (Throwable e) {
            cxAjc$initFailureCause = e;
        }
    }

    /**
     * Records the lowest-level application entry-point for JSF managed beans.
     */
    @Before(value = "execution(* *(..)) && " +
            "within((@(javax.faces.bean.ManagedBean+) *)) && " +
            "com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()", argNames = "")
    public void beforeManagedBeanMethod(JoinPoint.StaticPart leafJoinPointStaticPart,
                                           JoinPoint joinPoint,
                                           JoinPoint.StaticPart enclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            // An early return still passes through finally, so the flag reset and timing happen
            // anyway.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            // The metadata comes from the current trace context, so the first-match rule applies
            // per context and not across the whole JVM.
            RequestEntryMetadata metadata = TraceContextFactory.container.get().getRequestEntryMetadata();
            // Only the first matching bean method writes the entry: if action() calls helper() on
            // the same bean, helper's execution finds the flag already set and leaves action's
            // data in place.
            if (!metadata.foundDefiniteApplicationLowestRequestEntry()) {

                // The file name and line come from the leaf static part, while the method name
                // comes from enclosingJoinPointStaticPart.
                SourceLocation sourceLocation = leafJoinPointStaticPart.getSourceLocation();
                metadata.updateLowestRequestEntry(
                        leafJoinPointStaticPart.getSignature().getDeclaringType().getName(),
                        sourceLocation.getFileName(),
                        sourceLocation.getLine(),
                        enclosingJoinPointStaticPart.getSignature().getName()
                        );
                // Marks the entry as definite so later matches do not override it.
                metadata.setFoundDefiniteApplicationLowestRequestEntry(true);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            long endTime = System.nanoTime();
            TraceContextFactory.container.get().addAspectStatistic("Frameworks_JSF", endTime - startTime);
        }
    }

    /**
     * Returns the current trace context's shouldTrace flag.
     */
    public static final boolean cxAjc$if$1$3c3bce98() {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Throws NoAspectBoundException with the stored init failure if the static initializer did not
     * create the instance.
     */
    public static JSFAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_frameworks_jsf_JSFAspect",
                    cxAjc$initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return cxAjc$perSingletonInstance != null;
    }

    private static void cxAjc$postClinit() {
        cxAjc$perSingletonInstance = new JSFAspect();
    }
}
