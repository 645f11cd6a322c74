/*
 * Checks the three kinds of answer EndpointConnector returns as Object. A successful call gives
 * the model type, a refused request gives an EndpointError carrying the backend's message, and an
 * unreachable server gives null. The unreachable case comes from replacing the JVM-wide default
 * ProxySelector with one that sends every URI to a closed loopback port. The finally block
 * restores the old selector so later connections in the same JVM work again.
 */
package com.teldatia.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.teldatia.AppSupport;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.endpoint.objects.Session;
import com.teldatia.endpoint.objects.User;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class EndpointConnectorTest extends AppSupport {

    @Test
    public void answersAreTheModelAnErrorWithItsMessageOrNullWithoutServer() throws Exception {
        Session session = logIn("Connector User");
        EndpointConnector connector = new EndpointConnector();
        // The same connector instance is reused for success, error and offline calls, so its
        // answer depends only on the server's reply, not on earlier calls.
        assertEquals("Connector User", ((User) connector.getMe(session.getSessionKey())).getName());
        assertEquals("unknown session", ((EndpointError) connector.getMe("no-such-session")).getMessage());
        assertEquals("wrong email or password", ((EndpointError) connector.userLogin(newEmail(), "secret")).getMessage());

        // No server reachable: every connection goes through a port where nothing listens.
        int closedPort;
        // Binding to port 0 lets the OS pick a free port. Closing the socket at once leaves a port
        // where nothing listens, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Proxy nowhere = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), closedPort));
        // Keeps the previous default so the finally block can put it back.
        ProxySelector device = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(nowhere);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // A session call and a login call both come back as null, not as an EndpointError,
            // when the connection fails.
            assertNull(connector.getMe(session.getSessionKey()));
            assertNull(connector.userLogin(newEmail(), "secret"));
        } finally {
            ProxySelector.setDefault(device);
        }
    }
}
