/*
 * Runs before the application's main: it fixes the directory for the agent's files, loads the
 * agent configuration and, unless that configuration says "no", starts the load-time weaver and
 * opens JDK modules to it. The system property is set first so that it is already in place when
 * the configuration is loaded. The weaver is started before the modules are opened to it.
 */
package com.renmetec.iast.agent;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.cx.repack.aspectj.weaver.loadtime.Agent;

import java.io.File;
import java.io.PrintWriter;
import java.lang.instrument.Instrumentation;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Formatter;

/**
 * The agent's start, named as Premain-Class in the agent jar's manifest. It runs the agent's own
 * start-up (configuration, schedulers, Manager listener) and installs the load-time weaver.
 */
public class IastAgent {

    /**
     * Name of the system property that holds the directory for the agent's files.
     */
    private static final String IAST_AGENT_FILES = "iast.agent.files";

    public static void premain(String options, Instrumentation instrumentation) throws Exception {
        // The agent's files (logs, coverage lists) go next to the agent jar unless
        // -Diast.agent.files says otherwise.
        if (System.getProperty(IAST_AGENT_FILES) == null) {
            // The code source location is the agent jar itself, so its parent is the jar's
            // directory; going through toURI decodes escaped characters such as spaces in the
            // path.
            File jar = new File(IastAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            System.setProperty(IAST_AGENT_FILES, jar.getParentFile().getAbsolutePath());
        }
        ConfigurationSetup configuration = ConfigurationSetup.getConfig();
        // Any other value, including null, starts the weaver.
        if (!"no".equals(configuration.getAgentConfig().getLoadCxAspectjWeaver())) {
            Agent.premain(options, instrumentation);
            // The weaver defines the classes it generates through ClassLoader.defineClass.
            Agent.openModule(ClassLoader.class, Agent.class);
            // The agent reads private members of the JDK's writers and streams (PrintWriter's and
            // FilterOutputStream's out), of the Formatter behind String.format, of MessageFormat and
            // of URLConnection (connected).
            Agent.openModule(PrintWriter.class, Agent.class);
            Agent.openModule(Formatter.class, Agent.class);
            Agent.openModule(MessageFormat.class, Agent.class);
            Agent.openModule(URLConnection.class, Agent.class);
        }
    }
}
