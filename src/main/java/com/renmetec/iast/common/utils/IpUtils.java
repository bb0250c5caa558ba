/*
 * Finds a local network address of a given family for this host. Each getter walks every
 * interface's addresses and picks the first one that is not loopback, is of the wanted IPv4 or
 * IPv6 kind and passes a reachability test. That address is cached in a public static field, so
 * later calls return it at once. When none qualifies it falls back to InetAddress.getLocalHost,
 * which is not cached, so the scan repeats on the next call.
 */
package com.renmetec.iast.common.utils;

import com.renmetec.repackaged.slf4j.Logger;
import com.renmetec.repackaged.slf4j.LoggerFactory;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class IpUtils {
    private static final Logger log = LoggerFactory.getLogger(IpUtils.class);

    /**
     * Milliseconds each isReachable test may wait; a scan can take this long for every candidate
     * address.
     */
    public static final int TIMEOUT = 1000;
    public static Inet4Address ip4Address = null;
    public static Inet6Address ip6Address = null;

    protected IpUtils() {

    }

    public static InetAddress getIp4Address() throws UnknownHostException, SocketException {
        if (ip4Address != null) {
            return ip4Address;
        }

        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

        while (en.hasMoreElements()) {
            NetworkInterface i = (NetworkInterface) en.nextElement();

            Enumeration<InetAddress> en2 = i.getInetAddresses();
            while (en2.hasMoreElements()) {
                InetAddress addr = (InetAddress) en2.nextElement();

                try {
                    // The cheap loopback and type tests come first, so only matching addresses are
                    // probed over the network. An address whose test throws is logged and skipped,
                    // and the scan moves on.
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) && addr.isReachable(TIMEOUT)) {
                        ip4Address = (Inet4Address) addr;
                        return addr;
                    }
                } catch (Exception ex){
                    log.error("Error during reachability test for ipv4 address: {}", addr.getHostAddress(), ex.getMessage());
                }
            }
        }

        return InetAddress.getLocalHost();
    }

    public static InetAddress getIp6Address() throws SocketException, UnknownHostException{
        if (ip6Address != null) {
            return ip6Address;
        }

        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

        while (en.hasMoreElements()) {
            NetworkInterface i = (NetworkInterface) en.nextElement();

            Enumeration<InetAddress> en2 = i.getInetAddresses();
            while (en2.hasMoreElements()) {
                InetAddress addr = (InetAddress) en2.nextElement();
                try {
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet6Address) && addr.isReachable(TIMEOUT)) {
                        ip6Address = (Inet6Address) addr;
                        return addr;
                    }
                } catch (Exception ex) {
                    log.error("Error during reachability test for ipv6 address: {}", addr.getHostAddress(), ex.getMessage());
                }
            }
        }

        return InetAddress.getLocalHost();
    }

}
