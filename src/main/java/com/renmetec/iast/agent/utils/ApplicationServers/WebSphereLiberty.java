/*
 * Takes the application name from the loader's private key field.
 */
package com.renmetec.iast.agent.utils.ApplicationServers;

import com.renmetec.iast.common.utils.ReflectUtils;

public class WebSphereLiberty implements ApplicationServer{
    @Override
    public String getApplicationName(ClassLoader classLoader){
        String classKey = (String) ReflectUtils.getPrivateFieldValue(classLoader, "key");

        // Requires at least one character between the first colon and the first hash; e.g.
        // x:shop#y gives shop.
        if (classKey.contains(":") && classKey.contains("#") && classKey.indexOf(":") + 1 < classKey.indexOf("#"))
            return classKey.substring(classKey.indexOf(":") + 1, classKey.indexOf("#"));

        return null;
    }
}
