/*
 * Starts a Manager process from the managerJar property, then an application JVM carrying the
 * agent jar, each on a port picked by freePort, and drives both for tests. A daemon thread copies
 * every Manager output line into managerLines, which awaitCall polls and calls filters; push
 * writes events to the Manager's standard input. The application starts only after the Manager
 * prints READY, because its options carry the Manager's port. It counts as up once its HTTP port
 * accepts a connection. Requests all go through request, which paces them, and stop ends the
 * application before the Manager.
 */
package com.renmetec.iast.tests;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Runs the stand-in Manager and one application JVM started with the agent jar, as a user starts
 * them. The Manager's printed calls are collected; the application gets its HTTP port as its first
 * argument, and its output goes to a file beside the agent's files.
 */
public final class AgentHarness {

    /** Weaving the application's classes makes its start slow on a busy machine. */
    private static final long START_MILLIS = 300_000;
    /**
     * How long awaitCall polls managerLines before it fails the test, listing every line received
     * so far.
     */
    private static final long WAIT_MILLIS = 120_000;

    /**
     * Requests are paced as a person sends them: the agent takes 31 requests within 3 s for load
     * and then de-duplicates sinks without their values.
     */
    private static final long REQUEST_GAP_MILLIS = 150;

    /**
     * Filled by the reader thread while test threads iterate it in awaitCall and calls; the
     * copy-on-write list lets each loop walk a snapshot without ConcurrentModificationException.
     */
    private final List<String> managerLines = new CopyOnWriteArrayList<>();
    /**
     * Extra name=value arguments, appended after port and uploads on the Manager's command line.
     */
    private final List<String> managerOptions = new ArrayList<>();
    /**
     * Per-harness directory under the workDir system property; it holds the uploads folder and
     * application.log, and it is the agent's files directory because the application gets it as
     * iast.agent.files.
     */
    private final File workDir;
    private Process manager;
    private Process application;
    /**
     * Start time of the previous request; it is zero before the first request, so the first
     * request never waits.
     */
    private long lastRequestMillis;
    private int managerPort;
    /**
     * Read each time a request builds its URL, which is how get(int, String) can shift it for a
     * single request.
     */
    private int appPort;

    private AgentHarness(String name) {
        workDir = new File(System.getProperty("workDir"), name);
        workDir.mkdirs();
    }

    /** Starts the Manager, then mainClass (from the test classpath) with the agent. */
    public static AgentHarness start(String name, String mainClass, String... jvmOptions) throws Exception {
        return start(name, Collections.emptyList(), mainClass, jvmOptions);
    }

    /**
     * As start, with options for the stand-in Manager (name=value: exclusions, conflicts, mq, mqAddress); in
     * the JVM options, {managerPort} is replaced by the Manager's port.
     */
    public static AgentHarness start(String name, List<String> managerOptions, String mainClass, String... jvmOptions) throws Exception {
        AgentHarness harness = new AgentHarness(name);
        harness.managerOptions.addAll(managerOptions);
        // Any failure, including the fail assertion in startApplication, stops whichever processes
        // were already started before rethrowing, so no JVM outlives a failed setup.
        try {
            harness.startManager();
            String port = String.valueOf(harness.managerPort);
            // Example: with the Manager on port 40123, the option -Dx={managerPort} becomes
            // -Dx=40123; options without the placeholder pass unchanged.
            harness.startApplication(mainClass,
                    Arrays.stream(jvmOptions).map(option -> option.replace("{managerPort}", port)).toArray(String[]::new));
        } catch (Throwable e) {
            harness.stop();
            throw e;
        }
        return harness;
    }

