/*
 * Starts one embedded Tomcat holding four contexts, each wired to a different framework, and
 * blocks while it serves them. main() stores the port in a static field, which ShopController
 * reads to call the Jersey context on the same server. lookup() is the shared file check that
 * every handler passes its input to.
 */
package testapp.frameworks;

import org.apache.catalina.Context;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.struts2.dispatcher.filter.StrutsPrepareAndExecuteFilter;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

import javax.servlet.ServletRegistration;
import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;

/**
 * Four web applications on one embedded Tomcat 9 (port from the first argument): /spring (Spring
 * MVC 5 with springfox and Spring Security 5), /jersey (Jersey 2), /struts (Struts 2.5) and /jsf
 * (JSF 2). Their handlers look up product files by paths built from their input.
 */
public class FrameworksApplication {

    /**
     * Written once by main() before start(), then read by ShopController.client to build URLs back
     * to this server.
     */
    static int port;

    public static void main(String[] args) throws Exception {
        port = Integer.parseInt(args[0]);
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(port);
        // A fresh temporary directory is used on each run, so work files from an earlier run are
        // never reused.
        tomcat.setBaseDir(Files.createTempDirectory("frameworks-tomcat").toString());
        tomcat.getConnector();
        // binds the port now: requests wait until the applications below have started
        tomcat.init();

        Context spring = tomcat.addContext("/spring", null);
        // The initializer runs when the context starts. The root listener and the dispatcher share
        // the single application context built from SpringApp.
        spring.addServletContainerInitializer((classes, servletContext) -> {
            AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
            context.register(SpringApp.class);
            servletContext.addListener(new ContextLoaderListener(context));
            // DelegatingFilterProxy finds the bean named springSecurityFilterChain in that context
            // and passes each request through it, so SpringApp's security rules apply to every
            // path.
            servletContext.addFilter("springSecurityFilterChain", new DelegatingFilterProxy("springSecurityFilterChain"))
                    .addMappingForUrlPatterns(null, false, "/*");
            ServletRegistration.Dynamic dispatcher = servletContext.addServlet("dispatcher", new DispatcherServlet(context));
            dispatcher.addMapping("/");
            dispatcher.setLoadOnStartup(1);
        }, null);

        Context jersey = tomcat.addContext("/jersey", null);
        Tomcat.addServlet(jersey, "jersey", new ServletContainer(new ResourceConfig(JerseyResource.class)));
        jersey.addServletMappingDecoded("/api/*", "jersey");

        Context struts = tomcat.addContext("/struts", null);
        struts.addServletContainerInitializer((classes, servletContext) -> servletContext
                .addFilter("struts", new StrutsPrepareAndExecuteFilter())
                .addMappingForUrlPatterns(EnumSet.allOf(javax.servlet.DispatcherType.class), false, "/*"), null);
        // DefaultServlet on "/" gives any request the filter passes along a servlet to end at.
        Tomcat.addServlet(struts, "default", new org.apache.catalina.servlets.DefaultServlet());
        struts.addServletMappingDecoded("/", "default");

        // Turning the resource URI into a File requires the resource to be a directory on disk,
        // not an entry inside a jar.
        File jsfBase = new File(FrameworksApplication.class.getResource("/jsf").toURI());
        // The SCI filter set next skips every ServletContainerInitializer whose class name matches
        // org.eclipse.jetty.
        Context jsf = tomcat.addWebapp("/jsf", jsfBase.getAbsolutePath());
        ((StandardContext) jsf).setContainerSciFilter("org\\.eclipse\\.jetty\\..*");
        // The webapp's class loader delegates to the test's loader, so the page can reach the
        // classes on the test class path.
        jsf.setParentClassLoader(FrameworksApplication.class.getClassLoader());

        tomcat.start();
        tomcat.getServer().await();
    }

    /** Looks up a product's file with the name put into the path. */
    public static String lookup(String name) {
        // Always returns a non-empty string: the name followed by ": found" or ": none". For
        // "apple" with no /tmp/shop/apple the result is "apple: none", and a null name checks
        // /tmp/shop/null and yields "null: none".
        return name + (new File("/tmp/shop/" + name).exists() ? ": found" : ": none");
    }
}
