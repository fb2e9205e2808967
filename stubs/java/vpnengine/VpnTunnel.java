// Stand-in for the VPN engine (the native client library and the device's tunnel): it connects to
// the server at host:port, logs in with the user name and password, moves keep-alive traffic while
// up, counts the bytes both ways and closes.
package vpnengine;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

public class VpnTunnel {

    private static final long KEEP_ALIVE_MILLIS = 500;

    private final Socket socket;
    private final BufferedReader in;
    private final Writer out;
    private final AtomicLong bytesIn = new AtomicLong();
    private final AtomicLong bytesOut = new AtomicLong();
    private volatile boolean up;

    /** Connects and logs in; throws when the server can't be reached or refuses the login. */
    public VpnTunnel(String host, int port, String user, String password) throws IOException {
        socket = new Socket(host, port);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        String answer = exchange("LOGIN " + user + " " + password);
        if (!answer.equals("OK")) {
            socket.close();
            throw new IOException("login refused: " + answer);
        }
        up = true;
        Thread keepAlive = new Thread(this::keepAlive, "vpn-keep-alive");
        keepAlive.setDaemon(true);
        keepAlive.start();
    }

    private String exchange(String line) throws IOException {
        out.write(line + "\n");
        out.flush();
        bytesOut.addAndGet(line.length() + 1);
        String answer = in.readLine();
        if (answer == null) {
            throw new EOFException("closed by the server");
        }
        bytesIn.addAndGet(answer.length() + 1);
        return answer;
    }

    private void keepAlive() {
        try {
            for (long n = 1; up; n++) {
                exchange("PING " + n);
                Thread.sleep(KEEP_ALIVE_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            // the tunnel is down
        }
        close();
    }

    public boolean isUp() {
        return up;
    }

    public long getBytesIn() {
        return bytesIn.get();
    }

    public long getBytesOut() {
        return bytesOut.get();
    }

    public void close() {
        up = false;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
