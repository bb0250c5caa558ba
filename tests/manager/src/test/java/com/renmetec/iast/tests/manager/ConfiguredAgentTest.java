/*
 * End-to-end test of the agent configured from a home directory. start clears the work directory
 * and writes the properties, the agent id file, two log files of different ages, and a logging
 * configuration derived from the one in the agent jar. It then starts DepotApplication while the
 * Manager excludes hidden and answers conflicts for taken. Setup ends after one request and waits
 * for its request info, so every test begins with the agent registered and tracing. All tests
 * share one application and read its Manager lines and log files.
 */
package com.renmetec.iast.tests.manager;

import com.renmetec.iast.tests.AgentHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent configured from ${iast.home}: cx_agent.properties and its override file, the kept
 * agent id, safe mode, excluded applications, URLs, extensions and parameters, per-scan log files
 * and log cleanup; the application's exception is logged once.
 */
class ConfiguredAgentTest {

    /**
     * Fixed agent id written before start; the registration call must carry it, and the file must
     * keep it unchanged.
     */
    private static final String UUID = "5f3c0a52-1313-4a13-8013-131313131313";
    private static AgentHarness harness;
    /**
     * The agent log, the per-scan logs and the two files checked by the cleanup test are all read
     * from here.
     */
    private static File logs;
    private static File oldLog;
    private static File recentLog;

    @BeforeAll
    static void start() throws Exception {
        File work = new File(System.getProperty("workDir"), "configured");
        if (work.exists()) {
            try (Stream<Path> files = Files.walk(work.toPath())) {
                // Reverse order visits children before their folders, so each folder is already
                // empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        File home = new File(work, "home");
        logs = new File(work, "logs");
        home.mkdirs();
        logs.mkdirs();
        // The base file names a server on port 1 and sets the cleanup run interval, the URL,
        // extension and parameter exclusions, and one request-parameter rule for depot's /count.
        write(new File(home, "cx_agent.properties"), "cxIastServer=http://localhost:1", "managerUrl={cxIastServer}",
                "securityHandlerUrl={cxIastServer}/security-handler", "logCleanupRunIntervalHours=1",
                "notTracedURLs=other::/x, other::/y", "excludedExtensions=.css, .png", "excludedParameters=kind, page",
                "excludedRequestParameters.depot.0.url=/count", "excludedRequestParameters.depot.0.parameter=mode",
                "excludedRequestParameters.depot.0.value=any", "excludedRequestParameters.depot.0.location=2");
        // depot::/skipped appears only in this override file, which
        // doesNotTraceUrlsNamedInTheOverrideFile relies on; the file also sets the cleanup
        // interval to one day.
        write(new File(home, "cx_agent.override.properties"), "notTracedURLs=depot::/skipped, other::/x", "logCleanupIntervalDays=1");
        write(new File(home, "cx_agent_uuid.properties"), "agentUuid=" + UUID);
        oldLog = new File(logs, "old-app.log");
        recentLog = new File(logs, "recent-app.log");
        write(oldLog, "old");
        write(recentLog, "recent");
        // Three days old against the one-day interval, so cleanup removes it, while the
        // just-written recent-app.log stays.
        oldLog.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3));
        // The agent's logging configuration with the application's scan loggers at debug level.
        String logback;
        // The jar is opened as a zip file system; a depot logger at DEBUG is inserted before the
        // root element, so the scan logs get debug lines.
        try (FileSystem agent = FileSystems.newFileSystem(Paths.get(System.getProperty("agentJar")), (ClassLoader) null)) {
            logback = new String(Files.readAllBytes(agent.getPath("cx-agent-logback.xml")), StandardCharsets.UTF_8)
                    .replace("<root ", "<logger name=\"depot\" level=\"DEBUG\"/>\n<root ");
        }
        write(new File(home, "logback.xml"), logback);

        // These options follow the harness defaults; safe mode produces the banner the first test
        // looks for.
        harness = AgentHarness.start("configured", Arrays.asList("exclusions=hidden", "conflicts=taken"), "testapp.manager.DepotApplication",
                "-Xmx1g", "-Diast.home=" + home, "-Dcx.safe.mode=yes", "-Dcx.logToConsole=false",
                "-Dcx-agent-logback.configurationFile=" + new File(home, "logback.xml"));
        harness.get("/depot/find?name=bolt");
        // The first request info proves that the agent traces depot before any test runs.
        harness.awaitCall("CALL POST /iast/requests ");
    }

    @AfterAll
    static void stop() throws InterruptedException {
        harness.stop();
    }

