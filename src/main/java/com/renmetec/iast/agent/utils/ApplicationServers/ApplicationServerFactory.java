/*
 * Picks the ApplicationServer implementation that matches a class loader's class. It tests the
 * class against each ApplicationServerType class name in a fixed order and creates a new instance
 * on the first match.
 */
package com.renmetec.iast.agent.utils.ApplicationServers;

import com.renmetec.iast.common.utils.ReflectUtils;

public class ApplicationServerFactory {

    public ApplicationServer getApplicationServer(Class<? extends ClassLoader> aClass) {
        if (ReflectUtils.instanceOf(aClass, ApplicationServerType.JBOSS.getType())) {
            return new JBoss();
        } else if (ReflectUtils.instanceOf(aClass, ApplicationServerType.TOMCAT.getType())) {
            return new Tomcat();
        } else if (ReflectUtils.instanceOf(aClass, ApplicationServerType.JETTY.getType())) {
            return new Jetty();
        } else if (ReflectUtils.instanceOf(aClass, ApplicationServerType.PAYARA.getType())) {
            return new Payara();
        } else if (ReflectUtils.instanceOf(aClass, ApplicationServerType.WEBSPHARE_LIBERTY.getType())) {
            return new WebSphereLiberty();
        }
        // Reached when no type matches, so callers must handle a null server.
        return null;
    }
}
