/*
 * Exercises HttpSender through its private members: the body built by buildRequest is unshuffled
 * and decoded, handleResponse is fed canned replies and statuses, and post and run talk to a local
 * HTTP server. Every test shares the sender from getInstance and the canvas from quiet(), and the
 * outcome of each reply is read from the canvas fields nextState and nextArg and from
 * ResourceManager.bestTime.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** HttpSender's request layout and how it handles each kind of reply. */
public class RulesNetworkTest {
    private MainCanvas canvas;
    private HttpSender sender;

    @Before
    public void stopLoop() {
        canvas = quiet();
        set(canvas, "switchPending", false);
        sender = HttpSender.getInstance();
    }

    /**
     * Finds a private one-argument method of HttpSender by its name and parameter type and invokes
     * it on the shared sender.
     */
    private Object call(String name, Class<?> type, Object argument) throws Exception {
        Method method = HttpSender.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(sender, argument);
    }

    @Test
    public void requestHoldsCodeScoreAndNameOffsetAndShuffled() throws Exception {
        Method build = HttpSender.class.getDeclaredMethod("buildRequest", byte.class, Object[].class);
        build.setAccessible(true);
        build.invoke(sender, (byte) 1, new Object[] {"0123456789", 300, "ALICE"});
        set(sender, "requestType", (byte) 0);
        byte[] body = get(sender, "pendingRequest");
        assertEquals(38, body.length);
        // Quarters 2, 1, 4, 3 (cuts at 9, 19 and 28) put back in order, less the one added to each byte.
        byte[] data = new byte[38];
        System.arraycopy(body, 10, data, 0, 9);
        System.arraycopy(body, 0, data, 9, 10);
        System.arraycopy(body, 29, data, 19, 9);
        System.arraycopy(body, 19, data, 28, 10);
        for (int i = 0; i < data.length; i++) {
            data[i]--;
        }
        // The first four bytes are the header, and byte 3 holds the request type passed in as 1.
        assertArrayEquals(new byte[] {1, 6, 1, 1}, java.util.Arrays.copyOf(data, 4));
        assertEquals("0123456789", new String(data, 4, 10, "ISO-8859-1"));
        // The score 300 is written big-endian in four bytes: 300 = 1 * 256 + 44.
        assertArrayEquals(new byte[] {0, 0, 1, 44}, java.util.Arrays.copyOfRange(data, 14, 18));
        // The name takes 20 bytes after the code and is padded, so it is trimmed before the
        // comparison.
        assertEquals("ALICE", new String(data, 18, 20, "ISO-8859-1").trim());
    }

    @Test
    public void repliesReachTheForm() throws Exception {
        ResourceManager.bestTime = 900;
        set(sender, "response", new byte[] {1, 0, 0, 0, 0, 7});
        // Status 200 with type byte 1 reads the rank 7 from the last four bytes, moves the canvas
        // to state 11 with that argument and sets bestTime to -1.
        call("handleResponse", int.class, 200);
        assertEquals(-1, ResourceManager.bestTime);
        assertEquals(11, (int) (Integer) get(canvas, "nextState"));
        assertEquals(7, (int) (Integer) get(canvas, "nextArg"));
        // An empty body, a failed status, a short body and a failed connection all reach the
        // failure screen.
        Object[][] failures = {{new byte[0], -3}, {new byte[] {1, 0, 0, 0, 0, 7}, 500}, {new byte[] {1, 0, 0}, 200},
            {new byte[] {1, 0, 0, 0, 0, 7}, -1}};
        for (Object[] failure : failures) {
            // bestTime is reset in each round so the check below shows that a failure leaves it
            // unchanged.
            ResourceManager.bestTime = 900;
            set(canvas, "nextState", 0);
            set(sender, "response", failure[0]);
            call("handleResponse", int.class, failure[1]);
            assertEquals(12, (int) (Integer) get(canvas, "nextState"));
            assertEquals(900, ResourceManager.bestTime);
        }
    }

    @Test
    public void postSendsTheBodyAndReadsTheReply() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        com.sun.net.httpserver.HttpServer server =
                com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // One-element arrays let the handler lambda, which can capture only effectively final
        // locals, change what it records, replies and drops.
        byte[][] received = new byte[1][];
        byte[][] reply = {new byte[0]};
        int[] drops = {0};
        server.createContext("/", exchange -> {
            // While drops is above zero the handler throws before reading the body, so the
            // exchange ends unanswered; with drops at 2, checks of 2 and 1 throw and the third
            // request is answered.
            if (drops[0]-- > 0) {
                throw new java.io.IOException("dropped unanswered");
            }
            received[0] = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(reply[0]);
            exchange.close();
        });
        server.start();
        // url is static, so its value is kept here and restored in finally for the other tests.
        String url = HttpSender.url;
        try {
            HttpSender.url = "http://localhost:" + server.getAddress().getPort() + "/score";
            set(sender, "pendingRequest", new byte[] {5, 6, 7});
            Method post = HttpSender.class.getDeclaredMethod("post");
            post.setAccessible(true);
            // A success status with an empty body is told apart as -3.
            assertEquals(-3, post.invoke(sender));
            assertArrayEquals(new byte[] {5, 6, 7}, received[0]);
            // A post that fails is sent again, and its answer reaches the form.
            received[0] = null;
            reply[0] = new byte[] {1, 0, 0, 0, 0, 7};
            drops[0] = 2;
            set(canvas, "nextState", 0);
            set(sender, "pendingRequest", new byte[] {8, 9});
            // run gets past the two dropped posts, and the rank in the reply reaches the canvas as
            // state 11.
            sender.run();
            assertArrayEquals(new byte[] {8, 9}, received[0]);
            assertEquals(11, (int) (Integer) get(canvas, "nextState"));
        } finally {
            HttpSender.url = url;
            server.stop(0);
        }
    }
}
