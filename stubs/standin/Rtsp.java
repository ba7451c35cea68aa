/*
 * One RTSP session of the camera stand-in (plain on a TCP port, or inside the HTTP tunnel), serving
 * the test clip stubs/clip.ts as MPEG-TS over RTP (payload type 33) on interleaved TCP, looped for
 * ever: PCR/PTS/DTS move on by the clip's duration at each loop and every PID's continuity counter
 * runs on, so the stream has no discontinuity. Paced in real time from the PCR, except that the
 * first 2 s go at once (ffmpeg's avformat_find_stream_info reads about 2 s before the first frame).
 * Basic auth (401 first), any path; UDP transport is refused with 461 so ffmpeg falls back to TCP.
 *
 * The clip was made once with Debian's ffmpeg 5.1 (4 s video of 40 frames, 3.84 s = 30 AAC frames
 * of audio so loops do not overlap):
 *   ffmpeg -f lavfi -i testsrc=size=320x240:rate=10:duration=4 -f lavfi -i sine=frequency=440:sample_rate=8000:duration=3.84
 *     -c:v libx264 -profile:v baseline -pix_fmt yuv420p -g 10 -crf 32 -c:a aac -ac 1 -b:a 24k
 *     -mpegts_flags +resend_headers -f mpegts stubs/clip.ts
 * Found as: system property standin.clip, class-path resource /clip.ts or /standin/clip.ts, or
 * stubs/clip.ts under the working directory, the class location, or one of their parents.
 */
package standin;

import java.io.*;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

final class Rtsp {
    static final int TS = 188, PER_RTP = 7;
    static final long MASK33 = (1L << 33) - 1;
    private static byte[] clip;
    private static long[] when;   // 90 kHz time (from the last PCR) of each TS packet
    private static long dur;      // clip duration, 90 kHz

    final Camera cam;
    final InputStream in;
    final OutputStream out;
    final Socket[] socks;
    final int ssrc = new Random().nextInt(), tsBase = new Random().nextInt();
    final int[] cc = new int[8192];
    volatile int gen;
    volatile boolean playing;
    String session;
    int channel, seq, idx;
    long loop;

    Rtsp(Camera cam, InputStream in, OutputStream out, Socket... socks) {
        this.cam = cam; this.in = in; this.out = out; this.socks = socks;
        Arrays.fill(cc, 15);
    }

    /** rl/h: the first request when the caller has read it already, else null. */
    void run(String[] rl, Map<String, String> h) throws IOException {
        for (Socket s : socks) cam.live.add(s);
        try {
            for (;;) {
                if (rl == null) {
                    int c = in.read();
                    if (c < 0) return;
                    if (c == '$') { in.read(); int n = in.read() << 8 | in.read(); in.skipNBytes(n); continue; }   // RTCP from the client
                    if (c == '\r' || c == '\n') continue;
                    String rest = Camera.line(in);
                    if (rest == null) return;
                    rl = ((char) c + rest).split(" ");
                    h = Camera.headers(in);
                }
                int cl = Integer.parseInt(h.getOrDefault("content-length", "0").trim());
                if (cl > 0) in.readNBytes(cl);
                Camera.log("RTSP " + String.join(" ", rl));
                handle(rl, h);
                rl = null;
            }
        } finally {
            playing = false;
            gen++;
            for (Socket s : socks) { cam.live.remove(s); Camera.close(s); }
        }
    }

