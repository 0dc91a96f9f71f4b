/*
 * Supplies the RMI sockets: the server side listens only on the loopback interface, while the
 * client side connects to whatever host and port it is given. It is Serializable because a client
 * socket factory is sent to clients along with RMI stubs.
 */
package stc.skymobi;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

/**
 * Binds the RMI registry and the JMX connector server to the loopback address only.
 */
public class LoopbackSocketFactory implements RMIServerSocketFactory, RMIClientSocketFactory, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public ServerSocket createServerSocket(final int port) throws IOException {
        // A backlog of 0 makes ServerSocket use its default queue length.
        return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        return new Socket(host, port);
    }
}
