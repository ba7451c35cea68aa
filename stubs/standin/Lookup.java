/*
 * Stand-in for the vendor's device-ID lookup server that DeviceCtrl.queryDipsId asks:
 * GET http://www.vendor.example/dips/request.php?id=<ID> answers "http://<address>:<httpPort>" of the
 * running camera stand-in with that device ID, or "http://" for an ID it does not know; anything
 * else is 404. Listens on the address the hosts file gives the name (resolved at start), port 80.
 */
package standin;

import java.io.*;
import java.net.*;
import java.util.concurrent.atomic.AtomicInteger;

public class Lookup {
    public static final String HOST = "www.vendor.example";
    public final String host;
    public final int port;
    private ServerSocket ss;
    private volatile InetAddress address;
    private final AtomicInteger queries = new AtomicInteger();

    public Lookup() { this(HOST, 80); }
    public Lookup(String host, int port) { this.host = host; this.port = port; }

    public synchronized Lookup start() throws IOException {
        if (ss != null) return this;
        address = InetAddress.getByName(host);
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(address, port), 50);
        ss = s;
        Camera.daemon(() -> {
            try {
                for (;;) { Socket c = s.accept(); Camera.daemon(() -> serve(c), "standin-lookup-conn"); }
            } catch (IOException e) { /* closed */ }
        }, "standin-lookup");
        return this;
    }

    public synchronized void stop() { Camera.close(ss); ss = null; }

    public InetAddress address() { return address; }
    /** Number of ID queries answered so far. */
    public int queries() { return queries.get(); }
    @Override public String toString() { return "lookup http://" + host + ":" + port + "/dips/request.php?id=<ID> on " + (address == null ? "?" : address.getHostAddress()); }

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String l = Camera.line(in);
            String[] rl = l == null ? new String[0] : l.split(" ");
            if (rl.length < 3) return;
            Camera.headers(in);
            Camera.log("lookup " + l);
            String t = rl[1];
            int q = t.indexOf('?');
            if (!rl[0].equals("GET") || !(q < 0 ? t : t.substring(0, q)).equals("/dips/request.php") || q < 0 || Camera.param(t.substring(q + 1), "id") == null) {
                Camera.send(s.getOutputStream(), "404 Not Found", "text/plain", "404 Not Found\r\n");
                return;
            }
            Camera c = Camera.byDeviceId(Camera.param(t.substring(q + 1), "id"));
            queries.incrementAndGet();
            Camera.send(s.getOutputStream(), "200 OK", "text/html", "http://" + (c == null ? "" : c.address + ":" + c.httpPort));
        } catch (IOException | RuntimeException e) { Camera.log("lookup: " + e); }
    }
}
