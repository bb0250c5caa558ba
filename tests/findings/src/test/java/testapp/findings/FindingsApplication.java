/*
 * Runs an embedded Tomcat whose single servlet maps each request's path info to a fixed set of
 * library calls, so the agent under test sees known risky calls and their hardened counterparts.
 * main() builds the server and blocks, init() opens and closes a listening socket once at startup,
 * and doGet() dispatches on the path. Every checked failure becomes an IllegalStateException,
 * which fails the request. Item exists only as a class for JAXB to bind.
 */
package testapp.findings;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.codec.digest.DigestUtils;
import org.owasp.esapi.User;

import javax.crypto.Cipher;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Random;

/**
 * A web application on Tomcat 9 (port from the first argument, context /findings) whose servlet
 * opens a listening socket when it starts and makes, per path, risky calls that are findings
 * whatever their input, or their safe forms.
 */
public class FindingsApplication {

    /**
     * Passed to setFeature with true on the DOM and SAX factories; this hardened form is what the
     * tests expect to see reported.
     */
    private static final String NO_DOCTYPE = "http://apache.org/xml/features/disallow-doctype-decl";

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = new Tomcat();
        // args[0] must be a port number; a missing or non-numeric argument stops startup with an
        // exception.
        tomcat.setPort(Integer.parseInt(args[0]));
        tomcat.setBaseDir(new File("target/findings-tomcat").getAbsolutePath());
        // Tomcat 9 creates its default HTTP connector only when getConnector() is called, so
        // without this line the server would not listen.
        tomcat.getConnector();
        Context context = tomcat.addContext("/findings", null);
        // Load-on-startup makes Tomcat run init() during start(), so the socket is opened before
        // any request arrives rather than on the first one.
        Tomcat.addServlet(context, "calls", new CallsServlet()).setLoadOnStartup(1);
        context.addServletMappingDecoded("/*", "calls");
        tomcat.start();
        // Blocks the main thread until the server shuts down, which keeps the process serving
        // requests.
        tomcat.getServer().await();
    }

    /** Runs the calls named by the path. */
    public static class CallsServlet extends HttpServlet {
        @Override
        public void init() {
            try {
                // Port 0 asks the system for any free port. The socket is closed at once, since
                // only its creation matters.
                new ServerSocket(0).close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) {
            try {
                // A request with no path info gives the switch a null string, which throws
                // NullPointerException; the catch below wraps it like any other failure.
                switch (request.getPathInfo()) {
                    case "/crypto": weakCrypto(); break;
                    case "/crypto-codec": DigestUtils.md5Hex("data"); break;
                    case "/crypto-safe": strongCrypto(); break;
                    case "/random": weakRandom(); break;
                    case "/random-safe": secureRandom(); break;
                    case "/cookie": plainCookie(response); break;
                    case "/cookie-safe": secureCookie(response); break;
                    case "/session": request.getSession().setMaxInactiveInterval(-1); break;
                    // openConnection only builds the connection object and does not connect, so
                    // nothing needs to listen at that address.
                    case "/connect": new URL("http://localhost:1/findings").openConnection(); break;
                    case "/connect-safe": fileConnection(); break;
                    case "/xml": openParsers(); break;
                    case "/xml-dom-safe": DocumentBuilderFactory.newInstance().setFeature(NO_DOCTYPE, true); break;
                    case "/xml-sax-safe": SAXParserFactory.newInstance().setFeature(NO_DOCTYPE, true); break;
                    // Setting SUPPORT_DTD to false turns off DTDs for StAX, the hardened
                    // counterpart of the external-entity property set in openParsers.
                    case "/xml-stax-safe": XMLInputFactory.newInstance().setProperty(XMLInputFactory.SUPPORT_DTD, false); break;
                    case "/jaxb": JAXBContext.newInstance(Item.class); break;
                    case "/csrf": User.ANONYMOUS.getCSRFToken(); break;
                    // Any other path, such as "/start", only gets status 404.
                    default: response.setStatus(404);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private static void weakCrypto() throws Exception {
            Cipher.getInstance("DES");
            MessageDigest.getInstance("MD5");
            // F4 is the public exponent 65537, which the test expects next to the 512-bit key size
            // in the reported value.
            new RSAKeyGenParameterSpec(512, RSAKeyGenParameterSpec.F4);
        }

        private static void strongCrypto() throws Exception {
            Cipher.getInstance("AES/GCM/NoPadding");
            // The test checks only that the cipher's name is reported here.
            MessageDigest.getInstance("SHA-256");
        }

        private static void weakRandom() {
            new Random().nextInt();
            Math.random();
        }

        private static void secureRandom() {
            new SecureRandom().nextInt();
        }

        private static void plainCookie(HttpServletResponse response) {
            response.addCookie(new Cookie("plain", "1"));
            // A cookie written as a raw header instead of through addCookie; it is reported as a
            // separate sink.
            response.setHeader("Set-Cookie", "manual=1");
        }

        private static void secureCookie(HttpServletResponse response) {
            Cookie cookie = new Cookie("safe", "1");
            cookie.setSecure(true);
            cookie.setHttpOnly(true);
            response.addCookie(cookie);
        }

        private static void fileConnection() throws IOException {
            // The same openConnection call as /connect, but on a file URL, which the agent leaves
            // out.
            new URL("file:/findings").openConnection();
        }

        private static void openParsers() throws Exception {
            // These factories are created with their defaults and not hardened. The StAX one goes
            // further and turns external entities on.
            DocumentBuilderFactory.newInstance();
            SAXParserFactory.newInstance();
            XMLInputFactory.newInstance().setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, true);
        }
    }

    /** A type bound by JAXB. */
    public static class Item {
        /**
         * JAXB binds public fields by default, so this one field gives newInstance a property to
         * map.
         */
        public String name;
    }
}
