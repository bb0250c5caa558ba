package com.renmetec.iast.stub.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.util.ByteSequence;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnOpen;
import javax.websocket.server.ServerEndpoint;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the Manager that the agent reports to. It answers the agent's REST calls under
 * /iast and /security-handler/securityhandler and serves the websocket /iast/ws/events, all on one
 * port; it prints each call on standard output, one line each, and pushes each JSON line typed on
 * standard input to the connected agents as an event. With mq=true it also runs an ActiveMQ broker
 * and prints the messages taken from the agent's queues.
 * <p>
 * Started with: {@code java -jar stubs/manager/target/security-manager-stub.jar [name=value ...]}
 * (a shaded runnable jar). Options, as arguments or -D properties:
 * <ul>
 *     <li>port: 8380, the port of the agent's default cxIastServer</li>
 *     <li>host: localhost, the address listened on</li>
 *     <li>exclusions: comma-separated project names, none by default</li>
 *     <li>conflicts: comma-separated project names answered 409 at agent and scan registration,
 *     none by default</li>
 *     <li>uploads: the folder for uploaded zips, manager-uploads in the temporary folder</li>
 *     <li>mq: false; true runs the broker</li>
 *     <li>mqAddress: tcp://localhost:61616, the agent's default MQAddress</li>
 * </ul>
 * Printed lines: {@code CALL <method> <path>[?query] [<body>]}, {@code WS OPEN <path>?<query>
 * session <id>}, {@code WS CLOSE session <id> <code>}, {@code PUSH <event> to <n> client(s)},
 * {@code MQ <queue> <class> <json>}.
 */
public class StandInManager {

    private static final int MAX_BODY = 65536;
    private static final ObjectMapper mapper = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    private static final Pattern CHECKSUM = Pattern.compile("/iast/scans/\\d+/checksum");
    private static final Pattern SCAN_UPLOAD = Pattern.compile("/iast/scans/(\\d+)/upload");
    private static final Pattern LOGS_UPLOAD = Pattern.compile("/iast/projects/(\\d+)/uploadLogs");

    private static final Map<String, String> options = new HashMap<>();
    private static final Map<String, Long> projectIds = new ConcurrentHashMap<>();
    private static final AtomicLong projectCounter = new AtomicLong();
    private static final AtomicLong scanCounter = new AtomicLong();
    private static final AtomicLong eventCounter = new AtomicLong();
    /**
     * Scans marked finished by a STOPPING event, answered by the next heartbeat.
     */
    private static final Set<Long> finishedScans = new LinkedHashSet<>();
    private static final Set<javax.websocket.Session> clients = new CopyOnWriteArraySet<>();
    private static File uploads;

