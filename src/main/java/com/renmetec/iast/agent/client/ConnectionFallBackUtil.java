/*
 * Finds a reachable server when the configured URL fails, by trying a machine name cached in
 * ManagerMachineName.txt under the iast.home directory, then its short form, then localhost. Each
 * candidate is probed with an HTTP GET. A successful probe in checkConnection writes the resolved
 * host name back to that same file, so the next fallback starts from the last host that answered.
 * The class also tests whether an address belongs to this machine and swaps a dotted IPv4 address
 * in a URL for localhost.
 */
package com.renmetec.iast.agent.client;

import com.renmetec.iast.agent.utils.httpclient.CxHttpClient;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.enums.HttpMethod;
import com.renmetec.repackaged.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;

public class ConnectionFallBackUtil {

    /**
     * Returns true for the wildcard address, a loopback address or one bound to a local network
     * interface. A name is resolved first, so a host name works too; an unresolvable name raises
     * UnknownHostException, an IOException, and yields false after a warning.
     */
    public static boolean isThisMyIpAddress(String address) {
        try {
            // Check if the address is a valid special local or loop back
            InetAddress addr = InetAddress.getByName(address);
            if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
                return true;

            // Check if the address is defined on any interface
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (IOException e) {
            LoggerWrapper.warn("isThisMyIpAddress", e);
            return false;
        }
    }

    public static String changeUrlToLocalhost(String url, String apiRoot) {
        url = changeUrlToLocalHost(url);
        return (url + "/" + apiRoot);
    }

    public static String changeUrlToLocalHost(String url) {
        String ipRegex = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}";
        url = url.replaceFirst(ipRegex, "localhost");
        return url;
    }

    public static String doConnectionFallBack(String target, String apiRoot, String testApi) {
        String newTarget = null;
        try {
            String msg = "Trying to connect to " + target + " - failed, trying to reconnect to ";
            String host = "localhost";

            // Reading the cached name is best effort: any failure is logged and host stays
            // "localhost".
            try {
                // The home directory comes from the iast.home system property, then an environment
                // variable of the same name, then the working directory.
                String value = System.getProperty("iast.home");

                if (value == null) {
                    value = System.getenv().get("iast.home");

                    if (value == null) {
                        value = ".";
                    }
                }
                File machineNameFile = new File(value + "/ManagerMachineName.txt");
                FileInputStream fileInputStream = null;
                try {
                    if (machineNameFile.exists() && !machineNameFile.isDirectory()) {
                        fileInputStream = new FileInputStream(machineNameFile);
                        byte[] fileAsBytes = IOUtils.toByteArray(fileInputStream);
                        // Line breaks are stripped so the newline written by persistMachineName's
                        // println does not become part of the host; the bytes are decoded with the
                        // platform default charset.
                        host = new String(fileAsBytes).replace("\r", "").replace("\n", "");
                    }
                } finally {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                }
            } catch (Exception e) {
                LoggerWrapper.error(e);
            }

            URI oldUri = new URI(target);
            // The URI is rebuilt with host "localhost", keeping the scheme, port, path, query and
            // fragment; that word is then replaced textually with each candidate host.
            URI uri = new URI(oldUri.getScheme(),
                            oldUri.getUserInfo(), "localhost", oldUri.getPort(),
                            oldUri.getPath(), oldUri.getQuery(), oldUri.getFragment());

            msg += uri.toString().replace("localhost", host) + " - ";
            newTarget = tryToConnect(uri.toString().replace("localhost", host), apiRoot, testApi);

            if (newTarget == null) {
                // retry with the short host name (before the first dot)
                if (host.indexOf('.') > 0) {
                    msg += " failed, trying to reconnect to ";
                    host = host.substring(0, host.indexOf('.'));
                    msg += uri.toString().replace("localhost", host) + " - ";
                    newTarget = tryToConnect(uri.toString().replace("localhost", host), apiRoot, testApi);
                }

                if (newTarget == null) {
                    // retry with localhost
                    msg += " failed, trying to reconnect to ";
                    msg += uri.toString() + " - ";
                    newTarget = tryToConnect(uri.toString(), apiRoot, testApi);
                }
            }

            if (newTarget != null) {

                msg += " Success";
            }

            LoggerWrapper.info(msg);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }

        return newTarget;
    }


    /**
     * Appends apiRoot to the candidate base and returns that api root if checkConnection succeeds,
     * otherwise null.
     */
    private static String tryToConnect(String url, String apiRoot, String testApi) {
        try {
            String newApiRoot = url + "/" + apiRoot;
            if (!checkConnection(newApiRoot, testApi)) {
                return null;
            }
            return newApiRoot;
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }

        return null;
    }

    /**
     * Sends a GET to apiRoot/testApi. Success means getStatus returned without throwing; the
     * manager host is then cached through persistMachineName. Any exception is logged and gives
     * false.
     */
    public static boolean checkConnection(String apiRoot, String testApi) {
        boolean retVal = false;

        try {
            String api = apiRoot + "/" + testApi;
            CxHttpClient client = new CxHttpClient(api, HttpMethod.GET);
            client.getStatus();

            persistMachineName(apiRoot);

            return true;
        } catch (Exception e) {
            LoggerWrapper.error("Cannot connect", e);
        }

        return retVal;
    }


    /**
     * Resolves the host of apiRoot and stores InetAddress.getHostName in ManagerMachineName.txt,
     * overwriting the file under the same home directory that doConnectionFallBack reads. A result
     * of exactly "localhost" is not stored, and any error is only logged.
     */
    private static void persistMachineName(String apiRoot) {
        try {
            InetAddress addr = InetAddress.getByName(new URI(apiRoot).getHost());
            String host = addr.getHostName();

            String value = System.getProperty("iast.home");

            if (value == null) {
                value = System.getenv().get("iast.home");

                if (value == null) {
                    value = ".";
                }
            }

            if (value != null && !"localhost".equals(host)) {
                PrintWriter writer = new PrintWriter(
                        value + "/ManagerMachineName.txt", "UTF-8");
                writer.println(host);
                writer.close();
                LoggerWrapper.info("Persist host name for: " + host);
            }
        } catch (Exception e) {
            LoggerWrapper.error("Cannot create file with Manager machine name" + e);
        }
    }
}