    private void startManager() throws Exception {
        managerPort = freePort();
        List<String> command = new ArrayList<>(Arrays.asList(java(), "-jar", System.getProperty("managerJar"), "port=" + managerPort,
                "uploads=" + new File(workDir, "uploads")));
        command.addAll(managerOptions);
        // Error output is merged into standard output, so the reader thread sees both streams in a
        // single order.
        manager = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The loop ends when the Manager's output closes, that is when the process exits.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(manager.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    managerLines.add(line);
                }
            } catch (IOException ignored) {
                // the Manager stopped
            }
        });
        // A daemon thread, so a Manager that never closes its output cannot keep the test JVM
        // alive.
        reader.setDaemon(true);
        reader.start();
        // Blocks until some line starts with READY and fails after WAIT_MILLIS; startApplication
        // runs only after this returns.
        awaitCall("^READY");
    }

    private void startApplication(String mainClass, String... jvmOptions) throws Exception {
        appPort = freePort();
        // The agent is pointed at the Manager's port, told where to keep its files, and asked to
        // log to the console, which ends up in application.log.
        List<String> command = new ArrayList<>(Arrays.asList(java(),
                "-javaagent:" + System.getProperty("agentJar"),
                "-DcxIastServer=http://localhost:" + managerPort,
                "-Diast.agent.files=" + workDir.getAbsolutePath(),
                "-Dcx.logToConsole=true"));
        // Caller options come after these defaults, so a repeated -D such as the console-logging
        // switch in ConfiguredAgentTest wins, because the JVM keeps the last value given.
        command.addAll(Arrays.asList(jvmOptions));
        // The application runs on the test classpath and receives its HTTP port as its only
        // program argument.
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass, String.valueOf(appPort)));
        // Output goes to a file rather than a pipe, so nothing has to drain it while the
        // application runs.
        application = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(workDir, "application.log")).start();
        // Polls every 200 ms until a socket connects; it fails early if the process has exited,
        // and otherwise after START_MILLIS.
        long end = System.currentTimeMillis() + START_MILLIS;
        while (true) {
            try (Socket ignored = new Socket("localhost", appPort)) {
                return;
            } catch (IOException notYet) {
                if (!application.isAlive() || System.currentTimeMillis() > end) {
                    fail("The application did not start: see " + new File(workDir, "application.log"));
                }
                Thread.sleep(200);
            }
        }
    }

    /** GETs a path of the application and returns the response body (or the error body). */
    public String get(String pathAndQuery) throws IOException {
        return request("GET", pathAndQuery, null, null);
    }

    /** POSTs a body of the given content type (such as a multipart form) and returns the response body. */
    public String post(String pathAndQuery, String contentType, String body) throws IOException {
        return request("POST", pathAndQuery, contentType, body);
    }

    private String request(String method, String pathAndQuery, String contentType, String body) throws IOException {
        try {
            // Sleeps for whatever is left of REQUEST_GAP_MILLIS since the previous request: a call
            // 40 ms after it waits 110 ms, and a call 200 ms after it waits 0.
            Thread.sleep(Math.max(0, lastRequestMillis + REQUEST_GAP_MILLIS - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag and sends the request without waiting out the rest of
            // the gap.
            Thread.currentThread().interrupt();
        }
        lastRequestMillis = System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + appPort + pathAndQuery).openConnection();
        connection.setRequestMethod(method);
        // Only a non-null body turns on output and sets the content type; get always passes null.
        if (body != null) {
            connection.setRequestProperty("Content-Type", contentType);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For status 400 and above the error stream is read, so a failing servlet's body is
        // returned instead of an IOException; that stream is null when there is no body, which
        // gives an empty string.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            // Lines are joined with a newline, so the trailing line break from the servlet's
            // println is dropped.
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }

    /** Waits for a Manager line matching the regular expression and returns it. */
    public String awaitCall(String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        // Every pass rescans all lines, so a line received before this call also matches, the
        // earliest matching line wins, and the same line can satisfy later waits too.
        while (System.currentTimeMillis() < end) {
            for (String line : managerLines) {
                // find matches anywhere in the line, so a pattern has to use ^ when it needs the
                // start of the line.
                if (pattern.matcher(line).find()) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        // fail always throws; the return only gives the expression the method's String type.
        return fail("The Manager received no call matching " + regex + "; it received:\n" + String.join("\n", managerLines));
    }

    /** The Manager lines received so far that match the regular expression. */
    public List<String> calls(String regex) {
        Pattern pattern = Pattern.compile(regex);
        // A snapshot taken at the moment of the call; lines that arrive later are not included.
        return managerLines.stream().filter(line -> pattern.matcher(line).find()).collect(Collectors.toList());
    }

    /** Pushes a websocket event to the connected agents through the Manager's standard input. */
    public void push(String jsonEvent) throws IOException {
        // One event per line; the flush sends it at once instead of leaving it in the stream's
        // buffer.
        manager.getOutputStream().write((jsonEvent + "\n").getBytes(StandardCharsets.UTF_8));
        manager.getOutputStream().flush();
    }

    public File workDir() {
        return workDir;
    }

    /** Stops the application (its shutdown hooks run), then the Manager. */
    public void stop() throws InterruptedException {
        // The null checks let start call this after a partial start, when only the Manager is
        // running.
        if (application != null) {
            // The application is stopped and awaited first, so the Manager is still there to
            // receive the calls made by its shutdown hooks.
            application.destroy();
            application.waitFor();
        }
        if (manager != null) {
            manager.destroy();
            manager.waitFor();
        }
    }

    private static String java() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    private static int freePort() throws IOException {
        // Binding to port 0 lets the operating system choose a free port, which is read and then
        // released when the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The application's HTTP port, for requests that need their own headers. */
    public int appPort() {
        return appPort;
    }

    /** Stops the application only (its shutdown hooks run); the Manager keeps running. */
    public void stopApplication() throws InterruptedException {
        // Unlike stop, this assumes that the application was started.
        application.destroy();
        application.waitFor();
    }

    /** GETs a path from a second server that the application started on its port plus offset. */
    public String get(int portOffset, String pathAndQuery) throws IOException {
        // Shifts appPort for one request and restores it in finally, even when the request throws;
        // for example, offset 1 on port 40000 sends the request to port 40001.
        appPort += portOffset;
        try {
            return get(pathAndQuery);
        } finally {
            appPort -= portOffset;
        }
    }
}
