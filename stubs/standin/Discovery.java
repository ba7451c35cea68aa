/*
 * Shared discovery responder of the camera stand-ins: answers the app's IPNC broadcast probe (UDP 4416,
 * payload 41 76 43 6d 30 31 14 00) and SSDP M-SEARCH (239.255.255.250:1900) for every camera
 * stand-in that is running, each reply sent unicast to the asker from the camera's own address.
 * Open while at least one camera runs (SO_REUSEADDR), closed when the last one stops; asks from
 * non-loopback senders are ignored.
 * IPNC reply layout, as AutoSearch.update_IPNC_list reads it: 0x14-0x15 "50"; 0x1c model text
 * (16 bytes); 0x4d-0x50 IPv4 address, last octet first; 0x51-0x52 HTTP port little-endian;
 * 0x132 vendor (0x19 bytes); 0x173 device ID (10 hex digits).
 */
package standin;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class Discovery {
    static final int IPNC_PORT = 4416, SSDP_PORT = 1900;
    static final String GROUP = "239.255.255.250";
    private static DatagramSocket ipnc;
    private static MulticastSocket ssdp;

    static synchronized void update() {
        boolean want = !Camera.RUNNING.isEmpty();
        if (want && ipnc == null) {
            try {
                ipnc = new DatagramSocket(null);
                ipnc.setReuseAddress(true);
                ipnc.setBroadcast(true);
                ipnc.bind(new InetSocketAddress(IPNC_PORT));
                receive(ipnc, false);
            } catch (IOException e) { System.err.println("[standin] IPNC responder: " + e); Camera.close(ipnc); ipnc = null; }
            try {
                ssdp = new MulticastSocket(null);
                ssdp.setReuseAddress(true);
                ssdp.bind(new InetSocketAddress(SSDP_PORT));
                InetSocketAddress g = new InetSocketAddress(InetAddress.getByName(GROUP), 0);
                try { ssdp.joinGroup(g, NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"))); }
                catch (IOException e) { ssdp.joinGroup(g, null); }
                receive(ssdp, true);
            } catch (IOException e) { System.err.println("[standin] SSDP responder: " + e); Camera.close(ssdp); ssdp = null; }
        } else if (!want) {
            Camera.close(ipnc); Camera.close(ssdp);
            ipnc = null; ssdp = null;
        }
    }

    private static void receive(DatagramSocket s, boolean isSsdp) {
        Camera.daemon(() -> {
            byte[] b = new byte[2048];
            DatagramPacket p = new DatagramPacket(b, b.length);
            try {
                for (;;) {
                    p.setLength(b.length);
                    s.receive(p);
                    if (!((InetSocketAddress) p.getSocketAddress()).getAddress().isLoopbackAddress()) continue;   // answer this machine only
                    if (isSsdp) ssdp(new String(b, 0, p.getLength(), StandardCharsets.ISO_8859_1), p.getSocketAddress());
                    else if (p.getLength() >= 6 && p.getLength() < 0x14 && new String(b, 0, 6, StandardCharsets.ISO_8859_1).equals("AvCm01"))
                        for (Camera c : Camera.RUNNING) sendFrom(c, ipncReply(c, b, p.getLength()), p.getSocketAddress());
                }
            } catch (IOException e) { /* closed */ }
        }, isSsdp ? "standin-ssdp" : "standin-ipnc");
    }

    static byte[] ipncReply(Camera c, byte[] probe, int len) {
        byte[] m = new byte[0x180];
        System.arraycopy(probe, 0, m, 0, len);
        m[0x14] = '5'; m[0x15] = '0';
        put(m, 0x1c, 16, c.modelText());
        byte[] a = c.addr.getAddress();
        for (int i = 0; i < 4; i++) m[0x50 - i] = a[i];
        m[0x51] = (byte) c.httpPort; m[0x52] = (byte) (c.httpPort >> 8);
        put(m, 0x132, 0x19, Camera.MAKER);
        put(m, 0x173, 10, c.deviceId);
        return m;
    }

    static void put(byte[] m, int at, int max, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, m, at, Math.min(max, b.length));
    }

    static void ssdp(String msg, SocketAddress to) {
        if (!msg.startsWith("M-SEARCH") || !msg.toLowerCase(Locale.ROOT).contains("ssdp:discover")) return;
        String st = "";
        for (String l : msg.split("\r?\n")) if (l.regionMatches(true, 0, "ST:", 0, 3)) st = l.substring(3).trim();
        for (Camera c : Camera.RUNNING) {
            // An ssdp:all search gets only the root-device reply for each camera here, whereas the
            // UPnP device architecture has a device answer ssdp:all once per search target it
            // supports (root device, its UUID and its device type). Replies also go out at once
            // rather than after a random delay up to the request's MX seconds.
            String as = st.equals("ssdp:all") ? "upnp:rootdevice" : st;
            if (!as.equals("upnp:rootdevice") && !as.equals(c.uuid()) && !as.equals("urn:schemas-upnp-org:device:Basic:1")) continue;
            String r = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://" + c.address + ":" + c.httpPort + "/" + Camera.DESC
                + "\r\nSERVER: Linux/3.0 UPnP/1.0 " + Camera.MAKER + "-stand-in/1.0\r\nST: " + as + "\r\nUSN: " + c.uuid()
                + (as.equals(c.uuid()) ? "" : "::" + as) + "\r\n\r\n";
            sendFrom(c, r.getBytes(StandardCharsets.ISO_8859_1), to);
        }
    }

    static void sendFrom(Camera c, byte[] d, SocketAddress to) {
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(c.addr, 0))) {
            s.send(new DatagramPacket(d, d.length, to));
        } catch (IOException e) { Camera.log("discovery reply from " + c.address + ": " + e); }
    }
}
