/*
 * Runs an embedded servlet container that sends every path under /app to one servlet, which picks
 * a single call by path info and feeds it the request parameter v or a fixed per-route string.
 * main parses a small XML document into a static field before starting the server, and the XPath
 * routes read that field. The LDAP route starts an in-memory directory lazily through the
 * synchronized ldapPort(), which caches its port in a static field. Checked failures from any
 * route are wrapped in IOException. Routes that write their own response return early instead of
 * printing "done", and serialized() builds the default payload for the deserialization route.
 */
package testapp.sinks;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import okhttp3.HttpUrl;
import org.apache.catalina.startup.Tomcat;
import org.apache.http.client.methods.HttpGet;
import org.apache.taglibs.standard.tag.rt.core.ImportTag;
import org.jaxen.dom.DOMXPath;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;
import org.w3c.dom.Document;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * A web application on Tomcat 9 (port: first argument) whose servlet /app/{sink}?v=... passes the
 * request parameter v to one dangerous call. An in-memory LDAP directory, started on first use,
 * serves the LDAP search; the XPath calls query a document parsed at start.
 */
public class SinksApplication {

    /**
     * Zero means the directory has not started yet; ldapPort() sets it once while holding the
     * class lock.
     */
    private static int ldapPort;
    /**
     * Set once in main and only read afterwards by the xpath-evaluate and jaxen routes.
     */
    private static Document document;

