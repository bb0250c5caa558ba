/*
 * Starts Jetty and Grizzly in one application with the agent. It checks per-context registrations
 * and scans, a taint from a servlet parameter to an SQL query, the finish of a scan when its Jetty
 * context stops, a weak-hash report from Grizzly, and the request hash set for a Stapler web
 * method.
 */
package com.renmetec.iast.tests.servers;

import com.renmetec.iast.tests.AgentHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;

/**
 * Jetty 9.4 and Grizzly applications, and a Stapler web method, in one JVM with the agent.
 */
class WebServersTest {

    private static AgentHarness harness;

    @BeforeAll
    static void start() throws Exception {
        // a file where Grizzly's statistics folder would go, so its statistics writer can't be made
        File statistics = new File(System.getProperty("workDir"), "web-servers/logs/cx-logs/grizzly");
        // createNewFile needs the parent folders to exist; on a rerun it returns false and leaves
        // the existing file in place.
        statistics.getParentFile().mkdirs();
        statistics.createNewFile();
        harness = AgentHarness.start("web-servers", "testapp.servers.WebServersApplication", new String[]{"-Xmx1g"});
    }

    @AfterAll
    static void stop() throws InterruptedException {
        harness.stop();
    }

    @Test
    void jettyRegistersItsContextAndReportsTheServletsSqlInjection() throws Exception {
        harness.awaitCall("CALL POST /iast/agents/registration .*\"name\":\"jetty\"");
        harness.get("/jetty/prices?name=apple");
        harness.awaitCall("CALL POST /security-handler/securityhandler/taint .*\"methodName\":\"getParameter\".*"
                + "\"typeName\":\"java.sql.Statement\",\"methodName\":\"executeQuery\"");
    }

    @Test
    void jettyFinishesTheScanOfAStoppedContext() throws Exception {
        harness.awaitCall("CALL POST /iast/agents/registration .*\"name\":\"old\"");
        harness.get("/old/prices?name=pear");
        // The old context's scan is awaited before /jetty/stop-old stops that context; the finish
        // is expected only after the stop.
        harness.awaitCall("CALL POST /iast/scans .*\"name\":\"old\"");
        harness.get("/jetty/stop-old");
        harness.awaitCall("CALL PUT /iast/scans/\\d+/finish");
    }

    @Test
    void grizzlyRegistersAScanAndReportsTheHandlersWeakHash() throws Exception {
        // Grizzly listens one port above Jetty, hence the 1.
        harness.get(1, "/grizzly");
        harness.awaitCall("CALL POST /iast/scans .*\"name\":\"grizzly\"");
        harness.awaitCall("CALL POST /security-handler/securityhandler/taint .*MD5");
    }

    @Test
    void staplerFunctionSetsTheRequestHashFromItsMethod() throws Exception {
        Class<?> type = Class.forName("testapp.servers.WebServersApplication$Prices");
        // The expected hash, in int arithmetic that may wrap, is 31 times the hash of the
        // canonical name testapp.servers.WebServersApplication.Prices plus the hash of
        // Method.toString, public java.lang.String
        // testapp.servers.WebServersApplication$Prices.lookup(java.lang.String).
        int hash = 31 * type.getCanonicalName().hashCode() + type.getMethod("lookup", String.class).toString().hashCode();
        harness.get("/jetty/stapler?name=kiwi");
        harness.awaitCall("CALL POST /security-handler/securityhandler/taint .*\"requestHash\":" + hash + ",.*kiwi");
    }
}
