/*
 * Starts an embedded Tomcat on the port given as the first argument, with one servlet under /core
 * whose path picks how a request value reaches a SQL query on an in-memory H2 table. Most paths
 * compute a value and fall through to the single query at the end of doGet. The put paths only
 * store the value, in the session, the table or a static map, for a later get path to read. The
 * thread paths run the query off the request thread and wait for it to finish. All queries share
 * one static connection.
 */
package testapp.core;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Embedded Tomcat 9 with context /core: each path of JobsServlet takes request input to a JDBC
 * query on H2 in its own way (source, session, string operation, database, static map, thread).
 */
public class CoreApplication {

    private static Connection connection;

    public static void main(String[] args) throws Exception {
        // With no DB_CLOSE_DELAY, the in-memory database core lasts as long as this connection
        // stays open, which is for the life of the process.
        connection = DriverManager.getConnection("jdbc:h2:mem:core");
        try (Statement statement = connection.createStatement()) {
            // The table starts empty and only /stored/put adds rows, so every other query returns
            // nothing; only running the query matters.
            statement.execute("CREATE TABLE items(name VARCHAR(64), price INT)");
        }
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(Integer.parseInt(args[0]));
        tomcat.setBaseDir(System.getProperty("java.io.tmpdir") + "/core-tomcat-" + args[0]);
        // Creates the default HTTP connector on the port set above; Tomcat 9 starts without a
        // connector unless one is asked for.
        tomcat.getConnector();
        Context context = tomcat.addContext("/core", null);
        Tomcat.addServlet(context, "jobs", new JobsServlet());
        context.addServletMappingDecoded("/*", "jobs");
        tomcat.start();
        tomcat.getServer().await();
    }

    /** The job is chosen by the path; the value put into the query comes from the request. */
    public static class JobsServlet extends HttpServlet {
        /**
         * Holds one entry, name, which each /cache/put overwrites and /cache/get reads in any
         * later request.
         */
        private static final Map<String, String> CACHE = new HashMap<>();

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String value;
            switch (request.getPathInfo()) {
                case "/parameter": value = request.getParameter("name"); break;
                case "/values": value = request.getParameterValues("name")[0]; break;
                case "/map": value = request.getParameterMap().get("name")[0]; break;
                case "/header": value = request.getHeader("X-Name"); break;
                case "/query": value = request.getQueryString(); break;
                case "/cookie": value = request.getCookies()[0].getValue(); break;
                case "/constant": value = "apple"; break;
                case "/string": value = transform(request.getParameter("op"), request.getParameter("name")); break;
                case "/session/put":
                    request.getSession().setAttribute("name", request.getParameter("name"));
                    response.getWriter().print(request.getSession().getId());
                    return;
                case "/session/get": value = (String) request.getSession().getAttribute("name"); break;
                case "/stored/put": store(request.getParameter("name")); return;
                case "/stored/get": value = stored(); break;
                case "/cache/put":
                    CACHE.put("name", request.getParameter("name"));
                    return;
                case "/cache/get": value = CACHE.get("name"); break;
                case "/thread":
                    String name = request.getParameter("name");
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    try {
                        // get() waits for the task, so the query has run before the request
                        // returns, and a failure in the task comes back wrapped in an IOException.
                        // Each request gets its own executor, which is shut down afterwards.
                        executor.submit(() -> query("SELECT price FROM items WHERE name = '" + name + "'")).get();
                    } catch (Exception e) {
                        throw new IOException(e);
                    } finally {
                        executor.shutdown();
                    }
                    return;
                case "/newthread":
                    String threadName = request.getParameter("name");
                    startAndJoin(new Thread(() -> query("SELECT price FROM items WHERE name = '" + threadName + "'")));
                    return;
                case "/nestedthread":
                    String nestedName = request.getParameter("name");
                    startAndJoin(new Thread(() -> {
                        // An empty lambda runs inside the thread's task before the query, so the
                        // sink is reached after a nested lambda.
                        Collections.singletonList("first").forEach(item -> { });
                        query("SELECT price FROM items WHERE name = '" + nestedName + "'");
                    }));
                    return;
                default: response.sendError(404); return;
            }
            // The value is placed between quotes after a 38-character prefix; for example,
            // /core/parameter?name=tracked1 runs SELECT price FROM items WHERE name = 'tracked1'.
            query("SELECT price FROM items WHERE name = '" + value + "'");
        }

        /** One string operation, named by op, on the value. */
        private static String transform(String op, String value) {
            // Each case wraps, cuts or rebuilds the value through one library call. Concat of "
            // strconcata " gives "n- strconcata ", substring drops the first character, split
            // keeps the part before the first comma (all of the value when there is no comma), and
            // MessageFormat2 puts the value in twice.
            switch (op) {
                case "concat": return "n-".concat(value);
                case "substring": return value.substring(1);
                case "replace": return value.replace("a", "o");
                case "case": return value.toUpperCase();
                case "trim": return value.trim();
                case "split": return value.split(",")[0];
                case "format": return String.format("n-%s", value);
                case "join": return String.join("-", "n", value);
                case "valueOf": return String.valueOf(value.toCharArray());
                case "StringBuilder": return new StringBuilder("n-").append(value).toString();
                case "StringBuffer": return new StringBuffer("n-").append(value).toString();
                case "StringJoiner": return new StringJoiner("-").add("n").add(value).toString();
                case "CharSequence": CharSequence sequence = value; return sequence.subSequence(1, sequence.length()).toString();
                case "MessageFormat": return MessageFormat.format("n-{0}", value);
                case "MessageFormat2": return MessageFormat.format("{0}-{0}", value);
                // The buffer starts with the value, and format appends the year of Date(0) to it,
                // so the result is the value followed by four digits.
                case "DateFormat": return new SimpleDateFormat("yyyy").format(new Date(0), new StringBuffer(value), new FieldPosition(0)).toString();
                default: throw new IllegalArgumentException(op);
            }
        }

        /** Stores the value with a prepared statement. */
        private static void store(String value) throws IOException {
            // The value is bound as a parameter, and a price of 1 marks the row that stored()
            // reads back.
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO items VALUES (?, 1)")) {
                insert.setString(1, value);
                insert.executeUpdate();
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }

        /** Reads the stored value back with getString. */
        private static String stored() throws IOException {
            try (Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery("SELECT name FROM items WHERE price = 1")) {
                // Takes the first row with price 1. If there is none, next() is false, getString
                // throws, and the request fails with an IOException.
                result.next();
                return result.getString(1);
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }

        /** Starts the thread built in the request and waits for it. */
        private static void startAndJoin(Thread thread) throws IOException {
            thread.start();
            try {
                // Joining keeps the request open until the thread's query has run.
                thread.join();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        /**
         * SQLException is wrapped in an unchecked exception so that query can run inside the
         * Runnable lambdas of the thread paths, which can't throw checked exceptions. The result
         * set is closed without being read.
         */
        private static void query(String sql) {
            try (Statement statement = connection.createStatement();
                 ResultSet ignored = statement.executeQuery(sql)) {
                // the query is the sink
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
