/*
 * Starts one agent harness around the frameworks application and sends every request in start(),
 * so each test only waits for the reports the agent posts and matches them by regular expression.
 * The static harness is shared by all tests: start() must run before any of them and stop() after
 * the last. Since every request is sent before the first test, the tests can run in any order.
 */
package com.renmetec.iast.tests.frameworks;

import com.renmetec.iast.tests.AgentHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * REST frameworks, API discovery, entry attribution, HTTP-client sources and the service map, on
 * one Tomcat holding a Spring MVC, a Jersey, a Struts and a JSF application (testapp.frameworks).
 */
class FrameworksTest {

    /**
     * Regex prefix of a taint report; the trailing ".*" lets each test's pattern match anywhere
     * later in the same call line.
     */
    private static final String TAINT = "CALL POST /security-handler/securityhandler/taint .*";

    private static AgentHarness harness;

    @BeforeAll
    static void start() throws Exception {
        // Must come first: every get below and every awaitCall in the tests goes through this
        // harness.
        harness = AgentHarness.start("frameworks", "testapp.frameworks.FrameworksApplication");
        harness.get("/spring/rest/echo?text=hello");
        harness.get("/spring/rest/filtered?text=hello");
        harness.get("/spring/rest/constant?text=hello");
        harness.get("/spring/rest/admin");
        // The four client kinds select the four branches of ShopController.client; the sink and
        // source tests below depend on these requests.
        harness.get("/spring/rest/client?kind=resttemplate");
        harness.get("/spring/rest/client?kind=httpclient");
        harness.get("/spring/rest/client?kind=jaxrs");
        harness.get("/spring/rest/client?kind=urlconnection");
        harness.get("/jersey/api/shop/echo?text=hello");
        harness.get("/jersey/api/shop/uri/x?name=pear");
        harness.get("/struts/lookup.action?name=apple");
        harness.get("/jsf/lookup.xhtml");
        harness.get("/jsf/lookup.xhtml");
    }

    @AfterAll
    static void stop() throws InterruptedException {
        harness.stop();
    }

    @Test
    void restHandlerArgumentsAreSourcesAndReturnValuesSinks() throws InterruptedException {
        // Spring handlers are named by their mapping annotation plus the method name, as in
        // "@GetMapping:echo".
        harness.awaitCall(TAINT + "\"typeName\":\"testapp.frameworks.ShopController\",\"methodName\":\"@GetMapping:echo\"");
        // The string argument after a DTO that JSON leaves partly unread is the handler's source too.
        harness.awaitCall(TAINT + "\"taintHistory\":\\[\\{[^{]*\"methodName\":\"@GetMapping:filtered\",\"inThisValue\":null,\"inParamsValue\":\\[\"text\"\\]");
        // The Jersey handler is named the same way; it has no this-value and its one argument is
        // "hello".
        harness.awaitCall(TAINT + "\"typeName\":\"testapp.frameworks.JerseyResource\",\"methodName\":\"@GET:echo\",\"inThisValue\":null,\"inParamsValue\":\\[\"hello\"\\]");
        // constant ignores its argument, so no taint report may name it.
        assertTrue(harness.calls(TAINT + "@GetMapping:constant").isEmpty());
    }

    @Test
    void uriInfoQueryParametersAreSources() throws InterruptedException {
        // The Jersey uri endpoint reads its query through UriInfo.getQueryParameters, which the
        // report must show as the source inside uri.
        harness.awaitCall(TAINT + "\"callerMethodName\":\"uri\",.*\"typeName\":\"javax.ws.rs.core.UriInfo\",\"methodName\":\"getQueryParameters\"");
    }

    @Test
    void endpointsReachApiCoverageWithFrameworkDocumentationAndAuthorization() throws InterruptedException {
        // Keeps the whole matched Spring coverage body, so the contains checks below can pin the
        // exact field order of single entries.
        String spring = harness.awaitCall("CALL POST /iast/scans/\\d+/apiCoverage \\[.*\"framework\":\"SPRING\"");
        assertTrue(spring.contains("\"methodSignature\":\"public java.lang.String testapp.frameworks.ShopController.echo(java.lang.String)\","
                + "\"url\":\"/rest/echo\",\"httpMethod\":\"GET\",\"framework\":\"SPRING\",\"isDocumented\":true"), spring);
        // An endpoint registered for every HTTP method appears as "ANY" and is undocumented.
        assertTrue(spring.contains("\"url\":\"/swagger-resources\",\"httpMethod\":\"ANY\",\"framework\":\"SPRING\",\"isDocumented\":false"), spring);
        // The Jersey path template's braces are escaped so that "{name}" is matched literally.
        harness.awaitCall("CALL POST /iast/scans/\\d+/apiCoverage \\[.*\"url\":\"/shop/uri/\\{name\\}\",\"httpMethod\":\"GET\",\"framework\":\"JERSEY\"");
        // "\[\{[^{]*" ties the match to the first element of the posted array; admin must be
        // reported as authorized and echo as not.
        harness.awaitCall("CALL POST /iast/scans/\\d+/apiCoverage \\[\\{[^{]*ShopController.admin\\(\\)\",\"url\":\"/rest/admin\",.*\"isAuthorized\":true\\}\\]");
        harness.awaitCall("CALL POST /iast/scans/\\d+/apiCoverage \\[\\{[^{]*ShopController.echo\\(java.lang.String\\)\",.*\"isAuthorized\":false\\}\\]");
        // "[^{]*" on both sides of the URL keeps the whole match inside one object, so this array
        // holds only the Jersey echo endpoint.
        harness.awaitCall("CALL POST /iast/scans/\\d+/apiCoverage \\[\\{[^{]*JerseyResource.echo\\(java.lang.String\\)\",\"url\":\"/shop/echo\"[^{]*\\}\\]");
    }

