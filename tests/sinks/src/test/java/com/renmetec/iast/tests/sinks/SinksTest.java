/*
 * Starts the sinks application with the agent. For each sink route under /app, it sends one
 * request without and one with a v parameter, then checks the taint calls. One call must contain
 * the value and name the sink's type and method, and none may name the sink together with the
 * route's constant. Values are short markers such as t8ldap, except in the deserialization test,
 * where the value is the Base64 of SinksApplication.serialized.
 */
package com.renmetec.iast.tests.sinks;

import com.renmetec.iast.tests.AgentHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import testapp.sinks.SinksApplication;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.Collections;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Injection sinks on Tomcat 9: a request parameter reaching each sink is reported to the Manager's
 * taint call naming the sink; the same call with a constant is not.
 */
class SinksTest {

    private static AgentHarness harness;

    @BeforeAll
    static void start() throws Exception {
        harness = AgentHarness.start("sinks", "testapp.sinks.SinksApplication");
    }

    @AfterAll
    static void stop() throws InterruptedException {
        // start may throw before harness is assigned, which leaves it null.
        if (harness != null) {
            harness.stop();
        }
    }

    /**
     * Calls the sink with its constant, then with the value; asserts that a taint call names
     * type.method with the value and none with the constant.
     */
    private static void assertReported(String sink, String value, String type, String method) throws Exception {
        harness.get("/app/" + sink);
        // Encoding keeps characters such as +, / and = in the Base64 value intact in the query.
        harness.get("/app/" + sink + "?v=" + URLEncoder.encode(value, "UTF-8"));
        // The pattern begins with ) to close the lookahead opened in the patterns below; type and
        // method are quoted so their dots match literally.
        String namingSink = ").*\"typeName\":\"" + Pattern.quote(type) + "\",\"methodName\":\"" + Pattern.quote(method) + "\"";
        // The lookahead lets the value appear anywhere after the prefix, before or after the
        // sink's names. For ldap, the call must contain t8ldap as well as typeName
        // javax.naming.directory.InitialDirContext with methodName search.
        harness.awaitCall("securityhandler/taint (?=.*" + Pattern.quote(value) + namingSink);
        // The list of calls that match the constant's pattern must be empty, so the sink is never
        // named for the constant request.
        assertEquals(Collections.emptyList(), harness.calls("securityhandler/taint (?=.*constant-" + sink + namingSink));
    }

    @Test
    void ldapSearchFilter() throws Exception {
        assertReported("ldap", "t8ldap", "javax.naming.directory.InitialDirContext", "search");
    }

    @Test
    void xpathCompileEvaluateAndJaxen() throws Exception {
        assertReported("xpath-compile", "t8compile", "javax.xml.xpath.XPath", "compile");
        assertReported("xpath-evaluate", "t8evaluate", "javax.xml.xpath.XPath", "evaluate");
        assertReported("jaxen", "t8jaxen", "org.jaxen.dom.DOMXPath", "selectNodes");
    }

    @Test
    void regexPattern() throws Exception {
        assertReported("pattern", "t8pattern", "java.util.regex.Pattern", "matcher");
        assertReported("matches", "t8matches", "java.lang.String", "matches");
    }

    @Test
    void openRedirect() throws Exception {
        assertReported("redirect", "t8redirect", "javax.servlet.http.HttpServletResponse", "sendRedirect");
        assertReported("jaxrs-redirect", "t8jaxrs", "javax.ws.rs.core.Response", "temporaryRedirect");
    }

    @Test
    void ssrfClients() throws Exception {
        assertReported("rest-template", "t8rest", "org.springframework.web.client.RestTemplate", "getForObject");
        assertReported("jaxrs-client", "t8client", "javax.ws.rs.client.Client", "target");
        // <init> is the HttpGet constructor.
        assertReported("http-get", "t8httpget", "org.apache.http.client.methods.HttpGet", "<init>");
        assertReported("okhttp", "t8okhttp", "okhttp3.HttpUrl", "parse");
    }

    @Test
    void mailSubject() throws Exception {
        assertReported("mail", "t8mail", "javax.mail.internet.MimeMessage", "setSubject");
    }

    @Test
    void deserializationOfRequestInput() throws Exception {
        // The value sent is Base64 text of the serialized object, which is encoded again before it
        // goes into the query.
        assertReported("deserialization", Base64.getEncoder().encodeToString(SinksApplication.serialized("t8")),
                "java.io.ObjectInputStream", "readObject");
    }

    @Test
    void logForging() throws Exception {
        assertReported("jul", "t8jul", "java.util.logging.Logger", "info");
        assertReported("slf4j", "t8slf4j", "ch.qos.logback.classic.Logger", "info");
    }

    @Test
    void jstlImportUrl() throws Exception {
        assertReported("jstl", "t8jstl", "org.apache.taglibs.standard.tag.rt.core.ImportTag", "setUrl");
    }

    @Test
    void reflectedOutput() throws Exception {
        // Output written to the response is reported with Tomcat's filter chain doFilter as the
        // sink.
        assertReported("writer", "t8writer", "org.apache.catalina.core.ApplicationFilterChain", "doFilter");
        assertReported("stream", "t8stream", "org.apache.catalina.core.ApplicationFilterChain", "doFilter");
    }

    @Test
    void trustBoundary() throws Exception {
        assertReported("session", "t8session", "javax.servlet.http.HttpSession", "setAttribute");
    }
}
