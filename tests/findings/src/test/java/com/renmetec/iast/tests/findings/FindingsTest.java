/*
 * Checks that the agent reports risky calls as sinks even when no taint is involved. start()
 * drives FindingsApplication through every path once before any test runs. Each test then searches
 * the calls the harness has recorded, either waiting for a match through awaitCall or reading the
 * taint call of one safe path through taintOf. sink() builds the regular expression most tests
 * wait for. It ties a sink's type and method to text that must follow inside that same sink.
 */
package com.renmetec.iast.tests.findings;

import com.renmetec.iast.tests.AgentHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Findings without taint: each risky call made while the application handles a request reaches
 * the Manager as a sink of its type and method with the value the Manager judges by; the safe
 * forms that the agent itself leaves out are not sent.
 */
class FindingsTest {

    /**
     * The feature and its value as they appear together in a sink's reported text. The application
     * sets this same feature to true on both the DOM and the SAX factory.
     */
    private static final String NO_DOCTYPE = "\"http://apache.org/xml/features/disallow-doctype-decl\",true";

    /**
     * Shared by all tests; it is set once in start() and stopped in stop().
     */
    private static AgentHarness harness;

    @BeforeAll
    static void start() throws Exception {
        harness = AgentHarness.start("findings", "testapp.findings.FindingsApplication");
        // "start" matches no case in the servlet and only gets a 404; every other path triggers
        // one group of calls. Because every request is made here first, the order in which the
        // tests run does not matter.
        for (String path : new String[]{"start", "crypto", "crypto-codec", "crypto-safe", "random", "random-safe",
                "cookie", "cookie-safe", "session", "connect", "connect-safe", "xml", "xml-dom-safe", "xml-sax-safe",
                "xml-stax-safe", "jaxb", "csrf"}) {
            harness.get("/findings/" + path);
        }
    }

    @AfterAll
    static void stop() throws InterruptedException {
        harness.stop();
    }

    /** A sink of the type and method in a taint call, followed within that sink by the given text. */
    private static String sink(String type, String method, String then) {
        // The tempered part matches any run of characters that does not begin a "sinkId" key, so
        // the text in then must appear before the next sink starts. For example,
        // sink("java.util.Random", "nextInt", "weakRandom") matches a Random.nextInt sink whose
        // later fields contain weakRandom. It does not match when that text only appears in a
        // following sink.
        return "\"typeName\":\"" + type + "\",\"methodName\":\"" + method + "\"(?:(?!\"sinkId\").)*" + then;
    }

    /** The taint call of the request to the path (whose sinks are few enough to be printed whole). */
    private static String taintOf(String path) throws InterruptedException {
        // Waits for the taint call whose requestURL field is a slash followed by the path, and
        // returns its recorded text for the negative checks below to search.
        return harness.awaitCall("CALL POST /security-handler/securityhandler/taint .*\"requestURL\":\"/" + path + "\"");
    }

    @Test
    void reportsCryptoAlgorithmsAndKeySizes() throws InterruptedException {
        harness.awaitCall(sink("javax.crypto.Cipher", "getInstance", "\"sinkValue\":\"DES\""));
        harness.awaitCall(sink("java.security.MessageDigest", "getInstance", "\"sinkValue\":\"MD5\""));
        harness.awaitCall(sink("java.security.spec.RSAKeyGenParameterSpec", "<init>", "\"sinkValue\":\"keysize = 512 ; publicExponent = 65537\""));
        harness.awaitCall(sink("org.apache.commons.codec.digest.DigestUtils", "md5Hex", "\"sinkValue\":\"md5Hex\""));
        // md5Hex digests through MessageDigest internally, yet only the DigestUtils sink may
        // appear in the crypto-codec call.
        assertFalse(taintOf("crypto-codec").contains("java.security.MessageDigest"), "the digest inside md5Hex is not reported again");
        // strong algorithms go out under their own names, for the Manager to tell apart
        harness.awaitCall(sink("javax.crypto.Cipher", "getInstance", "\"sinkValue\":\"AES/GCM/NoPadding\""));
    }

