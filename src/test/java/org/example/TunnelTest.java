/*
 * End-to-end tests that run the real NatServer and NatClient over loopback in front of an echo
 * target. As a user on port 30002 they check that bytes come back intact, that closing one end
 * closes the other, and that a refused target connection closes the user. The echo target records
 * each accepted socket so a test can close the target side itself.
 */
package org.example;

import io.netty.channel.nio.NioEventLoopGroup;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.example.client.NatClient;
import org.example.server.NatServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TunnelTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final NioEventLoopGroup group = new NioEventLoopGroup();
    /**
     * Target-side sockets in accept order; the close test discards the first and closes the
     * second.
     */
    private final BlockingQueue<Socket> targetSides = new LinkedBlockingQueue<>();
    private final CountDownLatch targetSideClosed = new CountDownLatch(1);
    private ServerSocket echoTarget;
    private ServerSocket busy;

    @BeforeEach
    void startEchoTarget() throws IOException {
        echoTarget = new ServerSocket(0, 50, LOOPBACK);
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = echoTarget.accept();
                    targetSides.add(socket);
                    new Thread(() -> {
                        try (socket) {
                            // Copies until the peer closes its output, so the thread ends and
                            // counts down when the tunnel drops its target connection.
                            socket.getInputStream().transferTo(socket.getOutputStream());
                        } catch (IOException closedByTheTest) {
                        }
                        targetSideClosed.countDown();
                    }).start();
                }
            } catch (IOException testIsOver) {
            }
        }).start();
    }

    @AfterEach
    void stop() throws Exception {
        // Quiet period 0 and a 1 second timeout so the tunnel's channels close quickly between
        // tests.
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).await(10, TimeUnit.SECONDS);
        echoTarget.close();
        if (busy != null) {
            busy.close();
        }
        for (Socket socket : targetSides) {
            socket.close();
        }
    }

    /** Starts the real NatServer and NatClient with 30001 busy, and connects a user to 30002. */
    private Socket tunnelTo(int targetPort) throws Exception {
        try {
            // A failure to bind means something already holds 30001, which keeps it busy just the
            // same.
            busy = new ServerSocket(30001, 50, LOOPBACK);
        } catch (IOException busyAlready) {
        }
        int serverPort = freePort();
        new NatServer(group, "127.0.0.1", targetPort).start(serverPort);
        new NatClient(group).connect("127.0.0.1", serverPort);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            try {
                // Retried every 50 ms for up to 10 seconds, since 30002 opens only after the
                // client's registration reaches the server.
                Socket user = new Socket(LOOPBACK, 30002);
                user.setSoTimeout(10_000);
                return user;
            } catch (IOException notYetRegistered) {
                if (System.nanoTime() > deadline) {
                    throw notYetRegistered;
                }
                Thread.sleep(50);
            }
        }
    }

    private static int freePort() throws IOException {
        // The port is released on return; nothing listens on it afterwards, which the refusal test
        // relies on.
        try (ServerSocket socket = new ServerSocket(0, 50, LOOPBACK)) {
            return socket.getLocalPort();
        }
    }

    private static void roundTrip(Socket user, byte[] bytes) throws IOException {
        user.getOutputStream().write(bytes);
        // readNBytes blocks until that many bytes arrive, the stream ends, or the 10 second socket
        // timeout fires.
        assertArrayEquals(bytes, user.getInputStream().readNBytes(bytes.length));
    }

    @Test
    void bytesTheUserWritesAtOnceComeBackInOrder() throws Exception {
        byte[] bytes = new byte[200_000];
        // Seed 1 makes the 200,000 bytes the same on every run.
        new Random(1).nextBytes(bytes);
        try (Socket user = tunnelTo(echoTarget.getLocalPort())) {
            roundTrip(user, bytes);
        }
    }

    @Test
    void closingEitherEndClosesTheOther() throws Exception {
        Socket user = tunnelTo(echoTarget.getLocalPort());
        roundTrip(user, "first".getBytes());
        user.close();
        assertTrue(targetSideClosed.await(10, TimeUnit.SECONDS));

        try (Socket second = new Socket(LOOPBACK, 30002)) {
            second.setSoTimeout(10_000);
            roundTrip(second, "second".getBytes());
            // The first target socket, closed when the first user left, is discarded so the poll
            // returns the second user's target side.
            targetSides.remove();
            targetSides.poll(10, TimeUnit.SECONDS).close();
            // Closing the target side must reach the user as end of stream.
            assertEquals(-1, second.getInputStream().read());
        }
    }

    @Test
    void aTargetThatRefusesClosesTheUser() throws Exception {
        // Nothing listens on the fresh port, so the tunnel's connect to the target is refused.
        try (Socket user = tunnelTo(freePort()); InputStream in = user.getInputStream()) {
            assertEquals(-1, in.read());
        }
    }
}