    /**
     * Starts the server, and the broker when asked, then pushes the events read from standard
     * input until it ends; the server keeps running after that.
     */
    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                options.put(arg.substring(0, eq).replaceFirst("^-+", ""), arg.substring(eq + 1));
            }
        }
        // Jetty's and the broker's own logs go to standard error, warnings only unless set.
        if (System.getProperty("org.slf4j.simpleLogger.defaultLogLevel") == null) {
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        }
        int port = Integer.parseInt(option("port", "8380"));
        uploads = new File(option("uploads", new File(System.getProperty("java.io.tmpdir"), "manager-uploads").getPath())).getAbsoluteFile();

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(option("host", "localhost"));
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new Calls()), "/*");
        WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> {
            // No idle timeout: Jetty closes idle sessions with GOING_AWAY, after which the agent
            // never reconnects.
            container.setDefaultMaxSessionIdleTimeout(0);
            container.addEndpoint(Events.class);
        });
        server.setHandler(context);
        // No stop at shutdown either, so the agent sees an abnormal close and reconnects later.
        server.start();

        if (Boolean.parseBoolean(option("mq", "false"))) {
            startBroker(option("mqAddress", "tcp://localhost:61616"));
        }
        print("READY port " + port + ", uploads in " + uploads);
        pushEvents();
        server.join();
    }

    /**
     * The option given as argument, else as -D property, else the default.
     */
    private static String option(String name, String defaultValue) {
        return options.getOrDefault(name, System.getProperty(name, defaultValue));
    }

    /**
     * Prints one line on standard output and flushes it.
     */
    static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /**
     * Keeps a printed text on one line and within MAX_BODY characters.
     */
    private static String oneLine(String text) {
        String cut = text.length() > MAX_BODY ? text.substring(0, MAX_BODY) + "...(" + text.length() + " chars)" : text;
        return cut.replace("\r", "\\r").replace("\n", "\\n");
    }

    /**
     * Sends each JSON line read from standard input to every connected client, with an "id" added
     * when missing. A STOPPING event marks its scan finished for the next heartbeat.
     */
    private static void pushEvents() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                ObjectNode event = (ObjectNode) mapper.readTree(line);
                if (!event.has("id")) {
                    event.put("id", eventCounter.incrementAndGet());
                }
                if ("STOPPING".equals(event.path("status").asText()) && event.has("scanId")) {
                    synchronized (finishedScans) {
                        finishedScans.add(event.get("scanId").asLong());
                    }
                }
                String text = mapper.writeValueAsString(event);
                int sent = 0;
                for (javax.websocket.Session client : clients) {
                    if (client.isOpen()) {
                        client.getBasicRemote().sendText(text);
                        sent++;
                    }
                }
                print("PUSH " + text + " to " + sent + " client(s)");
            } catch (Exception e) {
                print("ERROR event not pushed: " + oneLine(line) + " (" + oneLine(e.toString()) + ")");
            }
        }
    }

    /**
     * Runs a non-persistent broker at the address and prints every message taken from the agent's
     * two queues.
     */
    private static void startBroker(String address) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(address);
        broker.start();
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(broker.getVmConnectorURI());
        factory.setTrustAllPackages(true);
        Connection connection = factory.createConnection();
        connection.start();
        for (String queue : new String[]{"MANAGER.REQUEST", "SECURITY_HANDLER.TAINT"}) {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createConsumer(session.createQueue(queue)).setMessageListener(m -> print("MQ " + queue + " " + describe(m)));
        }
        print("MQ broker at " + address);
    }

    /**
     * An ObjectMessage as its object's class and JSON, a TextMessage as its text.
     */
    private static String describe(Message message) {
        try {
            if (message instanceof ObjectMessage) {
                Object object = ((ObjectMessage) message).getObject();
                if (object == null) {
                    return "null";
                }
                String json;
                try {
                    json = mapper.writeValueAsString(object);
                } catch (Exception e) {
                    json = String.valueOf(object);
                }
                return object.getClass().getName() + " " + oneLine(json);
            }
            if (message instanceof TextMessage) {
                return "text " + oneLine(((TextMessage) message).getText());
            }
            return oneLine(String.valueOf(message));
        } catch (Exception e) {
            return serializedClass(message) + " <unreadable: " + oneLine(String.valueOf(e.getCause() != null ? e.getCause() : e)) + ">";
        }
    }

    /**
     * The class named at the head of an ObjectMessage's serialized object, when that class is not
     * on the class path (the agent's classes are, when agent/target/security-agent.jar exists).
     */
    private static String serializedClass(Message message) {
        try {
            ByteSequence content = ((ActiveMQObjectMessage) message).getContent();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(content.getData(), content.getOffset(), content.getLength()));
            in.skipBytes(6); // stream magic, version, TC_OBJECT, TC_CLASSDESC
            return in.readUTF();
        } catch (Exception e) {
            return message.getClass().getSimpleName();
        }
    }

    /**
     * Answers every REST call of the agent.
     */
    public static class Calls extends HttpServlet {

        /**
         * Answers with the fields the agent reads, stores uploads and prints the call.
         */
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getRequestURI();
            byte[] body = request.getInputStream().readAllBytes();
            String text = null;
            try {
                text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString();
            } catch (CharacterCodingException ignored) {
            }
            boolean binary = text == null || String.valueOf(request.getContentType()).contains("octet-stream");
            String printed = binary ? "<binary " + body.length + " bytes>" : oneLine(text);

            String answer = null;
            int status = 200;
            Matcher upload;
            if ((path.equals("/iast/agents/registration") || path.equals("/iast/scans"))
                    && Arrays.asList(option("conflicts", "").split(",")).contains(mapper.readTree(text).path("name").asText())) {
                status = 409;
            } else if (path.equals("/iast/agents/registration")) {
                answer = "{\"projectId\":" + projectId(text) + "}";
            } else if (path.equals("/iast/scans")) {
                answer = "{\"projectId\":" + projectId(text) + ",\"scanId\":" + scanCounter.incrementAndGet() + "}";
            } else if (path.equals("/iast/agents/heartbeat")) {
                synchronized (finishedScans) {
                    answer = mapper.writeValueAsString(finishedScans);
                    finishedScans.clear();
                }
            } else if (path.equals("/iast/projects/exclusions")) {
                List<Map<String, String>> names = new ArrayList<>();
                for (String name : option("exclusions", "").split(",")) {
                    if (!name.trim().isEmpty()) {
                        names.add(Map.of("name", name.trim()));
                    }
                }
                answer = mapper.writeValueAsString(names);
            } else if (CHECKSUM.matcher(path).matches()) {
                answer = "true";
            } else if ((upload = SCAN_UPLOAD.matcher(path)).matches()) {
                printed += " saved to " + save("scan-" + upload.group(1) + "-", request, body);
            } else if ((upload = LOGS_UPLOAD.matcher(path)).matches()) {
                printed += " saved to " + save("project-" + upload.group(1) + "-logs-" + request.getParameter("requestHash") + "-", request, body);
            }

            String query = request.getQueryString();
            print("CALL " + request.getMethod() + " " + path + (query == null ? "" : "?" + query) + (body.length == 0 ? "" : " " + printed));
            response.setStatus(status);
            if (answer != null) {
                response.setContentType("application/json");
                response.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
            }
        }

        /**
         * One project id per project name in the body.
         */
        private static long projectId(String body) throws IOException {
            String name = body == null || body.isEmpty() ? "" : mapper.readTree(body).path("name").asText();
            return projectIds.computeIfAbsent(name, n -> projectCounter.incrementAndGet());
        }

        /**
         * Stores an uploaded body in the uploads folder under the prefix and the sent file name.
         */
        private static File save(String prefix, HttpServletRequest request, byte[] body) throws IOException {
            String disposition = String.valueOf(request.getHeader("Content-Disposition"));
            int at = disposition.indexOf("filename=\"");
            String name = at < 0 ? "upload.zip" : disposition.substring(at + 10).replace("\"", "");
            File file = new File(uploads, prefix + new File(name).getName());
            Files.createDirectories(uploads.toPath());
            Files.write(file.toPath(), body);
            return file;
        }
    }

    /**
     * The events websocket that the agent's ManagerListener keeps open.
     */
    @ServerEndpoint("/iast/ws/events")
    public static class Events {

        /**
         * Adds the client to those that events are pushed to.
         */
        @OnOpen
        public void onOpen(javax.websocket.Session session) {
            clients.add(session);
            String query = session.getQueryString();
            print("WS OPEN " + session.getRequestURI().getPath() + (query == null ? "" : "?" + query) + " session " + session.getId());
        }

        /**
         * Removes the client.
         */
        @OnClose
        public void onClose(javax.websocket.Session session, CloseReason reason) {
            clients.remove(session);
            print("WS CLOSE session " + session.getId() + " " + reason.getCloseCode().getCode());
        }
    }
}
