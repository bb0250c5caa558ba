/*
 * End-to-end tests that start InjectionApplication under the agent once for the whole class and
 * check the taint calls printed by the Manager. Most tests go through assertReported, which
 * requests /inj/sink/{name} once without v and once with it. It then waits for a taint call that
 * contains the parameter value and names the sink method, and finally requires that no taint call
 * names the sink together with the constant. All tests share one harness, so calls also sees lines
 * from earlier tests, and each pattern is written to pick out only its own sink.
 */
package com.renmetec.iast.tests.injection;

import com.renmetec.iast.tests.AgentHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Injection sinks: a request parameter reaching SQL (JDBC, Hibernate, JPA), MongoDB objects, OS
 * commands, script and OGNL code, and file paths is reported to the Manager's taint call naming
 * the sink; the same call with a constant is not. File reads are sources, and a servlet reading
 * uploads without a size limit is reported.
 */
class InjectionTest {

    /**
     * Prefix of every taint report line; the trailing space separates the request path from the
     * report body.
     */
    private static final String TAINT = "CALL POST /security-handler/securityhandler/taint ";

    private static AgentHarness harness;

    @BeforeAll
    static void start() throws Exception {
        // No Manager options and no extra JVM options, so the agent runs with the harness's
        // defaults.
        harness = AgentHarness.start("injection", "testapp.injection.InjectionApplication");
    }

    @AfterAll
    static void stop() throws Exception {
        harness.stop();
        // calls(".") matches every non-empty line, so after the processes end the whole Manager
        // output is saved in workDir beside application.log.
        Files.write(harness.workDir().toPath().resolve("manager.log"), harness.calls("."));
    }

    @Test
    void jdbcStatementsAndPreparesOnH2AreReportedWithTheDatabaseInTheBreadcrumb() throws Exception {
        assertReported("executeQuery", "java.sql.Statement", "executeQuery");
        assertReported("execute", "java.sql.Statement", "execute");
        assertReported("executeUpdate", "java.sql.Statement", "executeUpdate");
        assertReported("addBatch", "java.sql.Statement", "addBatch");
        assertReported("prepareStatement", "java.sql.Connection", "prepareStatement");
        assertReported("prepareCall", "java.sql.Connection", "prepareCall");
        // The breadcrumb of the executeQuery request must name the vendor h2 and the database inj,
        // which come from the JDBC URL.
        harness.awaitCall("CALL POST /iast/service-map/register-breadcrumb .*/inj/sink/executeQuery\".*\"DB_VENDOR\":\"h2\",\"DB_NAME\":\"inj\"");
    }

    @Test
    void hibernateAndJpaQueriesAreReported() throws Exception {
        assertReported("createQuery", "org.hibernate.Session", "createQuery");
        assertReported("createNativeQuery", "org.hibernate.Session", "createNativeQuery");
        assertReported("jpaCreateQuery", "javax.persistence.EntityManager", "createQuery");
        assertReported("jpaCreateNativeQuery", "javax.persistence.EntityManager", "createNativeQuery");
    }

    @Test
    void mongoDbObjectsAreReported() throws Exception {
        assertReported("BasicDBObject", "com.mongodb.BasicDBObject", "<init>");
        assertReported("Document", "org.bson.Document", "<init>");
        assertReported("JSON.parse", "com.mongodb.util.JSON", "parse");
    }

    @Test
    void osCommandsAreReported() throws Exception {
        assertReported("exec", "java.lang.Runtime", "exec");
        assertReported("execArray", "java.lang.Runtime", "exec");
        assertReported("ProcessBuilder", "java.lang.ProcessBuilder", "<init>");
    }

    @Test
    void scriptAndOgnlCodeAreReported() throws Exception {
        assertReported("eval", "javax.script.ScriptEngine", "eval");
        assertReported("parseExpression", "ognl.Ognl", "parseExpression");
    }

