/*
 * Finds the manager's address on the local network by UDP broadcast and keeps the result in static
 * fields. discover sends a fixed request text to the global broadcast address and to each active
 * non-loopback interface's broadcast address. It then waits for one reply whose text starts with
 * the same marker. The sender address becomes the result, and any text after a colon becomes the
 * port that getPort returns. A found address that is not loopback or unspecified is cached, and
 * later calls return it without any network traffic.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Enumeration;

public class ManagerDiscoveryClient {
    private static final int SOCKET_TIMEOUT = 5000;
    private static final int BUFFER_SIZE = 15000;
    private static final String DISCOVER_CX_MANAGER = "DISCOVER_CX_MANAGER";
    private static final String BROADCAST_ADDRESS = "255.255.255.255";
    /**
     * Empty until a usable reply arrives; the isEmpty check in discover relies on this.
     */
    private static String cachedIP = "";
    /**
     * Set from the reply text and never cleared; stays "" if no reply carries a colon.
     */
    private static String port = "";

    public static String discover(int discoverPort) {

        if (!cachedIP.isEmpty()) {
            return cachedIP;
        }

        String ip = "";
        DatagramSocket socket = null;
        try {

            // With discovery mode off, no socket is opened and "" is returned.
            if (ConfigurationSetup.getConfig().getAgentConfig().isManagerDiscoveryModeUsed()) {
                socket = new DatagramSocket();
                socket.setBroadcast(true);

                // broadcast to the global broadcast address
                byte[] sendData =  DISCOVER_CX_MANAGER.getBytes();
                // A failed send to the global address is ignored so the per-interface sends still
                // run.
                try {
                    LoggerWrapper.info("Brodcasting to discover CxManager");
                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(BROADCAST_ADDRESS), discoverPort);
                    socket.send(sendPacket);
                } catch (Exception e0) {
                    // could not broadcast to this address
                }

                // Broadcast the message over all the network interfaces
                Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = (NetworkInterface) interfaces.nextElement();

                    if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                        continue;
                    }

                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        InetAddress broadcast = interfaceAddress.getBroadcast();
                        // Interfaces without a broadcast address, such as IPv6 ones, are skipped.
                        if (broadcast == null) {
                            continue;
                        }

                        try {
                            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcast, discoverPort);
                            socket.send(sendPacket);
                        } catch (Exception e0) {
                            LoggerWrapper.error(e0);
                        }
                    }
                }

                byte[] recvBuf = new byte[BUFFER_SIZE];
                DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
                // Only one reply is read. receive waits up to 5000 ms, and a timeout is logged,
                // leaving ip as "".
                socket.setSoTimeout(SOCKET_TIMEOUT);
                LoggerWrapper.info("Going to receive CxManager discover message");
                socket.receive(receivePacket);
                LoggerWrapper.info("CxManager discover message received");

                // The whole 15000-byte buffer is decoded with the platform charset, and trim
                // removes the unused zero bytes after the reply. E.g. "DISCOVER_CX_MANAGER:8080"
                // gives port "8080".
                String message = new String(receivePacket.getData()).trim();
                if (message.startsWith(DISCOVER_CX_MANAGER)) {
                    ip = receivePacket.getAddress().toString();
                    if(ip.startsWith("/") || ip.startsWith("\\")){
                        ip = ip.substring(1);
                    }
                    // only cache addresses that are not unspecified or loopback
                    if (!ip.startsWith("0") && !ip.startsWith("127") && ip.length() > 4) {
                        // A loopback or unspecified address is still returned by this call, just
                        // not cached.
                        cachedIP = ip;
                    }

                    if (message.contains(":")) {
                        port = message.substring(message.indexOf(":") + 1);
                        LoggerWrapper.info("CxManager port found: " + port);
                    }
                }
            } else {
                return ip;
            }

        } catch (SocketTimeoutException e) {
            LoggerWrapper.error(e);
        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        } finally {
            try {
                // socket is still null when discovery mode is off or the socket could not be
                // created; the empty catch absorbs that along with close errors.
                socket.close();
            } catch (Exception e1) {

            }
        }
        LoggerWrapper.info("CxManager IP found: " + ip);
        return ip;
    }

    /**
     * Returns a port only after a discover call whose reply carried one; otherwise "".
     */
    public static String getPort() {
        return port;
    }
}
