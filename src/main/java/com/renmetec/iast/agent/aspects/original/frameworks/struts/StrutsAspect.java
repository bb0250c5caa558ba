/*
 * Hooks Struts 2 to record where a request first enters application code, and edits the field list
 * that a Struts tag bean-info class reads. Two before-advices, one on any method executed within
 * an Action subtype and one on StrutsActionProxy.execute, write an entry class, file, line and
 * method into the per-thread RequestEntryMetadata. After the first write a flag is set, so later
 * calls in the same request leave the entry unchanged. A third advice rewrites the Field array
 * that getDeclaredFields returns inside AbstractUITagBeanInfo.getPropertyDescriptors. Each advice
 * clears the per-thread shouldTrace flag while it runs and sets it back to true in finally; the
 * three cxAjc$if methods return that same flag.
 */
package com.renmetec.iast.agent.aspects.original.frameworks.struts;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.dto.RequestEntryMetadata;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;
import com.cx.repack.aspectj.lang.reflect.SourceLocation;

import java.lang.reflect.Field;
import java.util.ArrayList;

@Aspect
public class StrutsAspect {
    /**
     * Appended to a simple class name to build a source file name.
     */
    public static final String JAVA = ".java";
    /**
     * Set only when the static initializer fails; aspectOf reports it as the cause.
     */
    private static Throwable cxAjc$initFailureCause;
    public static StrutsAspect cxAjc$perSingletonInstance;

    // Creates the singleton aspect instance; a failure is kept and reported by aspectOf()
    static {
        try {
            cxAjc$postClinit();
        } catch (Throwable e) {
            cxAjc$initFailureCause = e;
        }
    }

