/*
 * Returns the result of the loader's getContextName method as the application name, or null when
 * the loader class has no such method.
 */
package com.renmetec.iast.agent.utils.ApplicationServers;

import com.renmetec.iast.common.utils.ReflectUtils;

import java.lang.reflect.Method;

public class Tomcat implements ApplicationServer{
    @Override
    public String getApplicationName(ClassLoader classLoader){
        Method method = ReflectUtils.findMethod(classLoader.getClass(), "getContextName");

        if (method != null) {
            return (String) ReflectUtils.invoke(method, classLoader);
        }

        return null;
    }

}
