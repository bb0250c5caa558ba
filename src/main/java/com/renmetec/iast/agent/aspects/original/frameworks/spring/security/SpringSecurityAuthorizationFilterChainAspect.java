/*
 * Works from the result of FilterChainProxy.getFilters and acts only when no filters apply to the
 * request. In that case it looks up the discovered endpoints by the context class loader's string
 * key, falling back to the parent loader. It then rebuilds the request's normalized servlet path
 * and HTTP method by reflection and updates the first matching endpoint. The map and the
 * RestApiEndpoint objects are the same ones the attributes aspect updates, so both aspects can
 * write the same flag, and whichever runs last decides its value.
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

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This aspect class is responsible for updating the Authorized field of discovered API endpoints according to the
 * Spring security filter chain. If the filters list returned for a request is empty, the matching API is marked as
 * not Authorized.
 */
@Aspect
public class SpringSecurityAuthorizationFilterChainAspect {
    /**
     * Set only when the static initializer fails, and handed to NoAspectBoundException by
     * aspectOf.
     */
    private static Throwable cxAjc$initFailureCause;
    /**
     * The single instance; it stays null if creating it failed.
     */
    public static SpringSecurityAuthorizationFilterChainAspect cxAjc$perSingletonInstance;

    // Creates the singleton aspect instance; a failure is kept and reported by aspectOf()
    static {
        try {
            cxAjc$postClinit();
        } catch (Throwable e) {
            cxAjc$initFailureCause = e;
        }
    }

    /**
     * This method checks the discovered APIs based on the Spring security filter chain.
     * When no filters apply to the request, the authorized attribute of the matching API is set to false.
     * @param filters List of Filter objects
     * @param thisJoinPoint This is a reflective object
     */
    @AfterReturning(pointcut = "execution(* org.springframework.security.web.FilterChainProxy.getFilters(javax.servlet.http.HttpServletRequest))",
            returning = "filters", argNames = "filters")
    public void afterReturningGetFilters(final List filters,
            final JoinPoint thisJoinPoint) {
        // Taken first so that every exit path, including the early returns, records its time in
        // finally.
        long start_time = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            // A request that has filters is left alone, e.g. a list of 3 filters returns here. A
            // null list goes on just like an empty one.
            if (filters != null && filters.size() > 0) {
                return;
            }
            // Same lookup as the attributes aspect: the loader's toString first, then the direct
            // parent's only.
            final ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
            Map<RestApiEndpoint, AtomicLong> discoveredApis =
                    TraceContextFactory.classloader2Apis.get(currentClassLoader.toString());
            if (discoveredApis == null) {
                ClassLoader parentClassLoader = currentClassLoader.getParent();
                if (parentClassLoader != null) {
                    discoveredApis = TraceContextFactory.classloader2Apis.get(parentClassLoader.toString());
                }
            }
            // Also reached when the context loader has no parent.
            if (discoveredApis == null || discoveredApis.isEmpty()) {
                LoggerWrapper.warn("No APIs were discovered in a project that " +
                        "has Spring security enabled with the following class loader: " + currentClassLoader);
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, filters);
            final Object[] signatureArgs = thisJoinPoint.getArgs();
            // The single HttpServletRequest argument of getFilters.
            final Object apiRequest = signatureArgs[0];
            // The servlet path already excludes the context path and the query string, so no '?'
            // split is needed here.
            final String normalizedApiUrl = ApiDiscoverySpringUtils.normalizeApiUrl(
                    ReflectUtils.invokeMethodInGivenObject(apiRequest, "getServletPath").toString());
            final String normalizedApiHttpMethod = HttpMethod.normalizeHttpMethodString(
                    ReflectUtils.invokeMethodInGivenObject(apiRequest, "getMethod").toString());
            updateApiAuthorizationFieldByUrlAndHttpMethod(discoveredApis, normalizedApiUrl, normalizedApiHttpMethod);

        }
        catch (Exception e){
            // Reflection or null-value failures are logged and swallowed, so getFilters still
            // returns normally to its caller.
            LoggerWrapper.error(e);
        }
        finally {
            // Recorded per thread under this class's simple name.
            TraceContextFactory.container.get().addAspectStatistic(SpringSecurityAuthorizationFilterChainAspect.class.getSimpleName(),
                    System.nanoTime() - start_time);
        }

    }

    /**
     * Only the first matching endpoint in key-set order is changed. This method only ever writes
     * false and never sets the flag back to true.
     */
    private void updateApiAuthorizationFieldByUrlAndHttpMethod(final Map<RestApiEndpoint, AtomicLong> discoveredApis,
                                                               final String url, final String httpMethod) {
        for (final RestApiEndpoint restApiEndpoint : discoveredApis.keySet()) {
            if (ApiDiscoverySpringUtils.apiUrlsMatch(restApiEndpoint.getUrl(), url) &&
                    ApiDiscoverySpringUtils.apiHttpMethodsMatch(restApiEndpoint.getHttpMethod(), httpMethod)) {
                restApiEndpoint.setIsAuthorized(false);
                return;
            }
        }
    }

    /**
     * Returns the singleton, or throws with the saved initializer failure as the cause.
     */
    public static SpringSecurityAuthorizationFilterChainAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_frameworks_spring_security_SpringSecurityAuthorizationFilterChainAspect",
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
        cxAjc$perSingletonInstance = new SpringSecurityAuthorizationFilterChainAspect();
    }
}
