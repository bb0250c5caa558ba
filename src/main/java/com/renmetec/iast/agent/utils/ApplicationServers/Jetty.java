/*
 * Reads a Jetty application's context path by reflectively chaining getContext on the loader,
 * getServletContext on that context and getContextPath on the result.
 */
package com.renmetec.iast.agent.utils.ApplicationServers;

import com.renmetec.iast.common.utils.ReflectUtils;

import java.lang.reflect.Method;

public class Jetty implements ApplicationServer{
    @Override
    public String getApplicationName(ClassLoader classLoader) {
        Method method = ReflectUtils.findMethod(classLoader.getClass(), "getContext");
        if (method != null) {
            Object context = ReflectUtils.invoke(method, classLoader);
            method = ReflectUtils.findMethod(context.getClass(), "getServletContext");
            if (method != null) {
                Object sContext = ReflectUtils.invoke(method, context);
                // The path is returned unchanged, e.g. /shop keeps its leading slash.
                return (String) ReflectUtils.invokeMethod(sContext.getClass(), "getContextPath", new Class[0], sContext);
            }
        }
    return null;
    }
}