    @Test
    void filePathsAreReported() throws Exception {
        assertReported("File", "java.io.File", "<init>");
        assertReported("FileInputStream", "java.io.FileInputStream", "<init>");
        assertReported("FileOutputStream", "java.io.FileOutputStream", "<init>");
        assertReported("newInputStream", "java.nio.file.Files", "newInputStream");
        assertReported("newBufferedReader", "java.nio.file.Files", "newBufferedReader");
        assertReported("delete", "java.nio.file.Files", "delete");
        assertReported("Paths.get", "java.nio.file.Paths", "get");
        assertReported("ZipFile", "java.util.zip.ZipFile", "<init>");
        assertReported("File.delete", "java.io.File", "delete");
    }

    @Test
    void deletingAFileInAFolderIsReported() throws Exception {
        harness.get("/inj/sink/File.deleteInDir?v=folder-value");
        // File.deleteInDir puts the value in a path inside dir, and File.deleteChild uses it as
        // the parent of a child file; both must be reported as File.delete carrying the value.
        harness.awaitCall(TAINT + "(?=.*folder-value).*" + invocation("java.io.File", "delete"));
        harness.get("/inj/sink/File.deleteChild?v=parent-value");
        harness.awaitCall(TAINT + "(?=.*parent-value).*" + invocation("java.io.File", "delete"));
    }

    @Test
    void linesReadFromFilesAreSources() throws Exception {
        harness.get("/inj/sink/readLine");
        // No parameter is sent here: the line read from line.txt must itself be tainted, and the
        // report must list the readLine source before the Runtime.exec sink.
        harness.awaitCall(TAINT + ".*" + invocation("java.io.BufferedReader", "readLine") + ".*" + invocation("java.lang.Runtime", "exec"));
        harness.get("/inj/sink/readAllLines");
        harness.awaitCall(TAINT + ".*" + invocation("java.nio.file.Files", "readAllLines") + ".*" + invocation("java.lang.Runtime", "exec"));
        harness.get("/inj/sink/readAllLines2");
        // readAllLines2 executes the second line, plum, so the lookahead checks that the report
        // carries the command built from that line.
        harness.awaitCall(TAINT + "(?=.*echo plum).*" + invocation("java.nio.file.Files", "readAllLines") + ".*" + invocation("java.lang.Runtime", "exec"));
    }

    @Test
    void uploadsWithoutASizeLimitAreReported() throws Exception {
        // A single part named file that holds five bytes, well under the 1024-byte limit of the
        // limited servlet.
        String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\nhello\r\n--b--\r\n";
        harness.post("/inj/limited-upload", "multipart/form-data; boundary=b", body);
        harness.post("/inj/upload", "multipart/form-data; boundary=b", body);
        String getPart = TAINT + ".*" + invocation("javax.servlet.http.HttpServletRequest", "getPart");
        harness.awaitCall(getPart);
        // Both servlets call getPart, but exactly one report is expected: the one from
        // /inj/upload, whose multipart configuration sets no size limit.
        assertEquals(1, harness.calls(getPart).size());
    }

    /**
     * Sends the sink a constant and then the request parameter; the taint call names the sink
     * called with the parameter, and none names it called with the constant.
     */
    private static void assertReported(String sink, String type, String method) throws IOException, InterruptedException {
        harness.get("/inj/sink/" + sink);
        harness.get("/inj/sink/" + sink + "?v=tainted-value");
        // The lookahead (?=.*tainted-value) requires the value anywhere after the prefix, and .*
        // then finds the type and method pair; for exec, it matches a taint line with
        // tainted-value and the typeName java.lang.Runtime followed by the methodName exec.
        harness.awaitCall(TAINT + "(?=.*tainted-value).*" + invocation(type, method));
        // This check sees only the lines that had arrived by the time the tainted call was found.
        assertTrue(harness.calls(TAINT + "(?=.*literal-value).*" + invocation(type, method)).isEmpty(), sink + " with a constant");
    }

    private static String invocation(String type, String method) {
        // Quoted so that the dots in type names and the quote characters match literally; typeName
        // and methodName must be adjacent, in this order, in the JSON.
        return Pattern.quote("\"typeName\":\"" + type + "\",\"methodName\":\"" + method + "\"");
    }
}
