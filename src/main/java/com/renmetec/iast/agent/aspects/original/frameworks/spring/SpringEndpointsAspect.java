/*
 * Builds a map of REST endpoints from two sources: the handler-method map returned by
 * AbstractHandlerMethodMapping.getHandlerMethods, and the endpoint set returned by the actuator's
 * MvcEndpoints.getEndpoints. Each endpoint becomes a RestApiEndpoint with a normalized method
 * signature, URL and HTTP method, paired with a fresh AtomicLong. The finished map is wrapped as
 * unmodifiable and stored in the TraceContextFactory, keyed by the string form of the current
 * thread's context class loader. Both advices add their time under the one statistic name
 * SpringEndpointsAspect.
 */
package com.renmetec.iast.agent.aspects.original.frameworks.spring;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.ApiDiscoverySpringUtils;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.dto.manager.RestApiEndpoint;
import com.renmetec.iast.common.model.enums.Framework;
import com.renmetec.iast.common.model.enums.HttpMethod;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

//Collects the REST endpoints that a Spring application exposes.
@Aspect
public class SpringEndpointsAspect {

    @AfterReturning(pointcut = "execution(* org.springframework.web.servlet.handler.AbstractHandlerMethodMapping+.getHandlerMethods())",
            returning = "handlerMethods",
            argNames = "handlerMethods")
    public void afterReturningGetHandlerMethods(Map handlerMethods,
                                                JoinPoint joinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, handlerMethods);

            // A new map is built on every call, and an endpoint equal to one already added
            // replaces that entry and its counter.
            Map<RestApiEndpoint, AtomicLong> apis = new HashMap<RestApiEndpoint, AtomicLong>();

            for (Object o : handlerMethods.entrySet()) {
                Map.Entry endpointEntry = (Map.Entry) o;
                // If createEndpoint throws even after its fallback, the exception leaves the loop
                // and is only logged, so no map is stored for this call.
                apis.put(createEndpoint(endpointEntry), new AtomicLong());
            }

