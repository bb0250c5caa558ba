/*
 * Eagerly built singleton that loads the agent settings and then starts the agent's background
 * work. It reads properties from the iast.home folder, or from the bundled classpath resource, and
 * lets values from an override file take precedence. Each key is copied into an AgentConfig,
 * mostly through reflective setter calls. It then logs a masked environment report, schedules
 * three single-thread daemon tasks, initializes ServerUtils and opens a manager listener over a ws
 * URL. The shared config field must be created before createUuid and parseConfiguration write into
 * it, and cxIastServer is resolved before the other keys so that URL placeholders can use it.
 */
package com.renmetec.iast.agent.configuration;

import com.renmetec.iast.agent.client.ConnectionFallBackUtil;
import com.renmetec.iast.agent.client.ManagerListener;
import com.renmetec.iast.agent.events.ApplicationSavedEventRunner;
import com.renmetec.iast.agent.events.HeartbeatRunner;
import com.renmetec.iast.agent.events.LogRunner;
import com.renmetec.iast.agent.utils.HttpUtils;
import com.renmetec.iast.agent.utils.ServerUtils;
import com.renmetec.iast.agent.utils.logger.Logger;
import com.renmetec.iast.agent.utils.logger.LoggerFactory;
import com.renmetec.iast.common.utils.VersionProjectUtil;
import com.renmetec.repackaged.google.common.util.concurrent.ThreadFactoryBuilder;

import java.beans.Statement;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the agent configuration from cx_agent.properties in the iast.home folder
 * (or the bundled resource when not found there),
 * overridden with any value found in cx_agent.override.properties.
 * The cxIastServer value may also be taken from environment variables or System properties.
 */
public class ConfigurationSetup {
    private static Logger logger = LoggerFactory.getLogger(ConfigurationSetup.class);
    private static final String AGENT_CONFIGURATION_FILE_NAME = "cx_agent.properties";
    private static final String AGENT_OVERRIDE_CONFIGURATION_FILE_NAME = "cx_agent.override.properties";
    private static final String IAST_HOME = "iast.home";
    private static final String IAST_AGENT_FILES = "iast.agent.files";
    private static final String SET = "set";
    private static final String LIST_SEPARATOR = ",";
    private static final String EXCLUDED_REQUEST_PARAMETERS = "excludedRequestParameters";
    private static final String EXCLUDED_REQUEST_PARAMETERS_URL = "url";
    private static final String EXCLUDED_REQUEST_PARAMETERS_PARAM = "parameter";
    private static final String EXCLUDED_REQUEST_PARAMETERS_VALUE = "value";
    private static final String EXCLUDED_REQUEST_PARAMETERS_LOCATION = "location";
    private static final String AGENT_UUID_FILE_NAME = "cx_agent_uuid.properties";
    /**
     * Accepts an optional sign, optional digits and dot, then at least one digit, tested against
     * the whole string: "+3", "-12", ".5" and "1.5" match, while "1." and "" do not.
     */
    private final Pattern numeric = Pattern.compile("[-+]?\\d*\\.?\\d+");

    public static final String CX_SAFE_MODE = "cx.safe.mode";
    /**
     * Evaluated once when the class is initialized; only the value "yes", in any case, enables it.
     */
    public static boolean safeModeEnabled = "yes".equalsIgnoreCase(System.getProperty(CX_SAFE_MODE));


    /**
     * Static initializers run in textual order, so logger and safeModeEnabled above are already
     * set when this constructor runs; declaring this line above them would leave logger null
     * during loading.
     */
    private static final ConfigurationSetup instance = new ConfigurationSetup();
    /**
     * Null until the constructor reaches the loading step; afterwards holds the file values or
     * AgentConfig defaults.
     */
    private AgentConfig config;

