/*
 * Keeps a websocket subscription to the Manager's events endpoint, with ManagerEventListener
 * handling the messages. start() submits a Connector to a single daemon thread. The Connector
 * tries the configured URL, then up to three fallback hosts, and sleeps one minute between rounds
 * until one connection succeeds. The shared eventsAPI field holds the URI being tried. The
 * fallback rewrites it and restores the configured URL when every host fails. The listener calls
 * start() again after an unexpected close, and destroy() stops the thread.
 */
package com.renmetec.iast.agent.client;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.logger.Logger;
import com.renmetec.iast.agent.utils.logger.LoggerFactory;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.repackaged.apache.commons.io.IOUtils;
import com.renmetec.repackaged.apache.http.Consts;
import com.renmetec.repackaged.apache.http.client.utils.URIBuilder;
import com.renmetec.repackaged.apache.http.client.utils.URLEncodedUtils;
import com.renmetec.repackaged.glassfish.tyrus.client.ClientManager;
import com.renmetec.repackaged.glassfish.tyrus.client.SslEngineConfigurator;
import com.renmetec.repackaged.google.common.util.concurrent.ThreadFactoryBuilder;
import com.renmetec.repackaged.javax.annotation.PreDestroy;
import com.renmetec.repackaged.javax.websocket.CloseReason;
import com.renmetec.repackaged.javax.websocket.DeploymentException;
import com.renmetec.repackaged.javax.websocket.Session;
import com.cx.util.httpclient.CxSSLContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Keeps an open connection with CxIAST Manager,
 * to enable communication between them
 *
 */
public class ManagerListener {
    private static Logger logger = LoggerFactory.getLogger(ManagerListener.class);
    private static final String EVENTS = "/iast/ws/events";
    private static final String ERROR_CONNECTING_TO_MANAGER_EVENTS = "Error connecting to Manager events on ";
    /**
     * Sleep between full rounds of attempts: 60 × 1000 = 60000 ms.
     */
    private static final int DELAY_BETWEEN_CONNECTION_ATTEMPTS = 1000 * 60;//one minute in milliseconds

    /**
     * A single thread means connectors submitted by repeated start() calls run one after another,
     * never at the same time.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * The event listener gets this instance so that its onClose can call start() to reconnect.
     */
    private final ManagerEventListener listener = new ManagerEventListener(this);
    /**
     * Mutable: the fallback points it at other hosts while trying them, and establishConnection
     * always connects to whatever it currently holds.
     */
    private URI eventsAPI;
    /**
     * The configured Manager URL, kept unchanged so each fallback rebuilds from it and only swaps
     * the host.
     */
    private String mURL ;

    public ManagerListener(String managerUrl) {
        logger.info("Connecting to Manager on: {}", managerUrl);
        mURL = managerUrl;

        // Daemon threads do not keep the JVM alive, so a pending retry loop cannot block the
        // application from exiting.
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("IAST Manager Listener %d").setDaemon(true).build();
        scheduler = Executors.newSingleThreadScheduledExecutor(threadFactory);

        try {//generate events address URI
            URIBuilder builder = new URIBuilder(managerUrl);
            // Replaces any path with the events path and adds a bare "agent" query parameter; the
            // host and port come from managerUrl.
            eventsAPI = builder.setPath(EVENTS)
                    .setParameters(URLEncodedUtils.parse("agent", Consts.UTF_8)).build();
        } catch (URISyntaxException e) {
            // If the URL cannot be parsed, eventsAPI stays null, and the message here prints null.
            logger.error(ERROR_CONNECTING_TO_MANAGER_EVENTS + eventsAPI, e);
        }
    }

    /**
     * Starting connection attempts in the background.
     *
     */
    public void start() {
        try {

            // Only queues the work; the caller returns immediately while connection attempts run
            // on the scheduler thread.
            scheduler.submit(new Connector());
        } catch (Exception e) {
            logger.error("general error", e);
        }
    }

