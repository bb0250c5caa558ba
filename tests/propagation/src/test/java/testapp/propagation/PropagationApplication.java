package testapp.propagation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.faces.util.HtmlUtils;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.util.DigestUtils;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.StringJoiner;

/**
 * A web application on an embedded Tomcat 9 whose servlet /app/p/{job}?v=... passes the parameter
 * through one propagating operation and then into a JDBC query, or writes it into a file.
 */
public class PropagationApplication {

    /**
     * One connection is opened in main and shared by every request thread that calls query.
     */
    private static Connection connection;

    public static void main(String[] args) throws Exception {
        // In-memory H2 database; query reads only INFORMATION_SCHEMA, so no table has to be
        // created.
        connection = DriverManager.getConnection("jdbc:h2:mem:app");
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(Integer.parseInt(args[0]));
        // The base directory takes the port as a suffix, so instances on different ports get
        // different working directories.
        tomcat.setBaseDir(System.getProperty("java.io.tmpdir") + "/propagation-tomcat-" + args[0]);
        // Creates the default connector on the port set above; without it, Tomcat 9 opens no HTTP
        // port.
        tomcat.getConnector();
        Context context = tomcat.addContext("/app", null);
        Tomcat.addServlet(context, "jobs", new JobsServlet());
        context.addServletMappingDecoded("/p/*", "jobs");
        tomcat.start();
        // Blocks the main thread until the server is shut down.
        tomcat.getServer().await();
    }