    /**
     * Exceptions are logged at every level and never thrown out: the inner catch covers loading
     * and startup, the finally closes the config stream, and the outer catch covers anything left.
     */
    private ConfigurationSetup(){
        InputStream in = null;
        File overrideFile = null;
        try {
        try {
            try {
                logger.info("\n\n\n");
                logger.info("---------------------------------------------------------------------------------");
                logger.info("Cx IAST Agent is started loading...");
                logger.info("---------------------------------------------------------------------------------");
                logger.info("Agent Version: " + VersionProjectUtil.getInstance().getVersion());
                logger.info("Agent Build Time: " + VersionProjectUtil.getInstance().getBuildTime());
                handleSafeMode();
                //reading configuration from file system first
                try {
                    // When iast.home is unset the file system is skipped and only the classpath
                    // resource is tried.
                    String fileLocation = System.getProperty(IAST_HOME);
                    if (fileLocation != null) {
                        try {
                            File configFile = new File(fileLocation + File.separator + AGENT_CONFIGURATION_FILE_NAME);
                            in = new FileInputStream(configFile);
                            // The override path is the config path with its file name swapped, for
                            // example /opt/iast/cx_agent.properties becomes
                            // /opt/iast/cx_agent.override.properties; it is only set when the main
                            // file opened, so the bundled resource is never overridden.
                            overrideFile = new File(configFile.getPath().replace(AGENT_CONFIGURATION_FILE_NAME, AGENT_OVERRIDE_CONFIGURATION_FILE_NAME));

                            logger.info("Loading configuration from " + configFile.getCanonicalPath());
                        } catch (FileNotFoundException fne) {
                            logger.warn("Conf file not found.)", fne);
                        } catch (Exception e) {
                            logger.error("Failed to read from conf file.", e);
                        }
                    }
                    // The leading slash makes this an absolute classpath lookup; it can still
                    // return null, in which case no properties are parsed.
                    if (in == null) {//failed to load configuration from file system
                        in = getClass().getResourceAsStream("/" + AGENT_CONFIGURATION_FILE_NAME);
                    } else {
                        logger.debug("Configuration file was read from file system.");
                    }
                } catch (Exception e) {
                    logger.error("general error", e);
                }
                // Must precede createUuid, which writes the agent UUID into this object.
                config = new AgentConfig();
                createUuid();
                Properties configuration = new Properties();
                Properties overrideConfiguration = new Properties();
                // With no stream at all, config keeps the AgentConfig defaults plus the UUID.
                if (in != null) {
                    configuration.load(in);
                    if (overrideFile != null && overrideFile.exists()) {
                        overrideConfiguration.load(new FileInputStream(overrideFile));
                    }
                    parseConfiguration(configuration, overrideConfiguration);
                }

                if (config != null) {
                    logger.info("Configuration loaded successfully");
                    ConfigurationSetup.writeMetaData(config);
                } else {
                    logger.error("Failed to load configuration");
                }

                // Scheduling happens after parsing so that the intervals come from the loaded
                // values.
                startHeartbeat();
                startLogCleanup();
                startApplicationSavedEventManager();
                ServerUtils.initAgent();

                // A null or malformed manager URL makes the URI constructor throw, which skips the
                // rest of startup, including the listener.
                String managerUrl = config.getManagerUrl();
                URI uri = new URI(managerUrl);
                String host = uri.getHost();
                // When the URL host is one of this machine's addresses, the URL returned by
                // changeUrlToLocalHost is used instead.
                if(ConnectionFallBackUtil.isThisMyIpAddress(host)) {
                    managerUrl = ConnectionFallBackUtil.changeUrlToLocalHost(managerUrl);
                }
                startListener(managerUrl);
            } catch (Exception t) {
                logger.error("Failed to load configuration", t);
            }
        } finally {
            // Close failures are ignored on purpose, because loading has already finished or
            // failed.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {

            }
        }
        } catch (Exception e) {
            logger.error("general error", e);
        }
    }

    /**
     * Only logs a banner and the list of values safe mode announces; this method sets none of
     * those values itself.
     */
    private void handleSafeMode() {
        if(safeModeEnabled){
            StringBuilder sb = new StringBuilder();
            String figlet = "                                                                                                                                      dddddddd                    \n" +
                            "   SSSSSSSSSSSSSSS                      ffffffffffffffff                  MMMMMMMM               MMMMMMMM                             d::::::d                    \n" +
                            " SS:::::::::::::::S                    f::::::::::::::::f                 M:::::::M             M:::::::M                             d::::::d                    \n" +
                            "S:::::SSSSSS::::::S                   f::::::::::::::::::f                M::::::::M           M::::::::M                             d::::::d                    \n" +
                            "S:::::S     SSSSSSS                   f::::::fffffff:::::f                M:::::::::M         M:::::::::M                             d:::::d                     \n" +
                            "S:::::S              aaaaaaaaaaaaa    f:::::f       ffffffeeeeeeeeeeee    M::::::::::M       M::::::::::M   ooooooooooo       ddddddddd:::::d     eeeeeeeeeeee    \n" +
                            "S:::::S              a::::::::::::a   f:::::f           ee::::::::::::ee  M:::::::::::M     M:::::::::::M oo:::::::::::oo   dd::::::::::::::d   ee::::::::::::ee  \n" +
                            " S::::SSSS           aaaaaaaaa:::::a f:::::::ffffff    e::::::eeeee:::::eeM:::::::M::::M   M::::M:::::::Mo:::::::::::::::o d::::::::::::::::d  e::::::eeeee:::::ee\n" +
                            "  SS::::::SSSSS               a::::a f::::::::::::f   e::::::e     e:::::eM::::::M M::::M M::::M M::::::Mo:::::ooooo:::::od:::::::ddddd:::::d e::::::e     e:::::e\n" +
                            "    SSS::::::::SS      aaaaaaa:::::a f::::::::::::f   e:::::::eeeee::::::eM::::::M  M::::M::::M  M::::::Mo::::o     o::::od::::::d    d:::::d e:::::::eeeee::::::e\n" +
                            "       SSSSSS::::S   aa::::::::::::a f:::::::ffffff   e:::::::::::::::::e M::::::M   M:::::::M   M::::::Mo::::o     o::::od:::::d     d:::::d e:::::::::::::::::e \n" +
                            "            S:::::S a::::aaaa::::::a  f:::::f         e::::::eeeeeeeeeee  M::::::M    M:::::M    M::::::Mo::::o     o::::od:::::d     d:::::d e::::::eeeeeeeeeee  \n" +
                            "            S:::::Sa::::a    a:::::a  f:::::f         e:::::::e           M::::::M     MMMMM     M::::::Mo::::o     o::::od:::::d     d:::::d e:::::::e           \n" +
                            "SSSSSSS     S:::::Sa::::a    a:::::a f:::::::f        e::::::::e          M::::::M               M::::::Mo:::::ooooo:::::od::::::ddddd::::::dde::::::::e          \n" +
                            "S::::::SSSSSS:::::Sa:::::aaaa::::::a f:::::::f         e::::::::eeeeeeee  M::::::M               M::::::Mo:::::::::::::::o d:::::::::::::::::d e::::::::eeeeeeee  \n" +
                            "S:::::::::::::::SS  a::::::::::aa:::af:::::::f          ee:::::::::::::e  M::::::M               M::::::M oo:::::::::::oo   d:::::::::ddd::::d  ee:::::::::::::e  \n" +
                            " SSSSSSSSSSSSSSS     aaaaaaaaaa  aaaafffffffff            eeeeeeeeeeeeee  MMMMMMMM               MMMMMMMM   ooooooooooo      ddddddddd   ddddd    eeeeeeeeeeeeee " ;
            sb.append("\n").append(figlet).append("\n");
            sb.append("\n-------Safe Mode Activated------------\n");
            sb.append("\nThe application will start with the following fields:values:\n");

            sb.append("cx.log.level: DEBUG").append("\n");
            sb.append("cxAgentAutoUpgrade: no").append("\n");
            sb.append("cx.aj.logClassLoading: true").append("\n");
            sb.append("enableWeavedClassCache: false").append("\n");
            sb.append("enableExcludedClasses: false").append("\n");

            logger.info(sb.toString());
        }
    }

    /**
     * Reads the first line starting with "agentUuid=" from the UUID file. A missing file, or a
     * value that does not parse, produces a new UUID that is written back. If the file exists
     * without such a line, null is passed to setAgentUuid. Without iast.home nothing is set, and
     * on any exception a random UUID is used without being persisted.
     */
    private void createUuid() {
        String fileLocation = System.getProperty(IAST_HOME);
        BufferedReader in = null;
        UUID agentUuid = null;
        String propertyName = "agentUuid=";
        if (fileLocation != null) {
                try {
                    File uuidFile = new File(fileLocation + File.separator + AGENT_UUID_FILE_NAME);
                    if (uuidFile.exists()) {
                        in = new BufferedReader(new FileReader(uuidFile));
                        String line;
                        while ((line = in.readLine()) != null) {
                            if (line.startsWith(propertyName)) {
                                try {
                                    agentUuid = UUID.fromString(line.substring(propertyName.length()));
                                } catch ( IllegalArgumentException e ) {
                                    agentUuid = generateAndPersistUuid(fileLocation, propertyName);
                                }
                                break;
                            }
                        }
                    } else {
                        agentUuid = generateAndPersistUuid(fileLocation, propertyName);
                    }
                    logger.info("Loading configuration from " + uuidFile.getCanonicalPath());
                    config.setAgentUuid(agentUuid);

                } catch (Exception e) {
                    logger.error("Failed to handle agent uuid (using random UUID)", e);
                    config.setAgentUuid(UUID.randomUUID());
                }

        }
    }

    /**
     * PrintWriter creates or truncates the file and writes the single line "agentUuid=<uuid>",
     * which createUuid reads back on the next start; a missing folder throws FileNotFoundException
     * to createUuid's catch.
     */
    private UUID generateAndPersistUuid(String fileLocation, String propertyName) throws FileNotFoundException, UnsupportedEncodingException {
        UUID agentUuid;
        agentUuid = UUID.randomUUID();
        PrintWriter writer = new PrintWriter(fileLocation + File.separator + AGENT_UUID_FILE_NAME, "UTF-8");
        writer.println(propertyName + agentUuid.toString());
        writer.close();
        return agentUuid;
    }

    /**
     * Case-insensitive substring test on the name, so "DB_PASSWORD" and also "MONKEY" (contains
     * "key") are masked. Padding added by callers does not affect contains.
     */
    private static String maskValueIfNeeded(String key, String value){
        if(key.toLowerCase().contains("pass") ||
                key.toLowerCase().contains("secret") ||
                key.toLowerCase().contains("pwd") ||
                key.toLowerCase().contains("token") ||
                key.toLowerCase().contains("key"))
            return "*******";
        else
            return value;
    }

    /**
     * Builds one report in sections, each in its own try, so a failure drops only the rest of that
     * section. The whole report is logged as a single info message, and nothing is thrown.
     */
    public static void writeMetaData(AgentConfig config) {
        try {
            StringBuilder sb = new StringBuilder();
            try {
                sb.append("\n-------Machine Details------------\n");
                // The network and environment sections share this try, so a failing address lookup
                // also drops the environment listing.
                sb.append("IP4 address ip: "+HttpUtils.getIp4Address().getHostAddress()).append("\n");
                sb.append("IP4 address machine: "+HttpUtils.getIp4Address().getHostName()).append("\n");
                sb.append("IP6 address ip: "+HttpUtils.getIp6Address().getHostAddress()).append("\n");
                sb.append("IP6 address machine: "+HttpUtils.getIp6Address().getHostName()).append("\n");
                sb.append("\n-------Environment Variables------------\n");
                Map<String, String> env = System.getenv();
                for (String envName : env.keySet()) {
                    try{
                        // Pads the name to 50 characters so the values line up in a column.
                        String tmpName = String.format("%-50s", envName);
                        String tmpVal = maskValueIfNeeded(tmpName,env.get(envName));
                        sb.append(tmpName).append("\t").append(tmpVal).append("\n");
                    }catch(Exception e){};
                }
                sb.append("-------End Environment Variables------------\n");
            }catch(Exception e){};
            try {

                sb.append("\n-------System Properties--------------------\n");
                Properties prpts = System.getProperties();
                for (String curP : prpts.stringPropertyNames()) {
                    try {
                        String tmpName = String.format("%-50s", curP);
                        String tmpVal = maskValueIfNeeded(tmpName,prpts.getProperty(curP));
                        sb.append(tmpName).append("\t").append(tmpVal).append("\n");
                    }catch(Exception e){};
                }
                sb.append("-------End System Properties-----------------\n");
            }catch(Exception e){};
            try {

                sb.append("\n-------JVM Properties------------------------\n");
                RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
                List<String> jvmArgs = runtimeMXBean.getInputArguments();
                for (String arg : jvmArgs) {
                    String tmpVal =arg;
                    if(arg.contains("=")){
                        // Only the text between the first and second "=" is kept as the value:
                        // "-Dfoo=a=b" prints "-Dfoo=a". An argument ending in "=" such as "-Dfoo="
                        // has no element 1, which aborts this section and the Misc section.
                        String key = arg.split("=")[0];
                        String value = arg.split("=")[1];
                        tmpVal = key+"="+maskValueIfNeeded(key,value);
                    }
                    sb.append(tmpVal).append("\t").append("\n");
                }
                sb.append("-------End JVM Properties---------------------\n");


                sb.append("\n-------Misc Properties-----------------------\n");
                sb.append("Boot class path that is used by the bootstrap class loader: "+runtimeMXBean.getBootClassPath()+"\n");
                sb.append("Java class path that is used by the system class loader:    "+runtimeMXBean.getClassPath()+"\n");
                sb.append("Java library path:                                          "+runtimeMXBean.getLibraryPath()+"\n");
                sb.append("Java virtual machine implementation version:                "+runtimeMXBean.getVmVersion()+"\n");
                sb.append("Version of the specification for the management interface:  "+runtimeMXBean.getManagementSpecVersion()+"\n");
                sb.append("Java virtual machine specification version:                 "+runtimeMXBean.getSpecVersion()+"\n");
                sb.append("Java virtual machine implementation name:                   "+runtimeMXBean.getVmName()+"\n");
                sb.append("Java virtual machine getUptime:                             "+runtimeMXBean.getUptime()+"\n");
                sb.append("Is the Java virtual machine support the boot class path:    "+runtimeMXBean.isBootClassPathSupported()+"\n");
                sb.append("---------End Misc Properties--------------------\n");
            }catch(Exception e){};
            try {

                // Walks from the working directory up to the file system root, for example
                // /home/app/. up to /, to report that root's free space.
                File file = new File(".").getAbsoluteFile();
                File root = file.getParentFile();
                while (root.getParentFile() != null) {
                    root = root.getParentFile();
                }
                sb.append("\n-------RAM/Disk Properties--------------------\n");
                sb.append("Running from disk:                                          " + root.getAbsolutePath()+"\n");
                // Integer division truncates bytes to whole megabytes: 1610612736 bytes gives 1536
                // Mb.
                sb.append("Free Disk space available is:                               " + (root.getFreeSpace() / 1024 / 1024) + " Mb\n");
                sb.append("Total amount of memory in the Java Virtual Machine:         " + Runtime.getRuntime().totalMemory() / 1024 / 1024 + " Mb\n");
                sb.append("Free amount of memory in the Java Virtual Machine:          " + Runtime.getRuntime().freeMemory() / 1024 / 1024 + " Mb\n");
                sb.append("Maximum memory the Java virtual machine will attempt to use:" + Runtime.getRuntime().maxMemory() / 1024 / 1024 + " Mb\n");
                sb.append("Number of processors available to the Java virtual machine: " + Runtime.getRuntime().availableProcessors() + " \n");
                sb.append("---------End RAM/Disk Properties----------------\n");

            }catch (Exception e){}
            try {

                sb.append("\n-------CxAgent Config-------------------------\n");
                Field[] fields = AgentConfig.class.getDeclaredFields();
                for (Field f : fields) {
                    try {
                        // Skips static final constants and fields marked ConfidentialProperty;
                        // fields whose value is null are left out of the report.
                        if ((Modifier.isFinal(f.getModifiers()) && Modifier.isStatic(f.getModifiers())) ||
                                f.isAnnotationPresent(ConfidentialProperty.class)) {
                            continue;
                        }
                        String tmpName = String.format("%-50s", f.getName());
                        //to avoid java security access checks
                        f.setAccessible(true);
                        Object value = f.get(config);
                        if(value!=null){
                            sb.append(tmpName).append("\t").append(value.toString()).append("\n");
                        }
                    }catch (Exception e){};
                }
                sb.append("-------End CxAgent Config----------------------\n\n");
            } catch (Exception e) {}


            logger.info(sb.toString());
        } catch (Exception e) {
        }
    }

    /**
     * One daemon thread, so the executor does not keep the JVM alive. The first run starts
     * immediately. A non-positive interval makes scheduleAtFixedRate throw, which is logged and
     * leaves the heartbeat off.
     */
    private void startHeartbeat() {
        try {
            ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("IAST Heartbeat %d").setDaemon(true 	).build();
            ScheduledExecutorService exeService = new ScheduledThreadPoolExecutor(1, threadFactory);
            exeService.scheduleAtFixedRate(new HeartbeatRunner(), 0, config.getHeartbeatIntervalSeconds(), TimeUnit.SECONDS);

        } catch (Exception e) {
            logger.error("general error", e);
        }
    }

    /**
     * A non-positive value for either setting turns cleanup off. The day setting is only used here
     * as that switch, while the run interval sets the period in hours. LogRunner receives the
     * iast.agent.files system property, which may be null.
     */
    private void startLogCleanup() {
        try {
            if(config.getLogCleanupRunIntervalHours() <= 0 ||
                config.getLogCleanupIntervalDays() <= 0) {
                logger.info("Log cleanup is disabled");
                return;
            }
            ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("IAST Log cleanup %d").setDaemon(true).build();
            ScheduledExecutorService exeService = new ScheduledThreadPoolExecutor(1, threadFactory);
            exeService.scheduleAtFixedRate(new LogRunner(System.getProperty(IAST_AGENT_FILES)), 0, config.getLogCleanupRunIntervalHours(), TimeUnit.HOURS);

        } catch (Exception e) {
            logger.error("general error", e);
        }
    }

    /**
     * Same scheduling pattern as the heartbeat, with the saved-event interval in seconds and an
     * immediate first run.
     */
    private void startApplicationSavedEventManager() {
        try {
            ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("IAST AppSavedEvents %d").setDaemon(true 	).build();
            ScheduledExecutorService exeService = new ScheduledThreadPoolExecutor(1, threadFactory);
            exeService.scheduleAtFixedRate(new ApplicationSavedEventRunner(), 0, config.getApplicationSavedEventIntervalSeconds(), TimeUnit.SECONDS);

        } catch (Exception e) {
            logger.error("general error", e);
        }
    }

    private void startListener(String managerUrl) {
        try {
            if(!"no".equals(config.getConnectNetwork())) {
                new ManagerListener(managerUrl.replace("http", "ws")).start();
            }

        } catch (Exception e) {
            logger.error("general error", e);
        }
    }

    /**
     * The first call triggers class initialization, and with it the whole loading and startup
     * sequence.
     */
    public static ConfigurationSetup getConfig(){
        return instance;

    }

    /**
     * overrideConfigFields holds override keys that have not been applied yet. Each base key
     * removes its own entry, and the keys still left afterwards exist only in the override file
     * and are applied in the second loop. Properties iterates in hash order, so keys are applied
     * in no fixed order. Each base entry has its own try, so one bad key does not stop the others.
     */
    private void parseConfiguration(Properties configuration, Properties overrideConfiguration) throws Exception {
        try {
            HashSet<String> overrideConfigFields = new HashSet<>(overrideConfiguration.stringPropertyNames());
            // Done first so that initFieldValue can substitute {cxIastServer} into URLs; this call
            // also removes cxIastServer from the pending set.
            setCxIastServer(configuration, overrideConfiguration, overrideConfigFields);

            Set<Map.Entry<Object, Object>> entries = configuration.entrySet();
            for (Map.Entry entry: entries) {
                try {
                    String key = (String)entry.getKey();

                    String stringValue = getConfigurationValue(key, entry.getValue().toString(), overrideConfiguration, overrideConfigFields);

                    initFieldValue(key, stringValue);
                } catch (Exception e) {
                    logger.error("general error", e);
                }
            }

            if(overrideConfigFields != null && !overrideConfigFields.isEmpty()) {
                // This loop has no per-key try, so one failing override-only key skips the
                // remaining ones through the outer catch.
                for ( String key : overrideConfigFields) {
                    Object overrideValue = overrideConfiguration.getProperty(key);
                    if (overrideValue != null) {
                        initFieldValue(key, (String) overrideValue);
                    }

                }
            }
        } catch (Exception e) {
            logger.error("general error", e);
        }
    }

    /**
     * Routes a key to the matching setter. excludedRequestParameters keys are split on dots into
     * app name (segment 2) and field (segment 4). uploadZip can only switch the upload off,
     * keyName is stored as a raw string, and cxIastServer is skipped because setCxIastServer
     * already applied it. Every other key goes through translateObject and a setter derived from
     * the key name.
     */
    private void initFieldValue(String key, String stringValue) throws Exception {
        if(key.startsWith(EXCLUDED_REQUEST_PARAMETERS)) {
            // For "excludedRequestParameters.shop.0.url=/health" the app is "shop" and the field
            // is "url". The third segment is not read, so keys differing only there share one
            // object and the later value wins. Fewer than four segments throws
            // ArrayIndexOutOfBoundsException.
            String[] keyVals = key.split("\\.");
            String appName = keyVals[1];
            Map<String, AgentConfig.ExcludedRequestParameter> map = config.getAppToExcludedRequestParams();
            AgentConfig.ExcludedRequestParameter excludedRequestParameter = map.get(appName);
            if(excludedRequestParameter == null) {
                excludedRequestParameter = new AgentConfig.ExcludedRequestParameter();
                map.put(appName, excludedRequestParameter);
            }
            String paramName = keyVals[3];
            if(paramName.equals(EXCLUDED_REQUEST_PARAMETERS_URL)) {
                excludedRequestParameter.setUrlSuffix(stringValue);
            } else if(paramName.equals(EXCLUDED_REQUEST_PARAMETERS_PARAM)) {
                excludedRequestParameter.setRequestIdentifierParam(stringValue);
            } else if(paramName.equals(EXCLUDED_REQUEST_PARAMETERS_VALUE)) {
                excludedRequestParameter.setRequestIdentifierValue(stringValue);
            } else if(paramName.equals(EXCLUDED_REQUEST_PARAMETERS_LOCATION)) {
                // A non-numeric location throws NumberFormatException; an unknown field name still
                // creates the map entry but sets nothing.
                excludedRequestParameter.setParamLocation(Integer.valueOf(stringValue));
            }
        } else if("uploadZip".equals(key)) {
            // Any value other than "false", in any case, leaves the AgentConfig default untouched.
            if("false".equalsIgnoreCase(stringValue)) {
                config.setUploadZip(false);
            }
        } else if("keyName".equals(key)){
            // Bypasses translateObject so that a value like "123" or "a,b" stays a plain String.
            config.setKeyName(stringValue);
        } else if(!"cxIastServer".equals(key)) {
            Object value = translateObject(stringValue);

            if(value!=null && (key.equals("securityHandlerUrl")|| key.equals("managerUrl"))){
                value = value.toString().replace("{cxIastServer}",config.getCxIastServer());
            }
            // Builds the setter name by capitalizing the key's first letter: "logLevel" becomes
            // "setLogLevel". An empty key throws StringIndexOutOfBoundsException at setCharAt.
            StringBuilder sb = new StringBuilder(SET.length() + 1);
            sb.append(SET).append(key);
            sb.setCharAt(SET.length(), Character.toUpperCase(sb.charAt(SET.length())));
            // java.beans.Statement finds a public method by name and argument type, so the setter
            // must accept what translateObject produced (Boolean, Integer, List or String). A key
            // with no such setter throws on execute, and the caller logs it.
            Statement statement = new Statement(config,sb.toString(),new Object[]{value});
            statement.execute();
        }
    }

    /**
     * The override value wins when present. As a side effect, the key is removed from the pending
     * set so parseConfiguration does not apply it a second time: base logLevel=INFO with override
     * logLevel=DEBUG yields DEBUG.
     */
    private String getConfigurationValue(String key, String value, Properties overrideConfiguration, Set<String> overrideConfigFields){
        String stringValue;
        Object overrideValue = overrideConfiguration.getProperty(key);
        overrideConfigFields.remove(key);
        if (overrideValue != null) {
            stringValue = overrideValue.toString();
        } else {
            stringValue = value;
        }
        return stringValue;
    }

    /**
     * Checks in a fixed order: "TRUE" becomes Boolean.TRUE, "42" Integer 42, and "a, b ,c" a
     * fixed-size List [a, b, c]. "1,2" fails the numeric test because of the comma, so it becomes
     * a List of Strings. "99999999999" matches the pattern but overflows Integer.valueOf; that is
     * logged and null is returned.
     */
    private Object translateObject(String stringValue){
        Object value = null;
        try {

            if (isBoolean(stringValue)) {
                value = Boolean.valueOf(stringValue);
            } else if (isNumeric(stringValue)) {
                value = Integer.valueOf(stringValue);
            } else if (stringValue.contains(LIST_SEPARATOR)) {
                String[] values = stringValue.split(LIST_SEPARATOR);
                for (int i = 0; i < values.length; i++) {
                    String res = values[i];
                    if (res != null) {
                        values[i] = res.trim();
                    }
                }
                value = Arrays.asList(values);
            } else {
                value = stringValue;
            }
        } catch (Exception e) {
            logger.error("general error", e);
        }
        return value;
    }

    /**
     * Empty values at any level are ignored, so a blank environment variable does not clear a
     * value from the file. A key missing from the base file still lets the override value through.
     */
    private void setCxIastServer(Properties configuration, Properties overrideConfiguration, Set<String> overrideConfigFields) {
        String cxIastServer = getConfigurationValue("cxIastServer", (String) configuration.get("cxIastServer"), overrideConfiguration, overrideConfigFields);
        if(cxIastServer!=null && !cxIastServer.isEmpty())
            config.setCxIastServer(cxIastServer);
        // environment variable overrides the file value, System property overrides both
        cxIastServer = System.getenv("cxIastServer");
        if(cxIastServer!=null && !cxIastServer.isEmpty())
            config.setCxIastServer(cxIastServer);
        cxIastServer = System.getProperty("cxIastServer");
        if(cxIastServer!=null && !cxIastServer.isEmpty())
            config.setCxIastServer(cxIastServer);
    }

    /**
     * Holds only defaults plus the UUID when neither the file nor the resource could be read.
     */
    public AgentConfig getAgentConfig() {
        return config;
    }

    /**
     * Only "true" or "false", ignoring case; values such as "yes" or "no" remain Strings.
     */
    private boolean isBoolean(String stringValue) {
        return Boolean.TRUE.toString().equalsIgnoreCase(stringValue) || Boolean.FALSE.toString().equalsIgnoreCase(stringValue);
    }

    /**
     * Uses matches(), so the whole string must fit the pattern: "12abc" is not numeric.
     */
    private boolean isNumeric(String input ) {
        Matcher matcher = numeric.matcher(input);
        return matcher.matches();
    }
}
