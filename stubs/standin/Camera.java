/*
 * Stand-in (test double) for a "Beldeza" IP camera or CoreNVR recorder, as the CamPro Mobile app
 * talks to it. Written from the app's own parsers and senders (DeviceCtrl, AdvURLs, AutoSearch,
 * AudioInThread, PlaybackListActivity), not from any firmware. It listens on loopback addresses only:
 *  - HTTP on its HTTP port (and on port 80, where playback, saving and most two-way audio go): the
 *    CGI paths of ITS family only (family from the model, as DeviceCtrl_H's tables group them),
 *    Basic auth checked (401), unknown paths 404; recordings as video/mp2t; PTZ moves recorded;
 *    two-way audio counted; the UPnP description; RTSP tunnelled over HTTP (x-sessioncookie).
 *  - RTSP (any port of it; Rtsp.java) streaming the looping test clip.
 *  - UDP two-way audio on 5432 for ZOT/FITI/SMAX, TCP 7878 for DynaColor.
 *  - IPNC and SSDP discovery through the shared responder in Discovery.java.
 * Hooks for tests are the public methods below; StandIns.java starts it from a command line.
 */
package standin;

import com.beldeza.campro.mobile.service.DeviceCtrl_H;
import com.beldeza.campro_mobile.ConstantDef;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;

public class Camera implements DeviceCtrl_H {
    public static final String MAKER = "Beldeza", DESC = "upnp/BasicDevice.xml";
    public static int smaxPageSize = 10;
    static final List<Camera> RUNNING = new CopyOnWriteArrayList<>();
    static final Set<String> MOVES = Set.of("up", "down", "left", "right", "upleft", "upright", "downleft", "downright", "stop", "home");
    static volatile boolean verbose = Boolean.getBoolean("standin.verbose");

    record Rec(String name, byte[] data, String time) {}

    public final String address, model, deviceId, user, password;
    public final int httpPort, rtspPort;
    final InetAddress addr;
    int sdk, maxCam = 16;
    final Map<Integer, String> channels = new ConcurrentSkipListMap<>();
    final Map<String, Rec> events = Collections.synchronizedMap(new LinkedHashMap<>()), continuous = Collections.synchronizedMap(new LinkedHashMap<>());
    volatile String sdStatus = "OK";
    volatile long rate;
    volatile String lastMove, lastCamera;
    final List<String> moves = new CopyOnWriteArrayList<>();
    final AtomicLong audio = new AtomicLong();
    final AtomicInteger plays = new AtomicInteger(), recCount = new AtomicInteger();
    final List<Closeable> servers = new CopyOnWriteArrayList<>();
    final Set<Socket> conns = ConcurrentHashMap.newKeySet(), live = ConcurrentHashMap.newKeySet();
    final Map<String, Socket> tunnels = new ConcurrentHashMap<>();
    volatile boolean running;

    /** model: a name of ConstantDef.MODEL_TABLE ("CoreNVR" = NVR); deviceId: 10 hex digits. */
    public Camera(String address, int httpPort, int rtspPort, String user, String password, String model, String deviceId) {
        try { addr = InetAddress.getByName(address); } catch (UnknownHostException e) { throw new IllegalArgumentException(e); }
        if (!addr.isLoopbackAddress()) throw new IllegalArgumentException("stand-ins listen on loopback addresses only: " + address);
        if (address.equals("127.0.0.1")) System.err.println("[standin] note: the app's LAN search skips 127.0.0.1");
        this.address = addr.getHostAddress(); this.httpPort = httpPort; this.rtspPort = rtspPort; this.user = user; this.password = password;
        this.model = model; this.deviceId = deviceId; this.sdk = familyOf(model);
    }

