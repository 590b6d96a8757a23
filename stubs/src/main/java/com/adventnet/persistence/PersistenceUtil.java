// Stand-in for the application framework's persistence PersistenceUtil (not served by any
// registry): whether a TCP port is free to listen on.
package com.adventnet.persistence;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class PersistenceUtil {

    private PersistenceUtil() {
    }

    /** Whether nothing listens on the port on any local address. */
    public static boolean isPortFree(int port) {
        try (ServerSocket s = new ServerSocket()) {
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Whether the port is free on the host: for a local host, whether it can be bound there; for
     * another host, whether nothing answers on it.
     */
    public static boolean isPortFree(Integer port, String host) {
        if (port == null) {
            return false;
        }
        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (IOException e) {
            return false;
        }
        try (ServerSocket s = new ServerSocket()) {
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(address, port));
            return true;
        } catch (IOException e) {
            if (address.isLoopbackAddress() || address.isAnyLocalAddress()) {
                return false;
            }
        }
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(address, port), 2000);
            return false;
        } catch (IOException e) {
            return true;
        }
    }
}
