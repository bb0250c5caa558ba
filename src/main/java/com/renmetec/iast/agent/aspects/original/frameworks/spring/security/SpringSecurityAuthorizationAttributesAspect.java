/*
 * Records, for each API endpoint already discovered for the application, whether Spring Security
 * attached access rules to it. After any SecurityMetadataSource.getAttributes call returns, the
 * advice finds the endpoint map for the context class loader (or its parent) and works out from
 * the call's argument which request was checked. Web requests are matched on URL and HTTP method,
 * and method-security calls on method signature. The first matching endpoint gets its authorized
 * flag from isEndpointAuthorized. The endpoints are the map's own keys, so the change is made on
 * the shared objects that the map holds.
 */
package com.renmetec.iast.agent.aspects.original.frameworks.spring.security;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.ApiDiscoverySpringUtils;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.dto.manager.RestApiEndpoint;
import com.renmetec.iast.common.model.enums.HttpMethod;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

@Aspect
public class SpringSecurityAuthorizationAttributesAspect {
    /**
     * Set only when the static initializer fails, so aspectOf can report it as the cause.
     */
    private static Throwable cxAjc$initFailureCause;
    /**
     * The single instance; it stays null if creating it failed, which is what hasAspect and
     * aspectOf test.
     */
    public static SpringSecurityAuthorizationAttributesAspect cxAjc$perSingletonInstance;

    // Creates the singleton aspect instance; a failure is kept and reported by aspectOf()
    static {
        try {
            cxAjc$postClinit();
        } catch (Throwable e) {
            cxAjc$initFailureCause = e;
        }
    }

    /**
     * Runs only when getAttributes returns normally; configAttributes is its return value and may
     * be null. Nothing runs if the call throws.
     */
    @AfterReturning(pointcut = "execution(* org.springframework.security.access.SecurityMetadataSource+.getAttributes(Object))",
            returning = "configAttributes", argNames = "configAttributes")
    public void afterReturningGetAttributes(final Object configAttributes,
                                                      final JoinPoint thisJoinPoint) {
        // Taken before the early returns, so the finally block records the time on every path.
        long start_time = System.nanoTime();
        try{
            // Global switch: the advice does no work but its time is still recorded.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            // The map is keyed by the loader's toString, not by the loader object. When that key
            // is missing, only the direct parent is tried, one level up.
            final ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
            Map<RestApiEndpoint, AtomicLong> discoveredApis =
                    TraceContextFactory.classloader2Apis.get(currentClassLoader.toString());
            if (discoveredApis == null) {
                ClassLoader parentClassLoader = currentClassLoader.getParent();
                if (parentClassLoader != null) {
                    discoveredApis = TraceContextFactory.classloader2Apis.get(parentClassLoader.toString());
                }
            }
            // Reached when neither key is present, when the parent is null, or when the map is
            // empty.
            if (discoveredApis == null || discoveredApis.isEmpty()) {
                LoggerWrapper.warn("No APIs were discovered in a project that " +
                        "has Spring security enabled with the following class loader: " + currentClassLoader);
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, configAttributes);
            // The pointcut declares exactly one Object parameter, so index 0 always exists.
            final Object[] signatureArgs = thisJoinPoint.getArgs();
            final Object apiRequest = signatureArgs[0];
            final String normalizedApiUrl;
            // The runtime class is compared by name, so a subclass of FilterInvocation does not
            // take this branch. The name test also means this class needs no Spring Security types
            // at compile time.
            if (apiRequest.getClass().getCanonicalName()
                    .equalsIgnoreCase("org.springframework.security.web.FilterInvocation")) {
                final Object request = ReflectUtils.invokeMethodInGivenObject(apiRequest, "getRequest");
                normalizedApiUrl = ApiDiscoverySpringUtils.normalizeApiUrl(
                        ReflectUtils.invokeMethodInGivenObject(apiRequest, "getRequestUrl").toString().split("\\?")[0]);
                final String normalizedApiHttpMethod = HttpMethod.normalizeHttpMethodString(
                        ReflectUtils.invokeMethodInGivenObject(request, "getMethod").toString());
                // A null attributes value is passed on as null, which isEndpointAuthorized turns
                // into false.
                updateApiAuthorizationFieldByUrlAndHttpMethod(discoveredApis, normalizedApiUrl,
                        normalizedApiHttpMethod, configAttributes == null ? null : configAttributes.toString());
            }
            else if (ReflectUtils.getAllInterfaces(apiRequest.getClass()).contains("org.aopalliance.intercept.MethodInvocation")) {
                // Method.toString gives modifiers, return type, declaring class, name and
                // parameter types; the normalized form is compared by exact equality below.
                final String methodSignature = ApiDiscoverySpringUtils.normalizeApiMethodSignature(
                        ReflectUtils.invokeMethodInGivenObject(apiRequest, "getMethod").toString());
                updateApiAuthorizationFieldByMethodSignature(discoveredApis, methodSignature,
                        configAttributes == null ? null : configAttributes.toString());
            }
        }
        catch (Exception e){
            // Any failure, such as a missing reflective method or a null result, is logged and
            // swallowed, so the intercepted Spring call still returns its value.
            LoggerWrapper.error(e);
        }
        finally {
            // Elapsed time goes into the per-thread container under this class's simple name.
            TraceContextFactory.container.get().addAspectStatistic(SpringSecurityAuthorizationAttributesAspect.class.getSimpleName(),
                    System.nanoTime() - start_time);
        }
    }