    /** The family (sdkId) of a model as the app's tables group them, 9 for CoreNVR, -1 unknown. */
    public static int familyOf(String model) {
        if (ConstantDef.MODEL_NVR.equals(model)) return INDEX_SDK_CORENVR;
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < model_table_SDK.length; i++)
                for (String m : model_table_SDK[i]) if (pass == 0 ? m.equals(model) : model.contains(m)) return i;
        return -1;
    }

    // ---- configuration (before or while running) ----
    /** Sets the family for a model outside the app's tables (then found through the UPnP modelName code). */
    public Camera family(int sdkId) { sdk = sdkId; return this; }
    public int family() { return sdk; }
    /** NVR: the number of channels (GetCapability MaxCam). */
    public Camera maxCam(int n) { maxCam = n; return this; }
    /** NVR: the camera model on channel n (zero-based, as device=cam&lt;n&gt; and the app's nvrCh); null empties it. */
    public Camera channel(int n, String camModel) { if (camModel == null) channels.remove(n); else channels.put(n, camModel); return this; }
    /** Adds a recording to the card: continuous=false an event recording (AMTK list / SMAX event), true continuous (listcontinuous / record). */
    public Camera recording(boolean continuous, String name, byte[] data) {
        int i = recCount.getAndIncrement();
        (continuous ? this.continuous : events).put(name, new Rec(name, data, String.format("2024-01-01-%02d-%02d-%02d", 8 + i / 60 % 12, i % 60, i * 7 % 60)));
        return this;
    }
    /** A recording whose content is the test clip. */
    public Camera recording(boolean continuous, String name) { return recording(continuous, name, Rtsp.clip()); }
    /** Card status: "OK", another status (AMTK status="..", SMAX not 1), or null for no card (both status paths 404). */
    public Camera setSdStatus(String status) { sdStatus = status; return this; }
    public Camera setNoCard() { return setSdStatus(null); }
    /** Pace recording downloads at this many bytes per second (0 = full speed). */
    public Camera setDownloadRate(long bytesPerSecond) { rate = bytesPerSecond; return this; }

    // ---- what a run can read back ----
    public String lastPtzMove() { return lastMove; }
    /** NVR: the camera= value of the last PTZ command. */
    public String lastPtzCamera() { return lastCamera; }
    /** Every PTZ move received, in order ("stop" included). */
    public List<String> ptzMoves() { return new ArrayList<>(moves); }
    /** u-law payload bytes of two-way audio received so far. */
    public long audioBytes() { return audio.get(); }
    /** Number of PLAY requests served so far (grows when the app reconnects). */
    public int playsStarted() { return plays.get(); }
    /** Open live-video connections (RTSP and tunnel). */
    public int liveSessions() { return live.size(); }
    public boolean isRunning() { return running; }
    public String url() { return "http://" + address + ":" + httpPort; }
    public static List<Camera> running() { return new ArrayList<>(RUNNING); }
    public static Camera byDeviceId(String id) {
        for (Camera c : RUNNING) if (id != null && c.deviceId.equalsIgnoreCase(id)) return c;
        return null;
    }

    public synchronized Camera start() throws IOException {
        if (running) return this;
        if (sdk < 0) throw new IllegalStateException("model " + model + " is in no family: call family(n)");
        Rtsp.clip();
        try {
            Set<Integer> ports = new LinkedHashSet<>(List.of(httpPort, rtspPort));
            if (sdk == INDEX_SDK_DynaColor) ports.add(Integer.parseInt(audio_in_port_table[sdk]));
            for (int p : ports) listen(p);
            if (!ports.contains(80)) try { listen(80); } catch (IOException e) { System.err.println("[standin] " + address + ":80 not served: " + e); }
            if (sdk >= INDEX_SDK_ZOT && sdk <= INDEX_SDK_SMAX) udpAudio(Integer.parseInt(audio_in_port_table[sdk]));
        } catch (IOException e) { stop(); throw e; }
        running = true;
        RUNNING.add(this);
        Discovery.update();
        return this;
    }

    /** Closes every socket and session at once (open connections are reset); the ports are free on return. */
    public synchronized void stop() {
        running = false;
        RUNNING.remove(this);
        Discovery.update();
        for (Closeable c : servers) close(c);
        servers.clear();
        for (Socket s : conns) { try { s.setSoLinger(true, 0); } catch (IOException e) { /* closed */ } close(s); }   // reset, as a camera that vanished
        conns.clear(); live.clear(); tunnels.clear();
    }

    @Override public String toString() {
        return (sdk == INDEX_SDK_CORENVR ? "NVR " : "camera ") + model + " (family " + sdk + ", id " + deviceId + ") http://" + address + ":" + httpPort + " rtsp://" + address + ":" + rtspPort;
    }

    void listen(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(addr, port), 50);
        servers.add(ss);
        daemon(() -> {
            try {
                for (;;) {
                    Socket s = ss.accept();
                    conns.add(s);
                    if (ss.isClosed()) close(s); else daemon(() -> serve(s), "standin-conn");
                }
            } catch (IOException e) { /* closed */ }
        }, "standin-" + address + ":" + port);
    }

    void udpAudio(int port) throws IOException {
        DatagramSocket ds = new DatagramSocket(null);
        ds.setReuseAddress(true);
        ds.bind(new InetSocketAddress(addr, port));
        servers.add(ds);
        daemon(() -> {
            byte[] b = new byte[4096];
            DatagramPacket p = new DatagramPacket(b, b.length);
            try {
                for (;;) {   // 12-byte RTP header (PCMU) + u-law payload
                    p.setLength(b.length); ds.receive(p);
                    if (p.getLength() > 12 && (b[0] & 0xC0) == 0x80 && (b[1] & 0x7F) == 0) audio.addAndGet(p.getLength() - 12);
                }
            } catch (IOException e) { /* closed */ }
        }, "standin-udp-audio");
    }

    void serve(Socket s) {
        try (s) {
            s.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String l = line(in);
            String[] rl = l == null ? new String[0] : l.split(" ");
            if (rl.length < 3) return;
            Map<String, String> h = headers(in);
            log(address + ":" + s.getLocalPort() + " " + l);
            if (rl[2].startsWith("RTSP/")) new Rtsp(this, in, out, s).run(rl, h);
            else http(s, in, out, rl[0], rl[1], h);
        } catch (IOException | RuntimeException e) {
            log("connection ended: " + e);
        } finally { conns.remove(s); live.remove(s); }
    }

    void http(Socket s, InputStream in, OutputStream out, String method, String target, Map<String, String> h) throws IOException {
        if (target.startsWith("http://")) { int i = target.indexOf('/', 7); target = i < 0 ? "/" : target.substring(i); }
        String p = target.startsWith("/") ? target.substring(1) : target;
        int qi = p.indexOf('?');
        String path = qi < 0 ? p : p.substring(0, qi), query = qi < 0 ? "" : p.substring(qi + 1);
        String cookie = h.get("x-sessioncookie");
        if (cookie != null) { tunnel(s, in, out, method, cookie, h); return; }
        if (method.equals("GET") && p.equals(DESC)) { send(out, "200 OK", "text/xml", description()); return; }
        boolean audioPost = method.equals("POST") && sdk != INDEX_SDK_CORENVR && !cmd_audio_in_table[sdk].isEmpty() && ("/" + path).equals(cmd_audio_in_table[sdk]);
        if (!(audioPost && sdk == INDEX_SDK_DynaColor) && !authOk(h)) { unauthorized(out); return; }
        if (audioPost) { audioIn(in, out, h); return; }
        if (!method.equals("GET")) { send(out, "405 Method Not Allowed", "text/plain", "405 Method Not Allowed\r\n"); return; }
        if (p.isEmpty()) { send(out, "200 OK", "text/html", "<html><body>" + MAKER + " " + model + " stand-in</body></html>\r\n"); return; }
        if (download(out, path, query, h)) return;
        String body = cgi(p, path, query);
        if (body == null) send(out, "404 Not Found", "text/plain", "404 Not Found\r\n");
        else send(out, "200 OK", "text/plain", body + "\r\n");
    }

    /** The text reply of a CGI of this camera's family, or null (404). */
    String cgi(String p, String path, String q) {
        if (sdk == INDEX_SDK_CORENVR) {
            if (path.equals("cgi-bin/GetCapability.cgi")) {
                String d = param(q, "device");
                if ("local".equals(d))
                    return "<GetCapability Device=\"local\" Brand=\"" + MAKER + "\" MaxCam=\"" + maxCam + "\" RtspPort=\"" + rtspPort + "\" HttpPort=\"" + httpPort + "\"/>";
                if (d != null && d.matches("cam\\d{1,4}") && Integer.parseInt(d.substring(3)) < maxCam) {
                    String m = channels.get(Integer.parseInt(d.substring(3)));
                    return "<GetCapability Device=\"" + d + "\"" + (m == null ? "" : " Model=\"" + MAKER + " " + m + "\"") + "/>";
                }
                return null;
            }
            return path.equals("cgi-bin/ptz.cgi") ? ptz(q, true) : null;
        }
        if (p.equals(cmd_connect_table[sdk])) return kv(p, MAKER);
        if (p.equals(cmd_model_table[sdk])) return kv(p, MAKER + " " + model);
        if (p.equals(cmd_rtsp_table[sdk]) || sdk == INDEX_SDK_PIXORD && p.equals(CMD_RTSP_NAT_PIXORD)) return kv(p, "" + rtspPort);
        if (sdk == INDEX_SDK_PIXORD && p.equals(CMD_RTSP_NAT_EN_PIXORD)) return kv(p, "no");
        String ptzPath = sdk == INDEX_SDK_AMTK ? "ptz.cgi" : sdk == INDEX_SDK_DynaColor ? "cgi-bin/com/ptz.cgi" : sdk >= INDEX_SDK_ZAVIO_720P ? "cgi-bin/admin/ptzset" : null;
        if (path.equals(ptzPath)) return ptz(q, false);
        String st = sdStatus;
        if (st == null) return null;
        if (sdk == INDEX_SDK_AMTK && (path.equals("list.cgi") || path.equals("listcontinuous.cgi"))) {
            if (path.equals("list.cgi") && "sd".equals(param(q, "diskid"))) return "diskid=\"sd\" status=\"" + st + "\"";
            String id = param(q, "recordingid");
            if (id == null) return null;
            StringBuilder b = new StringBuilder();
            int n = 0;
            for (Rec r : recs(path.equals("list.cgi") ? events : continuous))
                if (id.equals("all") || id.equals(r.name)) {
                    b.append("\r\nrecordingid=\"").append(r.name).append("\" starttime=\"").append(r.time).append("\" size=\"").append(kb(r)).append(" KB\"");
                    n++;
                }
            return "count=" + n + b;
        }
        if (sdk == INDEX_SDK_SMAX && path.equals("sdcard.cgi")) {
            String a = param(q, "action");
            if ("status".equals(a)) return "OK".equals(st) ? "1" : st.matches("\\d+") ? st : "0";
            if ("list".equals(a)) return smaxList(q);
        }
        return null;
    }

    /** "key=value", the key being the last parameter of the query (the app reads after the first '='). */
    static String kv(String cmd, String value) {
        String k = cmd.substring(Math.max(cmd.lastIndexOf('&'), cmd.indexOf('?')) + 1);
        return (k.contains("=") ? k.substring(k.indexOf('=') + 1) : k) + "=" + value;
    }

    static List<Rec> recs(Map<String, Rec> m) { synchronized (m) { return new ArrayList<>(m.values()); } }
    static long kb(Rec r) { return (r.data.length + 1023) / 1024; }

    /** SMAX list: total,page,pages,count,name|time|sizeKB,... (the app reads field 2 and fields 4 on). */
    String smaxList(String q) {
        String dir = param(q, "dir"), from = param(q, "sTime"), to = param(q, "eTime");
        Map<String, Rec> m = "event".equals(dir) ? events : "record".equals(dir) ? continuous : null;
        if (m == null) return null;
        List<Rec> l = new ArrayList<>();
        for (Rec r : recs(m)) if ((from == null || r.time.compareTo(from) >= 0) && (to == null || r.time.compareTo(to) <= 0)) l.add(r);
        l.sort(Comparator.comparing(Rec::time));
        if ("descend".equals(param(q, "order"))) Collections.reverse(l);
        int page, pages = (l.size() + smaxPageSize - 1) / smaxPageSize;
        try { page = Integer.parseInt(param(q, "page")); } catch (RuntimeException e) { page = 1; }
        List<Rec> pl = page < 1 || page > pages ? List.of() : l.subList((page - 1) * smaxPageSize, Math.min(l.size(), page * smaxPageSize));
        StringBuilder b = new StringBuilder().append(l.size()).append(',').append(page).append(',').append(pages).append(',').append(pl.size());
        for (Rec r : pl) b.append(',').append(r.name).append('|').append(r.time).append('|').append(kb(r));
        return b.toString();
    }

    String ptz(String q, boolean nvr) {
        String mv = param(q, "move");
        if (mv == null || !MOVES.contains(mv)) return null;
        if (nvr) {
            String c = param(q, "camera");
            if (c == null || !c.matches("\\d{1,4}") || Integer.parseInt(c) >= maxCam) return null;
            lastCamera = c;
        }
        moves.add(mv);
        if (!mv.equals("stop")) lastMove = mv;
        return "OK";
    }

    /** A recording (AMTK play.cgi / playcontinuous.cgi, SMAX sdcard.cgi?action=download), Range and pacing honoured. */
    boolean download(OutputStream out, String path, String q, Map<String, String> h) throws IOException {
        Map<String, Rec> m;
        String name;
        if (sdk == INDEX_SDK_AMTK && (path.equals("play.cgi") || path.equals("playcontinuous.cgi"))) {
            m = path.equals("play.cgi") ? events : continuous; name = param(q, "recordingid");
        } else if (sdk == INDEX_SDK_SMAX && path.equals("sdcard.cgi") && "download".equals(param(q, "action"))) {
            String d = param(q, "dir"); name = param(q, "fname");
            m = "event".equals(d) ? events : "record".equals(d) ? continuous : null;
        } else return false;
        Rec r = sdStatus == null || m == null || name == null ? null : m.get(name);
        if (r == null) { send(out, "404 Not Found", "text/plain", "404 Not Found\r\n"); return true; }
        byte[] d = r.data;
        int from = 0, to = d.length - 1;
        String range = h.get("range"), status = "200 OK", extra = "";
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            try {
                String[] ab = range.substring(6).trim().split("-", 2);
                if (ab[0].isEmpty()) from = Math.max(0, d.length - Integer.parseInt(ab[1]));
                else { from = Integer.parseInt(ab[0]); if (!ab[1].isEmpty()) to = Math.min(to, Integer.parseInt(ab[1])); }
            } catch (RuntimeException e) { from = 0; to = d.length - 1; }
            if (from >= d.length || from > to) {
                send(out, "416 Range Not Satisfiable", "text/plain", "", "Content-Range: bytes */" + d.length); return true;
            }
            status = "206 Partial Content"; extra = "Content-Range: bytes " + from + "-" + to + "/" + d.length + "\r\n";
        }
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: video/mp2t\r\nContent-Length: " + (to - from + 1) + "\r\nAccept-Ranges: bytes\r\n" + extra
                + "Content-Disposition: attachment; filename=\"" + r.name + "\"\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        for (int off = from; off <= to; ) {
            long bps = rate;
            int n = Math.min(to + 1 - off, bps > 0 ? (int) Math.max(1, Math.min(65536, bps / 20)) : 65536);
            out.write(d, off, n);
            out.flush();
            off += n;
            if (bps > 0) sleep(n * 1000L / bps);
        }
        return true;
    }

    /** Two-way audio as AudioInThread sends it for this family; counts the u-law payload only. */
    void audioIn(InputStream in, OutputStream out, Map<String, String> h) throws IOException {
        long cl = -1;
        try { cl = Long.parseLong(h.getOrDefault("content-length", "-1").trim()); } catch (NumberFormatException e) { /* none */ }
        if (sdk == INDEX_SDK_PIXORD) {   // Content-Length: 0, then "--myboundary / Content-Length: 1024 / blank / data" forever
            for (String l; (l = line(in)) != null; ) {
                if (!l.startsWith("--")) continue;
                if (l.endsWith("--") && l.length() > 2) break;
                String n = headers(in).get("content-length");
                if (n != null) count(in, Long.parseLong(n.trim()));
            }
        } else if (sdk >= INDEX_SDK_ZAVIO_720P) {   // one multipart chunk per HTTP/1.0 POST
            audio.addAndGet(zavioPayload(in.readNBytes((int) Math.min(cl < 0 ? 1 << 16 : cl, 1 << 20))));
        } else count(in, cl < 0 ? Long.MAX_VALUE : cl);   // AMTK (no length), DynaColor (9999999): raw u-law
        send(out, "200 OK", "text/plain", "OK\r\n");
    }

    void count(InputStream in, long n) throws IOException {
        byte[] b = new byte[4096];
        for (int r; n > 0 && (r = in.read(b, 0, (int) Math.min(b.length, n))) > 0; n -= r) audio.addAndGet(r);
    }

    /** "--myboundary\r\nContent-Type: audio/wav\r\n" + data + "\r\n--myboundary\r\n" -> data length. */
    static int zavioPayload(byte[] b) {
        String s = new String(b, StandardCharsets.ISO_8859_1);
        int i = 0, e;
        if (s.startsWith("--")) {
            i = s.indexOf("\r\n") + 2;
            while (i > 1 && s.regionMatches(true, i, "Content-", 0, 8)) i = s.indexOf("\r\n", i) + 2;
            if (i < 2) return 0;
            if (s.startsWith("\r\n", i)) i += 2;
        }
        e = s.lastIndexOf("\r\n--");
        return (e < i ? b.length : e) - i;
    }

    /** RTSP over HTTP: the GET carries replies and RTP, the POST carries base64 requests. */
    void tunnel(Socket s, InputStream in, OutputStream out, String method, String cookie, Map<String, String> h) throws IOException {
        if (method.equals("GET")) {
            if (!authOk(h)) { unauthorized(out); return; }
            tunnels.put(cookie, s);
            live.add(s);
            out.write(("HTTP/1.0 200 OK\r\nServer: " + MAKER + " stand-in\r\nContent-Type: application/x-rtsp-tunnelled\r\nCache-Control: no-cache\r\nPragma: no-cache\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            try { while (in.read() >= 0) { /* nothing comes on the GET */ } } finally { tunnels.remove(cookie, s); }
        } else if (method.equals("POST")) {
            Socket g = tunnels.get(cookie);
            if (g == null) { send(out, "404 Not Found", "text/plain", "no tunnel\r\n"); return; }
            try { new Rtsp(this, new B64In(in), g.getOutputStream(), s, g).run(null, null); } finally { tunnels.remove(cookie, g); close(g); }
        } else send(out, "405 Method Not Allowed", "text/plain", "");
    }

    String uuid() {
        String hex = deviceId.replaceAll("[^A-Fa-f0-9]", "");
        hex = hex.length() >= 12 ? hex.substring(0, 12) : "0".repeat(12 - hex.length()) + hex;
        return "uuid:b31de2a0-0000-1000-8000-" + hex.toLowerCase(Locale.ROOT);
    }

    /** Model text as discovery reports it: "Beldeza <model>", or "CoreNVR 9"/"CoreNVR16" for an NVR. */
    String modelText() { return sdk == INDEX_SDK_CORENVR ? (maxCam > 9 ? "CoreNVR16" : "CoreNVR 9") : MAKER + " " + model; }

    String description() {
        String code = switch (sdk) { case 1 -> "*"; case 3 -> "="; case 4 -> "+"; case 5 -> "@"; case 6, 7, 8 -> "#"; default -> ""; };   // getSdkByHCode
        return "<?xml version=\"1.0\"?>\r\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\r\n<specVersion><major>1</major><minor>0</minor></specVersion>\r\n<device>\r\n"
            + "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>\r\n<friendlyName>" + MAKER + " " + model + " (" + address + ")</friendlyName>\r\n"
            + "<manufacturer>" + MAKER + "</manufacturer>\r\n<modelName>" + code + model + "</modelName>\r\n<modelNumber>" + modelText() + "</modelNumber>\r\n"
            + "<serialNumber>" + deviceId + "</serialNumber>\r\n<UDN>" + uuid() + "</UDN>\r\n<presentationURL>http://" + address + ":" + httpPort + "/</presentationURL>\r\n</device>\r\n</root>\r\n";
    }

    boolean authOk(Map<String, String> h) {
        String a = h.get("authorization");
        if (a == null || !a.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try { return new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8).equals(user + ":" + password); }
        catch (IllegalArgumentException e) { return false; }
    }

    static void unauthorized(OutputStream out) throws IOException {
        send(out, "401 Unauthorized", "text/plain", "401 Unauthorized\r\n", "WWW-Authenticate: Basic realm=\"" + MAKER + "\"");
    }

    // ---- small HTTP helpers (also used by Rtsp and Lookup) ----
    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r' && b.length() < 8192) b.append((char) c);
        return c < 0 && b.length() == 0 ? null : b.toString();
    }

    static Map<String, String> headers(InputStream in) throws IOException {
        Map<String, String> h = new HashMap<>();
        for (String l; (l = line(in)) != null && !l.isEmpty(); ) {
            int i = l.indexOf(':');
            if (i > 0) h.put(l.substring(0, i).trim().toLowerCase(Locale.ROOT), l.substring(i + 1).trim());
        }
        return h;
    }

    /** The last value of a query parameter, URL-decoded; null when absent. */
    static String param(String query, String key) {
        String v = null;
        for (String kv : query.split("&"))
            if (kv.startsWith(key + "=")) try { v = URLDecoder.decode(kv.substring(key.length() + 1), StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { v = kv.substring(key.length() + 1); }
        return v;
    }

    static void send(OutputStream out, String status, String type, String body, String... extra) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        StringBuilder s = new StringBuilder("HTTP/1.0 ").append(status).append("\r\n");
        for (String e : extra) s.append(e).append("\r\n");
        s.append("Server: ").append(MAKER).append(" stand-in\r\nContent-Type: ").append(type).append("\r\nContent-Length: ").append(b.length).append("\r\nConnection: close\r\n\r\n");
        out.write(s.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        out.flush();
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void close(Closeable c) { try { if (c != null) c.close(); } catch (IOException e) { /* already */ } }
    static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
    static void log(String s) { if (verbose) System.err.println("[standin] " + s); }

    /** Decodes the tunnel's POST body: each request is base64 on its own, so decode 4 characters at a time. */
    static final class B64In extends InputStream {
        final InputStream in;
        byte[] buf = new byte[0];
        int pos;
        B64In(InputStream in) { this.in = in; }
        @Override public int read() throws IOException {
            while (pos >= buf.length) {
                byte[] q = new byte[4];
                for (int n = 0, c; n < 4; ) { if ((c = in.read()) < 0) return -1; if (c > ' ') q[n++] = (byte) c; }
                try { buf = Base64.getDecoder().decode(q); } catch (IllegalArgumentException e) { throw new IOException("bad base64 in tunnel", e); }
                pos = 0;
            }
            return buf[pos++] & 0xFF;
        }
    }
}
