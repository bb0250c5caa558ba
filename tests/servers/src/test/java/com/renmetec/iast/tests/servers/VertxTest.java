/*
 * Starts the Vert.x application once with the agent, with its temporary directory under workDir,
 * then drives its routes over HTTP and checks the agent's calls. It checks the verticle's
 * registration with its port, the upload of the compiled verticle, and a taint call from each
 * route's parameter, cookie or buffer to its sink. The event-bus test ties two calls together by
 * the request id the agent gives the HTTP request.
 */
package com.renmetec.iast.tests.servers;

import com.renmetec.iast.tests.AgentHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A Vert.x 3.9 application in one JVM with the agent: each route's request parameter reaching a
 * sink is reported, and the verticle compiled from its source is uploaded with the scan.
 */
class VertxTest {

    private static final String TAINT = "CALL POST /security-handler/securityhandler/taint .*";

    private static AgentHarness harness;

    @BeforeAll
    static void start() throws Exception {
        // The application builds its directory paths from java.io.tmpdir, so pointing it here
        // keeps them out of the system's temporary folder.
        File tmp = new File(System.getProperty("workDir"), "vertx-tmp");
        tmp.mkdirs();
        harness = AgentHarness.start("vertx", "testapp.servers.VertxApplication", new String[]{"-Xmx1g", "-Djava.io.tmpdir=" + tmp});
    }

    @AfterAll
    static void stop() throws InterruptedException {
        harness.stop();
    }

    @Test
    void registersTheVerticleWhenItsServerListens() throws Exception {
        // The \\$ matches the nested class's dollar sign, and [1-9] needs a nonzero first digit,
        // so the registration must carry the port the server listens on.
        harness.awaitCall("CALL POST /iast/agents/registration .*\"name\":\"testapp.servers.VertxApplication\\$ShopVerticle\",.*\"serverPort\":[1-9]");
    }

    @Test
    void uploadsTheVerticleCompiledFromItsSourceWithTheFirstScan() throws Exception {
        harness.get("/greet?name=zoe");
        String upload = harness.awaitCall("CALL POST /iast/scans/\\d+/upload");
        // The matched call ends with the saved file's path after the text "saved to ", which is
        // nine characters long, hence the + 9.
        try (ZipFile zip = new ZipFile(upload.substring(upload.indexOf("saved to ") + 9))) {
            assertTrue(zip.stream().anyMatch(entry -> entry.getName().endsWith("/Vertx/verticles/HelloVerticle.class")));
        }
    }

    @Test
    void requestParameterEndingTheResponseIsReported() throws Exception {
        harness.get("/greet?name=alice");
        harness.awaitCall(TAINT + "\"typeName\":\"io.vertx.core.http.HttpServerRequest\",\"methodName\":\"getParam\".*\"returnValue\":\"alice\".*"
                + "\"typeName\":\"io.vertx.core.http.HttpServerResponse\",\"methodName\":\"end\"");
    }

    @Test
    void requestParameterEndingTheResponseWithAnEncodingIsReported() throws Exception {
        harness.get("/bye?name=hank");
        harness.awaitCall(TAINT + "\"returnValue\":\"hank\".*\"typeName\":\"io.vertx.core.http.HttpServerResponse\",\"methodName\":\"end\"");
    }

    @Test
    void routingContextQueryParameterWrittenToTheResponseIsReported() throws Exception {
        harness.get("/shout?name=bob");
        harness.awaitCall(TAINT + "\"typeName\":\"io.vertx.ext.web.RoutingContext\",\"methodName\":\"queryParam\".*\"returnValue\":\"bob\".*"
                + "\"typeName\":\"io.vertx.core.http.HttpServerResponse\",\"methodName\":\"write\"");
    }

    @Test
    void fileSystemPathFromTheRequestIsReported() throws Exception {
        harness.get("/mkdir?name=carol");
        harness.awaitCall(TAINT + "\"returnValue\":\"carol\".*\"typeName\":\"io.vertx.core.file.impl.FileSystemImpl\",\"methodName\":\"mkdirsBlocking\"");
    }

    @Test
    void routingContextCookieReachingTheFileSystemIsReported() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + harness.appPort() + "/cookie").openConnection();
        connection.setRequestProperty("Cookie", "name=gina");
        // getResponseCode sends the request, and a 200 shows that the route got past
        // mkdirsBlocking before the taint call is awaited.
        assertEquals(200, connection.getResponseCode());
        harness.awaitCall(TAINT + "\"typeName\":\"io.vertx.ext.web.RoutingContext\",\"methodName\":\"getCookie\".*\"returnValue\":\"gina\".*\"methodName\":\"mkdirsBlocking\"");
    }

    @Test
    void taintPassesThroughABuffer() throws Exception {
        harness.get("/buffer?name=dave");
        // The \\w+ accepts whichever Netty buffer class backs the Vert.x Buffer.
        harness.awaitCall(TAINT + "\"returnValue\":\"dave\".*\"typeName\":\"io.netty.buffer.\\w+\",\"methodName\":\"toString\".*\"methodName\":\"mkdirsBlocking\"");
    }

    @Test
    void jdbcQueryFromTheRequestIsReported() throws Exception {
        harness.get("/price?name=erin");
        harness.awaitCall(TAINT + "\"returnValue\":\"erin\".*\"typeName\":\"io.vertx.ext.jdbc.JDBCClient\",\"methodName\":\"query\"");
    }

    @Test
    void eventBusCarriesTheRequestToItsConsumersSink() throws Exception {
        harness.get("/order?name=frank");
        // The taint call must show frank reaching mkdirsBlocking with a path ending in
        // orders/frank, which only the event-bus consumer builds; its requestId is captured.
        Matcher taint = Pattern.compile("\"requestId\":(\\d+),").matcher(harness.awaitCall(TAINT + "\"returnValue\":\"frank\".*\"methodName\":\"mkdirsBlocking\".*orders/frank"));
        assertTrue(taint.find());
        // The request call for /order must carry the same requestId, so the consumer's sink counts
        // under the HTTP request that sent the message. The trailing comma stops an id of 12 from
        // matching 123.
        harness.awaitCall("CALL POST /iast/requests .*\"url\":\"/order\\?name=frank\".*\"title\":\"EventBusSink\".*\"requestId\":" + taint.group(1) + ",");
    }
}
