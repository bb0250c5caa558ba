/*
 * Starts the example application under the agent once for all tests and sends it two product
 * queries. Each test then waits for, or counts, the recorded call lines that match its pattern,
 * such as "CALL POST /iast/scans ". All tests share that one harness and only read what it
 * recorded, so they need no order among themselves, and @AfterAll stops it after the last one.
 */
package com.renmetec.iast.tests;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start: the README's example with the agent registers its project, registers a scan on its
 * first request, posts request info and sends heartbeats.
 */
class StartTest {

    private static AgentHarness harness;

    @BeforeAll
    static void start() throws Exception {
        harness = AgentHarness.start("start", "example.ExampleApplication");
        harness.get("/shop/products?name=apple");
        harness.get("/shop/products?name=pear");
    }

    @AfterAll
    static void stop() throws InterruptedException {
        harness.stop();
    }

    @Test
    void registersTheProjectNamingTheApplication() throws InterruptedException {
        assertTrue(harness.awaitCall("CALL POST /iast/agents/registration ").contains("shop"));
    }

    @Test
    void registersOneScanOnTheFirstRequest() throws InterruptedException {
        // Awaiting the scan registration first means it has been seen before counting. Two
        // requests were sent, so a count of 1 shows the scan is registered once and not once per
        // request.
        harness.awaitCall("CALL POST /iast/scans ");
        assertEquals(1, harness.calls("CALL POST /iast/scans ").size());
    }

    @Test
    void postsRequestInfo() throws InterruptedException {
        harness.awaitCall("CALL POST /iast/requests .*products");
    }

    @Test
    void sendsHeartbeats() throws InterruptedException {
        harness.awaitCall("CALL PUT /iast/agents/heartbeat");
    }
}
