/*
 * Derives a JBoss deployment name from a module class loader by reading private fields
 * reflectively.
 */
package com.renmetec.iast.agent.utils.ApplicationServers;

import com.renmetec.iast.common.utils.ReflectUtils;

import java.lang.reflect.Field;

public class JBoss implements ApplicationServer{
    @Override
    public String getApplicationName(ClassLoader classLoader) {
        String name = null;
        Object module = ReflectUtils.getPrivateFieldValue(classLoader, "module");

        if (module != null) {
            // The presence of an identifier field decides the source: identifier.name when the
            // module has it, otherwise the loader's own name field.
            Field identifierField = ReflectUtils.findFieldInHierarchy(module.getClass(), "identifier");

            if (identifierField != null ) {
                Object identifierValue = ReflectUtils.getPrivateFieldValue(module, "identifier");
                name = (String) ReflectUtils.getPrivateFieldValue(identifierValue, "name");
            } else {
                name = (String) ReflectUtils.getPrivateFieldValue(classLoader, "name");
            }
        }

        // Only names starting with deployment. yield a result; the prefix and the last four
        // characters are cut, e.g. deployment.shop.war gives shop.
        if (name != null && name.startsWith("deployment.")){
            String dep = "deployment.";
            return name.substring(dep.length(), name.length() - 4);
        }

        return null;
    }
}
