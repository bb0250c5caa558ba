/*
 * Runs CoreApplication under the agent once for all tests. Each test sends requests through
 * harness.get, or through get when a header or cookie must be set, and then awaits the recorded
 * call line for its own value. Each value carries its test's number (tracked1, param2, session3
 * and so on), so a pattern can only be met by that test's requests, since all tests read the lines
 * of the one shared harness. Most patterns start with TAINT and pin the value where it lands in
 * the query, WHERE name = '<value>'.
 */
package com.renmetec.iast.tests.core;

import com.renmetec.iast.tests.AgentHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Servlet request tracking, request and session sources, string propagation, de-duplication,
 * second-order and stored taint, and thread hand-off, on the Tomcat 9 + H2 application of
 * testapp.core: each request takes input to a JDBC query, and the Manager must receive it.
 */
class CoreJobsTest {

    /**
     * The pattern ends in .* so the rest of each pattern may match anywhere in the printed body of
     * a taint report. The patterns are regular expressions, which is why ? is escaped in urls.
     */
    private static final String TAINT = "CALL POST /security-handler/securityhandler/taint .*";

    private static AgentHarness harness;

    @BeforeAll
    static void start() throws Exception {
        harness = AgentHarness.start("core", "testapp.core.CoreApplication");
    }

    @AfterAll
    static void stop() throws InterruptedException {
        harness.stop();
    }

    @Test
    void requestInfoAndSinksOfATracedRequestReachTheManager() throws Exception {
        harness.get("/core/parameter?name=tracked1");
        harness.awaitCall("CALL POST /iast/requests .*\"url\":\"/parameter\\?name=tracked1\".*\"httpMethod\":\"GET\"");
        harness.awaitCall(TAINT + "executeQuery.*WHERE name = 'tracked1'");
    }

    @Test
    void requestSourcesReachingAQueryAreReportedAndAConstantIsNot() throws Exception {
        harness.get("/core/constant");
        harness.get("/core/parameter?name=param2");
        harness.get("/core/values?name=values2");
        harness.get("/core/map?name=map2");
        get("/core/header", "X-Name", "header2");
        harness.get("/core/query?query2");
        get("/core/cookie", "Cookie", "name=cookie2");
        // Tomcat's getParameterMap fills the map through getParameterValues, which is then the source
        String[][] sources = {{"param2", "getParameter"}, {"values2", "getParameterValues"}, {"map2", "getParameterValues"},
                {"header2", "getHeader"}, {"query2", "getQueryString"}, {"cookie2", "getCookies"}};
        for (String[] source : sources) {
            harness.awaitCall(TAINT + "\"methodName\":\"" + source[1] + "\".*\"returnValue\":\"" + source[0]
                    + "\".*executeQuery.*WHERE name = '" + source[0] + "'");
        }
        // The constant request was sent before the others, and this count is taken only after all
        // six of their reports have been awaited; none of the reports may contain apple.
        assertEquals(0, harness.calls(TAINT + "WHERE name = 'apple'").size());
    }

    @Test
    void aSessionValueReadInALaterRequestIsReported() throws Exception {
        // The put answers with the session id. It is given back as a ;jsessionid path parameter,
        // so Tomcat joins the get to the same session without a cookie.
        String session = harness.get("/core/session/put?name=session3");
        harness.get("/core/session/get;jsessionid=" + session);
        harness.awaitCall(TAINT + "\"getAttribute\".*WHERE name = 'session3'");
    }

