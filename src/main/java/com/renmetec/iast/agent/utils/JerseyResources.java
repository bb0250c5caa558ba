/*
 * Builds the list of REST endpoints of a Jersey application from its resource model, using
 * reflection so no Jersey types are compiled in. process walks each root resource through the two
 * populate overloads. These follow resource methods, child resource methods and sub-resource
 * locators recursively, collecting HTTP method, path and Java definition method. The collected
 * endpoints become keys of a read-only map, each with a zeroed counter, stored in the trace
 * context factory under the current thread's context class loader name.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.dto.manager.RestApiEndpoint;
import com.renmetec.iast.common.model.enums.Framework;
import com.renmetec.iast.common.model.enums.HttpMethod;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.renmetec.repackaged.fasterxml.classmate.ResolvedType;
import com.renmetec.repackaged.fasterxml.classmate.TypeResolver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class JerseyResources {

    private static final String RESOURCE_METHOD = "RESOURCE_METHOD";
    private static final String SUB_RESOURCE_LOCATOR = "SUB_RESOURCE_LOCATOR";

    /**
     * Any failure while reading the model is logged and nothing is stored. A failure inside a
     * single child method is caught further down and only skips that method.
     */
    public void process(Object resourceModel) {
        try {
            //retrieve all endpoints from Jersey resource model
            List<Object> resources = ReflectUtils.invokeMethodInGivenObject(resourceModel, "getResources");

            // Each endpoint starts with an AtomicLong of 0; equal RestApiEndpoint keys collapse
            // into one entry.
            Map<RestApiEndpoint, AtomicLong> apis = new HashMap<>();

            for (Object resource : resources) {
                for (JerseyEndpointEntry entry : getEndpointsFromResource(resource)) {
                    apis.put(new RestApiEndpoint(entry.definitionMethod, entry.path, HttpMethod.normalizeHttpMethodString(entry.httpMethod), Framework.JERSEY), new AtomicLong());
                }
            }

            //make them immutable for 1 write many read access
            TraceContextFactory.getFactory().setApplicationApis(Thread.currentThread().getContextClassLoader().toString(),Collections.unmodifiableMap(apis));
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }

    }

    /**
     * Starts the walk at base path "/" as a root resource, so the resource's own path is appended
     * to it.
     */
    private Set<JerseyEndpointEntry> getEndpointsFromResource(Object resource) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Set<JerseyEndpointEntry> jerseyEndpoints = new HashSet<>();

        populate("/", false, resource, jerseyEndpoints);

        return jerseyEndpoints;
    }

    /**
     * This populate method will be called in case of a root resource or a sub-resource locator
     *
     * @param basePath                       current classes base path
     * @param klass                          class object of a root resource or a sub-resource type
     * @param isLocator                      boolean representing whether given klass is a sub-resource locator or a root
     *                                       resource
     * @param jerseyEndpointEntries          set of endpoints collected so far
     * @param loaderToUseToLoadJerseyClasses Jersey classloader
     * @throws IllegalAccessException    illegal access exception
     * @throws NoSuchMethodException     no such method exception
     * @throws InvocationTargetException invocation target exception
     * @throws ClassNotFoundException    if the Jersey resource class cannot be loaded
     */
    private void populate(String basePath, Class<?> klass, boolean isLocator, Set<JerseyEndpointEntry> jerseyEndpointEntries, ClassLoader loaderToUseToLoadJerseyClasses) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException {

        // The class is loaded through the loader passed in, without running its static
        // initializer, and the static Resource.from builds a model for klass. A null model adds
        // nothing.
        String clsName = "org.glassfish.jersey.server.model.Resource";
        Class resourceClass = Class.forName(clsName, false,loaderToUseToLoadJerseyClasses);
        Method from = resourceClass.getMethod("from", Class.class);
        Object resource = from.invoke(null, klass);

        if (resource != null) {
            populate(basePath, isLocator, resource, jerseyEndpointEntries);
        }
    }

    /**
     * This populate method will be only called using the high level population call or when we are traversing any
     * sub-resources
     *
     * @param basePath              current classes base path
     * @param isLocator             boolean representing whether given klass is a sub-resource locator or a root
     *                              resource
     * @param resource              Jersey resource object
     * @param jerseyEndpointEntries set of endpoints collected so far
     * @throws IllegalAccessException    illegal access exception
     * @throws NoSuchMethodException     no such method exception
     * @throws InvocationTargetException invocation target exception
     */
    private void populate(String basePath, boolean isLocator, Object resource, Set<JerseyEndpointEntry> jerseyEndpointEntries) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        //Create the absolute base path.
		/*
		 * Don't prepend base-url if we're processing a sub-resource locator since it'll be a partial path.
		 * Paths on sub-resource methods (which might also have sub-resource *and* resource methods) are be relative to the locator.
		 */
        if (!isLocator) {
            // Example: base "/" with resource path "api" gives "/api".
            basePath = normalizePath(basePath,(String)ReflectUtils.invokeMethodInGivenObject(resource, "getPath"));
        }

        // Process this resource
        List<Object> resourceMethods = ReflectUtils.invokeMethodInGivenObject(resource, "getResourceMethods");
        for (Object method : resourceMethods) {

            // OPTIONS methods are left out of the endpoint list.
            if ("OPTIONS".equalsIgnoreCase((String) ReflectUtils.invokeMethodInGivenObject(method, "getHttpMethod"))) {
                continue;
            }

            // A method on the resource itself is recorded with the resource's own base path.
            jerseyEndpointEntries.add(new JerseyEndpointEntry(
                    (String) ReflectUtils.invokeMethodInGivenObject(method, "getHttpMethod"),
                    basePath,
                    ReflectUtils.invokeMethodInGivenObject(ReflectUtils.invokeMethodInGivenObject(method, "getInvocable"), "getDefinitionMethod" ).toString()
            ));
        }
        // Child resources hold the sub-paths. Each of their methods is either recorded with the
        // child path or, for a locator, followed into the class it returns.
        for (Object childResource : (List<Object>)ReflectUtils.invokeMethodInGivenObject(resource, "getChildResources")) {
            // Run through all of the child-resource methods looking for any sub-resource locators
            for (Object method : (List<Object>)ReflectUtils.invokeMethodInGivenObject(childResource, "getAllMethods"))
            {
                // The try covers one method, so a failure is logged and the loop goes on with the
                // next method.
                try {
                    // The method type is compared through its toString, which for an enum is its
                    // constant name.
                    if (ReflectUtils.invokeMethodInGivenObject(method, "getType").toString().equals(RESOURCE_METHOD))
                    {
                        if ("OPTIONS".equalsIgnoreCase((String) ReflectUtils.invokeMethodInGivenObject(method, "getHttpMethod")))
                        {
                            continue;
                        }

                        String path = normalizePath(basePath, (String)ReflectUtils.invokeMethodInGivenObject(childResource, "getPath"));
                        jerseyEndpointEntries.add(new JerseyEndpointEntry(
                                (String) ReflectUtils.invokeMethodInGivenObject(method, "getHttpMethod"),
                                path ,
                                ReflectUtils.invokeMethodInGivenObject(ReflectUtils.invokeMethodInGivenObject(method, "getInvocable"), "getDefinitionMethod" ).toString()
                        ));

                        continue;
                    }
                    if (ReflectUtils.invokeMethodInGivenObject(method, "getType").toString().equals(SUB_RESOURCE_LOCATOR)) {

                        String path = normalizePath(basePath, (String)ReflectUtils.invokeMethodInGivenObject(childResource, "getPath"));

                        // Find the locator's class: the first type argument if the response type is generic, otherwise its raw class
                        ResolvedType responseType = new TypeResolver().resolve((Type) ReflectUtils.invokeMethodInGivenObject(ReflectUtils.invokeMethodInGivenObject(method, "getInvocable"), "getResponseType"));
                        // E.g. a response type List<Item> gives Item, and a plain Item also gives
                        // Item.
                        Class<?> erasedType = responseType.getTypeBindings().isEmpty() ?
                                responseType.getErasedType() :
                                responseType.getTypeBindings().getBoundType(0).getErasedType();
                        // isLocator true keeps path as the base, because the locator class's own
                        // path is partial. The resource object's class loader is used to find
                        // Jersey's Resource class.
                        populate(path, erasedType, true, jerseyEndpointEntries, resource.getClass().getClassLoader());
                    }
                }catch (Exception e) {
                    LoggerWrapper.error(e);
                }
            }
        }
    }

    /**
     * Normalizes a path string. This includes catering for nulls and ensuring the path separator is present between
     * the two components. Example: "path" "method" becomes "path/method".

     * @param basePath application base path
     * @param path     resource path
     * @return the normalized path
     */
    private static String normalizePath(String basePath, String path) {
        // Examples: ("/", "/users") gives "/users", ("/api", "items") gives "/api/items", and
        // ("/api/", "/x") gives "/api/x"; a null path keeps basePath unchanged.
        if (path == null) {
            return basePath;
        }
        if (basePath.endsWith("/")) {
            return path.startsWith("/") ? basePath + path.substring(1) : basePath + path;
        } else {
            return path.startsWith("/") ? basePath + path : basePath + "/" + path;
        }
    }

    /**
     * Holds one endpoint before it becomes a RestApiEndpoint. It does not override equals or
     * hashCode, so the HashSet keeps every instance added, even ones with equal fields.
     */
    private static class JerseyEndpointEntry {
        final String httpMethod;
        final String path;
        private final String definitionMethod;

        private JerseyEndpointEntry(String httpMethod, String path, String definitionMethod) {
            this.httpMethod = httpMethod;
            this.path = path;
            this.definitionMethod = definitionMethod;
        }
    }
}
