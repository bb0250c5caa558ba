/*
 * Works out the name of the web application running on the current thread, and the archives,
 * folders and jars that hold its code, by reading class loader internals through reflection for
 * embedded launches and for several servlet containers. A name comes from the cx.appName property,
 * standalone mode, the context path, the Spring Boot or embedded-server archive, the real path, or
 * the configured default, in that order. Paths and jars are added to the ApplicationDetails object
 * that the trace factory returns for that name. The two archive locations are found once, when the
 * class is initialized, and shared by every call. initAgent registers a shutdown hook that stops
 * running applications and prunes agent logs older than a week.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.client.ManagerClient;
import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.StandaloneTraceContextUtil;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.executer.EventExecutor;
import com.renmetec.iast.agent.utils.ApplicationServers.ApplicationServer;
import com.renmetec.iast.agent.utils.ApplicationServers.ApplicationServerFactory;
import com.renmetec.iast.agent.utils.MQ.ActiveMQProducer;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.weaver.loadtime.Agent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerUtils {

    /**
     * Passed to getRealPath to ask for the filesystem folder of the web root, stripped from the
     * front of context paths, and skipped when a classpath URL resolves to it alone.
     */
    private static final String PATH_PREFIX = "/";

    /**
     * Group 2 is the archive part of a jar URL with its leading slash removed:
     * "jar:file:/opt/app.jar!/org/x/Y.class" gives "opt/app.jar".
     */
    private static final Pattern embeddedArchivePattern = Pattern.compile("(zip:|jar:file:/)(.*)!/(.*)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 is the base name of an archive segment: "opt/apps/shop.war/WEB-INF" gives "shop",
     * because the greedy first group backs off to "opt/apps/" before the extension can match.
     */
    private static final Pattern archiveFilePattern = Pattern.compile("(.*/)?([^/]+)(\\.zip|\\.jar|\\.war)(.*)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 is the last non-empty path segment; with find(), "C:/srv/shop/" still gives "shop",
     * since the first group backs off past the trailing slash.
     */
    private static final Pattern folderPathPattern = Pattern.compile("(.*/)?([^/]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Computed during static initialization, so the patterns declared above must stay above these
     * fields; otherwise they would still be null when these methods run.
     */
    private static String springBootArchive = getSpringBootArchive();
    private static String embeddedApplicationArchive = getEmbeddedApplicationArchive();
    /**
     * Read once; an empty value means unset, and any other value overrides every other naming
     * source.
     */
    private static String applicationNameProperty = System.getProperty("cx.appName", "");

    /**
     * 604,800,000 milliseconds, which still fits in an int; it is compared against a long
     * difference.
     */
    private static final int WEEK = 1000 * 60 *  60 * 24 * 7;

    /**
     * Registers the shutdown hook and then deletes week-old files from the agent log folder.
     */
    public static void initAgent(){
        addShutdownHook();
        removeOldAgentLogs();
    }

    private static void addShutdownHook(){
        try {
            // At JVM exit, every still-running application is reported as stopped before the event
            // executor is shut down, and the MQ producers close once it has sent the finish events.
            // Any failure is only logged.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run () {
                    try {
                        // For each application reported as running, applicationStopped either
                        // notifies the manager or removes it from tracing.
                        for (String application : TraceContextFactory.getFactory().getRunningScanApplications()){
                            ServerUtils.applicationStopped(application);
                        }
                        EventExecutor.getExecutor().shutdown();
                        ActiveMQProducer.getInstance("SECURITY_HANDLER.TAINT").close();
                        ActiveMQProducer.getInstance("MANAGER.REQUEST").close();
                    } catch(Exception e) {
                        LoggerWrapper.error(e);
                    }
                }
            });
        } catch(Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Excluded applications are ignored. A positive scan id means a scan is active, so a stop is
     * sent to the manager; zero or a negative id only removes the application from the traced set.
     * Failures are logged and not rethrown.
     */
    public static void applicationStopped(String name){
        if (!EventUtils.isExcludedApp(name)){
            try {
                TraceContextFactory trace = TraceContextFactory.getFactory();
                long scanId = trace.getTracedApplicationScanId(name);
                if (scanId > 0){
                    ManagerClient mgClient = ManagerClient.getInstance();
                    mgClient.sendScanStop(scanId);
                }else{
                    TraceContextFactory.getFactory().removeTracedApplication(name);
                }
            }
            catch(Exception e) {
                LoggerWrapper.error("applicationStopped", e);
            }
        }
    }

    /**
     * Returns null when the caller class belongs to Jetty, Tomcat or Catalina, or when lookup
     * fails. Otherwise the server handler chosen by the context class loader's class reads the
     * context path, and naming runs with no real path, so the real-path fallback never applies
     * here.
     */
    public static String getCurrentWebAppName(String callerType){
        String applicationName = null;

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        try {
            // A null callerType throws inside this try and ends in the logged catch, leaving the
            // result null.
            if (!calledByContainer(callerType)){
                ApplicationServerFactory applicationServerFactory = new ApplicationServerFactory();
                ApplicationServer applicationServer = applicationServerFactory.getApplicationServer(classLoader.getClass());
                String contextPath = applicationServer == null ? null : applicationServer.getApplicationName(classLoader);
                applicationName = getApplicationContextName(contextPath,null);
            }
        } catch (Exception e) {
            LoggerWrapper.error("Failed to get project name for " + classLoader, e);
        }

        return applicationName;
    }

    private static boolean calledByContainer(String callerType){

        return callerType.startsWith("org.eclipse.jetty") ||
                callerType.startsWith("org.apache.tomcat") ||
                callerType.startsWith("org.apache.catalina");
    }

    /**
     * Calls getContextPath and getRealPath("/") by reflection, so any servlet context object works
     * without a compile-time servlet dependency.
     */
    public static ApplicationDetails getApplicationDetails(Object servletContext){

        String contextPath = (String) ReflectUtils.invokeMethod(servletContext.getClass(),"getContextPath",
                new Class[]{}, servletContext);

        String realPath  = (String) ReflectUtils.invokeMethod(servletContext.getClass(),"getRealPath",
                new Class[]{String.class}, servletContext, PATH_PREFIX);

        return getApplicationDetails(contextPath, realPath);
    }

    public static ApplicationDetails getApplicationDetails(String contextPath, String realPath){

        List<String> paths = new ArrayList<>();
        // At most one archive is recorded: the Spring Boot archive takes precedence over an
        // embedded Tomcat or Jetty archive.
        if (springBootArchive != null){
            paths.add(springBootArchive);

        }
        else if (embeddedApplicationArchive != null){
            paths.add(embeddedApplicationArchive);
        }

        // The name is taken before the real path is normalized below; getApplicationContextName
        // does its own normalization, so both see the same form.
        String applicationName = getApplicationContextName(contextPath, realPath);
        if (realPath != null) {
                // Windows separators become forward slashes: "C:\srv\shop\" becomes
                // "C:/srv/shop/".
                realPath = realPath.replaceAll("\\\\","/");
                paths.add(realPath);
        }

        ApplicationDetails applicationDetails = TraceContextFactory.getFactory().getApplicationDetails(applicationName);

        for (String path : paths){
            applicationDetails.addPath(path);
        }

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        // Adds the context class loader's classpath entries. Each loader is recorded in the
        // details, so repeated calls do not scan it again.
        addClassLoaderClassPathJars(classLoader, applicationDetails);

        // When the Spring Boot launcher is visible to the system class loader, the launched
        // application's classpath is also read from it.
        if (ClassLoader.getSystemClassLoader().getResource("org/springframework/boot/loader/Launcher.class") != null) {
            addClassLoaderClassPathJars(ClassLoader.getSystemClassLoader(), applicationDetails);
        }

        if (springBootArchive != null && TraceContextFactory.getFactory().getContext().standAlone) {
            applicationDetails.addJar(springBootArchive);
        }

        // Matched by class name rather than instanceof, so no container classes are needed to
        // compile or load this class.
        if (classLoader.getClass().getName().equals("org.jboss.modules.ModuleClassLoader")){
            handleCodeSnippetForJBoss(realPath, applicationDetails, classLoader);
        }

        if (classLoader.getClass().getName().equals("com.ibm.ws.classloading.internal.ThreadContextClassLoader")){
            handleCodeSnippetForWebSphereLiberty(realPath, applicationDetails, classLoader);
        }

        LoggerWrapper.debug("getApplicationDetails. Current loader '" + getClassLoaderString(classLoader) + "'");

        // Debug output only; each step logs the loader's parent, so the last line always reads
        // "null".
        for (ClassLoader parentLoaderForDebug = classLoader; parentLoaderForDebug != null; parentLoaderForDebug = parentLoaderForDebug.getParent()) {
            LoggerWrapper.debug(" - with parent loader '" + getClassLoaderString(parentLoaderForDebug.getParent()) + "'");
        }

        if (classLoader.getClass().getName().equals("com.ibm.ws.classloader.CompoundClassLoader")){
            handleCodeSnippetForWebSphereTraditional(applicationDetails, classLoader);
            // A compound loader whose parent is also compound has both localClassPath lists read.
            if (classLoader.getParent() != null &&
                    classLoader.getParent().getClass().getName().equals("com.ibm.ws.classloader.CompoundClassLoader")){
                handleCodeSnippetForWebSphereTraditional(applicationDetails, classLoader.getParent());
            }
        }else if (classLoader.getClass().getName().equals("weblogic.utils.classloaders.ChangeAwareClassLoader")){
            // WebLogic: read the private protection domains to find a code-source location. The
            // first one found sets realPath when none was given, cutting at "/war/":
            // ".../tmp/shop/abc/war/WEB-INF/classes/" becomes ".../tmp/shop/abc/war". The loop
            // stops after that first location even when it has no "/war/".
            Collection domains = (Collection) ReflectUtils.getPrivateFieldValueOrNull(classLoader,"domains");
            if (domains != null && !domains.isEmpty()){
                Iterator iterator = domains.iterator();
                while (iterator.hasNext()) {
                    Object nextDomain = iterator.next();
                    Object codeSource = ReflectUtils.getPrivateFieldValueOrNull(nextDomain,"codesource");
                    if (codeSource != null){
                        URL location = (URL) ReflectUtils.getPrivateFieldValueOrNull(codeSource,"location");
                        String path = location.getPath();
                        if (realPath == null) {
                            int idx = path.lastIndexOf("/war/");
                            if (idx >= 0) {
                                realPath = path.substring(0, idx) + "/war";
                            }
                            break;
                        }
                    }
                }
            }
            // Adds the jars in WEB-INF/lib and the WEB-INF/classes folder beneath the real path.
            handleModuleJarsAndClasses(realPath, applicationDetails, false);
        }

        return applicationDetails;
    }

    /** Extract all jars configured on class path. */
    private static void addClassLoaderClassPathJars(ClassLoader classLoader, ApplicationDetails applicationDetails){
        // Classic URL class loaders expose their classpath directly. The loader is recorded only
        // after its URLs are added, so a loader that was already handled is skipped.
        if (classLoader instanceof URLClassLoader && !applicationDetails.getClassLoaders().contains(classLoader)) {
            URL[] urls = ((URLClassLoader) classLoader).getURLs();
            if (urls != null) {
                for (URL url : urls) {
                    addJarToPath(applicationDetails, url);
                }
            }
            applicationDetails.addClassLoader(classLoader);
        }else if (classLoader.getClass().getName().equals("jdk.internal.loader.ClassLoaders$AppClassLoader")){
            if (!applicationDetails.getClassLoaders().contains(classLoader)) {
                try {
                    Agent.openModule(Class.forName("jdk.internal.loader.ClassLoaders$AppClassLoader"), ServerUtils.class);
                    Object urlClassPath = ReflectUtils.getPrivateFieldValue(classLoader, "ucp");
                    ArrayList<URL> path = (ArrayList<URL>) ReflectUtils.getPrivateFieldValue(urlClassPath, "path");
                    for (URL url : path) {
                        addJarToPath(applicationDetails, url);
                    }
                    applicationDetails.addClassLoader(classLoader);
                } catch (Exception e) {
                    LoggerWrapper.error(String.format("a problem occurred while trying to get jars from %s", classLoader.getClass().getName()), e);
                }
            }
        }
    }

    /**
     * Same reflective calls as getApplicationDetails(Object), but only the name is resolved.
     */
    public static String getApplicationContextName(Object servletContext){
        String contextPath = (String) ReflectUtils.invokeMethod(servletContext.getClass(),"getContextPath",
                new Class[]{}, servletContext);

        String realPath  = (String) ReflectUtils.invokeMethod(servletContext.getClass(),"getRealPath",new Class[]{String.class},
                servletContext, PATH_PREFIX);

        return getApplicationContextName(contextPath,realPath);
    }

    public static String getApplicationContextName(String contextPath, String realPath){

        if (contextPath != null) {
            contextPath = contextPath.trim();
            // One leading slash is removed: "/shop" becomes "shop", while the root context "/"
            // becomes empty and falls through to the archive and path sources.
            if (contextPath.startsWith(PATH_PREFIX)) {
                contextPath = contextPath.substring(PATH_PREFIX.length(), contextPath.length());
            }
        }

        if (realPath != null) {
            realPath = realPath.replaceAll("\\\\","/");
        }
        // The property wins even over standalone mode, which is checked next.
        if (!applicationNameProperty.isEmpty()){
            LoggerWrapper.debug("ServerUtils: Getting application name '" + applicationNameProperty  + "' from " + "cx.appName" + " property");
            return applicationNameProperty;
        }
        if (TraceContext.isStandAlone()){
            return StandaloneTraceContextUtil.getApplicationName();
        }
        String applicationName = contextPath;


        // An empty or missing context path tries the Spring Boot archive, then the embedded
        // archive, then the real path, using the first that is present. For example,
        // "C:/srv/shop/" gives "shop".
        if (applicationName == null || applicationName.isEmpty()) {
            if (springBootArchive != null){
                applicationName = getApplicationName(springBootArchive);
                LoggerWrapper.debug("ServerUtils: Getting application name '" + applicationName + "' from springBootArchive");
            }
            else if (embeddedApplicationArchive != null){
                applicationName = getApplicationName(embeddedApplicationArchive);
                LoggerWrapper.debug("ServerUtils: Getting application name '" + applicationName + "' from embeddedApplicationArchive");
            }
            else if (realPath != null) {
                    applicationName = getApplicationName(realPath);
                LoggerWrapper.debug("ServerUtils: Getting application name '" + applicationName + "' from realPath");
            }
        } else {
            LoggerWrapper.debug("ServerUtils: Getting application name '" + applicationName + "' from contextPath");
        }

        // Used when every other source gave nothing, including when the patterns matched nothing,
        // as with a real path of "/".
        if (applicationName == null || applicationName.isEmpty()) {
            applicationName = ConfigurationSetup.getConfig().getAgentConfig().getDefaultApplicationName();
            LoggerWrapper.debug("ServerUtils: Getting application name '" + applicationName + "' from defaultApplicationName configuration");
        }

        return applicationName;
    }

    /**
     * Builds a log label of class name, identity hash in hex, and toString; a null loader gives
     * "null".
     */
    public static String getClassLoaderString(ClassLoader loader) {
        if (loader == null) {
            return "null";
        }
        return loader.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(loader)) + " - " + loader.toString();
    }

    private static void handleCodeSnippetForWebSphereLiberty(String realPath, ApplicationDetails applicationDetails,
                                                             ClassLoader classLoader) {

        // Liberty: only an existing web root folder is scanned for WEB-INF/lib jars and
        // WEB-INF/classes.
        if (realPath != null){
            File webAppFolder = new File(realPath);
            if (webAppFolder.isDirectory()) {
                handleModuleJarsAndClasses(webAppFolder.getPath(), applicationDetails, false);
            }
        }
    }

    private static void handleCodeSnippetForWebSphereTraditional(ApplicationDetails applicationDetails,
                                                             ClassLoader classLoader) {
        // WebSphere traditional keeps the module classpath as one private string. It is split on
        // ";" on Windows and ":" elsewhere, and each entry is added as a jar, folders included.
        String localClassPath = (String) ReflectUtils.getPrivateFieldValueOrNull(classLoader,"localClassPath");
        if (localClassPath != null && !localClassPath.isEmpty()) {
            String os = System.getProperty("os.name");
            String separator = os.toLowerCase().contains("windows") ? ";" : ":";
            for (String cp :  localClassPath.split(separator)) {
                applicationDetails.addJar(cp);
            }
        } else {
            LoggerWrapper.debug("handleCodeSnippetForWebSphereTraditional. localClassPath: " + localClassPath);
        }
    }

    private static void addJarToPath(ApplicationDetails applicationDetails, URL url){
        try {
            String jar = null;
            try {
                // Going through a URI decodes escapes such as "%20"; a URL that is not a valid URI
                // keeps its raw path.
                jar = url.toURI().getPath();
            } catch (URISyntaxException e) {
                jar = url.getPath();
            }
            if (jar != null && !jar.equals(PATH_PREFIX)) {
                // Nested URLs can leave a "file:" prefix inside the path, which is removed so that
                // a filesystem path remains.
                if (jar.startsWith("file:")){
                    jar = jar.substring("file:".length());
                }
                applicationDetails.addJar(jar);
                // In standalone mode the entry is also added as a path without its leading slash,
                // matching the archive paths, which lose that slash when "file:/" is cut from
                // them.
                if (TraceContextFactory.getFactory().getContext().standAlone) {
                    if (jar.startsWith("/")){
                        jar = jar.substring(1);
                    }
                    applicationDetails.addPath(jar);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(String.format("a problem occurred while trying to decode jar path %s", url.getPath()), e);
        }
    }

    /**
     * JBoss: adds the jars found around the deployment folder, then the jars of the modules the
     * deployment depends on.
     */
    private static void handleCodeSnippetForJBoss(String realPath, ApplicationDetails applicationDetails, ClassLoader classLoader) {
        handleModuleJarsAndClasses(realPath, applicationDetails, true);
        handleModuleDependencies(applicationDetails, classLoader);
    }

    private static void handleModuleJarsAndClasses(String realPath, ApplicationDetails applicationDetails, boolean isJboss) {
        if (isJboss) {
            // JBoss scans every jar at any depth under the parent folder of the real path. Other
            // servers take every entry directly inside WEB-INF/lib, without filtering by
            // extension.
            String parentFolder = new File(realPath).getParent();
            fetchJarFiles(new File(parentFolder), applicationDetails);
        } else {
            File libFolder = new File(realPath + File.separator + "WEB-INF" + File.separator + "lib");
            if (libFolder.exists() && libFolder.isDirectory()) {
                for (File jar : libFolder.listFiles()) {
                    applicationDetails.addJar(jar.getAbsolutePath());

                }
            }
        }
        // The classes folder is registered through addJar as a classpath entry.
        File classesFolder = new File(realPath + File.separator + "WEB-INF" + File.separator + "classes");
        if (classesFolder.exists() && classesFolder.isDirectory()) {
            applicationDetails.addJar(classesFolder.getAbsolutePath());
        }
    }

    /**
     * Walks the tree depth first and adds regular files whose names end in ".jar", with
     * case-sensitive matching.
     */
    public static void fetchJarFiles(File file, ApplicationDetails applicationDetails) {
        if (file.isDirectory()) {
            for (File childFile : file.listFiles()) {
                fetchJarFiles(childFile, applicationDetails);
            }
        } else {
            if (file.getName().endsWith(".jar")){
                applicationDetails.addJar(file.getAbsolutePath());
            }
        }
    }

    /**
     * Walks JBoss Modules internals in three stages. First it gathers the identifiers of
     * service-loaded dependencies and of their own module dependencies. It then maps each
     * identifier through the module map to its resource roots, collecting their URLs in a set to
     * remove repeats. Finally it opens each URL and adds its content's jar name, or scans the
     * folder holding its physical file. Each failure only skips its own item.
     */
    private static void handleModuleDependencies(ApplicationDetails applicationDetails, ClassLoader classLoader) {
        try {
            List<File> modulesRealFolders = new ArrayList<>();
            Set vfsResourceLoaderSet = new HashSet();
            Object module = ReflectUtils.invokeMethod(classLoader.getClass(), "getModule", new Class[]{}, classLoader);
            Object[] dependencyArr = (Object[]) ReflectUtils.invokePrivateMethod("getDependencySpecsInternal", new Class[]{}, module);
            List<Object> linkedModules = new ArrayList<Object>();
            Object moduleMap = null;
            for (Object dependency : dependencyArr) {
                try {
                    Object moduleLoader = ReflectUtils.getPrivateFieldValue(dependency, "moduleLoader");
                    // The module map comes from the first dependency that has one and serves every
                    // lookup below.
                    if (moduleMap == null){
                        moduleMap = ReflectUtils.getPrivateFieldValue(moduleLoader,"moduleMap");
                    }
                    if (moduleLoader.getClass().getName().contains("Service")) {
                        try{
                            // The dependency may name its module through a "name" field or an
                            // "identifier" field; whichever exists is used as the map key.
                            linkedModules.add(ReflectUtils.getPrivateFieldValue(dependency, "name").toString());                         }
                        catch (Exception e){

                            linkedModules.add(ReflectUtils.getPrivateFieldValue(dependency, "identifier"));
                        }
                        // Looks up the key that was just added, to reach that module's own linked
                        // dependencies.
                        Object o = ((Map) moduleMap).get(linkedModules.get(linkedModules.size()-1));
                        o = ReflectUtils.getPrivateFieldValue(o, "module");
                        o = ReflectUtils.getPrivateFieldValue(o,"linkage");
                        Object[] arr = (Object[]) ReflectUtils.getPrivateFieldValue(o,"dependencies");
                        for (Object nestedDependency : arr){
                            if (nestedDependency.getClass().getName().contains("ModuleDependency")){
                                try {
                                    linkedModules.add(ReflectUtils.getPrivateFieldValue(nestedDependency, "identifier"));
                                }catch (Exception e){}
                            }
                        }
                    }
                }catch (Exception e){}
            }

            for (Object linkedModule : linkedModules) {
                try {
                    Object o = ((Map) moduleMap).get(linkedModule);
                    o = ReflectUtils.getPrivateFieldValue(o, "module");
                    o = ReflectUtils.getPrivateFieldValue(o, "moduleClassLoader");
                    o = ReflectUtils.getPrivateFieldValue(o, "paths");
                    o = ReflectUtils.getPrivateFieldValue(o, "value");
                    o = ReflectUtils.getPrivateFieldValue(o, "allPaths");
                    // allPaths maps to lists of resource loaders; each loader's rootUrl is
                    // collected.
                    for (Object vfsResouceLoaderList : ((Map) o).values()) {
                        for (Object vfsResourceLoader : ((List) vfsResouceLoaderList)) {
                            vfsResourceLoaderSet.add(ReflectUtils.getPrivateFieldValue(vfsResourceLoader, "rootUrl"));
                        }
                    }

                }catch (Exception e){}
            }
            for (Object vfsUrl : vfsResourceLoaderSet) {
                try {                                  
                    Object content = ((URL) vfsUrl).openConnection().getContent();
                    try{
                        // Content with a "name" field is added directly; other content is resolved
                        // to its physical file, and that file's folder is scanned below.
                        applicationDetails.addJar(ReflectUtils.getPrivateFieldValue(content, "name").toString());
                    }
                    catch (Exception e){
                        File contentsFile = (File) ReflectUtils.invokeMethod(content.getClass(), "getPhysicalFile", new Class[]{}, content);
                        modulesRealFolders.add(contentsFile.getParentFile());
                    }
                }catch (Exception e){}
                // Runs inside the URL loop, so it covers every folder collected so far and adds
                // each .jar file found in them.
                for (File dir : modulesRealFolders) {
                    for (File file : dir.listFiles()) {
                        if (file.isFile() && file.getName().toLowerCase().endsWith(".jar")) {
                            applicationDetails.addJar(file.getAbsolutePath());
                        }
                    }
                }
            }
        } catch (Exception e) {}
    }


    /**
     * Tries the archive pattern first, then the last-segment pattern: "opt/app/shop.jar" gives
     * "shop" and "/srv/shop/" gives "shop". Returns null when neither matches, as for "" or "/".
     */
    private static String getApplicationName(String path){
        String applicationName = null;

        Matcher matcher  = archiveFilePattern.matcher(path);
        if (matcher.find()){
            applicationName = matcher.group(2);
        }
        else{
            matcher  = folderPathPattern.matcher(path);
            if (matcher.find()){
                applicationName = matcher.group(2);
            }
        }

        return applicationName;
    }

    private static String getSpringBootArchive(){
        // try to find Launcher class used by SringBoot
        URL url = ServerUtils.class.getResource("/org/springframework/boot/loader/Launcher.class");
        if (url != null){
            // Found only when the launcher class sits inside an archive URL; an exploded class
            // folder yields null.
            Matcher matcher  = embeddedArchivePattern.matcher(url.toExternalForm());
            if (matcher.find()){
                // get archive
                String archivePath = matcher.group(2) ;
                try {
                    // Decodes URL escapes: "jar:file:/opt/my%20app.jar!/..." becomes "opt/my
                    // app.jar". Without UTF-8 support the raw text is kept.
                    return URLDecoder.decode(archivePath, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return archivePath;
                }
            }
        }
        return null;
    }

    /**
     * Detects an application shipped as a single jar with an embedded Tomcat or Jetty. The jar
     * holding the server class must declare a Main-Class in its manifest, and that class must come
     * from the same jar. The result is the jar path without "file:/"; any other case or any
     * exception returns null.
     */
    private static String getEmbeddedApplicationArchive(){
        try {
            // check if Tomcat or Jetty
            URL embeddedContainerUrl = getJarOfClass("org.apache.catalina.startup.Tomcat");
            if (embeddedContainerUrl == null){
                embeddedContainerUrl = getJarOfClass("org.eclipse.jetty.server.Server");
            }
            if (embeddedContainerUrl == null){
                return null;
            }

            // get the manifest main class
            URL jarUrl = new URL("jar", "", embeddedContainerUrl + "!/");
            JarURLConnection connection = (JarURLConnection) jarUrl.openConnection();
            String className = connection.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS.toString());
            if (className == null){
                return null;
            }

            // check the main class jar is the same as the server used
            URL mainClassUrl = getJarOfClass(className);
            if (mainClassUrl == null || !mainClassUrl.equals(embeddedContainerUrl)){
                return null;
            }

            // get archive- starts with file:/
            String archive = embeddedContainerUrl.toString();
            if (!archive.startsWith("file:/")){
                return null;
            }

            archive = archive.substring("file:/".length());
            return archive;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Returns the jar holding the class, or null when the class is not found in a jar.
     */
    private static URL getJarOfClass(String className) {
        try {
            // Found as a resource, not loaded: this runs before the weaver is installed, and a
            // class loaded here (Jetty's Server and its supertypes) would never be woven.
            String path = ServerUtils.class.getResource("/" + className.replace('.', '/') + ".class").getPath();
            // For a class inside a jar, the resource path looks like "file:/opt/x.jar!/a/B.class"
            // and is cut to "file:/opt/x.jar". A class outside a jar has no "!/", and a missing
            // class gives a null resource; both throw and return null.
            return new URL(path.substring(0, path.indexOf("!/")));
        }catch (Exception e){
            return null;
        }
    }

    private static void removeOldAgentLogs() {
        // The log folder is "logs" under the folder named by the iast.agent.files system property.
        String agentLogsFolderPath = System.getProperty("iast.agent.files") + File.separator + "logs";
        File agentLogFolder = new File(agentLogsFolderPath);
        if (agentLogFolder.exists() && agentLogFolder.isDirectory()) {
            removeOldFilesInFolder(agentLogFolder);
        }
    }

    public static boolean isJavaVersionBelow8() {
        // Version strings for Java 8 and older start with "1.", so only the 1.6 and 1.7 prefixes
        // count as below 8.
        return System.getProperty("java.version").startsWith("1.6") ||
                System.getProperty("java.version").startsWith("1.7");
    }

    /**
     * Recurses into subfolders and deletes only files; folders are kept even when empty. A file
     * modified eight days ago has an age of 691,200,000 ms, which is more than a week, so it is
     * deleted.
     */
    private static void removeOldFilesInFolder(File folder) {
        for (File file : folder.listFiles()) {
            if (file.isFile()){
                long diff = new Date().getTime() - file.lastModified();
                if (diff > WEEK) {
                    file.delete();
                }
            }
            else{
                removeOldFilesInFolder(file);
            }
        }
    }
}
