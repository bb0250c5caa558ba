/*
 * Returns the loader's context name from its getContextName method, or null when the loader class
 * has no such method.
 */
package com.renmetec.iast.agent.utils.ApplicationServers;

import com.renmetec.iast.common.utils.ReflectUtils;

import java.lang.reflect.Method;

public class Payara implements ApplicationServer{
    @Override
    public String getApplicationName(ClassLoader classLoader){
        Method method = ReflectUtils.findMethod(classLoader.getClass(), "getContextName");

        if (method != null) {
            String res = (String) ReflectUtils.invoke(method, classLoader);
            // Drops the first character, e.g. /shop becomes shop.
            return res.substring(1);
        }

        return null;
    }
}