    /**
     * Matches the execution of any method declared within an Action subtype, such as execute or a
     * getter, and only while shouldTrace holds.
     */
    @Before(value = "(execution(* *(..)) && (within(com.opensymphony.xwork2.Action+) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "")
    public void beforeActionMethod(final JoinPoint.StaticPart thisJoinPointStaticPart, final JoinPoint thisJoinPoint, final JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        long start_time = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, null);
            // Cleared while the advice runs and set back to true in finally, even after an early
            // return. The shouldTrace pointcut reads this flag.
            TraceContextFactory.container.get().shouldTrace = false;
            final RequestEntryMetadata requestEntryMetadata = TraceContextFactory.container.get().getRequestEntryMetadata();
            // The first writer wins: once the flag is true, later Action methods and the proxy
            // advice do not overwrite the entry.
            if (!requestEntryMetadata.foundDefiniteApplicationLowestRequestEntry()) {
                // Records the declaring type, the source file and line of the join point, and the
                // method name from the enclosing join point's signature.
                final SourceLocation thisJoinPointSourceLocation = thisJoinPointStaticPart.getSourceLocation();
                requestEntryMetadata.updateLowestRequestEntry(thisJoinPointStaticPart.getSignature().getDeclaringType().getName(),
                        thisJoinPointSourceLocation.getFileName(), thisJoinPointSourceLocation.getLine(), thisEnclosingJoinPointStaticPart.getSignature().getName());
                requestEntryMetadata.setFoundDefiniteApplicationLowestRequestEntry(true);
            }
        } catch (final Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Frameworks_Struts_Action+",
                    System.nanoTime() - start_time);
        }
    }

    /**
     * The entry is taken from the proxy's configured action class name rather than from a source
     * location, so no real line number is available.
     */
    @Before(value = "(execution(* org.apache.struts2.factory.StrutsActionProxy+.execute()) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())", argNames = "")
    public void beforeActionProxyExecute(final JoinPoint thisJoinPoint) {
        long start_time = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            final Object target = thisJoinPoint.getTarget();
            // The config field is looked up only on the direct superclass of the target's runtime
            // class. Any other class layout throws NoSuchFieldException, which is logged below.
            final Class<?> configProvider = target.getClass().getSuperclass();

            final Field configField = configProvider.getDeclaredField("config");
            // The accessible flag is saved and put back after the read, so the field is left as it
            // was found.
            boolean isAccessible = configField.isAccessible();
            configField.setAccessible(true);
            final Object dispatcherConfig = configField.get(target);
            if (!isAccessible) {
                configField.setAccessible(false);
            }

            final Class<?> dispatcherConfigType = dispatcherConfig.getClass();
            // The field is looked up on the config object's runtime class only, and its accessible
            // flag is saved and restored the same way.
            final Field className = dispatcherConfigType.getDeclaredField("className");
            isAccessible = className.isAccessible();
            className.setAccessible(true);
            final String classNameValue = (String) className.get(dispatcherConfig);
            if (!isAccessible) {
                className.setAccessible(false);
            }

            // A null class name records nothing and leaves the found flag unset, so a later Action
            // method can still set the entry.
            if (classNameValue != null) {
                final RequestEntryMetadata requestEntryMetadata = TraceContextFactory.container.get().getRequestEntryMetadata();
                if (!requestEntryMetadata.foundDefiniteApplicationLowestRequestEntry()) {
                    // The file name is derived from the class name: "com.example.LoginAction"
                    // gives "LoginAction.java", and a name with no dot uses the whole name because
                    // lastIndexOf returns -1. The line -1 marks that no source line is known.
                    requestEntryMetadata.updateLowestRequestEntry(classNameValue,
                            classNameValue.substring(classNameValue.lastIndexOf('.') + 1, classNameValue.length()) + JAVA, -1, "execute");
                    requestEntryMetadata.setFoundDefiniteApplicationLowestRequestEntry(true);
                }
            }
        } catch (final Exception e) {
            // Covers NoSuchFieldException, IllegalAccessException and a non-String className;
            // execute still proceeds after the error is logged.
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Frameworks_Struts_execute",
                    System.nanoTime() - start_time);
        }
    }

    /**
     * Rewrites, in place, the array getDeclaredFields returned inside getPropertyDescriptors.
     * Fields whose names contain ajc$ (woven fields, and cxAjc$ ones like those in this class) or
     * are named serialVersionUID are replaced.
     */
    @AfterReturning(pointcut = "(call(public java.lang.reflect.Field[] getDeclaredFields()) && (withincode(* org.apache.struts2.views.jsp.ui.AbstractUITagBeanInfo.getPropertyDescriptors(..)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))",
            returning = "result", argNames = "result")
    public void afterReturningGetDeclaredFields(final Field[] result,final JoinPoint thisJoinPoint) {
        long start_time = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, result);
            TraceContextFactory.container.get().shouldTrace = false;

            // A null array is left as it is.
            if (result != null) {
                // If no field is named dynamicAttributes, every replaced slot becomes null.
                Field dynamicAttributes = null;
                // Indexes are collected first and replaced in a second pass, so a
                // dynamicAttributes field found after an excluded field is still used. For
                // example, [a, ajc$x, dynamicAttributes, serialVersionUID] becomes [a,
                // dynamicAttributes, dynamicAttributes, dynamicAttributes]. The array is the same
                // object the caller receives, so getPropertyDescriptors sees the edited contents.
                final ArrayList<Integer> indexes = new ArrayList<Integer>();
                for (int i = 0; i < result.length; ++i) {
                    final Field field = result[i];
                    final String fieldName = field.getName();
                    if ("dynamicAttributes".equals(fieldName)) {
                        dynamicAttributes = field;
                    } else if (fieldName.contains("ajc$") || fieldName.equals("serialVersionUID")) {// woven aspect fields and serialVersionUID
                        indexes.add(i);
                    }
                }
                for (final Integer index : indexes) {
                    result[index] = dynamicAttributes;
                }
            }
        } catch (final Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Frameworks_Struts_getDeclaredFields",
                    System.nanoTime() - start_time);
        }
    }

    /**
     * Returns the per-thread shouldTrace flag; all three cxAjc$if methods are identical.
     */
    public static final boolean cxAjc$if$1$3c3bce98() {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$2$3c3bce98() {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$3$3c3bce98() {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Returns the singleton, or throws NoAspectBoundException with the saved initializer failure.
     */
    public static StrutsAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_frameworks_struts_StrutsAspect",
                    cxAjc$initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    /**
     * True once the static initializer has created the instance.
     */
    public static boolean hasAspect() {
        return cxAjc$perSingletonInstance != null;
    }

    /**
     * Called only from the static initializer.
     */
    private static void cxAjc$postClinit() {
        cxAjc$perSingletonInstance = new StrutsAspect();
    }
}
