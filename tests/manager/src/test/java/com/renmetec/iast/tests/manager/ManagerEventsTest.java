/*
 * Writes an application folder holding one jar, whose SHA-1 must begin with a zero, and one class
 * file, then starts DepotApplication under the agent through AgentHarness. Each test then reads
 * the harness's log of calls made to the Manager, matching lines by regular expression. The static
 * harness and jarSha1 are set once in start and shared by every test. The tests build on each
 * other: STOPPING and DELETED make the agent register new scans, so later tests read scan counts
 * from the log instead of fixing them, and the last test stops the application, so no test can
 * come after it.
 */
package com.renmetec.iast.tests.manager;

import com.renmetec.iast.tests.AgentHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the Manager drives with the bundled configuration: the upload of dependencies and sources,
 * code coverage, reflection filtering, and the websocket events EXPORT_LOGS, STOPPING and DELETED,
 * then the scan stop at JVM exit. The tests run in order: the events change the agent's state.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManagerEventsTest {

    /**
     * Shared by all the ordered tests and stopped only in stop, so each test sees the agent state
     * that the earlier tests left.
     */
    private static AgentHarness harness;
    /**
     * Lowercase hex SHA-1 of the jar bytes that were written last, 40 digits with leading zeros
     * kept; the dependency upload must contain it.
     */
    private static String jarSha1;

    @BeforeAll
    static void start() throws Exception {
        // The application's folder holds one jar: a class of the application and a text chosen so
        // that the jar's SHA-1 starts with a zero; and one class in its class folder.
        File lib = new File(System.getProperty("workDir"), "events/webapp/WEB-INF/lib");
        // The results of mkdirs are ignored: the folders may remain from an earlier run, and every
        // file below is overwritten.
        lib.mkdirs();
        File ledger = new File(lib.getParentFile(), "classes/lifeapp/ledger");
        ledger.mkdirs();
        // Audit.class has no bytes, yet test 2 expects lifeapp.ledger.Audit in the class list, so
        // that entry can come only from the file's path under classes.
        Files.write(new File(ledger, "Audit.class").toPath(), new byte[0]);
        // The path is relative, so the working directory must be the module folder, and the
        // servlet must already be compiled into target/test-classes.
        byte[] servlet = Files.readAllBytes(new File("target/test-classes/testapp/manager/DepotApplication$DepotServlet.class").toPath());
        // Tries i = 0, 1, 2 and so on as the text of parts.txt, which changes the jar bytes and so
        // the digest, until the hex starts with "0"; that takes 16 tries on average. The null test
        // lets the first pass run.
        for (int i = 0; jarSha1 == null || !jarSha1.startsWith("0"); i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The jar is closed before toByteArray so that its central directory is part of the
            // bytes that are written and hashed.
            try (JarOutputStream jar = new JarOutputStream(bytes)) {
                // Entry times are fixed at 0, so the jar bytes depend only on the servlet and on
                // i, not on the clock.
                jar.putNextEntry(entry("testapp/manager/DepotApplication$DepotServlet.class"));
                jar.write(servlet);
                jar.putNextEntry(entry("parts.txt"));
                jar.write(String.valueOf(i).getBytes(StandardCharsets.UTF_8));
            }
            // The jar is overwritten on every try, so the file on disk always matches the last
            // digest.
            Files.write(new File(lib, "parts.jar").toPath(), bytes.toByteArray());
            // BigInteger(1, …) reads the 20 digest bytes as a positive number, and %040x pads it
            // back to 40 digits, so a digest whose first byte is 0x0a gives "0a…", not "a…".
            jarSha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(bytes.toByteArray())));
        }
        // lib.getParentFile().getParent() is the webapp folder, the parent of WEB-INF, which
        // becomes the /depot context's document base.
        harness = AgentHarness.start("events", Collections.emptyList(), "testapp.manager.DepotApplication", "-Xmx1g", "-Ddepot.docBase=" + lib.getParentFile().getParent());
        // One request, then a wait for its request report, so the agent is already reporting
        // before the first test runs.
        harness.get("/depot/find?name=bolt");
        harness.awaitCall("CALL POST /iast/requests ");
    }

    private static ZipEntry entry(String name) {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(0);
        return entry;
    }

    @AfterAll
    static void stop() throws InterruptedException {
        harness.stop();
    }

    /** Waits until the Manager has received count calls matching the regular expression. */
    private static void awaitCalls(String regex, int count) throws InterruptedException {
        // Polls every 200 ms for at most 60 s; assertEquals then fails on too few and on too many
        // matches, so count is exact at the moment the wait ends.
        long end = System.currentTimeMillis() + 60_000;
        while (harness.calls(regex).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals(count, harness.calls(regex).size());
    }

    @Test
    @Order(1)
    void uploadsDependencySha1sThenChecksumThenZip() throws Exception {
        String dependencies = harness.awaitCall("CALL POST /iast/sca/1/dependencies ");
        assertTrue(dependencies.contains("\"parts.jar\"") && dependencies.contains(jarSha1), dependencies + " lacks " + jarSha1);
        String checksum = harness.awaitCall("CALL PUT /iast/scans/1/checksum\\?zipChecksum=");
        // calls(".*") is the full log, so comparing the two lines' positions checks that the
        // dependencies were sent before the checksum.
        assertTrue(harness.calls(".*").indexOf(dependencies) < harness.calls(".*").indexOf(checksum));
        // The upload's log line ends with the place its body was saved.
        harness.awaitCall("CALL POST /iast/scans/1/upload\\?.* saved to ");
    }

    @Test
    @Order(2)
    void listsFoundClassesPerScanAndSendsMethodsUsed() throws Exception {
        // This is the same checksum call as in test 1; its totalMethods parameter must parse as a
        // number above zero.
        String checksum = harness.awaitCall("CALL PUT /iast/scans/1/checksum\\?");
        Matcher total = Pattern.compile("totalMethods=(\\d+)").matcher(checksum);
        assertTrue(total.find() && Integer.parseInt(total.group(1)) > 0, checksum);
        // The 1 in the file name is the scan id; the file holds one class name per line.
        List<String> classes = Files.readAllLines(new File(harness.workDir(), "logs/existingClasses-1.txt").toPath());
        assertTrue(classes.contains("testapp.manager.DepotApplication$DepotServlet"), classes.toString());
        assertTrue(classes.contains("lifeapp.ledger.Audit"), classes.toString());
        harness.get("/depot/count?name=bolt");
        // The coverage entry must be exactly ["count"], so a call to amount from this request
        // would make the match fail.
        harness.awaitCall("CALL POST /iast/requests .*\"methodCoverage\":\\{.*\"testapp.manager.DepotApplication\\$DepotServlet\":\\[\"count\"\\]");
    }

    @Test
    @Order(3)
    void hidesWovenMembersFromReflection() throws Exception {
        String names = harness.get("/depot/members");
        assertTrue(names.contains("outer"), names);
        // The servlet's own method outer must still be listed, while no name that contains ajc$
        // may appear.
        assertFalse(names.contains("ajc$"), names);
    }

    @Test
    @Order(4)
    void exportsLogsOnExportLogsEvent() throws Exception {
        // id 77 must come back as the requestHash of the log upload.
        harness.push("{\"status\":\"EXPORT_LOGS\",\"id\":77,\"project\":{\"id\":1,\"name\":\"depot\"}}");
        String upload = harness.awaitCall("CALL POST /iast/projects/1/uploadLogs\\?requestHash=77 .* saved to ");
        // " saved to " is 10 characters long, so the substring begins at the saved file's path.
        File zip = new File(upload.substring(upload.indexOf(" saved to ") + 10));
        List<String> names = new ArrayList<>();
        try (InputStream in = Files.newInputStream(zip.toPath()); ZipInputStream entries = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        assertTrue(names.stream().anyMatch(name -> name.endsWith("cx_agent.log")), names.toString());
        // The second message form lists projects under allProjects and takes each requestHash from
        // the list element.
        harness.push("{\"status\":\"EXPORT_LOGS\",\"allProjects\":[{\"projectId\":1,\"requestHash\":79}]}");
        harness.awaitCall("CALL POST /iast/projects/1/uploadLogs\\?requestHash=79 .* saved to ");
    }

    @Test
    @Order(5)
    void stoppingEventFinishesTheScanAndTheNextRequestRegistersANewOne() throws Exception {
        harness.push("{\"status\":\"STOPPING\",\"scanId\":1,\"project\":{\"id\":1,\"name\":\"depot\"}}");
        // The finish report must carry an expectedNumResults that starts with a digit from 1 to 9,
        // that is, one above zero.
        String finish = harness.awaitCall("CALL POST /security-handler/securityhandler/taint .*\"scanId\":1,.*\"finishScan\":true");
        assertTrue(finish.matches(".*\"expectedNumResults\":[1-9].*"), finish);
        harness.get("/depot/find?name=nut");
        // Two depot scan registrations: the one from start and the new one caused by this request
        // after scan 1 was finished.
        awaitCalls("CALL POST /iast/scans .*depot", 2);
    }

    @Test
    @Order(6)
    void deletedEventForgetsTheProjectWhichRegistersAgain() throws Exception {
        // Counted before the event, because earlier tests have already added registrations.
        int scans = harness.calls("CALL POST /iast/scans ").size();
        harness.push("{\"status\":\"DELETED\",\"project\":{\"id\":1,\"name\":\"depot\"}}");
        // No call marks the end of DELETED's handling, so a fixed pause lets the agent forget the
        // project before the next request.
        Thread.sleep(2000);
        harness.get("/depot/find?name=washer");
        awaitCalls("CALL POST /iast/scans .*depot", scans + 1);
    }

    @Test
    @Order(7)
    void finishesTheScanAtJvmExit() throws Exception {
        harness.get("/depot/find?name=nail");
        // Taken as the id of the latest scan, which holds while scans are numbered 1, 2, 3 and so
        // on in this run.
        int scans = harness.calls("CALL POST /iast/scans ").size();
        // Ends the application's JVM, so the finish calls checked below can only come from the
        // agent's exit handling.
        harness.stopApplication();
        harness.awaitCall("CALL PUT /iast/scans/" + scans + "/finish");
        harness.awaitCall("CALL POST /security-handler/securityhandler/taint .*\"scanId\":" + scans + ",.*\"finishScan\":true");
    }
}
