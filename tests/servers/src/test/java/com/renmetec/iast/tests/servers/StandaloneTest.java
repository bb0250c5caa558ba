/*
 * Starts the stand-alone application once, with the agent, for all tests and matches the agent's
 * calls against regular expressions whose parts, joined by .*, must appear in the order given. The
 * queue and gRPC flows run by themselves when the application starts, so those tests send nothing
 * and only wait for their calls. Only the HttpServer test sends a request.
 */
package com.renmetec.iast.tests.servers;

import com.renmetec.iast.tests.AgentHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A stand-alone application (-Dcx.standalone=yes): its main, the JDK's HttpServer and message
 * consumers, in one JVM with the agent. Each message is a request of its own, reported with the
 * taint from its source to its sink and, for queues, with its topic.
 */
class StandaloneTest {

    /**
     * Prefix shared by the taint expectations; in each, the source method is written before the
     * sink method.
     */
    private static final String TAINT = "CALL POST /security-handler/securityhandler/taint .*";

    private static AgentHarness harness;

    @BeforeAll
    static void start() throws Exception {
        harness = AgentHarness.start("standalone", "testapp.servers.StandaloneApplication", new String[]{"-Xmx1g", "-Dcx.standalone=yes"});
    }

    @AfterAll
    static void stop() throws InterruptedException {
        harness.stop();
    }

    @Test
    void mainRegistersTheApplicationByItsClassName() throws Exception {
        harness.awaitCall("CALL POST /iast/agents/registration .*\"name\":\"testapp.servers.StandaloneApplication\"");
    }

    @Test
    void httpServerReportsTheUriQueryWrittenToTheResponseBody() throws Exception {
        harness.get("/greet?name=world");
        harness.awaitCall(TAINT + "\"typeName\":\"java.net.URI\",\"methodName\":\"getQuery\".*\"methodName\":\"handle\"");
    }

    @Test
    void kafkaPolledRecordReachesProducerSend() throws Exception {
        // The record's value comes out of poll and reaches send; the request call then names the
        // record's topic.
        harness.awaitCall(TAINT + "\"methodName\":\"poll\".*\"methodName\":\"send\"");
        harness.awaitCall("CALL POST /iast/requests .*\"scanRequestType\":\"MESSAGE_QUEUE\".*\"topic\":\"kafka-orders\"");
    }

    @Test
    void rabbitMessagesReachBasicPublish() throws Exception {
        harness.awaitCall(TAINT + "\"methodName\":\"basicGet\".*\"methodName\":\"basicPublish\"");
        // This flow calls handleDelivery directly, and its sink is the getBytes that encodes the
        // republished text.
        harness.awaitCall(TAINT + "\"methodName\":\"handleDelivery\".*\"methodName\":\"getBytes\"");
        harness.awaitCall("CALL POST /iast/requests .*\"topic\":\"rabbit-orders\"");
        // rabbit-orders is the queue basicGet was asked for; rabbit-payments is the envelope's
        // routing key.
        harness.awaitCall("CALL POST /iast/requests .*\"topic\":\"rabbit-payments\"");
    }

    @Test
    void nakadiEventReachesTheSqlQuery() throws Exception {
        harness.awaitCall(TAINT + "\"methodName\":\"onNext\".*\"methodName\":\"executeQuery\"");
        harness.awaitCall("CALL POST /iast/requests .*\"topic\":\"nakadi-orders\"");
    }

    @Test
    void grpcMessageReachesTheSqlQuery() throws Exception {
        harness.awaitCall(TAINT + "\"methodName\":\"onMessage\".*\"methodName\":\"executeQuery\"");
    }
}
