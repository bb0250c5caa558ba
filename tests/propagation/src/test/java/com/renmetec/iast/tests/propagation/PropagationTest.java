package com.renmetec.iast.tests.propagation;

import com.renmetec.iast.tests.AgentHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Taint carried from a request parameter through streams, JSON, encoders, URLs and paths,
 * exceptions and framework helpers to a JDBC query, a file write or a deserialization, on Tomcat 9:
 * each job's sink reaches the Manager with the propagating calls in its taint history (the
 * Manager prints 4096 characters of a body, so the sink's own entry may be cut off). The JVM
 * opens java.io to the agent, which reads the stream a DataOutputStream wraps.
 */
class PropagationTest {

    private static AgentHarness harness;

    @BeforeAll
    static void start() throws Exception {
        harness = AgentHarness.start("propagation", "testapp.propagation.PropagationApplication",
                "-Dtomcat7.jar=" + System.getProperty("tomcat7Jar"));
    }

    @AfterAll
    static void stop() throws InterruptedException {
        harness.stop();
    }

    /** Where the query puts its value: ranges in the sink value are counted from here. */
    private static final int QUERY_PREFIX = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.USERS WHERE USER_NAME = '".length();

    /** Runs the job on the value, waits for its taint report naming the value, then the calls in order, and returns it. */
    private static String assertReported(String job, String value, String... typeAndMethods) throws Exception {
        harness.get("/app/p/" + job + "?v=" + URLEncoder.encode(value, "UTF-8"));
        StringBuilder regex = new StringBuilder("securityhandler/taint .*").append(Pattern.quote(value));
        for (String typeAndMethod : typeAndMethods) {
            int dot = typeAndMethod.lastIndexOf('.');
            regex.append(".*\"typeName\":\"").append(Pattern.quote(typeAndMethod.substring(0, dot)))
                    .append("\",\"methodName\":\"").append(Pattern.quote(typeAndMethod.substring(dot + 1))).append('"');
        }
        return harness.awaitCall(regex.toString());
    }

    /** The report's tainted ranges of the query's value, as start-end pairs (end exclusive) counted from the value's start. */
    private static void assertRanges(String report, String expected) {
        Matcher range = Pattern.compile("\\{\"start\":(\\d+),\"end\":(\\d+),\"taintHistory\"").matcher(report);
        StringBuilder ranges = new StringBuilder();
        while (range.find()) {
            ranges.append(' ').append(Integer.parseInt(range.group(1)) - QUERY_PREFIX).append('-').append(Integer.parseInt(range.group(2)) - QUERY_PREFIX);
        }
        assertEquals(expected, ranges.toString().trim());
    }

    @Test
    void printWriterOverStringWriter() throws Exception {
        assertReported("printWriter", "pw1", "java.io.PrintWriter.print", "java.io.StringWriter.toString");
    }

    @Test
    void writerWrite() throws Exception {
        assertReported("stringWriter", "sw1", "java.io.StringWriter.write", "java.io.StringWriter.toString");
    }

    @Test
    void writerAppend() throws Exception {
        assertReported("append", "ap1", "java.io.StringWriter.append", "java.io.StringWriter.toString");
    }

    @Test
    void outputStreamWriteToFile() throws Exception {
        assertReported("outputStream", "os1", "java.lang.String.getBytes", "java.io.OutputStream.write");
    }

    @Test
    void dataOutputStreamWriteUtfToFile() throws Exception {
        assertReported("writeUTF", "utf1", "java.io.DataOutputStream.writeUTF");
    }

