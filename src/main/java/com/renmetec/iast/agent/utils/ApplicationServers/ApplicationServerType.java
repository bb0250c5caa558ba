/*
 * Maps each supported server to the fully qualified name of its web-application class loader
 * class, which the factory matches loader classes against.
 */
package com.renmetec.iast.agent.utils.ApplicationServers;

public enum ApplicationServerType {
    TOMCAT("org.apache.catalina.loader.WebappClassLoaderBase"),
    JETTY("org.eclipse.jetty.webapp.WebAppClassLoader"),
    PAYARA("org.glassfish.web.loader.WebappClassLoader"),
    JBOSS("org.jboss.modules.ModuleClassLoader"),
    WEBSPHARE_LIBERTY("com.ibm.ws.classloading.internal.ThreadContextClassLoader");

    private String type;

    ApplicationServerType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
