/*
 * Stand-in for the AirSend+ web service, the fixed HTTPS server that com.beldaza.services.AirSendPlus
 * posts to. It is not the real service: a small HTTP server on 127.0.0.1, written only from what
 * AirSendPlus sends and what its callers (BaseController, BoxEditDetailsActivity, AspAddView,
 * RemoteCaptureAddView) read back. The app is pointed at it with the system property
 * airsendplus.url (read once, when the AirSendPlus class is initialised).
 *
 * Requests: POST {"device": {"localip", "password"}, "data": ...} to
 *   /unit/get     data is a search; answers {"payload": {"units": [unit, ...]}} with the units whose
 *                 fields equal every search field ({} gives all, "hasCounter": true/false those with
 *                 or without a counter).
 *   /unit/update  data is {"name", "update": {fields}}; creates or updates the unit of that name, or
 *                 without a name updates the units of update.pid and update.addr. "group": -1
 *                 detaches (removes) the unit. A null field is removed. Answers
 *                 {"payload": {"status": true}}, or false when no unit was found.
 * A request it cannot serve answers {"error": "..."}. Units (name, type, pid, addr, opt, counter,
 * mac, group, ...) are kept in memory per device, keyed by its localip. Numbers are integers.
 *
 * Run: java stubs/airsendplus/AirSendPlusStandIn.java [port]     (default port 8765)
 * Tests: AirSendPlusStandIn.shared() or start(0), url(), units(localip), addUnit(..), clear(), stop().
 */
