/*
 * Stand-in for the AirSend RF box: a small server on 127.0.0.1 that the native stand-in
 * (stubs/native, libBeldazaSDKjni) talks to at the IP the user typed. It checks the password,
 * answers temperature and illuminance, "transmits" frames (prints them and keeps a list), hands
 * out once the packets its radio "heard", and keeps a packet store whose counters it owns.
 *
 * Run: java stubs/device/DeviceStandIn.java --password P --kelvin 294.15 --lux 300
 *          [--hear PROTO:ADDR:CMD:COUNTER ...]      (PROTO decimal or 0x hex)
 * Port: environment variable AIRSEND_DEVICE_PORT, else 33863.
 *
 * Protocol (one line each way per request, see stubs/native/net.c):
 *   request  <password as UTF-8 hex, "-" if empty> <COMMAND> [arguments]
 *   reply    OK [values] | ERR <SimpleIPException code>
 *   packets  pid:address:command:counter (decimal)
 */
package device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public final class DeviceStandIn {
    public static final String PORT_VARIABLE = "AIRSEND_DEVICE_PORT";
    public static final int DEFAULT_PORT = 33863;

    /** An RF packet; repeat is how many times it was transmitted (0 for heard or stored ones). */
    public record Rf(int pid, long addr, int command, int counter, int repeat) {
        static Rf parse(String s, int repeat) {
            String[] f = s.split(":");
            return new Rf(Integer.decode(f[0]), Long.decode(f[1]), Integer.decode(f[2]),
                    Integer.decode(f[3]), repeat);
        }

        String text() {
            return pid + ":" + addr + ":" + command + ":" + counter;
        }
    }

    private static final Map<Integer, DeviceStandIn> running = new HashMap<>();

    private final ServerSocket server;
    private final Thread accept;
    private final String password;
    private final double kelvin;
    private final int lux;
    private final List<Rf> heard = new ArrayList<>();
    private final List<Rf> transmitted = new ArrayList<>();
    private final List<Rf> store = new ArrayList<>();

    /** The port the native stand-in uses: $AIRSEND_DEVICE_PORT, else DEFAULT_PORT. */
    public static int port() {
        try {
            return Integer.parseInt(System.getenv(PORT_VARIABLE));
        } catch (Exception e) {
            return DEFAULT_PORT;
        }
    }

    /** Starts a box on 127.0.0.1:port; one that this JVM still runs on that port is stopped. */
    public static synchronized DeviceStandIn start(int port, String password, double kelvin, int lux)
            throws IOException {
        DeviceStandIn old = running.remove(port);
        if (old != null) old.stop();
        DeviceStandIn device = new DeviceStandIn(port, password, kelvin, lux);
        running.put(port, device);
        return device;
    }

    private DeviceStandIn(int port, String password, double kelvin, int lux) throws IOException {
        this.password = password == null ? "" : password;
        this.kelvin = kelvin;
        this.lux = lux;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        accept = new Thread(this::acceptLoop, "DeviceStandIn:" + port);
        accept.setDaemon(true);
        accept.start();
    }

    /** The radio hears a packet, as if a remote were pressed beside the box. */
    public synchronized void hear(int pid, long addr, int command, int counter) {
        heard.add(new Rf(pid, addr, command, counter, 0));
    }

    /** Every packet transmitted so far, in order, with the counter actually sent. */
    public synchronized List<Rf> transmitted() {
        return new ArrayList<>(transmitted);
    }

    /** The packet store, with the box's current counters. */
    public synchronized List<Rf> store() {
        return new ArrayList<>(store);
    }

    public void stop() {
        synchronized (DeviceStandIn.class) {
            running.remove(server.getLocalPort(), this);
        }
        try {
            server.close();
            // the socket is really closed once the accept thread has left accept()
            accept.join(5000);
        } catch (IOException e) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "DeviceStandIn-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                String reply;
                try {
                    reply = answer(line.trim().split(" +"));
                } catch (RuntimeException e) {
                    reply = "ERR 0";
                }
                out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private synchronized String answer(String[] w) {
        String given = "-".equals(w[0]) ? ""
                : new String(HexFormat.of().parseHex(w[0]), StandardCharsets.UTF_8);
        if (!password.equals(given)) return "ERR 3";
        switch (w.length > 1 ? w[1] : "") {
            case "OPEN":
                return "OK";
            case "TEMP":
                return "OK " + kelvin;
            case "LUX":
                return "OK " + lux;
            case "WRITE": {
                int repeat = Integer.parseInt(w[2]);
                for (int i = 3; i < w.length; i++) transmit(Rf.parse(w[i], repeat));
                return "OK";
            }
            case "READ": {
                StringBuilder sb = new StringBuilder("OK");
                for (Rf p : heard) sb.append(' ').append(p.text());
                heard.clear();
                return sb.toString();
            }
            case "PUT": {
                Rf p = Rf.parse(w[2], 0);
                int i = find(p.pid(), p.addr());
                if (i < 0) store.add(p);
                else store.set(i, p);
                return "OK";
            }
            case "GET": {
                int i = Integer.parseInt(w[2]);
                return i >= 0 && i < store.size() ? "OK " + store.get(i).text() : "OK";
            }
            case "SIZE":
                return "OK " + store.size();
            default:
                return "ERR 0";
        }
    }

    /** A stored protocol and address is sent with the stored counter, which then moves on. */
    private void transmit(Rf p) {
        int i = find(p.pid(), p.addr());
        if (i >= 0) {
            Rf s = store.get(i);
            p = new Rf(p.pid(), p.addr(), p.command(), s.counter(), p.repeat());
            store.set(i, new Rf(s.pid(), s.addr(), s.command(), s.counter() + 1, 0));
        }
        transmitted.add(p);
        System.out.printf("TX pid=0x%04x addr=%d command=%d counter=%d repeat=%d%n",
                p.pid(), p.addr(), p.command(), p.counter(), p.repeat());
    }

    private int find(int pid, long addr) {
        for (int i = 0; i < store.size(); i++)
            if (store.get(i).pid() == pid && store.get(i).addr() == addr) return i;
        return -1;
    }

    public static void main(String[] args) throws Exception {
        String password = "";
        double kelvin = 293.15;
        int lux = 0;
        List<Rf> hear = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--password": password = args[i + 1]; break;
                case "--kelvin": kelvin = Double.parseDouble(args[i + 1]); break;
                case "--lux": lux = Integer.parseInt(args[i + 1]); break;
                case "--hear":
                    hear.add(Rf.parse(args[i + 1], 0));
                    // more packets may follow the same --hear
                    while (i + 2 < args.length && !args[i + 2].startsWith("--"))
                        hear.add(Rf.parse(args[++i + 1], 0));
                    break;
                default: throw new IllegalArgumentException(args[i]);
            }
        }
        DeviceStandIn device = start(port(), password, kelvin, lux);
        for (Rf p : hear) device.hear(p.pid(), p.addr(), p.command(), p.counter());
        System.out.println("AirSend device stand-in on 127.0.0.1:" + port());
        Thread.currentThread().join();
    }
}
