package com.renmetec.iast.tests.manager;

import com.renmetec.iast.tests.AgentHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * MQ mode: request info and vulnerabilities go to the stand-in's broker queues instead of REST.
 * The agent is pointed at a host that does not resolve, so it reaches the Manager through the host
 * named in ManagerMachineName.txt.
 */
class MqModeTest {

    private static AgentHarness harness;

    @BeforeAll
    static void start() throws Exception {
        int brokerPort;
        // A socket on port 0 gets a free port from the system; it is closed right away so the
        // broker can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            brokerPort = socket.getLocalPort();
        }
        File home = new File(System.getProperty("workDir"), "mq/home");
        home.mkdirs();
        // The URLs refer to cxIastServer, which the JVM receives below as a system property naming
        // the .invalid host.
        Files.write(new File(home, "cx_agent.properties").toPath(), Arrays.asList("managerUrl={cxIastServer}",
                "securityHandlerUrl={cxIastServer}/security-handler", "MQEnabled=true",
                "MQAddress=tcp://localhost:" + brokerPort), StandardCharsets.UTF_8);
        Files.write(new File(home, "ManagerMachineName.txt").toPath(), Arrays.asList("127.0.0.1"), StandardCharsets.UTF_8);
        // The harness gets the same broker address as MQAddress, so the agent and the harness meet
        // on brokerPort.
        harness = AgentHarness.start("mq", Arrays.asList("mq=true", "mqAddress=tcp://localhost:" + brokerPort),
                "testapp.manager.DepotApplication", "-Xmx1g", "-Diast.home=" + home, "-DcxIastServer=http://manager.invalid:{managerPort}");
        harness.get("/depot/find?name=bolt");
    }

    @AfterAll
    static void stop() throws InterruptedException {
        harness.stop();
    }

    @Test
    void reachesTheManagerThroughTheHostInManagerMachineName() throws Exception {
        harness.awaitCall("CALL POST /iast/agents/registration .*depot");
        String log = new String(Files.readAllBytes(new File(harness.workDir(), "application.log").toPath()), StandardCharsets.UTF_8);
        // (?s) lets .* run across lines; the two spaces before Success are part of the expected
        // log text.
        assertTrue(log.matches("(?s).*Trying to connect to http://manager.invalid:\\d+ - failed, trying to reconnect to http://127.0.0.1:\\d+ -  Success.*"));
    }

    @Test
    void sendsRequestInfoAndTaintedSinksToTheBrokerQueues() throws Exception {
        // \w* accepts any prefix before RequestInfoEvent; the event must belong to scan 1.
        harness.awaitCall("MQ MANAGER.REQUEST com.renmetec.iast.common.model.dto.manager.New\\w*RequestInfoEvent .*\"scanId\":1");
        String taint = harness.awaitCall("MQ SECURITY_HANDLER.TAINT com.renmetec.iast.common.model.agent.\\w*RequestData ");
        assertTrue(taint.contains("\"methodName\":\"getParameter\""), taint);
        // No request or security-handler calls went over REST, so all of this data travelled
        // through the queues.
        assertTrue(harness.calls("CALL POST /iast/requests|CALL POST /security-handler").isEmpty());
    }

    @Test
    void sendsTheScanFinishEventsToTheBrokerAtJvmExit() throws Exception {
        // Three applications, so three finish events are sent at exit.
        harness.get("/hidden/find?name=nut");
        // /hidden and /taken are separate contexts, giving scans 2 and 3; waiting for scan 3's
        // request makes sure all three are registered before the stop.
        harness.get("/taken/find?name=nut");
        harness.awaitCall("MQ MANAGER.REQUEST .*\"scanId\":3");
        harness.stopApplication();
        for (int scanId = 1; scanId <= 3; scanId++) {
            // The lookahead lets finishScan appear anywhere on the line, and the trailing comma
            // keeps scanId 1 from also matching 10 or 11.
            harness.awaitCall("MQ SECURITY_HANDLER.TAINT (?=.*\"finishScan\":true).*\"scanId\":" + scanId + ",");
        }
        assertTrue(harness.calls("CALL POST /security-handler").isEmpty());
    }
}