    @Test
    void stringOperationsKeepTheTaint() throws Exception {
        // op, a propagating method in the history, then the sink's first taint range: the part of
        // "SELECT price FROM items WHERE name = '<result>'" that comes from " str<op>a "
        String[][] operations = {{"concat", "concat", "40", "52"}, {"substring", "substring", "38", "52"},
                {"replace", "replace", "38", "46"}, {"case", "toUpperCase", "38", "48"}, {"trim", "trim", "38", "46"},
                {"split", "split", "38", "49"}, {"format", "format", "40", "52"}, {"join", "join", "40", "50"},
                {"valueOf", "valueOf", "38", "51"}, {"StringBuilder", "append", "40", "59"},
                {"StringBuffer", "append", "40", "58"}, {"StringJoiner", "add", "40", "58"},
                {"CharSequence", "subSequence", "38", "55"}, {"MessageFormat", "format", "40", "59"},
                {"MessageFormat2", "format", "38", "58"}, {"DateFormat", "toString", "38", "54"}};
        for (String[] operation : operations) {
            harness.get("/core/string?op=" + operation[0] + "&name=%20str" + operation[0] + "a%20");
        }
        for (String[] operation : operations) {
            // Each name is sent as " str<op>a ", since %20 decodes to a space, and the range runs
            // from start to end in the query, with end exclusive. For concat the query is the
            // 38-character prefix SELECT price FROM items WHERE name = ', then n-, then the 12
            // characters " strconcata ", so the tainted part runs from 40 to 52. For substring the
            // leading space is dropped, which leaves 14 characters running from 38 to 52.
            harness.awaitCall(TAINT + "\"start\":" + operation[2] + ",\"end\":" + operation[3]
                    + ",\"taintHistory\":.*\"returnValue\":\" str" + operation[0]
                    + "a \".*\"methodName\":\"" + operation[1] + "\".*WHERE name = '");
        }
    }

    @Test
    void theSameRequestSentTwiceIsReportedOnce() throws Exception {
        harness.get("/core/parameter?name=twice5");
        harness.get("/core/parameter?name=twice5");
        harness.get("/core/parameter?name=after5");
        // The after5 request was sent after both twice5 requests, and its report is awaited before
        // the count, so the count covers the lines printed up to then.
        harness.awaitCall(TAINT + "WHERE name = 'after5'");
        assertEquals(1, harness.calls(TAINT + "WHERE name = 'twice5'").size());
    }

    @Test
    void aValueReadBackFromTheDatabaseIsReported() throws Exception {
        harness.get("/core/stored/put?name=stored6");
        harness.get("/core/stored/get");
        harness.awaitCall(TAINT + "\"getString\".*WHERE name = 'stored6'");
    }

    @Test
    void aValueKeptInAStaticMapIsReportedInALaterRequest() throws Exception {
        harness.get("/core/cache/put?name=cached7");
        harness.get("/core/cache/get");
        harness.awaitCall(TAINT + "WHERE name = 'cached7'");
    }

    @Test
    void aValueHandedToAnExecutorTaskIsReported() throws Exception {
        harness.get("/core/thread?name=thread8");
        harness.awaitCall(TAINT + "WHERE name = 'thread8'");
    }

    @Test
    void aValueHandedToAThreadBuiltAndStartedInTheRequestIsReported() throws Exception {
        harness.get("/core/newthread?name=newthread11");
        harness.awaitCall(TAINT + "WHERE name = 'newthread11'.*\"requestURL\":\"/newthread\\?name=newthread11\"");
    }

    @Test
    void aValueReachingASinkAfterALambdaNestedInTheThreadsTaskIsReported() throws Exception {
        harness.get("/core/nestedthread?name=nested12");
        harness.awaitCall(TAINT + "WHERE name = 'nested12'");
    }

    @Test
    void requestsAfterAHandOffAreReportedWithTheirOwnUrl() throws Exception {
        harness.get("/core/thread?name=thread9");
        // more requests than Tomcat's ten request threads, so each of them serves one
        for (int i = 0; i < 12; i++) {
            harness.get("/core/parameter?name=after9x" + i);
        }
        for (int i = 0; i < 12; i++) {
            // Each of these requests must carry its own url rather than thread9's, whichever
            // request thread served it.
            harness.awaitCall("CALL POST /iast/requests .*\"url\":\"/parameter\\?name=after9x" + i + "\"");
        }
    }

    @Test
    void aHandOffFindingCarriesTheParentRequestsUrl() throws Exception {
        harness.get("/core/thread?name=thread10");
        harness.awaitCall(TAINT + "WHERE name = 'thread10'.*\"requestURL\":\"/thread\\?name=thread10\"");
        // Besides the taint report, the request info of the parent url must name the finding
        // NewThreadSink.
        harness.awaitCall("CALL POST /iast/requests \\{\"scanRequestType\":\"HTTP\",\"url\":\"/thread\\?name=thread10\".*\"title\":\"NewThreadSink\"");
    }

    /**
     * Sends a GET with one extra request header and waits only for the status code, which
     * completes the request; the body is not read.
     */
    private static void get(String path, String header, String value) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + harness.appPort() + path).openConnection();
        connection.setRequestProperty(header, value);
        connection.getResponseCode();
    }
}