package airsendplus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AirSendPlusStandIn {
    /**
     * The system property that AirSendPlus reads its server URL from.
     */
    public static final String PROPERTY = "airsendplus.url";

    private static AirSendPlusStandIn shared;

    /**
     * Units of each device, keyed by the device's localip.
     */
    private final Map<String, List<Map<String, Object>>> devices = new HashMap<>();
    private final HttpServer server;
    private boolean log;

    private AirSendPlusStandIn(HttpServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        AirSendPlusStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        standIn.log = true;
        System.out.println("AirSend+ stand-in on " + standIn.url() + " (app: -D" + PROPERTY + "=" + standIn.url() + ")");
    }

    /**
     * Starts a server on 127.0.0.1; port 0 takes any free port.
     */
    public static AirSendPlusStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        AirSendPlusStandIn standIn = new AirSendPlusStandIn(server);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    /**
     * One server for the whole run, on a free port, with airsendplus.url set to it. AirSendPlus reads
     * the property only once, so tests call this before the first AirSendPlus is made, and share it.
     */
    public static synchronized AirSendPlusStandIn shared() throws IOException {
        if (shared == null) {
            shared = start(0);
            System.setProperty(PROPERTY, shared.url());
        }
        return shared;
    }

    /**
     * The base URL to give AirSendPlus, without a trailing slash.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Copies of the units of a device (empty when it has none). Numbers are Long.
     */
    public synchronized List<Map<String, Object>> units(String localip) {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> unit : unitsOf(localip)) {
            copy.add(new LinkedHashMap<>(unit));
        }
        return copy;
    }

    /**
     * Creates or updates the unit of unit's "name" for a device, as a /unit/update would (its
     * numbers are kept as Long, like those that come over HTTP).
     */
    public synchronized void addUnit(String localip, Map<String, Object> unit) {
        Map<String, Object> data = new HashMap<>();
        data.put("name", unit.get("name"));
        data.put("update", new Parser(write(unit)).parse());
        update(unitsOf(localip), data);
    }

    /**
     * Forgets every unit of every device.
     */
    public synchronized void clear() {
        devices.clear();
    }

    private List<Map<String, Object>> unitsOf(String localip) {
        return devices.computeIfAbsent(localip, k -> new ArrayList<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = "";
        String answer;
        int code = 200;
        try {
            body = read(exchange);
            if (!path.equals("/unit/get") && !path.equals("/unit/update")) {
                code = 404;
                answer = error("Unknown endpoint " + path);
            } else if (!exchange.getRequestMethod().equals("POST")) {
                code = 405;
                answer = error("POST only");
            } else {
                answer = serve(path, body);
            }
        } catch (IllegalArgumentException e) {
            answer = error(e.getMessage());
        } catch (Exception e) {
            answer = error("Bad request format");
        }
        if (log) {
            System.out.println(exchange.getRequestMethod() + " " + path + " " + body + " -> " + code + " " + answer);
        }
        byte[] out = answer.getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * JSON is UTF-8 unless the Content-Type names another charset.
     */
    private static String read(HttpExchange exchange) throws IOException {
        Charset charset = StandardCharsets.UTF_8;
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().contains("charset=")) {
            charset = Charset.forName(type.substring(type.toLowerCase().indexOf("charset=") + 8).trim());
        }
        try (InputStream is = exchange.getRequestBody()) {
            return new String(is.readAllBytes(), charset);
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized String serve(String path, String body) {
        Object request;
        try {
            request = new Parser(body).parse();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Bad JSON");
        }
        if (!(request instanceof Map)) {
            throw new IllegalArgumentException("Bad request format");
        }
        Object device = ((Map<String, Object>) request).get("device");
        Object localip = device instanceof Map ? ((Map<String, Object>) device).get("localip") : null;
        if (!(localip instanceof String) || ((String) localip).isEmpty()) {
            throw new IllegalArgumentException("Unknown device");
        }
        Object data = ((Map<String, Object>) request).get("data");
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("Bad request format");
        }
        List<Map<String, Object>> units = unitsOf((String) localip);
        Map<String, Object> payload = new LinkedHashMap<>();
        if (path.equals("/unit/get")) {
            payload.put("units", find(units, (Map<String, Object>) data));
        } else {
            payload.put("status", update(units, (Map<String, Object>) data));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("payload", payload);
        return write(answer);
    }

    private static List<Map<String, Object>> find(List<Map<String, Object>> units, Map<String, Object> search) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> unit : units) {
            boolean match = true;
            for (Map.Entry<String, Object> e : search.entrySet()) {
                if (e.getKey().equals("hasCounter")) {
                    match &= (unit.get("counter") != null) == Boolean.TRUE.equals(e.getValue());
                } else {
                    match &= same(unit.get(e.getKey()), e.getValue());
                }
            }
            if (match) {
                found.add(unit);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static boolean update(List<Map<String, Object>> units, Map<String, Object> data) {
        if (!(data.get("update") instanceof Map)) {
            throw new IllegalArgumentException("Bad request format");
        }
        Map<String, Object> update = (Map<String, Object>) data.get("update");
        Object name = data.get("name");
        boolean detach = same(update.get("group"), -1L);
        List<Map<String, Object>> targets = new ArrayList<>();
        if (name != null) {
            for (Map<String, Object> unit : units) {
                if (name.equals(unit.get("name"))) {
                    targets.add(unit);
                }
            }
            if (targets.isEmpty() && !detach) {
                Map<String, Object> unit = new LinkedHashMap<>();
                unit.put("name", name);
                units.add(unit);
                targets.add(unit);
            }
        } else if (update.get("pid") != null && update.get("addr") != null) {
            for (Map<String, Object> unit : units) {
                if (same(unit.get("pid"), update.get("pid")) && same(unit.get("addr"), update.get("addr"))) {
                    targets.add(unit);
                }
            }
        } else {
            throw new IllegalArgumentException("A unit needs a name, or pid and addr");
        }
        for (Map<String, Object> unit : targets) {
            if (detach) {
                units.remove(unit);
                continue;
            }
            for (Map.Entry<String, Object> e : update.entrySet()) {
                if (e.getValue() == null) {
                    unit.remove(e.getKey());
                } else {
                    unit.put(e.getKey(), e.getValue());
                }
            }
        }
        return !targets.isEmpty();
    }

    /**
     * Equal values, numbers compared by value whatever their class.
     */
    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            }
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return Objects.equals(a, b);
    }

    private static String error(String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("error", message);
        return write(answer);
    }

    /**
     * Writes JSON on one line, in ASCII (other characters as \\u escapes).
     */
    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value instanceof Map) {
            String sep = "";
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (value instanceof Collection) {
            String sep = "";
            sb.append('[');
            for (Object o : (Collection<?>) value) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else if (value == null || value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20 || c > 0x7e) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    /**
     * Reads JSON: objects as LinkedHashMap, arrays as ArrayList, integers as Long, other numbers
     * as Double, null as null. Malformed text throws a RuntimeException.
     */
    static class Parser {
        private final String s;
        private int i;

        Parser(String s) {
            this.s = s;
        }

        Object parse() {
            Object value = value();
            skip();
            if (i < s.length()) {
                throw new IllegalArgumentException("Bad JSON at " + i);
            }
            return value;
        }

        private Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                if (!consume('}')) {
                    do {
                        skip();
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    } while (consume(','));
                    expect('}');
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                if (!consume(']')) {
                    do {
                        list.add(value());
                    } while (consume(','));
                    expect(']');
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String number = s.substring(start, i);
            return number.matches("-?[0-9]+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            char c;
            while ((c = s.charAt(i++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }

        private boolean consume(char c) {
            skip();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!consume(c)) {
                throw new IllegalArgumentException("Bad JSON at " + i);
            }
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