    private static void write(File file, String... lines) throws Exception {
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    private static String agentLog() throws Exception {
        return new String(Files.readAllBytes(new File(logs, "cx_agent.log").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void reportsToTheServerFromTheCommandLineWithTheKeptAgentIdAndLogsTheSafeModeBanner() throws Exception {
        assertTrue(harness.awaitCall("CALL POST /iast/agents/registration .*depot").contains(UUID));
        // logs' parent is the work directory, so this reads home's id file, which must still hold
        // exactly the one line written.
        assertEquals(Arrays.asList("agentUuid=" + UUID), Files.readAllLines(new File(logs.getParentFile(), "home/cx_agent_uuid.properties").toPath()));
        assertTrue(agentLog().contains("Safe Mode Activated"));
    }

    @Test
    void doesNotTraceAnExcludedApplication() throws Exception {
        harness.get("/hidden/find?name=bolt");
        harness.get("/depot/members/a");
        harness.awaitCall("CALL POST /iast/service-map/register-breadcrumb .*/depot/members/a");
        // No Manager line may mention hidden; the later members/a breadcrumb shows that requests
        // after the hidden one were already reported.
        assertTrue(harness.calls("hidden").isEmpty(), harness.calls("hidden").toString());
    }

    @Test
    void doesNotTraceAnApplicationAnswered409AtRegistration() throws Exception {
        harness.awaitCall("CALL POST /iast/agents/registration .*\"taken\"");
        harness.get("/taken/find?name=bolt");
        harness.get("/depot/members/b");
        harness.awaitCall("CALL POST /iast/service-map/register-breadcrumb .*/depot/members/b");
        // The registration calls naming taken must be the only lines that contain taken, so the
        // request to /taken produced nothing.
        assertEquals(harness.calls("CALL POST /iast/agents/registration .*\"taken\""), harness.calls("taken"));
    }

    @Test
    void doesNotTraceUrlsNamedInTheOverrideFile() throws Exception {
        // A traced request's breadcrumb lists the database it reached; it sends its request info and its report.
        String reachedDatabase = "CALL POST /iast/service-map/register-breadcrumb .*/depot/(find|skipped)\".*\"DB_VENDOR\"";
        String sent = "CALL POST /(iast/requests|security-handler/securityhandler/taint) ";
        // Both counts are taken before the requests, because lines from earlier tests stay in the
        // harness.
        int traced = harness.calls(reachedDatabase).size();
        int before = harness.calls(sent).size();
        harness.get("/depot/skipped?name=screw");
        harness.get("/depot/find?name=pin");
        harness.awaitCall("CALL POST /security-handler/securityhandler/taint .*WHERE name = 'pin'");
        long end = System.currentTimeMillis() + 60_000;
        // Waits up to 60 s for the /find breadcrumb, then one more second so that a late /skipped
        // breadcrumb would also be counted.
        while (harness.calls(reachedDatabase).size() == traced && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        assertEquals(traced + 1, harness.calls(reachedDatabase).size());
        // There must be neither a database breadcrumb for /skipped nor any line containing screw.
        assertTrue(harness.calls(".*/depot/skipped\".*\"DB_VENDOR\"|screw").isEmpty(), harness.calls("skipped").toString());
        // the request info and the report of /find only
        List<String> sentCalls = harness.calls(sent);
        // For example, 10 calls before become 12: one request info and one taint report.
        assertEquals(before + 2, sentCalls.size(), sentCalls.subList(before, sentCalls.size()).toString());
    }

    @Test
    void skipsRequestsWithAnExcludedExtensionUnlessTheyReachATaintedSink() throws Exception {
        harness.get("/depot/members/plain.css");
        harness.get("/depot/stock.css?name=nut");
        harness.get("/depot/members/c");
        // stock.css carries the name nut to the sink, so its request info is still sent despite
        // the .css extension.
        harness.awaitCall("CALL POST /iast/requests .*\"url\":\"/stock.css");
        harness.awaitCall("CALL POST /iast/service-map/register-breadcrumb .*/depot/members/c");
        assertTrue(harness.calls("plain\\.css").isEmpty(), harness.calls("plain\\.css").toString());
    }

    @Test
    void keepsTheValuesOfExcludedParametersInTheRequestHash() throws Exception {
        // kind is an excluded parameter, but its value still counts: the same kind with a
        // different name gives the same hash, and a different kind gives a different hash.
        String kindOne = requestHash("/count?name=a&kind=1");
        assertEquals(kindOne, requestHash("/count?name=b&kind=1"));
        assertNotEquals(kindOne, requestHash("/count?name=c&kind=2"));
    }

    @Test
    void leavesTheConfiguredParameterOutOfTheRequestHashWhenTheRequestIsIdentified() throws Exception {
        // mode=any on /count leaves out the third parameter, so kind's kept value no longer counts
        // while page's still does.
        String pageOne = requestHash("/count?name=d&mode=any&kind=1&page=1");
        assertEquals(pageOne, requestHash("/count?name=e&mode=any&kind=2&page=1"));
        assertNotEquals(pageOne, requestHash("/count?name=f&mode=any&kind=1&page=2"));
    }

    /**
     * Sends the request to a path of /depot and returns the request hash of its request info.
     */
    private static String requestHash(String pathAndQuery) throws Exception {
        harness.get("/depot" + pathAndQuery);
        // Pulls the signed decimal hash from the first requests line for this exact URL, so each
        // call needs a URL not sent before; "requestHash":-1234 gives -1234.
        Matcher hash = Pattern.compile("\"requestHash\":(-?\\d+)")
                .matcher(harness.awaitCall("CALL POST /iast/requests .*" + Pattern.quote("\"url\":\"" + pathAndQuery + "\"")));
        assertTrue(hash.find());
        return hash.group(1);
    }

    @Test
    void writesPerScanLogFilesWithTheApplicationExceptionOnce() throws Exception {
        harness.get("/depot/fail");
        // A fixed two-second pause gives the agent time to write the scan log.
        Thread.sleep(2000);
        // Only files named depot.1.*.log in cx-logs/depot count, and exactly one must exist.
        File[] scanLogs = new File(logs, "cx-logs/depot").listFiles((dir, name) -> name.startsWith("depot.1.") && name.endsWith(".log"));
        assertEquals(1, scanLogs.length);
        String scanLog = new String(Files.readAllBytes(scanLogs[0].toPath()), StandardCharsets.UTF_8);
        // split with limit -1 keeps trailing empty strings, so the number of pieces minus one is
        // the number of occurrences: one occurrence gives two pieces.
        assertEquals(1, scanLog.split("ClientExceptionAspect after\\(\\) throwing: java.lang.IllegalStateException: depot stock is gone", -1).length - 1);
    }

    @Test
    void removesLogsOlderThanTheCleanupInterval() {
        // By the time the tests run, cleanup must have removed the aged file and kept the fresh
        // one.
        assertFalse(oldLog.exists());
        assertTrue(recentLog.exists());
    }
}