    /**
     * Try to establish connection every minute until it succeeds,
     * using the fallback hosts when the configured Manager url fails.
     *
     */
    private class Connector implements Runnable {

        @Override
        public void run() {
            try {
                boolean connected = false;
                // Each round tries the configured URL first, then the fallback hosts. Only the
                // failures caught below are retried; any other exception, including an interrupt
                // during the sleep, leaves the loop through the outer catch.
                do {
                    try {
                        establishConnection();
                        connected = true;
                    } catch (DeploymentException e) {
                        logger.error(ERROR_CONNECTING_TO_MANAGER_EVENTS + eventsAPI, e);
                    } catch (IOException e) {
                        logger.error(ERROR_CONNECTING_TO_MANAGER_EVENTS + eventsAPI, e);
                    }

                    try {
                        if(!connected) {//retry
                            connected = doConnectionFallBack();
                        }
                    } catch (Exception e) {
                        logger.error(ERROR_CONNECTING_TO_MANAGER_EVENTS + eventsAPI, e);
                    }

                    if (!connected) {
                        // An interrupt from destroy()'s shutdownNow ends this sleep with an
                        // exception, which is how a pending retry loop stops.
                        Thread.sleep(DELAY_BETWEEN_CONNECTION_ATTEMPTS);
                    }
                } while (!connected);
            } catch (Exception e) {
                logger.error(ERROR_CONNECTING_TO_MANAGER_EVENTS + eventsAPI, e);
            }
        }

