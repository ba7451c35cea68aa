/*
 * Command line for the stand-ins (camera/NVR stand-ins and the vendor's lookup server); runs until killed.
 *   java -cp target/classes:target/test-classes standin.StandIns [-v] [--no-lookup] [--lookup=HOST[:PORT]] CAMERA...
 * CAMERA = addr,httpPort,rtspPort,user,pass,model,devId[,option...]   (model from ConstantDef.MODEL_TABLE)
 * options: e:NAME[=FILE]  event recording (AMTK list.cgi / SMAX dir=event); content FILE or the test clip
 *          c:NAME[=FILE]  continuous recording (AMTK listcontinuous.cgi / SMAX dir=record)
 *          sd=STATUS | nocard   card status (default OK) or no card;  rate=BYTES_PER_S  download pacing
 *          maxcam=N  cam<N>=MODEL   NVR channels (N zero-based, as device=cam<N>);  family=SDKID  (0..9)
 * e.g. standin.StandIns 127.0.0.2,80,554,admin,pass,POE-2600HD,00A1B2C3D4,e:ev0001.avi,c:ct0001.avi
 *                      127.0.0.3,8080,8554,admin,pass,CoreNVR,00A1B2C3D5,maxcam=4,cam0=SD-2020
 */
package standin;

import java.nio.file.*;
import java.util.*;

public final class StandIns {
    public static void main(String[] args) throws Exception {
        List<Camera> cams = new ArrayList<>();
        Lookup lookup = new Lookup();
        boolean withLookup = true;
        for (String a : args) {
            if (a.equals("-v")) Camera.verbose = true;
            else if (a.equals("--no-lookup")) withLookup = false;
            else if (a.startsWith("--lookup=")) {
                String[] hp = a.substring(9).split(":");
                lookup = new Lookup(hp[0], hp.length > 1 ? Integer.parseInt(hp[1]) : 80);
            } else cams.add(parse(a));
        }
        if (cams.isEmpty() && !withLookup) { System.err.println("usage: see the comment at the top of StandIns.java"); System.exit(2); }
        List<Camera> started = new ArrayList<>();
        final Lookup lk = lookup;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { started.forEach(Camera::stop); lk.stop(); }));
        for (Camera c : cams) { started.add(c.start()); System.out.println("listening: " + c); }
        if (withLookup) {
            try { System.out.println("listening: " + lookup.start()); }
            catch (Exception e) { System.err.println("lookup not started (" + lookup.host + ":" + lookup.port + "): " + e); }
        }
        System.out.println("discovery: IPNC udp/4416, SSDP " + Discovery.GROUP + ":1900; Ctrl-C to stop");
        Thread.currentThread().join();
    }

    /** Parses one CAMERA argument (see above) into a camera stand-in, not started. */
    public static Camera parse(String spec) throws Exception {
        String[] f = spec.split(",");
        if (f.length < 7) throw new IllegalArgumentException("need addr,httpPort,rtspPort,user,pass,model,devId: " + spec);
        Camera c = new Camera(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3], f[4], f[5], f[6]);
        for (int i = 7; i < f.length; i++) {
            String o = f[i];
            int eq = o.indexOf('=');
            String k = eq < 0 ? o : o.substring(0, eq), v = eq < 0 ? null : o.substring(eq + 1);
            if (o.startsWith("e:") || o.startsWith("c:")) {
                String name = eq < 0 ? o.substring(2) : o.substring(2, eq);
                c.recording(o.startsWith("c:"), name, v == null ? Rtsp.clip() : Files.readAllBytes(Paths.get(v)));
            } else if (k.equals("nocard")) c.setNoCard();
            else if (k.equals("sd")) c.setSdStatus(v);
            else if (k.equals("rate")) c.setDownloadRate(Long.parseLong(v));
            else if (k.equals("maxcam")) c.maxCam(Integer.parseInt(v));
            else if (k.equals("family")) c.family(Integer.parseInt(v));
            else if (k.matches("cam\\d+")) c.channel(Integer.parseInt(k.substring(3)), v);
            else throw new IllegalArgumentException("unknown option " + o);
        }
        return c;
    }
}
