/*
 * Sends one request at a time to the server at url and passes the outcome to
 * TextInputScreen.onCommand. send builds a 38-byte body on the calling thread and starts a thread
 * whose run posts it with retries; handleResponse then parses the reply. requestType is nonzero
 * from buildRequest until finish clears it, and send ignores calls made in that window. Every
 * failure is reported as type 100 with value 0.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpSender implements Runnable {

    /**
     * Must be set before send; every open in openConnection uses it.
     */
    public static String url;
    private static HttpSender instance;
    private byte[] pendingRequest;
    /**
     * Body of the last 2xx reply with content; handleResponse parses it.
     */
    private byte[] response;
    private byte requestType = 0;

    public static HttpSender getInstance() {
        if (instance == null) {
            instance = new HttpSender();
        }

        return instance;
    }

    public final void send(byte type, Object[] params) {
        if (requestType == 0) {
            buildRequest(type, params);
            new Thread(this).start();
        }

    }

    private void buildRequest(byte requestType, Object[] params) {
        byte[] result = null;
        this.requestType = requestType;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            // 38-byte layout: bytes 0-3 are the header and request type, the code starts at 4, and
            // for type 1 the score is at 14-17 and the name at 18-37.
            byte[] buffer = new byte[38];
            // params[0] is the code string; for type 1, params[1] is an Integer score and
            // params[2] is the name.
            byte[] codeBytes = ((String) params[0]).getBytes();
            buffer[0] = 1;
            buffer[1] = 6;
            buffer[2] = 1;
            buffer[3] = requestType;

            // Codes must fit in 10 bytes, or they run into the score field.
            for (int i = 0; i < codeBytes.length; ++i) {
                buffer[4 + i] = codeBytes[i];
            }

            switch (this.requestType) {
                case 1:
                    // Stored big-endian by intToBytes, so 300 becomes 0, 0, 1, 44 at bytes 14-17.
                    int score = (Integer) params[1];
                    byte[] scoreBytes = intToBytes(score);
                    System.arraycopy(scoreBytes, 0, buffer, 14, 4);
                    String name = (String) params[2];
                    // Cut to 20 characters and then to 20 bytes, since getBytes may use more than
                    // one byte per character.
                    if (name.length() > 20) {
                        name = name.substring(0, 20);
                    }

                    byte[] nameBytes = name.getBytes();
                    System.arraycopy(nameBytes, 0, buffer, 18, Math.min(nameBytes.length, 20));
                    break;
                default:
                    break;
            }

            // With stage 2, offsetBytes adds 2*2*3/7 = 1 to each byte, wrapping within the byte
            // range, before the quarters are swapped.
            offsetBytes(buffer, 2);
            shuffleBytes(buffer);
            dos.write(buffer);
            result = baos.toByteArray();
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stays null if any step above threw.
        pendingRequest = result;
    }

    public final void run() {
        int responseCode = 0;
        int attempts = 0;

        // Up to five posts. A post that returns ends the loop whatever its HTTP code, while an
        // IOException records -1 and any other exception records -2.
        while (attempts < 5) {
            try {
                responseCode = post();
                break;
            } catch (IOException e) {
                ++attempts;
                responseCode = -1;
            } catch (Exception e) {
                ++attempts;
                responseCode = -2;
            }
        }

        handleResponse(responseCode);
    }

    private int post() throws IOException {
        HttpConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        OutputStream out = null;
        byte[] requestData = pendingRequest;
        int responseCode = 0;
        // Only one post runs at a time on this instance, and the connection and streams are closed
        // in finally even when a write or read throws.
        synchronized (this) {
            try {

                conn = openConnection(requestData.length);
                out = conn.openOutputStream();
                out.write(requestData);
                out.close();
                out = null;
                // The body is read only for 2xx codes; other codes are returned as they are, and
                // handleResponse treats them as failures.
                if (isSuccessCode(responseCode = conn.getResponseCode())) {
                    is = conn.openDataInputStream();
                    baos = new ByteArrayOutputStream();

                    int ch;
                    while ((ch = is.read()) != -1) {
                        baos.write((byte) ch);
                    }

                    response = baos.toByteArray();
                    if (response.length == 0) {
                        // -3 marks a 2xx reply with an empty body.
                        responseCode = -3;
                    }
                }
            } finally {
                if (out != null) {
                    out.close();
                }

                if (is != null) {
                    is.close();
                }

                if (baos != null) {
                    baos.close();
                }

                if (conn != null) {
                    conn.close();
                }
            }

            // Kept until the post goes through, so a retry in run() sends it again.
            pendingRequest = null;
            return responseCode;
        }
    }

    /**
     * Up to three open attempts with a 3 s pause after each failure.
     */
    private static HttpConnection openConnection(int contentLength) throws IOException {
        HttpConnection conn = null;
        for (int attempt = 0; attempt < 3; ++attempt) {
            try {
                // A failed open or header call closes any half-made connection and waits 3 s.
                // After three failures the null result makes post throw, which run counts as a -2
                // attempt.
                conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
                conn.setRequestMethod(HttpConnection.POST);
                conn.setRequestProperty("Content-Length", String.valueOf(contentLength));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Connection", "close");
                if (conn != null) {
                    return conn;
                }

                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException ignored) {
                }
            } catch (Exception e) {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (IOException ignored) {
                    }
                    conn = null;
                }

                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException ignored) {
                }
            }
        }

        return conn;
    }

    private static boolean isSuccessCode(int responseCode) {
        if (responseCode >= 200 && responseCode < 300) {
            return true;
        } else {
            return false;
        }
    }

    private void handleResponse(int responseCode) {
        if (this.response == null || responseCode == -1 || responseCode == -2 || responseCode == -3 || !isSuccessCode(responseCode)) {
            finish(100, 0);
            return;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(this.response);
        DataInputStream dis = new DataInputStream(bais);

        try {
            // Reply layout: a type byte and one ignored byte, followed for type 1 by a big-endian
            // int; other types report value 0.
            byte type = dis.readByte();
            dis.readByte();
            int value = 0;

            switch (type) {
                case 1:
                    value = dis.readInt();
                    break;
                default:
                    break;
            }
            finish(type, value);
        } catch (Exception e) {
            // A reply too short to parse also ends as type 100.
            finish(100, 0);
        }

    }

    private void finish(int type, int value) {
        // requestType is cleared before the callback, so the callback can start a new send.
        requestType = 0;
        TextInputScreen.onCommand(type, value);
    }

    private static final byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    // Reorders the four quarters of the buffer as 2, 1, 4, 3
    private static void shuffleBytes(byte[] data) {
        // For 38 bytes, p25 is 9, p50 is 19 and p75 is 28, so the result holds bytes 9-18, 0-8,
        // 28-37, then 19-27.
        int p25 = data.length / 4;
        int p50 = data.length / 2;
        int p75 = data.length * 3 / 4;
        byte[] shuffled = new byte[data.length];
        int len1 = p25;
        int len2 = p50 - p25;
        int len3 = p75 - p50;
        int len4 = data.length - p75;
        System.arraycopy(data, p25, shuffled, 0, len2);
        System.arraycopy(data, 0, shuffled, len2, len1);
        System.arraycopy(data, p75, shuffled, len2 + len1, len4);
        System.arraycopy(data, p50, shuffled, len2 + len1 + len4, len3);
        System.arraycopy(shuffled, 0, data, 0, data.length);
    }

    private static void offsetBytes(byte[] buffer, int stage) {
        for (int i = 0; i < buffer.length; ++i) {
            buffer[i] = (byte) (buffer[i] + stage * stage * 3 / 7);
        }

    }
}