    @Test
    void reportsNameTheHandlingControllerActionOrManagedBean() throws InterruptedException {
        // Reports name the application's own class and method that handled the request: a Spring
        // controller method, a Struts action's execute and a JSF bean's getter.
        harness.awaitCall(TAINT + "\"projectCallerTypeName\":\"testapp.frameworks.ShopController\",\"projectCallerMethodName\":\"admin\"");
        harness.awaitCall(TAINT + "\"projectCallerTypeName\":\"testapp.frameworks.StrutsLookupAction\",\"projectCallerMethodName\":\"execute\"");
        harness.awaitCall(TAINT + "\"projectCallerTypeName\":\"testapp.frameworks.JsfLookupBean\",\"projectCallerMethodName\":\"getPrice\"");
    }

    @Test
    void httpClientResponsesAreSources() throws InterruptedException {
        // The response reads of the RestTemplate, HttpClient and JAX-RS branches are each reported
        // as a source inside client; the HttpURLConnection branch reads only a status code.
        harness.awaitCall(TAINT + "\"callerMethodName\":\"client\",.*\"typeName\":\"org.springframework.web.client.RestTemplate\",\"methodName\":\"getForObject\"");
        harness.awaitCall(TAINT + "\"callerMethodName\":\"client\",.*\"typeName\":\"org.apache.http.util.EntityUtils\",\"methodName\":\"toString\"");
        harness.awaitCall(TAINT + "\"callerMethodName\":\"client\",.*\"typeName\":\"javax.ws.rs.core.Response\",\"methodName\":\"readEntity\"");
    }

    @Test
    void outgoingCallCarriesTheBreadcrumbToTheSecondApplication() throws InterruptedException {
        // The caller's breadcrumb has sequenceId 0, the /spring/rest/client request as its origin
        // and an HTTP sink aimed at the Jersey name endpoint.
        String caller = harness.awaitCall("CALL POST /iast/service-map/register-breadcrumb .*\"sequenceId\":0,.*/spring/rest/client\"}},"
                + "\"sinks\":\\[\\{\"mediaType\":\"HTTP\",\"sinkMetaData\":\\{\"HTTP_METHOD\":\"GET\",\"HTTP_URL\":\"http://localhost:\\d+/jersey/api/shop/name\"");
        // The greedy ".*" before "uuid" keeps the last uuid field of the line, and the whole line
        // is replaced by it.
        String uuid = caller.replaceAll(".*\"uuid\":\"([^\"]+)\".*", "$1");
        // The Jersey side must register sequenceId 1 under the same uuid, with the same HTTP call
        // as its source.
        harness.awaitCall("CALL POST /iast/service-map/register-breadcrumb \\{\"uuid\":\"" + uuid + "\",\"sequenceId\":1,.*"
                + "\"source\":\\{\"mediaType\":\"HTTP\",\"sinkMetaData\":\\{\"HTTP_METHOD\":\"GET\",\"HTTP_URL\":\"http://localhost:\\d+/jersey/api/shop/name\"");
    }

    @Test
    void httpUrlConnectionCallCarriesTheBreadcrumbToTheSecondApplication() throws InterruptedException {
        // The urlconnection branch calls the Jersey echo endpoint rather than name, so this
        // breadcrumb is told apart by its URL.
        String caller = harness.awaitCall("CALL POST /iast/service-map/register-breadcrumb .*\"sequenceId\":0,.*/spring/rest/client\"}},"
                + "\"sinks\":\\[\\{\"mediaType\":\"HTTP\",\"sinkMetaData\":\\{\"HTTP_METHOD\":\"GET\",\"HTTP_URL\":\"http://localhost:\\d+/jersey/api/shop/echo\"");
        String uuid = caller.replaceAll(".*\"uuid\":\"([^\"]+)\".*", "$1");
        // Only the uuid, the sequence number and the echo URL are checked on the receiving side.
        harness.awaitCall("CALL POST /iast/service-map/register-breadcrumb \\{\"uuid\":\"" + uuid + "\",\"sequenceId\":1,.*/jersey/api/shop/echo\"");
    }
}
