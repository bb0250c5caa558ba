/*
 * main builds three contexts, each with its own DepotServlet mapped to every path, then blocks in
 * await until the server stops. The servlet branches on the path prefix. The two query methods
 * each open a new connection to the same named in-memory H2 database; DB_CLOSE_DELAY keeps it
 * alive between connections, and INIT creates the table on every connect. No rows are ever
 * inserted, so both queries always find nothing.
 */
package testapp.manager;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * An embedded Tomcat 9 on the port given as first argument with three contexts, /depot (its folder
 * from -Ddepot.docBase, none by default), /hidden and /taken, each serving: /find?name=... and
 * /count?name=... (the parameter in a JDBC query on H2, each from its own method), /members (the
 * names of the servlet's own declared fields and methods) and /fail (an exception thrown through
 * two methods and caught); any other path as /find.
 */
public class DepotApplication {

    /**
     * INIT runs on every connection, and IF NOT EXISTS makes the repeats harmless;
     * DB_CLOSE_DELAY=-1 keeps the data after the last connection closes.
     */
    private static final String DATABASE = "jdbc:h2:mem:depot;DB_CLOSE_DELAY=-1;INIT=CREATE TABLE IF NOT EXISTS items(name VARCHAR(64), amount INT)";

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(Integer.parseInt(args[0]));
        // One base folder per port, so runs on different ports do not share Tomcat's work files.
        tomcat.setBaseDir(System.getProperty("java.io.tmpdir") + "/depot-tomcat-" + args[0]);
        // getConnector creates the HTTP connector on the port set above; Tomcat 9 serves no HTTP
        // without it.
        tomcat.getConnector();
        for (String name : new String[]{"/depot", "/hidden", "/taken"}) {
            // /hidden and /taken never get a folder; /depot's is also null when depot.docBase is
            // unset.
            Context context = tomcat.addContext(name, name.equals("/depot") ? System.getProperty("depot.docBase") : null);
            Tomcat.addServlet(context, "depot", new DepotServlet());
            context.addServletMappingDecoded("/*", "depot");
        }
        tomcat.start();
        tomcat.getServer().await();
    }

    public static class DepotServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setContentType("text/plain");
            String path = request.getPathInfo();
            if (path.startsWith("/members")) {
                response.getWriter().print(memberNames());
            } else if (path.startsWith("/fail")) {
                try {
                    outer();
                } catch (IllegalStateException e) {
                    response.getWriter().print("failed");
                }
            } else {
                try {
                    String name = request.getParameter("name");
                    // /count goes to count and every other path to amount, so a request's coverage
                    // names one method, for example only count for /depot/count?name=bolt.
                    response.getWriter().print(path.startsWith("/count") ? count(name) : amount(name));
                } catch (SQLException e) {
                    // A database error becomes an HTTP 500 whose message is the exception's text.
                    response.sendError(500, e.getMessage());
                }
            }
        }

        private int amount(String name) throws SQLException {
            // The parameter is joined into the query text, so name=bolt runs … WHERE name =
            // 'bolt'; a fresh connection is opened and closed on each call.
            try (Connection connection = DriverManager.getConnection(DATABASE);
                 Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery("SELECT amount FROM items WHERE name = '" + name + "'")) {
                // The table is empty, so this always returns 0.
                return result.next() ? result.getInt(1) : 0;
            }
        }

        public int count(String name) throws SQLException {
            // Runs the same query as amount, but returns 1 when any row matches, otherwise 0.
            try (Connection connection = DriverManager.getConnection(DATABASE);
                 Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery("SELECT amount FROM items WHERE name = '" + name + "'")) {
                return result.next() ? 1 : 0;
            }
        }

        /**
         * getDeclared* lists this class's own members, private ones such as outer and inner
         * included, but not inherited ones.
         */
        public String memberNames() {
            StringBuilder names = new StringBuilder();
            for (Field field : getClass().getDeclaredFields()) {
                names.append(field.getName()).append(' ');
            }
            for (Method method : getClass().getDeclaredMethods()) {
                names.append(method.getName()).append(' ');
            }
            return names.toString();
        }

        /**
         * Together with inner, puts the throw two frames below service, where it is caught.
         */
        private void outer() {
            inner();
        }

        private void inner() {
            throw new IllegalStateException("depot stock is gone");
        }
    }
}
