package com.renmetec.iast.agent.aspects.original.swagger.springfox;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.ApiDiscoverySpringUtils;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.dto.manager.RestApiEndpoint;
import com.renmetec.iast.common.model.enums.HttpMethod;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is an Aspect that runs after method calls in the Springfox Swagger library in order to detect if an
 * API has also Swagger documentation.
 */
@Aspect
public class SwaggerSpringFoxDocumentationAspect {

    /**
     * After the execution of ApiListingReferenceScanner.scan, the annotations scan is complete. Next, iterates all of
     * the endpoints discovered by discovery if any, and if the current endpoint is documented by Swagger then sets
     * its 'isDocumented' field to true. Once Swagger documentation has been detected, every endpoint whose
     * 'isDocumented' field has not been set yet will be set to false.
     *
     * @param apiListingReferenceScanResult the result returned by the scan
     * @param thisJoinPoint join point for advice (well, Aspect)
     */
    @AfterReturning(
            pointcut = "call(* springfox.documentation.spring.web.scanners.ApiListingReferenceScanner.scan(..))",
            argNames = "apiListingReferenceScanResult",
            returning = "apiListingReferenceScanResult")
    public void afterReturningApiListingScan(Object apiListingReferenceScanResult, JoinPoint thisJoinPoint) {
        // The start time is taken before the try, so the finally always records the elapsed time,
        // even on an early return or an exception.
        long startTime = System.nanoTime();
        try {
            // When the agent is set to return immediately, no endpoint is touched, but the timing
            // statistic is still recorded by the finally.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            // Discovered endpoints are stored per class loader under the loader's toString. Only
            // endpoints found under a loader with the same string form are checked here.
            String currentClassLoader = Thread.currentThread().getContextClassLoader().toString();
            Map discoveredRestApiEndpointsMap =
                    TraceContextFactory.classloader2Apis.get(currentClassLoader);

            // handle the case of no discovered APIs
            if (discoveredRestApiEndpointsMap == null || discoveredRestApiEndpointsMap.isEmpty()) {
                // With no discovered endpoints there is nothing to mark, so this scan leaves every
                // isDocumented value unchanged.
                LoggerWrapper.warn("No APIs were discovered in a project that have Swagger documentation " +
                        "with the following class loader: " + currentClassLoader);
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, null );

            // The endpoints are the map's keys. Their isDocumented field is changed in place, and
            // the map's values are not used.
            Set<RestApiEndpoint> discoveredRestApiEndpoints = discoveredRestApiEndpointsMap.keySet();

            // if there is even a single Swagger/Springfox request mapping, then the discovered endpoints are
            // matched against it.
            // For example, for the following code:
            // @RestController
            // @RequestMapping(value = "/file")
            // @Api(value = "FileController", description = "Operations around files")
            // public class FileController {
            //     @Autowired
            //     FileHelper fileHelper;
            //
            //     @GetMapping(value = "/openresource")
            //     public String readFileOpenResource(@RequestParam(value = "path") String path) { ... }
            // The discovered endpoints will be: {
            //     {[/error], methodSignature='org.springframework.boot.autoconfigure.web
            //         .servlet.error.BasicErrorController.error(HttpServletRequest)'}={isDocumented=false},
            //     {[/file/openresource], methodSignature='FileController.readFileOpenResource(String)'}
            //         ={isDocumented=true}
            // }
            boolean isSwaggerAnnotationFound = false;

            // 'getResourceGroupRequestMappings()' returns a map whose values are lists of RequestMappingContext.
            // Since these types live in a different library, 'getResourceGroupRequestMappings' is invoked, and then
            // for every RequestMappingContext its fields and methods are accessed using reflection.

            Map<String, List<Object>> resourceGroupRequestMappings =
                    (Map<String, List<Object>>)
                    ReflectUtils.invokeMethodInGivenObject(apiListingReferenceScanResult,
                    "getResourceGroupRequestMappings");
            // Each value is one resource group's list of RequestMappingContext objects, and every
            // group is searched.
            Collection<List<Object>> apiRequestMappings = resourceGroupRequestMappings.values();

            // handle the case of existing Swagger/Springfox request mappings
            if (apiRequestMappings != null && apiRequestMappings.size() > 0) {
                // This flag is set once at least one group exists, even if every group's list is
                // empty. In that case, all endpoints still null become false below.
                isSwaggerAnnotationFound = true;

                // The outer loop has no braces. Its body is the inner loop over the contexts of
                // one group.
                for (List<Object> apiRequestMappingClass : apiRequestMappings)
                for (Object requestMappingContext : apiRequestMappingClass) {

                    // the API URL on which the current Swagger annotation has applied
                    String swaggerApiUrl =
                            ApiDiscoverySpringUtils.normalizeApiUrl(
                                ReflectUtils.invokeMethodInGivenObject(requestMappingContext,
                                        "getPatternsCondition").toString());

                    // the HTTP method on which the current Swagger annotation has applied
                    String swaggerHttpMethod =
                            HttpMethod.normalizeHttpMethodString(
                                    ReflectUtils.invokeMethodInGivenObject(requestMappingContext,
                                            "getMethodsCondition").toString());

                    Object handler = ReflectUtils.getPrivateFieldValueOrNull(requestMappingContext, "handler");

                    // no handler: stop handling the remaining request mappings of this group
                    if (handler == null) {
                        // This break leaves only the inner loop. The rest of this group is
                        // skipped, but the next group is still scanned.
                        break;
                    }

                    // The URL, HTTP method and signature are each normalized into the form
                    // discovery uses, so that the helper's plain string equality can match them.
                    Object handlerMethod = ReflectUtils.invokeMethodInGivenObject(handler, "getHandlerMethod");

                    // the Java method signature on which the current Swagger annotation has applied
                    String swaggerMethodSignature =
                            ApiDiscoverySpringUtils.normalizeApiMethodSignature(
                                    ReflectUtils.invokeMethodInGivenObject(handlerMethod,
                                            "getMethod").toString());

                    // check if the current discovered endpoint has Swagger annotation. If so, then its
                    // 'isDocumented' field will be updated from 'null' to true. For example:
                    // {
                    //     {[/file/openresource], methodSignature='FileController.readFileOpenResource(String)'}
                    //         ={isDocumented=true}
                    // }
                    for (RestApiEndpoint restApiEndpoint : discoveredRestApiEndpoints) {
                        // The helper only matches endpoints whose isDocumented is still null. So
                        // each endpoint is marked true at most once, and each Swagger mapping
                        // marks at most one endpoint.
                        if (updateDiscoveredApiDocumentationFieldIfNeeded(restApiEndpoint, swaggerApiUrl,
                                swaggerHttpMethod, swaggerMethodSignature)) {
                            // stop at the first match
                            break;
                        }
                    }
                }
            }

            // set the value of discoveredRestApiEndpoints whose 'isDocumented' field is still null to false
            // for the following case:
            // {
            //     {[/error], methodSignature='org.springframework.boot.autoconfigure.web
            //         .servlet.error.BasicErrorController.error(HttpServletRequest)'}={isDocumented=false},
            //     {[/file/openresource], methodSignature='FileController.readFileOpenResource(String)'}
            //         ={isDocumented=true}
            // }
            if (isSwaggerAnnotationFound) {
                // This must run after all groups are matched. Setting false earlier would block
                // later matches, because the helper requires null.
                for (RestApiEndpoint restApiEndpoint : discoveredRestApiEndpoints) {
                    if (restApiEndpoint.getIsDocumented() == null) {
                        restApiEndpoint.setIsDocumented(false);
                    }
                }
            }
        }
        catch (Exception e) {
            LoggerWrapper.error(e);
        }
        finally {
            TraceContextFactory.container.get().addAspectStatistic(
                    SwaggerSpringFoxDocumentationAspect.class.getSimpleName(), System.nanoTime() - startTime);
        }
    }