    /** Runs the job named by the path on the parameter v. */
    public static class JobsServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) {
            String v = request.getParameter("v");
            try {
                // substring(1) drops the leading slash, so "/url" gives "url"; a request with no
                // path info throws, and the catch below turns that into status 500.
                String job = request.getPathInfo().substring(1);
                response.getWriter().print(run(job, v));
            } catch (Exception e) {
                // Any failure of a job is printed to stderr and answered with status 500.
                e.printStackTrace();
                response.setStatus(500);
            }
        }
    }

    static String run(String job, String v) throws Exception {
        // A temporary file is created for every job, including those that never write it, and is
        // deleted when the JVM exits.
        File file = File.createTempFile("propagation", ".txt");
        file.deleteOnExit();
        switch (job) {
            case "printWriter": {
                StringWriter target = new StringWriter();
                PrintWriter writer = new PrintWriter(target);
                writer.print(v);
                writer.flush();
                return query(target.toString());
            }
            case "stringWriter": {
                StringWriter writer = new StringWriter();
                writer.write(v);
                return query(writer.toString());
            }
            case "append": {
                StringWriter writer = new StringWriter();
                writer.append(v);
                return query(writer.toString());
            }
            case "outputStream":
                try (OutputStream out = new FileOutputStream(file)) {
                    // The file jobs return "written" and run no query.
                    out.write(v.getBytes("UTF-8"));
                }
                return "written";
            case "writeUTF":
                try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
                    // writeUTF writes a two-byte length followed by the modified UTF-8 bytes.
                    out.writeUTF(v);
                }
                return "written";
            case "objectInputStream": {
                // v must be Base64 of a serialized object; the object read is returned as text,
                // and no query runs.
                byte[] bytes = Base64.getDecoder().decode(v);
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
                return String.valueOf(in.readObject());
            }
            case "jsonOut":
                try (OutputStream out = new FileOutputStream(file)) {
                    new ObjectMapper().writeValue(out, Collections.singletonMap("name", v));
                }
                return "written";
            case "jsonIn": {
                // v must be a JSON object; a missing "name" gives null, and the query then holds
                // the text "null".
                Map<?, ?> map = new ObjectMapper().readValue(v, Map.class);
                return query((String) map.get("name"));
            }
            case "urlDecode":
                // "ud%41" decodes to "udA".
                return query(URLDecoder.decode(v, "UTF-8"));
            case "urlEncode":
                // "ue 1" encodes to "ue+1", since URLEncoder writes a space as '+'.
                return query(URLEncoder.encode(v, "UTF-8"));
            case "escape":
                return query(escapeQuotes(v));
            case "alphaNumeric":
                // Only a fully alphanumeric value, or an empty one, reaches the query.
                return isAlphaNumeric(v) ? query(v) : "rejected";
            case "url":
                return query(new URL(v).toURI().toString());
            case "pathMore":
                // v is a separate varargs element; on a Unix file system "more1" gives
                // "/data/more1".
                return query(Paths.get("/data", v).toString());
            case "pathPrefix":
                // "pp1/" gives "/data/pp1", so the value sits at offsets 6 to 9 of the result.
                return query(Paths.get("/data/" + v).toString());
            case "path":
                // resolve appends a relative v to "/data", but returns v itself when v is
                // absolute.
                return query(Paths.get("/data").resolve(Paths.get(v).toString()).toString());
            case "exception":
                // The query gets "java.lang.IllegalStateException: ex1".
                return query(new IllegalStateException(v).toString());
            case "jsf": {
                StringWriter writer = new StringWriter();
                // The escaped text is written into writer, so "jsf<1" reaches the query as
                // "jsf&lt;1".
                HtmlUtils.writeText(writer, true, true, new char[16], v, new char[16]);
                return query(writer.toString());
            }
            case "replaceAll":
                // Each run of digits becomes one "#": "a1b22c" gives "a#b#c".
                return query(v.replaceAll("[0-9]+", "#"));
            case "replaceDollar":
                // The target is literal, so "p$1" gives "pUSD1".
                return query(v.replace("$", "USD"));
            case "joiner": {
                StringJoiner joiner = new StringJoiner("','", "('", "')");
                // The result is "('k1','sjVal')" for v "sjVal".
                return query(joiner.add("k1").add(v).toString());
            }
            case "digest":
                // The query gets the 32-character hex MD5 of v's UTF-8 bytes, not v itself.
                return query(DigestUtils.md5DigestAsHex(v.getBytes("UTF-8")));
            case "naming":
                return query(namingLookup(v));
            default:
                // An unknown job is answered with this text and status 200.
                return "unknown job";
        }
    }

    /**
     * Looks the name up in a Tomcat 7 naming ResourceCache holding the entry /index.html; Tomcat 7's
     * jar (-Dtomcat7.jar) gets a class loader of its own beside Tomcat 9.
     */
    static String namingLookup(String name) throws Exception {
        // With parent-first delegation, the jar supplies only the classes that the application's
        // own loader cannot find.
        ClassLoader loader = new URLClassLoader(new URL[]{new File(System.getProperty("tomcat7.jar")).toURI().toURL()},
                PropagationApplication.class.getClassLoader());
        Class<?> cacheClass = loader.loadClass("org.apache.naming.resources.ResourceCache");
        Class<?> entryClass = loader.loadClass("org.apache.naming.resources.CacheEntry");
        Object cache = cacheClass.getConstructor().newInstance();
        Object entry = entryClass.getConstructor().newInstance();
        Field entryName = entryClass.getField("name");
        // The entry's name is built at run time, so it is a different String object from the name
        // that is looked up.
        entryName.set(entry, new StringBuilder("/index").append(".html").toString());
        cacheClass.getMethod("load", entryClass).invoke(cache, entry);
        // The lookup result is the cached entry; if nothing matches, reading its field below
        // throws.
        Object found = cacheClass.getMethod("lookup", String.class).invoke(cache, name);
        // Returns the entry's own name, not the argument passed to lookup.
        return (String) entryName.get(found);
    }

    public static String escapeQuotes(String value) {
        // Doubles each single quote: "a'b" becomes "a''b".
        return value.replace("'", "''");
    }

    public static boolean isAlphaNumeric(String value) {
        // matches needs the whole string to fit, and "*" also accepts the empty string.
        return value.matches("[A-Za-z0-9]*");
    }

    static String query(String value) throws Exception {
        try (Statement statement = connection.createStatement()) {
            // The value is placed between quotes in the SQL text; the count is never read, and the
            // result set is closed at once.
            statement.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.USERS WHERE USER_NAME = '" + value + "'").close();
        }
        return "queried";
    }
}
