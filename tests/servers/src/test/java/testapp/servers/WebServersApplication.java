/*
 * Starts Grizzly on the port after args[0] with a digest handler, then Jetty on args[0] with two
 * servlet contexts, /jetty and /old, and creates the H2 prices table. /jetty looks prices up
 * directly and through a Stapler Function, and can stop /old; /old only looks prices up.
 * StandaloneApplication shares Prices, creating the table itself.
 */
package testapp.servers;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.kohsuke.stapler.Function;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Web applications on other servers: Jetty 9.4 on the given port with the contexts /jetty and
 * /old, and Grizzly on the port after it with the handler /grizzly.
 */
public class WebServersApplication {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        // Grizzly takes port + 1, for example 8081 when Jetty gets 8080.
        HttpServer grizzly = HttpServer.createSimpleServer(null, port + 1);
        grizzly.getServerConfiguration().addHttpHandler(new DigestHandler(), "/grizzly");
        grizzly.start();

        ServletContextHandler old = new ServletContextHandler();
        old.setContextPath("/old");
        old.addServlet(new ServletHolder(new PricesServlet()), "/prices");
        ServletContextHandler shop = new ServletContextHandler();
        shop.setContextPath("/jetty");
        shop.addServlet(new ServletHolder(new PricesServlet()), "/prices");
        shop.addServlet(new ServletHolder(new StaplerServlet()), "/stapler");
        // StopServlet holds the /old handler, so a request to /jetty/stop-old stops that context
        // while /jetty keeps serving.
        shop.addServlet(new ServletHolder(new StopServlet(old)), "/stop-old");
        Server jetty = new Server(port);
        jetty.setHandler(new ContextHandlerCollection(shop, old));
        jetty.start();
        // The table is created after Jetty starts; a price request that arrives before this gets
        // find's error message instead of a price.
        Prices.create();
        jetty.join();
    }

    /** Looks a price up by a query built from the name parameter. */
    public static class PricesServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // With ?name=apple the body is apple: 3; any other name gives that name followed by :
            // none.
            response.getWriter().println(Prices.find(request.getParameter("name")));
        }
    }

    /** Calls the lookup as Stapler calls a web method: through a Function. */
    public static class StaplerServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            try {
                // InstanceFunction wraps the public lookup method. It is invoked below on a new
                // Prices, with the name as its only argument and no Stapler request or response.
                Function function = new Function.InstanceFunction(Prices.class.getMethod("lookup", String.class));
                response.getWriter().println(function.invoke(null, null, new Prices(), request.getParameter("name")));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /** Stops the /old context. */
    public static class StopServlet extends HttpServlet {
        private final ServletContextHandler context;

        StopServlet(ServletContextHandler context) {
            this.context = context;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            try {
                // Stopping the handler takes /old out of service; stopped is written only if this
                // succeeds.
                context.stop();
            } catch (Exception e) {
                throw new IOException(e);
            }
            response.getWriter().println("stopped");
        }
    }

    /** Answers with an MD5 digest, a weak hash. */
    public static class DigestHandler extends HttpHandler {
        @Override
        public void service(Request request, Response response) throws Exception {
            // Writes the digest's length, always 16 for MD5, not the digest itself.
            response.getWriter().write(String.valueOf(MessageDigest.getInstance("MD5").digest(new byte[1]).length));
        }
    }

    /** An H2 table of prices. */
    public static class Prices {
        static void create() throws Exception {
            // DB_CLOSE_DELAY=-1 keeps the in-memory database after this connection closes, so
            // find's later connections see the table. A second create in one JVM fails because the
            // table already exists.
            try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:prices;DB_CLOSE_DELAY=-1");
                 Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE prices(name VARCHAR(64), price INT)");
                statement.execute("INSERT INTO prices VALUES ('apple', 3)");
            }
        }

        public String lookup(String name) {
            return find(name);
        }

        public static String find(String name) {
            try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:prices");
                 Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery("SELECT price FROM prices WHERE name = '" + name + "'")) {
                // Only the first row is read: apple gives apple: 3, and a name with no row gives,
                // for example, pear: none.
                return result.next() ? name + ": " + result.getInt(1) : name + ": none";
            } catch (Exception e) {
                // Any failure, including a missing table, is returned as its message rather than
                // thrown.
                return e.getMessage();
            }
        }
    }
}
