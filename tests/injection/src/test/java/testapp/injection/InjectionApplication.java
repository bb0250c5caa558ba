/*
 * Test web application run under the agent: main prepares fixture files, an in-memory H2 database
 * and an embedded Tomcat on the port in args[0], then blocks until the server stops. SinkServlet
 * maps the last path segment to one call in sink, which receives either the parameter v or the
 * constant literal-value. It prints the result, or the exception a sink threw. The fixtures let
 * both values reach real files and rows: line.txt is the file source, and zip/tainted-value and
 * zip/literal-value are archives for ZipFile. The static dir, db and sessionFactory are shared by
 * all request threads.
 */
package testapp.injection;

import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;
import ognl.Ognl;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.bson.Document;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.script.ScriptEngineManager;
import javax.servlet.MultipartConfigElement;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A web application on an embedded Tomcat 9 whose servlet /inj/sink/{name}?v=... puts the parameter v
 * (or, without it, a constant) into the named injection sink, plus two upload servlets. The JDBC
 * connection is opened once at the start, so that the reports carry only the sinks of the request.
 */
public class InjectionApplication {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so
     * Hibernate's own connections to the same URL see the table created through db.
     */
    static final String DB = "jdbc:h2:mem:inj;DB_CLOSE_DELAY=-1";
    static File dir;
    static Connection db;
    static SessionFactory sessionFactory;

