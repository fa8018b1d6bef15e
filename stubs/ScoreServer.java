/*
 * Stand-in for the contest's score server (a game's server, not rebuilt here). Run it with
 * `java stubs/ScoreServer.java PORT`; the JAD's param_3 points the game at it on localhost.
 *
 * It takes the 38-byte body that HttpSender posts: the quarters shuffled as 2, 1, 4, 3 and one
 * added to every byte. Once undone, byte 3 is the request type, bytes 4-13 the code, 14-17 the
 * score in whole seconds (big-endian) and 18-37 the name. It keeps the entries it received while
 * it runs and answers type 1, one spare byte and the rank of the score among them (1 = lowest).
 */
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {
    private static final List<Integer> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8765");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] reply = null;
            if ("POST".equals(exchange.getRequestMethod()) && body.length == 38) {
                byte[] data = unshuffle(body);
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) (data[i] - 1);
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 14, 4));
                if (data[3] == 1) {
                    int score = in.readInt();
                    String code = new String(data, 4, 10, "ISO-8859-1").trim();
                    String name = new String(data, 18, 20, "ISO-8859-1").trim();
                    reply = ByteBuffer.allocate(6).put((byte) 1).put((byte) 0).putInt(record(score)).array();
                    System.out.println("score " + score + " s, name " + name + ", code " + code);
                }
            }
            if (reply == null) {
                exchange.sendResponseHeaders(400, -1);
            } else {
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("score server on port " + port);
    }

    /** Keeps the score and gives its rank among all received, the lowest time first. */
    private static synchronized int record(int score) {
        scores.add(score);
        int rank = 1;
        for (int other : scores) {
            if (other < score) {
                rank++;
            }
        }
        return rank;
    }

    /** The body holds the quarters 2, 1, 4, 3 of the request (cuts at 9, 19 and 28 for 38 bytes). */
    private static byte[] unshuffle(byte[] body) {
        int n = body.length, p25 = n / 4, p50 = n / 2, p75 = n * 3 / 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len1 = p25, len2 = p50 - p25, len3 = p75 - p50, len4 = n - p75;
        out.write(body, len2, len1);
        out.write(body, 0, len2);
        out.write(body, len2 + len1 + len4, len3);
        out.write(body, len2 + len1, len4);
        return out.toByteArray();
    }
}