            TraceContextFactory.getFactory().setApplicationApis(Thread.currentThread().getContextClassLoader().toString(), Collections.unmodifiableMap(apis));
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("SpringEndpointsAspect", System.nanoTime() - startTime);
        }
    }

    /**
     * The entry's value gives the signature through getMethod. The entry's key gives the URL
     * patterns through getPatternsCondition and the HTTP methods through getMethodsCondition. Each
     * is read reflectively and normalized from its toString form.
     */
    private RestApiEndpoint createEndpoint(Map.Entry endpointEntry) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        RestApiEndpoint endpoint;
        try {
            endpoint = new RestApiEndpoint(ApiDiscoverySpringUtils.normalizeApiMethodSignature(ReflectUtils.invokeMethodInGivenObject(endpointEntry.getValue(), "getMethod").toString()),
                    ApiDiscoverySpringUtils.normalizeApiUrl(ReflectUtils.invokeMethodInGivenObject(endpointEntry.getKey(), "getPatternsCondition").toString()),
                   HttpMethod.normalizeHttpMethodString(ReflectUtils.invokeMethodInGivenObject(endpointEntry.getKey(), "getMethodsCondition").toString()),
                    Framework.SPRING);
        } catch (Exception e) {
            // Fall back to the getPatternCondition and getMethodCondition accessors
            LoggerWrapper.error(e);
            // When any of the first accessors fails, the whole endpoint is rebuilt with the
            // singular getPatternCondition and getMethodCondition names. A failure here is not
            // caught and reaches the caller.
            endpoint = new RestApiEndpoint(ApiDiscoverySpringUtils.normalizeApiMethodSignature(ReflectUtils.invokeMethodInGivenObject(endpointEntry.getValue(), "getMethod").toString()),
                    ApiDiscoverySpringUtils.normalizeApiUrl(ReflectUtils.invokeMethodInGivenObject(endpointEntry.getKey(), "getPatternCondition").toString()),
                    HttpMethod.normalizeHttpMethodString(ReflectUtils.invokeMethodInGivenObject(endpointEntry.getKey(), "getMethodCondition").toString()),
                    Framework.SPRING);
        }
        return endpoint;
    }

    @AfterReturning(pointcut = "execution(* org.springframework.boot.actuate.endpoint.mvc.MvcEndpoints+.getEndpoints())",
            returning = "mvcEndPoints",
            argNames = "mvcEndPoints")
    public void afterReturningGetEndpoints(Set mvcEndPoints, JoinPoint joinPoint) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, mvcEndPoints);

            Map<RestApiEndpoint, AtomicLong> apis = new HashMap<>();
            RestApiEndpoint mvcEndPointInfo;
            String mvcEndPointClassName;
            for (Object mvcEndPoint : mvcEndPoints) {
                mvcEndPointClassName = mvcEndPoint.getClass().getName();
                //Spring's own actuator endpoint implementations are skipped
                if (!mvcEndPointClassName.startsWith("org.springframework.boot.actuate.endpoint.mvc")) {
                    // A null result means the endpoint could not be read, and it is left out of
                    // the map.
                    mvcEndPointInfo = createEndpointFromMvcEndpoint(mvcEndPoint);
                    if (mvcEndPointInfo != null) {
                        apis.put(mvcEndPointInfo, new AtomicLong());
                    }
                }
            }

            TraceContextFactory.getFactory().setApplicationApis(Thread.currentThread().getContextClassLoader().toString(), Collections.unmodifiableMap(apis));
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("SpringEndpointsAspect", System.nanoTime() - startTime);
        }
    }

    /**
     * Takes the first method in the getMethods array that carries a RequestMapping annotation,
     * matched by annotation class name. Its toString becomes the signature and the annotation's
     * first method value the HTTP method, while the URL comes from getPath. If no method has the
     * annotation, signature and HTTP method stay empty strings. Any exception is logged and yields
     * null.
     */
    private RestApiEndpoint createEndpointFromMvcEndpoint(Object mvcEndPoint) {
        RestApiEndpoint endpoint = null;
        try {
            String methodSig = "";
            String httpMethod = "";
            Method[] methods = mvcEndPoint.getClass().getMethods();
            Annotation[] annotations;
            Annotation annotation;
            for (int i = 0; i < methods.length; i++) {
                Method method = methods[i];
                //Extracting the endpoint invoke method and the endpoint http method
                annotations = method.getAnnotations();
                for (int j = 0; j < annotations.length; j++) {
                    annotation = annotations[j];
                    if (annotation.annotationType().getName().equals("org.springframework.web.bind.annotation.RequestMapping")) {
                        methodSig = method.toString();
                        httpMethod = extractHttpMethod(annotation);
                        // Stops scanning this method's annotations once the mapping is found.
                        break;
                    }
                }
                // A non-empty signature means a match was found, so the outer loop ends too.
                if (!methodSig.equals("")) {
                    break;
                }
            }
            String url = (String) ReflectUtils.invokeMethod(mvcEndPoint.getClass(), "getPath", new Class[]{}, mvcEndPoint);
            endpoint = new RestApiEndpoint(ApiDiscoverySpringUtils.normalizeApiMethodSignature(methodSig),
                    ApiDiscoverySpringUtils.normalizeApiUrl(url),
                    HttpMethod.normalizeHttpMethodString(httpMethod),
                    Framework.SPRING
            );
            return endpoint;
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
        return endpoint;
    }

    /**
     * Reads the annotation's values through the proxy's handler field h, whose memberValues map
     * holds the method entry as an array of request methods. Only the first element is used, so a
     * mapping declaring GET then POST gives GET. An empty array or any failure gives an empty
     * string.
     */
    private String extractHttpMethod(Annotation annotation) {
        String httpMethod = "";
        try {
            Object h = ReflectUtils.getPrivateFieldValue(annotation, "h");
            Map membersValues = (Map) ReflectUtils.getPrivateFieldValue(h, "memberValues");
            Object httpMethods = membersValues.get("method");
            httpMethod = ((Object[]) httpMethods).length > 0 ? (((Object[]) httpMethods)[0]).toString() : "";
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
        return httpMethod;
    }
}