    void handle(String[] rl, Map<String, String> h) throws IOException {
        String m = rl[0], cseq = h.getOrDefault("cseq", "0");
        if (rl.length < 3 || !rl[2].startsWith("RTSP/")) { reply("400 Bad Request", cseq, null); return; }
        if (!m.equals("OPTIONS") && !cam.authOk(h)) { reply("401 Unauthorized", cseq, null, "WWW-Authenticate: Basic realm=\"" + Camera.MAKER + "\""); return; }
        switch (m) {
            case "OPTIONS" -> reply("200 OK", cseq, null, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, GET_PARAMETER, SET_PARAMETER");
            case "DESCRIBE" -> reply("200 OK", cseq, "v=0\r\no=- " + (ssrc & 0x7FFFFFFF) + " 1 IN IP4 " + cam.address + "\r\ns=" + Camera.MAKER + " " + cam.model
                    + "\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\nm=video 0 RTP/AVP 33\r\na=rtpmap:33 MP2T/90000\r\n", "Content-Type: application/sdp");
            case "SETUP" -> {
                String tr = h.getOrDefault("transport", "");
                if (!tr.contains("/TCP")) { reply("461 Unsupported Transport", cseq, null); return; }
                int i = tr.indexOf("interleaved=");
                channel = i < 0 ? 0 : Integer.parseInt(tr.substring(i + 12).split("[-;,]")[0].trim());
                session = String.format("%08X", ssrc);
                reply("200 OK", cseq, null, "Transport: RTP/AVP/TCP;unicast;interleaved=" + channel + "-" + (channel + 1), "Session: " + session + ";timeout=60");
            }
            case "PLAY" -> {
                if (session == null) { reply("455 Method Not Valid in This State", cseq, null); return; }
                reply("200 OK", cseq, null, "Session: " + session, "Range: npt=0.000-");
                if (!playing) {
                    playing = true;
                    int g = ++gen;
                    cam.plays.incrementAndGet();
                    Camera.daemon(() -> stream(g), "standin-rtp");
                }
            }
            case "PAUSE", "TEARDOWN" -> { playing = false; gen++; reply("200 OK", cseq, null, "Session: " + session); }
            case "GET_PARAMETER", "SET_PARAMETER" -> reply("200 OK", cseq, null, "Session: " + session);
            default -> reply("501 Not Implemented", cseq, null);
        }
    }

    void reply(String status, String cseq, String sdp, String... hdr) throws IOException {
        StringBuilder b = new StringBuilder("RTSP/1.0 ").append(status).append("\r\nCSeq: ").append(cseq).append("\r\nServer: ").append(Camera.MAKER).append(" stand-in\r\n");
        for (String x : hdr) b.append(x).append("\r\n");
        if (sdp != null) b.append("Content-Length: ").append(sdp.length()).append("\r\n\r\n").append(sdp);
        else b.append("\r\n");
        synchronized (out) { out.write(b.toString().getBytes(StandardCharsets.ISO_8859_1)); out.flush(); }
    }

    void stream(int g) {
        byte[] f = new byte[4 + 12 + PER_RTP * TS];
        long t0 = System.nanoTime(), first = -1;
        try {
            while (playing && gen == g) {
                long t = 0;
                for (int k = 0; k < PER_RTP; k++) t = next(f, 16 + k * TS);
                if (first < 0) first = t;
                long wait = t0 + (t - first) * 100_000 / 9 - 2_000_000_000L - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                int len = f.length - 4, ts = (int) (t + tsBase);
                f[0] = '$'; f[1] = (byte) channel; f[2] = (byte) (len >> 8); f[3] = (byte) len;
                f[4] = (byte) 0x80; f[5] = 33; f[6] = (byte) (seq >> 8); f[7] = (byte) seq++;
                for (int i = 0; i < 4; i++) { f[8 + i] = (byte) (ts >> (24 - 8 * i)); f[12 + i] = (byte) (ssrc >> (24 - 8 * i)); }
                synchronized (out) { if (!playing || gen != g) break; out.write(f); out.flush(); }
            }
        } catch (IOException | InterruptedException e) {
            for (Socket s : socks) Camera.close(s);
        }
    }

    /** Copies the next TS packet of the endless loop to f at o, rewritten; returns its stream time (90 kHz). */
    long next(byte[] f, int o) {
        System.arraycopy(clip, idx * TS, f, o, TS);
        long off = loop * dur, t = off + when[idx];
        if (++idx * TS >= clip.length) { idx = 0; loop++; }
        int pid = (f[o + 1] & 0x1F) << 8 | f[o + 2] & 0xFF, afc = f[o + 3] >> 4 & 3, pay = o + 4;
        if (pid == 0x1FFF) return t;
        if ((afc & 1) != 0) cc[pid] = (cc[pid] + 1) & 15;
        f[o + 3] = (byte) (f[o + 3] & 0xF0 | cc[pid]);
        if ((afc & 2) != 0) {
            int alen = f[o + 4] & 0xFF;
            if (alen >= 7 && (f[o + 5] & 0x10) != 0) {
                long base = (pcr(f, o) + off) & MASK33;
                f[o + 6] = (byte) (base >> 25); f[o + 7] = (byte) (base >> 17); f[o + 8] = (byte) (base >> 9); f[o + 9] = (byte) (base >> 1);
                f[o + 10] = (byte) ((base & 1) << 7 | f[o + 10] & 0x7F);
            }
            pay = o + 5 + alen;
        }
        int p = pes(f, o, pay);
        if (p > 0) {
            int flags = (f[p + 7] & 0xFF) >> 6;
            if (flags >= 2) putTs(f, p + 9, ts(f, p + 9) + off);
            if (flags == 3) putTs(f, p + 14, ts(f, p + 14) + off);
        }
        return t;
    }

    static long pcr(byte[] f, int o) {
        return (f[o + 6] & 0xFFL) << 25 | (f[o + 7] & 0xFFL) << 17 | (f[o + 8] & 0xFFL) << 9 | (f[o + 9] & 0xFFL) << 1 | (f[o + 10] & 0xFF) >> 7;
    }

    /** Offset of a PES header with a timestamp at the start of this packet's payload, or -1. */
    static int pes(byte[] f, int o, int pay) {
        boolean pusi = (f[o + 1] & 0x40) != 0 && (f[o + 3] & 0x10) != 0;
        if (!pusi || pay + 19 > o + TS || f[pay] != 0 || f[pay + 1] != 0 || f[pay + 2] != 1) return -1;
        int sid = f[pay + 3] & 0xFF;
        return sid == 0xBD || sid >= 0xC0 && sid <= 0xEF ? pay : -1;
    }

    static long ts(byte[] f, int i) {
        return (f[i] & 0x0EL) << 29 | (f[i + 1] & 0xFFL) << 22 | (f[i + 2] & 0xFEL) << 14 | (f[i + 3] & 0xFFL) << 7 | (f[i + 4] & 0xFF) >> 1;
    }

    static void putTs(byte[] f, int i, long v) {
        v &= MASK33;
        f[i] = (byte) (f[i] & 0xF0 | (v >> 29) & 0x0E | 1); f[i + 1] = (byte) (v >> 22);
        f[i + 2] = (byte) ((v >> 14) & 0xFE | 1); f[i + 3] = (byte) (v >> 7); f[i + 4] = (byte) ((v << 1) & 0xFE | 1);
    }

    /** The clip's bytes (loaded and analysed once). */
    static synchronized byte[] clip() {
        if (clip != null) return clip;
        byte[] c = load();
        int n = c.length / TS;
        if (n == 0 || c.length % TS != 0 || c[0] != 0x47) throw new IllegalStateException("clip.ts is not an aligned MPEG-TS file");
        long[] w = new long[n];
        long pcr0 = -1, last = 0, vmin = Long.MAX_VALUE, vmax = -1, step = Long.MAX_VALUE, prev = -1;
        for (int i = 0; i < n; i++) {
            int o = i * TS, afc = c[o + 3] >> 4 & 3, pay = o + 4;
            if ((afc & 2) != 0) {
                if ((c[o + 4] & 0xFF) >= 7 && (c[o + 5] & 0x10) != 0) { long b = pcr(c, o); if (pcr0 < 0) pcr0 = b; last = (b - pcr0) & MASK33; }
                pay = o + 5 + (c[o + 4] & 0xFF);
            }
            w[i] = last;
            int p = pes(c, o, pay);
            if (p > 0 && (c[p + 3] & 0xF0) == 0xE0 && (c[p + 7] & 0x80) != 0) {
                long v = ts(c, p + 9);
                vmin = Math.min(vmin, v); vmax = Math.max(vmax, v);
                if (prev >= 0 && v > prev) step = Math.min(step, v - prev);
                prev = v;
            }
        }
        dur = Long.getLong("standin.clipTicks", vmax >= 0 && step != Long.MAX_VALUE ? vmax - vmin + step : last + 9000);
        when = w;
        return clip = c;
    }

    private static byte[] load() {
        try {
            String prop = System.getProperty("standin.clip");
            if (prop != null) return Files.readAllBytes(Paths.get(prop));
            for (String r : new String[] {"/clip.ts", "/standin/clip.ts"})
                try (InputStream s = Rtsp.class.getResourceAsStream(r)) { if (s != null) return s.readAllBytes(); }
            List<Path> roots = new ArrayList<>(List.of(Paths.get("").toAbsolutePath()));
            try { roots.add(Paths.get(Rtsp.class.getProtectionDomain().getCodeSource().getLocation().toURI())); } catch (Exception e) { /* no location */ }
            for (Path r : roots)
                for (Path d = r; d != null; d = d.getParent())
                    if (Files.isRegularFile(d.resolve("stubs/clip.ts"))) return Files.readAllBytes(d.resolve("stubs/clip.ts"));
        } catch (IOException e) { throw new UncheckedIOException(e); }
        throw new IllegalStateException("stubs/clip.ts not found (set -Dstandin.clip=FILE)");
    }
}