    public static void main(String[] args) throws Exception {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream("<a><b>1</b></a>".getBytes("UTF-8")));
        Tomcat tomcat = new Tomcat();
        // A missing first argument throws ArrayIndexOutOfBoundsException, and a non-numeric one
        // throws NumberFormatException, before anything starts.
        tomcat.setPort(Integer.parseInt(args[0]));
        // Including the port in the base directory lets instances on different ports run without
        // sharing work files.
        tomcat.setBaseDir(System.getProperty("java.io.tmpdir") + "/sinks-tomcat-" + args[0]);
        // getConnector creates the default HTTP connector on the port set above; without this
        // call, start would not listen.
        tomcat.getConnector();
        // A null document base means the context serves no static files, only the servlet.
        org.apache.catalina.Context context = tomcat.addContext("/app", null);
        Tomcat.addServlet(context, "sinks", new SinkServlet());
        context.addServletMappingDecoded("/*", "sinks");
        tomcat.start();
        // Blocks the main thread until the server shuts down, which keeps the process alive.
        tomcat.getServer().await();
    }

    /** Starts the directory on its first use and returns its port. */
    static synchronized int ldapPort() throws Exception {
        if (ldapPort == 0) {
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
            // Port 0 lets the operating system choose a free port, which getListenPort reads back
            // after startListening.
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
            InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
            // The base entry must exist so that searches under dc=example,dc=com find a base
            // object.
            directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
            directory.startListening();
            ldapPort = directory.getListenPort();
        }
        return ldapPort;
    }

    /**
     * Runs the sink named by the path with the parameter v, or without v with that sink's constant
     * ("constant-" and the sink's name).
     */
    public static class SinkServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String v = request.getParameter("v");
            try {
                // A null path info makes the switch throw NullPointerException, which the catch
                // below wraps.
                switch (request.getPathInfo()) {
                    case "/ldap": {
                        Hashtable<String, String> env = new Hashtable<>();
                        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                        env.put(Context.PROVIDER_URL, "ldap://localhost:" + ldapPort());
                        InitialDirContext ldap = new InitialDirContext(env);
                        // v is placed between "(dc=" and ")" as given, so v "x" gives the filter
                        // "(dc=x)".
                        ldap.search("dc=example,dc=com", v != null ? "(dc=" + v + ")" : "(dc=constant-ldap)", new SearchControls());
                        ldap.close();
                        break;
                    }
                    case "/xpath-compile":
                        // The expression is only compiled, never evaluated.
                        XPathFactory.newInstance().newXPath().compile(v != null ? "/a[b='" + v + "']" : "/a[b='constant-xpath-compile']");
                        break;
                    case "/xpath-evaluate":
                        // v "1" gives "/a[b='1']", which selects the root of the parsed document,
                        // so evaluate returns its string value "1".
                        XPathFactory.newInstance().newXPath().evaluate(v != null ? "/a[b='" + v + "']" : "/a[b='constant-xpath-evaluate']", document);
                        break;
                    case "/jaxen":
                        new DOMXPath(v != null ? "/a[b='" + v + "']" : "/a[b='constant-jaxen']").selectNodes(document);
                        break;
                    case "/pattern":
                        // The pattern is matched against "abc"; an invalid expression throws
                        // PatternSyntaxException, which is then wrapped.
                        Pattern.compile(v != null ? v : "constant-pattern").matcher("abc").matches();
                        break;
                    case "/matches":
                        "abc".matches(v != null ? v : "constant-matches");
                        break;
                    case "/redirect":
                        response.sendRedirect(v != null ? v : "constant-redirect");
                        // Returns because the redirect commits the response, so "done" must not be
                        // written.
                        return;
                    case "/jaxrs-redirect":
                        // Only the URI is parsed and the Response is built but never sent;
                        // URI.create throws IllegalArgumentException for malformed input.
                        Response.temporaryRedirect(URI.create(v != null ? v : "constant-jaxrs-redirect"));
                        break;
                    case "/rest-template":
                        try {
                            new RestTemplate().getForObject(v != null ? v : "constant-rest-template", String.class);
                        } catch (IllegalArgumentException notAbsolute) {
                            // the call is made before the URI is checked
                        }
                        break;
                    case "/jaxrs-client":
                        // target only builds a WebTarget; no request is sent.
                        ClientBuilder.newClient().target(v != null ? v : "constant-jaxrs-client");
                        break;
                    case "/http-get":
                        // The constructor parses the URI but sends nothing.
                        new HttpGet(v != null ? v : "constant-http-get");
                        break;
                    case "/okhttp":
                        // parse returns null for anything that is not an http or https URL, and
                        // the result is ignored.
                        HttpUrl.parse(v != null ? v : "constant-okhttp");
                        break;
                    case "/mail":
                        // The message gets a subject from v but is never sent.
                        new MimeMessage(Session.getInstance(new Properties())).setSubject(v != null ? v : "constant-mail");
                        break;
                    case "/deserialization":
                        // v must be Base64, and its decoded bytes are read as one serialized
                        // object; without v, the stream holds the serialized constant String,
                        // which readObject returns.
                        new ObjectInputStream(new ByteArrayInputStream(v != null ? Base64.getDecoder().decode(v.getBytes())
                                : serialized("constant-deserialization"))).readObject();
                        break;
                    case "/jul":
                        Logger.getLogger("sinks").info(v != null ? v : "constant-jul");
                        break;
                    case "/slf4j":
                        LoggerFactory.getLogger("sinks").info(v != null ? v : "constant-slf4j");
                        break;
                    case "/jstl":
                        new ImportTag().setUrl(v != null ? v : "constant-jstl");
                        break;
                    case "/writer":
                        response.getWriter().print(v != null ? v : "constant-writer");
                        // The body is already written, so the method returns instead of printing
                        // "done".
                        return;
                    case "/stream":
                        response.getOutputStream().write((v != null ? v : "constant-stream").getBytes());
                        return;
                    case "/session":
                        // getSession creates a session when none exists, so the attribute always
                        // has a place to go.
                        request.getSession().setAttribute("user", v != null ? v : "constant-session");
                        break;
                    default:
                        // Unknown paths get a 404 and skip the final "done".
                        response.sendError(404);
                        return;
                }
            } catch (Exception e) {
                // Wrapping in IOException fits doGet's signature, so the container reports the
                // failure as a request error.
                throw new IOException(e);
            }
            // Reached only by routes that end with break.
            response.getWriter().print("done");
        }
    }

    /** Serializes a value, as a client would before sending it. */
    public static byte[] serialized(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream at the end of the try flushes its buffered data, so toByteArray sees
        // the complete serialized form.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }
}
