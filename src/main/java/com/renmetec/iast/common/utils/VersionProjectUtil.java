/*
 * An eager singleton: the properties are read in the private constructor when the class is first
 * initialized, and the two values never change after that. A missing resource leaves the
 * Properties object empty, so both getters return the default.
 */
package com.renmetec.iast.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The agent's version and build time, read once from the classpath resource
 * /agent-version.properties (keys "version" and "buildTime") that the build writes. A missing
 * resource or key gives "unknown".
 */
public final class VersionProjectUtil {

    private static final String VERSION_RESOURCE = "/agent-version.properties";
    private static final String UNKNOWN = "unknown";

    /**
     * Created during class initialization, which the JVM runs once, so the resource is read only
     * once and no locking is needed.
     */
    private static final VersionProjectUtil instance = new VersionProjectUtil();

    private final String version;
    private final String buildTime;

    private VersionProjectUtil() {
        Properties properties = new Properties();
        // getResourceAsStream returns null for an absent resource, and try-with-resources skips
        // closing a null resource.
        try (InputStream in = VersionProjectUtil.class.getResourceAsStream(VERSION_RESOURCE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // An unreadable resource is treated like a missing one.
        }
        version = properties.getProperty("version", UNKNOWN);
        buildTime = properties.getProperty("buildTime", UNKNOWN);
    }

    public static VersionProjectUtil getInstance() {
        return instance;
    }

    public String getVersion() {
        return version;
    }

    public String getBuildTime() {
        return buildTime;
    }
}