    @Test
    void objectInputStreamOverTaintedBytes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject("ois1");
        }
        assertReported("objectInputStream", Base64.getEncoder().encodeToString(bytes.toByteArray()), "java.util.Base64$Decoder.decode",
                "java.io.ByteArrayInputStream.<init>", "java.io.ObjectInputStream.<init>", "java.io.ObjectInputStream.readObject");
    }

    @Test
    void jacksonWritesTaintedValue() throws Exception {
        assertReported("jsonOut", "jo1", "com.fasterxml.jackson.core.json.UTF8JsonGenerator.writeString", "java.io.OutputStream.write");
    }

    @Test
    void jacksonReadValueIsASource() throws Exception {
        harness.get("/app/p/jsonIn?v=" + URLEncoder.encode("{\"name\":\"ji1\"}", "UTF-8"));
        harness.awaitCall("securityhandler/taint .*\"typeName\":\"com.fasterxml.jackson.databind.ObjectMapper\",\"methodName\":\"readValue\".*ji1");
    }

    @Test
    void urlDecoderDecode() throws Exception {
        assertReported("urlDecode", "ud%41", "java.net.URLDecoder.decode");
    }

    @Test
    void urlEncoderEncode() throws Exception {
        assertReported("urlEncode", "ue 1", "java.net.URLEncoder.encode");
    }

    @Test
    void escapeHelper() throws Exception {
        assertReported("escape", "es1", "testapp.propagation.PropagationApplication.escapeQuotes");
    }

    @Test
    void isAlphaNumericCheck() throws Exception {
        assertReported("alphaNumeric", "an1", "testapp.propagation.PropagationApplication.isAlphaNumeric");
    }

    @Test
    void newUrlAndToUri() throws Exception {
        assertReported("url", "http://localhost/url1", "java.net.URL.<init>", "java.net.URL.toURI");
    }

    @Test
    void pathsGetAndResolve() throws Exception {
        assertReported("path", "path1", "java.nio.file.Paths.get", "java.nio.file.Path.resolve");
    }

    /** Paths.get drops the trailing separator of "/data/pp1/": the query's value keeps the value's place. */
    @Test
    void pathsGetOfAPrefixOfTheValue() throws Exception {
        String report = assertReported("pathPrefix", "pp1/", "java.nio.file.Paths.get");
        assertTrue(report.contains("{\"start\":" + (QUERY_PREFIX + 6) + ",\"end\":" + (QUERY_PREFIX + 9) + ",\"taintHistory\""), report);
    }

    /** A tainted later element of Paths.get's varargs is found in the array. */
    @Test
    void pathsGetWithTaintedMore() throws Exception {
        assertReported("pathMore", "more1", "java.nio.file.Paths.get", "java.lang.StringBuilder.append");
    }

    @Test
    void exceptionToString() throws Exception {
        assertReported("exception", "ex1", "java.lang.IllegalStateException.toString");
    }

    @Test
    void jsfHtmlUtilsWriteText() throws Exception {
        // The whole escaped output is tainted: "jsf&lt;1".
        assertRanges(assertReported("jsf", "jsf<1", "com.sun.faces.util.HtmlUtils.writeText", "java.io.StringWriter.toString"), "0-8");
    }

    /** Each match of "a1b22c" keeps its own length change: "a#b#c" is tainted but for the replacements. */
    @Test
    void replaceAllWithMatchesOfDifferentLengths() throws Exception {
        assertRanges(assertReported("replaceAll", "a1b22c", "java.lang.String.replaceAll"), "0-1 2-3 4-5");
    }

    /** String.replace takes its target literally: "p$1" becomes "pUSD1", tainted but for "USD". */
    @Test
    void replaceOfADollarSign() throws Exception {
        assertRanges(assertReported("replaceDollar", "p$1", "java.lang.String.replace"), "0-1 4-5");
    }

    /** The joiner's suffix stays after the added value: "('k1','sjVal')". */
    @Test
    void stringJoinerWithPrefixAndSuffix() throws Exception {
        assertRanges(assertReported("joiner", "sjVal", "java.util.StringJoiner.add", "java.util.StringJoiner.toString"), "7-12");
    }

    @Test
    void springMd5DigestAsHex() throws Exception {
        assertReported("digest", "dg1", "org.springframework.util.DigestUtils.md5DigestAsHex");
    }

    /** The aspect copies the looked-up name's history onto the cached entry's own name. */
    @Test
    void tomcat7ResourceCacheLookup() throws Exception {
        assertRanges(assertReported("naming", "/index.html"), "0-11");
    }
}
