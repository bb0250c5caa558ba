/*
 * Records LDAP query input as a sink: after DirContext or InitialDirContext search calls,
 * FilterParser.parse and CoreSession.modify, each advice takes the string argument (search name,
 * filter, attributes array, or modification values read by reflection) and hands it to
 * onLdapConstructionAspect, which reports a sink invocation when the strings are based on input.
 * Every advice returns early when returnImmediately is set. Otherwise it clears the thread
 * context's shouldTrace flag while it works, and in finally sets the flag back to true and adds
 * the elapsed nanoseconds under its own statistic key. The singleton instance is built in the
 * static initializer, and aspectOf fails if that did not happen.
 */
package com.renmetec.iast.agent.aspects.original.ldap;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StackUtil;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.lang.reflect.Method;
import java.util.Collection;

@Aspect
public class LdapConstructAspect {

    @com.cx.repack.aspectj.lang.annotation.After(value = "(args(name, ..) && " +
            "(call(* javax.naming.directory.InitialDirContext+.search(java.lang.String, ..)) || " +
            "call(* javax.naming.directory.DirContext+.search(java.lang.String, ..))) && " +
            "com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())", argNames = "name")
    public void afterSearchName(String name, JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart) {
        // Taken before the returnImmediately check, so the finally block records a statistic even
        // when the advice returns at once.
        long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately){
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            // While false, each cxAjc$if method below returns false for this thread; finally
            // always sets it back to true, even after an exception.
            TraceContextFactory.container.get().shouldTrace = false;
            onLdapConstructionAspect(joinPoint, enclosingStaticPart, name);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
        finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LdapConstruct_search_01", System.nanoTime()-startTime);
        }
    }

    /**
     * Binds the second call argument, so this advice applies only when that argument is a String
     * at runtime; a search whose String sits elsewhere is matched by the pattern but not bound
     * here.
     */
    @com.cx.repack.aspectj.lang.annotation.After(value = "(args(*, filter, ..) && " +
            "(call(* javax.naming.directory.InitialDirContext+.search(.., java.lang.String, ..)) || " +
            "call(* javax.naming.directory.DirContext+.search(.., java.lang.String, ..))) && " +
            "com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())", argNames = "filter")
    public void afterSearchFilter(String filter, JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately){
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLdapConstructionAspect(joinPoint, enclosingStaticPart, filter);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
        finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LdapConstruct_search_02", System.nanoTime()-startTime);
        }
    }

    @com.cx.repack.aspectj.lang.annotation.After(value = "(args(filter) && " +
            "(call(public static org.apache.directory.shared.ldap.filter.ExprNode org.apache.directory.shared.ldap.filter.FilterParser.parse(java.lang.String)) && " +
            "com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "filter")
    public void afterFilterParserParse(String filter, JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately){
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLdapConstructionAspect(joinPoint, enclosingStaticPart, filter);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
        finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LdapConstruct_parse_01", System.nanoTime()-startTime);
        }
    }

    /**
     * Binds the last argument, the String[] of attribute names, which is passed straight through
     * as the varargs array of onLdapConstructionAspect.
     */
    @com.cx.repack.aspectj.lang.annotation.After(value = "(args(.., attributes) && " +
            "((call(* javax.naming.directory.InitialDirContext+.search(.., java.lang.String[])) || " +
            "call(* javax.naming.directory.DirContext+.search(.., java.lang.String[]))) && " +
            "com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "attributes")
    public void afterSearchAttributes(String[] attributes, JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately){
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onLdapConstructionAspect(joinPoint, enclosingStaticPart, attributes);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
        finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LdapConstruct_search_03", System.nanoTime()-startTime);
        }
    }

    @com.cx.repack.aspectj.lang.annotation.After(value = "(args(obj, ..) && " +
            "(call(* org.apache.directory.server.core.CoreSession+.modify(..)) && " +
            "com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "obj")
    public void afterCoreSessionModify(Object obj, JoinPoint joinPoint, JoinPoint.EnclosingStaticPart enclosingStaticPart) {
        long startTime = System.nanoTime();
        try {
            if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately){
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            // The modify argument is only known at runtime, so its values are read reflectively
            Method getModificationItemsMethod =
                    ReflectUtils.getMethod(obj.getClass(),"getModificationItems");
            Object clientModificationList = getModificationItemsMethod.invoke(obj);
            // Any other return type, including null, is skipped with no sink check.
            if (clientModificationList instanceof Collection) {
                Object[] containedValues = ((Collection) clientModificationList).toArray();
                // Each item is checked on its own. An exception on one item leaves the loop, so
                // the items after it are not checked.
                for (int i = 0; i < containedValues.length; i++) {
                    Object clientModification = containedValues[i];
                    Method getAttributeMethod =
                            ReflectUtils.getMethod(clientModification.getClass(),"getAttribute");
                    Object entryAttribute = getAttributeMethod.invoke(clientModification);
                    Method getStringValuesMethod =
                            ReflectUtils.getMethod(entryAttribute.getClass(),"getString");
                    // The result is cast to String, so a getString result of any other type throws
                    // ClassCastException, which is caught and logged.
                    String str =  (String)getStringValuesMethod.invoke(entryAttribute);
                    onLdapConstructionAspect(joinPoint, enclosingStaticPart, str);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
        finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("LdapConstruct_modify_01", System.nanoTime()-startTime);
        }
    }

    /**
     * ldapConstruction is the array of strings to test: one element for a name or filter, the
     * whole attributes array for afterSearchAttributes. Nothing is recorded unless
     * StringUtils.isBasedOnInput accepts them. Errors are logged here and not rethrown, so the
     * calling advice still runs its finally block.
     */
    private void onLdapConstructionAspect(JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart, String... ldapConstruction) {
        try {
            if (StringUtils.isBasedOnInput(ldapConstruction)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                    .createMethodInvocationData(joinPoint, enclosingStaticPart, null, null, StackUtil.getStackTrace(enclosingStaticPart), true);
                TaintSinkPropagation taintSinkPropagation = new TaintSinkPropagation();
                taintSinkPropagation.propagateSink(changeOrigin, ldapConstruction);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    //aspects execution safety conditions:

    public static final boolean cxAjc$if$1$bf63219c(String name) {
        // Each cxAjc$if method ignores its arguments and only returns the current thread context's
        // shouldTrace flag.
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$2$bf63219c(String filter) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$3$bf63219c(String filter) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$4$bf63219c(String[] attributes) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$5$bf63219c(Object obj) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Returns the instance built by the static initializer. If it was never built, this throws
     * NoAspectBoundException carrying the initializer's failure as the cause.
     */
    public static LdapConstructAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_ldap_LdapConstructAspect", initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return cxAjc$perSingletonInstance != null;
    }

    /**
     * Set only by the static block when postClinit throws; it is null otherwise.
     */
    private static Throwable initFailureCause;

    public static LdapConstructAspect cxAjc$perSingletonInstance = null;

    static {
        try {
            postClinit();
        } catch (Throwable t) {
            initFailureCause = t;
        }
    }

    private static void postClinit() {
        cxAjc$perSingletonInstance = new LdapConstructAspect();
    }
}