    @Test
    void reportsWeakRandomButNotSecureRandom() throws InterruptedException {
        // weakRandom is the application method that makes both calls, so its name must follow
        // within each sink.
        harness.awaitCall(sink("java.util.Random", "nextInt", "weakRandom"));
        harness.awaitCall(sink("java.lang.Math", "random", "weakRandom"));
        // A SecureRandom draw must leave no trace of the secureRandom method in the random-safe
        // call.
        assertFalse(taintOf("random-safe").contains("secureRandom("));
    }

    @Test
    void reportsCookiesWithTheirFlagsAndSetCookieHeaders() throws InterruptedException {
        // The flagless cookie and the Set-Cookie header written by hand on /cookie each arrive as
        // their own sink. The cookie from /cookie-safe carries its secure and HttpOnly flags in
        // the reported value.
        harness.awaitCall(sink("javax.servlet.http.HttpServletResponse", "addCookie", "\"sinkValue\":\"set-cookie=1\""));
        harness.awaitCall(sink("javax.servlet.http.HttpServletResponse", "setHeader", "\"sinkValue\":\"Set-Cookie=manual=1\""));
        harness.awaitCall(sink("javax.servlet.http.HttpServletResponse", "addCookie", "\"sinkValue\":\"set-cookie=1;secure;HttpOnly\""));
    }

    @Test
    void reportsSessionExpiry() throws InterruptedException {
        // The -1 passed to setMaxInactiveInterval is reported exactly as given.
        harness.awaitCall(sink("javax.servlet.http.HttpSession", "setMaxInactiveInterval", "\"sinkValue\":\"-1\""));
    }

    @Test
    void reportsHttpConnectionsButNotFileOnes() throws InterruptedException {
        harness.awaitCall(sink("java.net.URL", "openConnection", "\"sinkValue\":\"http://localhost:1/findings\""));
        // openConnection on a file URL is one of the forms the agent leaves out.
        assertFalse(taintOf("connect-safe").contains("java.net.URL"));
    }

    @Test
    void reportsTheListeningSocketOnceTheScanIsRegistered() throws InterruptedException {
        // The servlet's init() binds port 0, so the value ends in :0 after whatever host text the
        // agent reports.
        harness.awaitCall(sink("java.net.ServerSocket", "<init>", "\"sinkValue\":\"[^\"]+:0\""));
    }

    @Test
    void reportsXmlFactoriesAndTheirHardening() throws InterruptedException {
        // Creating a factory bare, as openParsers does, is a sink of its own. The hardening calls
        // from the three safe paths are reported with the feature or property and its value.
        harness.awaitCall(sink("javax.xml.parsers.DocumentBuilderFactory", "newInstance", "openParsers"));
        harness.awaitCall(sink("javax.xml.parsers.SAXParserFactory", "newInstance", "openParsers"));
        harness.awaitCall(sink("javax.xml.stream.XMLInputFactory", "setProperty", "\"javax.xml.stream.isSupportingExternalEntities\",true"));
        harness.awaitCall(sink("javax.xml.parsers.DocumentBuilderFactory", "setFeature", NO_DOCTYPE));
        harness.awaitCall(sink("javax.xml.parsers.SAXParserFactory", "setFeature", NO_DOCTYPE));
        harness.awaitCall(sink("javax.xml.stream.XMLInputFactory", "setProperty", "\"javax.xml.stream.supportDTD\",false"));
        // JAXBContext.newInstance is called straight from doGet, so doGet is the caller text
        // expected.
        harness.awaitCall(sink("javax.xml.bind.JAXBContext", "newInstance", "doGet"));
    }

    @Test
    void reportsEsapiCsrfTokens() throws InterruptedException {
        // getCSRFToken is also called directly in doGet, so doGet is again the caller text that
        // must follow.
        harness.awaitCall(sink("org.owasp.esapi.User", "getCSRFToken", "doGet"));
    }
}
