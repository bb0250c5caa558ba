/*
 * Creates an in-memory H2 database with a products table holding two rows, then starts an embedded
 * Tomcat that serves one servlet reading prices from that table. main fills the table before
 * Tomcat starts, so the first request already finds the data. The servlet opens its own connection
 * on every request to the same named in-memory database. The main thread then blocks until the
 * server shuts down.
 */
package example;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A user's web application: an embedded Tomcat 9 on the port given as the first argument (8080 by
 * default), context /shop, whose servlet /shop/products?name=... looks up products by a query built
 * from the request parameter.
 */
public class ExampleApplication {

    public static void main(String[] args) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes;
        // without it the table would vanish when this try block ends and every request would fail.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1");
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE products(name VARCHAR(64), price INT)");
            statement.execute("INSERT INTO products VALUES ('apple', 3), ('pear', 4)");
        }
        Tomcat tomcat = new Tomcat();
        // A non-numeric first argument makes parseInt throw, so main exits before the server
        // starts.
        tomcat.setPort(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        tomcat.setBaseDir(System.getProperty("java.io.tmpdir") + "/example-tomcat");
        // getConnector creates the default HTTP connector on the port set above; without this call
        // the embedded server starts with nothing listening.
        tomcat.getConnector();
        Context context = tomcat.addContext("/shop", null);
        Tomcat.addServlet(context, "products", new ProductsServlet());
        context.addServletMappingDecoded("/products", "products");
        tomcat.start();
        // await blocks the main thread until the server is told to shut down.
        tomcat.getServer().await();
    }

    /** Puts the name parameter into the SQL text: an injection that the agent reports. */
    public static class ProductsServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String name = request.getParameter("name");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            // Reuses the named database that main kept open; if no row matches the loop prints
            // nothing and the response is empty.
            try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:shop");
                 Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery("SELECT price FROM products WHERE name = '" + name + "'")) {
                while (result.next()) {
                    out.println(name + ": " + result.getInt(1));
                }
            } catch (SQLException e) {
                // Any SQL error becomes a 500 response whose message is the driver's text.
                response.sendError(500, e.getMessage());
            }
        }
    }
}
