/*
 * Contract for reading a deployed application's name from its class loader.
 */
package com.renmetec.iast.agent.utils.ApplicationServers;

public interface ApplicationServer {
    String getApplicationName(ClassLoader classLoader);
}