    /**
     * Checks if a currently discovered 'RestApiEndpoint' matches the Swagger/Springfox data, by checking
     * the URL, the HTTP method and the Java method signature, and if so then its 'isDocumented' field is updated from
     * 'null' to true. Meaning, update an instance of a discovered 'RestApiEndpoint' from
     * 'discoveredRestApiEndpoints' to be:
     * {
     *      "api":"/file/openresource",
     *      "method":"readFileOpenResource(String)",
     *      "isDocumented":true
     * }
     * from:
     * {
     *      "api":"/file/openresource",
     *      "method":"readFileOpenResource(String)"
     * }
     * for this example code:
     * @RestController
     * @RequestMapping(value = "/file")
     * @Api(value = "FileController", description = "Operations around files")
     * public class FileController {
     *     @Autowired
     *     FileHelper fileHelper;
     *     @GetMapping(value = "/openresource")
     *     public String readFileOpenResource(@RequestParam(value = "path") String path) { ... }
     */
    private boolean updateDiscoveredApiDocumentationFieldIfNeeded(RestApiEndpoint restApiEndpoint,
                                                                  String swaggerApiUrl, String swaggerHttpMethod,
                                                                  String swaggerMethodSignature) {
        // All three strings must be exactly equal. Because null is required, an endpoint already
        // set to false by an earlier scan is never turned to true.
        if (restApiEndpoint.getUrl().equals(swaggerApiUrl) &&
            restApiEndpoint.getHttpMethod().equals(swaggerHttpMethod) &&
            restApiEndpoint.getMethodSignature().equals(swaggerMethodSignature) &&
            restApiEndpoint.getIsDocumented() == null) {
            restApiEndpoint.setIsDocumented(true);
            // Returning true tells the caller to stop looking for further endpoints for this
            // mapping.
            return true;
        }

        return false;
    }

}
