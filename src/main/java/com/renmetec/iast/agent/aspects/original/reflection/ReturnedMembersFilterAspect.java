/*
 * Hides members from reflection results: calls to Class.getFields, getDeclaredFields, getMethods
 * and getDeclaredMethods are wrapped so callers do not see static members tagged with the ajc$
 * prefix. Each around advice proceeds with the real call, copies the result while dropping
 * matching static members, and returns the copy. If the filtering loop throws an Exception, the
 * advice logs it and returns the unfiltered array. Anything thrown by the real call itself is
 * rethrown as-is through rethrow$, so callers see the same exceptions they would without the
 * advice.
 */
package com.renmetec.iast.agent.aspects.original.reflection;

import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.ProceedingJoinPoint;
import com.cx.repack.aspectj.lang.annotation.Around;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Pointcut;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Filter static ajc$ fields and methods added by the java-agent out of reflection results.
 */
@Aspect
public class ReturnedMembersFilterAspect {
    /**
     * Not final, and the public setter below can replace it. A new value changes what both filters
     * drop from then on.
     */
    private static String CX_AJC_MEMBER_NAME_PREFIX = "ajc$";
    private static Throwable cxAjc$initFailureCause;
    public static ReturnedMembersFilterAspect cxAjc$perSingletonInstance;

    static {
        try {
            cxAjc$postClinit();
        } catch (Throwable e) {
            cxAjc$initFailureCause = e;
        }
    }

    /**
     * Only calls with exactly these signatures are matched, and only where the advice is applied.
     */
    @Pointcut(value = "(call(java.lang.reflect.Field[] java.lang.Class.getDeclaredFields()) || call(java.lang.reflect.Field[] java.lang.Class.getFields()))", argNames = "")
    void callGetFields() {
    }

    @Around(value = "callGetFields()", argNames = "")
    public Field[] aroundGetFields(ProceedingJoinPoint cxAjc$aroundClosure) {
        try {
            // A Throwable from the real lookup skips the filtering and reaches the outer catch.
            Field[] originalFields = aroundGetFieldsProceed(cxAjc$aroundClosure);
            List<Object> filteredFields = new ArrayList<>();
            try {
                for (Field f : originalFields) {
                    // A field is dropped only when it is static and its name starts with the
                    // prefix, so a static "ajc$x" is removed while an instance field "ajc$x" or a
                    // static "xajc$" stays.
                    if (!Modifier.isStatic(f.getModifiers()) || !f.getName().startsWith(CX_AJC_MEMBER_NAME_PREFIX)) {
                        filteredFields.add(f);
                    }
                }
                // The result array is sized to the kept fields. When nothing is dropped it is a
                // new array with the same contents.
                return filteredFields.toArray(new Field[0]);
            } catch (Exception e) {
                LoggerWrapper.error(e.getMessage(), e);
            }
            // Reached only when the loop threw, in which case the caller gets the lookup's own
            // array.
            return originalFields;
        } catch (Throwable e) {
            // rethrow$ never returns. The throw keyword lets the method end without a return
            // value.
            throw rethrow$(e);
        }
    }

    static Field[] aroundGetFieldsProceed(ProceedingJoinPoint closure)
            throws Throwable {
        // These lookups take no arguments, so the call proceeds as it was made.
        return (Field[]) closure.proceed();
    }

    @Pointcut(value = "(call(java.lang.reflect.Method[] java.lang.Class.getDeclaredMethods()) || call(java.lang.reflect.Method[] java.lang.Class.getMethods()))", argNames = "")
    void callGetMethods() {
    }

    @Around(value = "callGetMethods()", argNames = "")
    public Method[] aroundGetMethods(ProceedingJoinPoint cxAjc$aroundClosure) {
        try {
            Method[] originalMethods = aroundGetMethodsProceed(cxAjc$aroundClosure);
            List<Object> filteredMethods = new ArrayList<>();
            try {
                for (Method f : originalMethods) {
                    // Methods use contains rather than startsWith, so a static "run$ajc$1" is
                    // dropped as well as "ajc$run".
                    if (!Modifier.isStatic(f.getModifiers()) || !f.getName().contains(CX_AJC_MEMBER_NAME_PREFIX)) {
                        filteredMethods.add(f);
                    }
                }
                // Method[0] gives a Method[] rather than Object[], which the advice's return type
                // needs.
                return filteredMethods.toArray(new Method[0]);
            } catch (Exception e) {
                LoggerWrapper.error(e.getMessage(), e);
            }
            return originalMethods;
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    static Method[] aroundGetMethodsProceed(ProceedingJoinPoint closure)
            throws Throwable {
        // Proceeds with the original receiver and no arguments, and casts the result back to the
        // lookup's return type.
        return (Method[]) closure.proceed();
    }

    public static ReturnedMembersFilterAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_reflection_ReturnedMembersFilterAspect",
                    cxAjc$initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        if (cxAjc$perSingletonInstance != null) {
            return true;
        }
        return false;
    }

    private static void cxAjc$postClinit() {
        cxAjc$perSingletonInstance = new ReturnedMembersFilterAspect();
    }

    /**
     * Static accessor that returns the current prefix.
     */
    public static String cxAjc$inlineAccessFieldGet$com_renmetec_iast_agent_aspects_original_reflection_ReturnedMembersFilterAspect$com_renmetec_iast_agent_aspects_original_reflection_ReturnedMembersFilterAspect$CX_AJC_MEMBER_NAME_PREFIX() {
        return CX_AJC_MEMBER_NAME_PREFIX;
    }

    public static void cxAjc$inlineAccessFieldSet$com_renmetec_iast_agent_aspects_original_reflection_ReturnedMembersFilterAspect$com_renmetec_iast_agent_aspects_original_reflection_ReturnedMembersFilterAspect$CX_AJC_MEMBER_NAME_PREFIX(String s) {
        CX_AJC_MEMBER_NAME_PREFIX = s;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable, checked or not,
        // propagates unchanged without being wrapped.
        throw (T) thrown;
    }
}