    public static void main(String[] args) throws Exception {
        // The agent's files directory comes from the property the harness sets, so the fixtures
        // and Tomcat's base directory live inside the test's workDir.
        dir = new File(System.getProperty("iast.agent.files"), "files");
        new File(dir, "zip").mkdirs();
        // line.txt holds pear and then plum; readLine and readAllLines use the first line, and
        // readAllLines2 uses the second.
        Files.write(new File(dir, "line.txt").toPath(), Arrays.asList("pear", "plum"), StandardCharsets.UTF_8);
        for (String name : new String[] {"tainted-value", "literal-value"}) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "zip/" + name)))) {
                // Each archive gets one entry, named entry.
                zip.putNextEntry(new ZipEntry("entry"));
            }
        }
        // Opened once and kept for the life of the process, so no connection setup happens inside
        // a request.
        db = DriverManager.getConnection(DB);
        try (Statement statement = db.createStatement()) {
            statement.execute("CREATE TABLE products(name VARCHAR(64) PRIMARY KEY, price INT)");
            // Rows apple and pear: v=pear matches a row, while tainted-value and literal-value
            // match none.
            statement.execute("INSERT INTO products VALUES ('apple', 3), ('pear', 4)");
        }
        Tomcat tomcat = new Tomcat();
        // args[0] is the free port the harness chose and also polls until it connects.
        tomcat.setPort(Integer.parseInt(args[0]));
        tomcat.setBaseDir(new File(dir, "tomcat").getPath());
        // getConnector creates the default HTTP connector on the port just set; without it the
        // started server would listen on no port.
        tomcat.getConnector();
        Context context = tomcat.addContext("/inj", null);
        Tomcat.addServlet(context, "sink", new SinkServlet());
        context.addServletMappingDecoded("/sink/*", "sink");
        // Tomcat reads @MultipartConfig only from servlets it creates itself: the same limits again.
        Tomcat.addServlet(context, "upload", new UploadServlet()).setMultipartConfigElement(new MultipartConfigElement(""));
        context.addServletMappingDecoded("/upload", "upload");
        // Arguments are 1024 bytes per file, -1 for no request size limit, and a threshold of 0,
        // so every part is written to disk.
        Tomcat.addServlet(context, "limitedUpload", new LimitedUploadServlet()).setMultipartConfigElement(new MultipartConfigElement("", 1024, -1, 0));
        context.addServletMappingDecoded("/limited-upload", "limitedUpload");
        tomcat.start();
        // await keeps the main thread, and with it the JVM, running until Tomcat shuts down or the
        // process is killed.
        tomcat.getServer().await();
    }

    /**
     * Synchronized so that concurrent first requests build only one factory; each call opens a new
     * Session, which the caller closes.
     */
    static synchronized Session session() {
        if (sessionFactory == null) {
            // Built on the first Hibernate or JPA request against the same H2 URL; Product is the
            // only mapped entity.
            sessionFactory = new Configuration().setProperty("hibernate.connection.url", DB)
                    .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                    .addAnnotatedClass(Product.class).buildSessionFactory();
        }
        return sessionFactory.openSession();
    }

    /** Runs the sink named by the path with the parameter v, or with a constant when v is absent. */
    public static class SinkServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String v = request.getParameter("v");
            // Without v, the constant literal-value goes to the same sink; the test uses it as the
            // case that must not be reported.
            String value = v != null ? v : "literal-value";
            try {
                // getPathInfo is the part after /sink, for example /exec, and substring(1) drops
                // the slash; a request to /inj/sink with no further path gives null, and the
                // resulting exception is printed.
                response.getWriter().println(sink(request.getPathInfo().substring(1), value));
            } catch (Exception e) {
                response.getWriter().println(e);
            }
        }

        private Object sink(String name, String value) throws Exception {
            // Every query is built by concatenation, so the value becomes part of the SQL, HQL or
            // path text; for example, v=pear gives SELECT price FROM products WHERE name = 'pear'.
            String sql = "SELECT price FROM products WHERE name = '" + value + "'";
            String update = "UPDATE products SET price = 5 WHERE name = '" + value + "'";
            String hql = "from Product where name = '" + value + "'";
            // dir's string form plus a slash and the value; newInputStream, newBufferedReader and
            // delete use Path.resolve instead.
            String path = dir + "/" + value;
            switch (name) {
                // Each case returns from inside its try-with-resources block, so no case falls
                // through to the next.
                case "executeQuery": try (Statement statement = db.createStatement()) { return statement.executeQuery(sql).next(); }
                case "execute": try (Statement statement = db.createStatement()) { return statement.execute(sql); }
                case "executeUpdate": try (Statement statement = db.createStatement()) { return statement.executeUpdate(update); }
                // executeBatch returns one update count per added statement, so this case returns
                // 1.
                case "addBatch": try (Statement statement = db.createStatement()) { statement.addBatch(update); return statement.executeBatch().length; }
                case "prepareStatement": try (PreparedStatement statement = db.prepareStatement(sql)) { return statement.executeQuery().next(); }
                case "prepareCall": try (PreparedStatement statement = db.prepareCall(sql)) { return statement.execute(); }
                case "readLine":
                    try (BufferedReader reader = new BufferedReader(new FileReader(new File(dir, "line.txt")))) {
                        // Only the line read from the file reaches the command, which makes the
                        // file read the source without any request parameter.
                        return Runtime.getRuntime().exec("echo " + reader.readLine()).waitFor();
                    }
                case "readAllLines": return Runtime.getRuntime().exec("echo " + Files.readAllLines(new File(dir, "line.txt").toPath()).get(0)).waitFor();
                case "readAllLines2": return Runtime.getRuntime().exec("echo " + Files.readAllLines(new File(dir, "line.txt").toPath()).get(1)).waitFor();
                case "createQuery": try (Session session = session()) { return session.createQuery(hql).list(); }
                case "createNativeQuery": try (Session session = session()) { return session.createNativeQuery(sql).list(); }
                // A Hibernate Session is also a JPA EntityManager, so both JPA cases run through
                // the same factory and close the session in finally.
                case "jpaCreateQuery": { EntityManager em = session(); try { return em.createQuery(hql).getResultList(); } finally { em.close(); } }
                case "jpaCreateNativeQuery": { EntityManager em = session(); try { return em.createNativeQuery(sql).getResultList(); } finally { em.close(); } }
                case "BasicDBObject": return new BasicDBObject("name", value);
                case "Document": return new Document("name", value);
                case "JSON.parse": return JSON.parse("{\"name\": \"" + value + "\"}");
                case "exec": return Runtime.getRuntime().exec("echo " + value).waitFor();
                case "execArray": return Runtime.getRuntime().exec(new String[]{"echo", value}).waitFor();
                case "ProcessBuilder": return new ProcessBuilder("echo", value).start().waitFor();
                // The engine is looked up by the name nashorn; the value is placed inside a string
                // literal, and the script returns its length.
                case "eval": return new ScriptEngineManager().getEngineByName("nashorn").eval("'" + value + "'.length");
                case "parseExpression": return Ognl.parseExpression(value);
                case "File": return new File(path).exists();
                // The file cases return true once the call completes; a missing file makes
                // FileInputStream throw, and the exception is printed instead.
                case "FileInputStream": new FileInputStream(path).close(); return true;
                case "FileOutputStream": new FileOutputStream(path).close(); return true;
                case "newInputStream": Files.newInputStream(Paths.get(dir.getPath()).resolve(value)).close(); return true;
                case "newBufferedReader": Files.newBufferedReader(Paths.get(dir.getPath()).resolve(value)).close(); return true;
                // Files.delete throws NoSuchFileException when dir/value does not exist.
                case "delete": Files.delete(Paths.get(dir.getPath()).resolve(value)); return true;
                case "Paths.get": return Paths.get(path);
                case "ZipFile": new ZipFile(dir + "/zip/" + value).close(); return true;
                // Here the value alone is the path, relative to the working directory, and delete
                // returns false when nothing was removed.
                case "File.delete": return new File(value).delete();
                case "File.deleteInDir": return new File(path).delete();
                // The value names the parent folder inside dir; the file deleted is its child,
                // named child.
                case "File.deleteChild": return new File(new File(path), "child").delete();
                // An unknown name produces a text answer rather than an error status.
                default: return "unknown sink " + name;
            }
        }
    }

    /** Reads an uploaded part without a size limit. */
    @MultipartConfig
    public static class UploadServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            try {
                // getPart makes Tomcat parse the multipart body under this servlet's registered
                // configuration; the printed number is the part's size in bytes, 5 for the test's
                // hello.
                response.getWriter().println(request.getPart("file").getSize());
            } catch (Exception e) {
                response.getWriter().println(e);
            }
        }
    }

    /** Reads an uploaded part limited to 1 KB. */
    @MultipartConfig(maxFileSize = 1024)
    public static class LimitedUploadServlet extends UploadServlet {
    }

    /** The products table, for Hibernate and JPA. */
    @Entity(name = "Product")
    @Table(name = "products")
    public static class Product {
        /**
         * The product name is the primary key, matching the PRIMARY KEY column of the products
         * table.
         */
        @Id
        String name;
        /**
         * Mapped to the price column by its field name.
         */
        int price;
    }
}