    /**
     * Only the first endpoint that matches, in the key set's iteration order, is updated. Other
     * endpoints with the same URL and method keep their flag, and no match leaves the map
     * unchanged.
     */
    private void updateApiAuthorizationFieldByUrlAndHttpMethod(final Map<RestApiEndpoint, AtomicLong> discoveredApis,
                                                               final String url, final String httpMethod,
                                                               final String securityAttributes) {
        for (final RestApiEndpoint restApiEndpoint : discoveredApis.keySet()) {
            if (ApiDiscoverySpringUtils.apiUrlsMatch(restApiEndpoint.getUrl(), url) &&
                    ApiDiscoverySpringUtils.apiHttpMethodsMatch(restApiEndpoint.getHttpMethod(), httpMethod)) {
                restApiEndpoint.setIsAuthorized(isEndpointAuthorized(securityAttributes));
                return;
            }
        }
    }

    /**
     * Plain string equality on the normalized signature; only the first match is updated.
     */
    private void updateApiAuthorizationFieldByMethodSignature(final Map<RestApiEndpoint, AtomicLong> discoveredApis,
                                                              final String methodSignature, final String securityAttributes) {
        for (final RestApiEndpoint restApiEndpoint : discoveredApis.keySet()) {
            if (restApiEndpoint.getMethodSignature().equals(methodSignature)) {
                restApiEndpoint.setIsAuthorized(isEndpointAuthorized(securityAttributes));
                return;
            }
        }
    }

    /**
     * Case-insensitive substring test over the whole attribute string. Any attribute containing
     * "authentication" or "permitall" gives false, everything else gives true. For example,
     * "[permitAll]" gives false and "[hasRole('ADMIN')]" gives true. A null string, meaning no
     * attributes were configured, gives false.
     */
    private boolean isEndpointAuthorized(final String securityAttributes) {
        if (securityAttributes == null) {
            return false;
        }
        boolean authorized = true;
        if (securityAttributes.toLowerCase().contains("authentication") ||
                securityAttributes.toLowerCase().contains("permitall")) {
            authorized = false;
        }
        return authorized;
    }

    /**
     * Returns the singleton, or throws NoAspectBoundException carrying the saved initializer
     * failure when there is none.
     */
    public static SpringSecurityAuthorizationAttributesAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_frameworks_spring_security_SpringSecurityAuthorizationAttributesAspect",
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
        cxAjc$perSingletonInstance = new SpringSecurityAuthorizationAttributesAspect();
    }
}