        /**
         * Try to establish connection.
         * 1. host name read from ManagerMachineName.txt (localhost if the file is missing)
         * 2. first part of that host name (only if it contains a dot)
         * 3. localhost
         * If all fail, the configured Manager url is restored.
         *
         */
        private boolean doConnectionFallBack() {
            boolean retVal = false;
            String msg = ""; boolean isConnected = false;
            try {
                msg = "Trying to connect to " + eventsAPI.toString() + " - failed, trying to reconnect to ";
                URIBuilder builder = new URIBuilder(mURL);
                String managerHost = "localhost";
                // The home directory is the iast.home system property, otherwise an environment
                // variable of the same name, otherwise the current directory.
                String value = System.getProperty("iast.home");
                if(value == null){
                    value = System.getenv().get("iast.home");
                    if(value == null) {
                        value = ".";
                    }
                }

                try {
                    // Any error reading this file is only logged, and the host then stays
                    // "localhost".
                    File f = new File(value + "/ManagerMachineName.txt");
                    if (f.exists() && !f.isDirectory()) {
                        FileInputStream fileInputStream = null;
                        try{
                            fileInputStream = new FileInputStream(f);
                            byte[] fileAsBytes = IOUtils.toByteArray(fileInputStream);
                            managerHost = new String(fileAsBytes);
                            // Every CR and LF is removed anywhere in the text, so a file holding
                            // "mgr\r\n" yields "mgr". The bytes are decoded with the platform
                            // default charset.
                            managerHost = managerHost.replace("\r","").replace("\n","");
                        }
                        finally{
                            if(fileInputStream != null){
                                fileInputStream.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    LoggerWrapper.error(e);
                }

                //fallback 1 - try to use manager computer name
                builder.setHost(managerHost);
                // The port, scheme and path still come from mURL; only the host changes.
                eventsAPI = builder.setPath(EVENTS).setParameters(URLEncodedUtils.parse("agent", Consts.UTF_8)).build();
                msg += eventsAPI.toString() + " - ";
                try {
                    establishConnection();
                    isConnected = true;
                } catch (Exception e) {
                    msg += " failed, trying to reconnect to ";
                }

                //fallback 2 - try only the part of the manager computer name before the first dot (only if fallback 1 failed)
                if(!isConnected && managerHost.indexOf('.') > 0){
                    managerHost = managerHost.substring(0, managerHost.indexOf('.'));
                    builder = new URIBuilder(mURL);
                    builder.setHost(managerHost);
                    eventsAPI = builder.setPath(EVENTS).setParameters(URLEncodedUtils.parse("agent", Consts.UTF_8)).build();
                    msg += eventsAPI.toString() + " - ";
                    try {
                        establishConnection();
                        isConnected = true;
                    } catch (Exception e) {
                        msg += " failed, trying to reconnect to ";
                    }
                }

                //fallback 3 - try local host
                if(!isConnected) {
                    builder = new URIBuilder(mURL);
                    builder.setHost("localhost");
                    eventsAPI = builder.setPath(EVENTS).setParameters(URLEncodedUtils.parse("agent", Consts.UTF_8)).build();
                    msg += eventsAPI.toString() + " - ";
                    try {
                        establishConnection();
                        isConnected = true;
                    } catch (Exception e) {
                        msg += " failed, trying to reconnect to ";
                    }
                }

                //all failed - restore original url
                if(!isConnected) {
                    // Restoring the configured URL means the next round in run() starts again from
                    // that URL rather than the last fallback host.
                    builder = new URIBuilder(mURL);
                    eventsAPI = builder.setPath(EVENTS).setParameters(URLEncodedUtils.parse("agent", Consts.UTF_8)).build();
                } else {
                    msg += " Success";
                }

                retVal = isConnected;
            } catch (Exception e) {
                // If building a URI fails, the configured URL is restored here as well, and false
                // is returned.
                logger.error(ERROR_CONNECTING_TO_MANAGER_EVENTS + eventsAPI, e);
                try {
                    URIBuilder builder = new URIBuilder(mURL);
                    eventsAPI = builder.setPath(EVENTS).setParameters(URLEncodedUtils.parse("agent", Consts.UTF_8)).build();
                } catch (Exception e1) {
                }
            }

            // msg gathers every host tried and its outcome, so the whole fallback round is logged
            // as a single line.
            logger.info(msg);
            return retVal;
        }

        private void establishConnection() throws IOException, DeploymentException {
            // The flag on the factory's container object is raised for the duration of the
            // connect, and the finally block clears it even when connecting throws.
            TraceContextFactory.factory.container.get().withinManager = true;

            try{
                ClientManager wsContainer = new ClientManager();
                // SSL settings are applied only for the wss scheme. A relaxed hostname verifier is
                // installed only when the agent config asks to skip SSL validation.
                if(eventsAPI.getScheme().equals("wss")) { //SSL
                    SslEngineConfigurator config = new SslEngineConfigurator(CxSSLContext.getSSLContext());
                    if(ConfigurationSetup.getConfig().getAgentConfig().getSkipSSLValidation()) {
                        config.setHostnameVerifier(CxSSLContext.getHostnameVerifier());
                    }

                    wsContainer.getProperties().put("com.renmetec.repackaged.glassfish.tyrus.client.sslEngineConfigurator", config);
                }

                // A proxy is set only when the configured value is neither null nor empty.
                String proxyUri = ConfigurationSetup.getConfig().getAgentConfig().getProxyURI();
                if(proxyUri != null && !proxyUri.isEmpty()) {
                    wsContainer.getProperties().put("com.renmetec.repackaged.glassfish.tyrus.client.proxy", proxyUri);
                }

                // A success returns normally; a connect failure throws DeploymentException or
                // IOException to the caller.
                final Session session = wsContainer.connectToServer(listener, eventsAPI);

                //closing the session while shutdown
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Each successful connection adds its own hook. The hook closes that
                            // session with GOING_AWAY, and onClose does not reconnect for that
                            // code.
                            session.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "Agent server is shutting down."));
                        } catch (Exception e) {
                            logger.error("General error", e);
                        }
                    }
                });
            } finally {
                TraceContextFactory.factory.container.get().withinManager = false;
            }
        }
    }

    /**
     * Stop listening to Manager events
     *
     */
    @PreDestroy
    public void destroy() {
        // shutdownNow interrupts a running Connector. After this, any later start() call is
        // rejected by the scheduler, and that error is logged in start().
        if (scheduler != null)
            scheduler.shutdownNow();
    }

}
