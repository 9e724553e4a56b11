/*
 * Stand-in for the stream-monitoring SDK's servers: the monitor server (mirimon/cgi-bin/me.pl login
 * and logout, the configuration XML, sigevent.pl events, devicestring.cgi), the profile server
 * (/get, /set), the debug and metadata uploads, and the device-bind gateway
 * (/acceptance/gpks/1.0/guid/{guid}). A JDK HttpServer on localhost; state is kept in memory.
 * Point the SDK at it through its configuration: monitor_server, bind_server (and the config XML it
 * serves names itself for the rest).
 */
package stubs.monitor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MonitorServer {
    // The privacy key the gateway hands out on bind: 16 bytes, base64.
    public static final String PRIVACY_KEY = Base64.getEncoder().encodeToString("0123456789abcdef".getBytes(StandardCharsets.US_ASCII));
    public static final String USER_ID = "viewer-1";
    public static final String APP_ID = "app-7";

    private final HttpServer server;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> profiles = new ConcurrentHashMap<>();
    private volatile boolean failEvents;

    private MonitorServer(HttpServer server) {
        this.server = server;
    }

    public static MonitorServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        MonitorServer stand = new MonitorServer(http);
        http.createContext("/", stand::handle);
        http.start();
        return stand;
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // The query strings of the events received (sigevent.pl), in order.
    public List<String> events() {
        return events;
    }

    // Method and path with query of every request, in order.
    public List<String> requests() {
        return requests;
    }

    // While set, sigevent.pl answers failure.
    public void setFailEvents(boolean fail) {
        failEvents = fail;
    }

    // The configuration XML the SDK loads after login.
    public String configXml() {
        String url = baseUrl();
        return "<configuration version=\"3\" settings=\"1\">"
                + "<monitor active=\"yes\" url=\"" + url + "\"/>"
                + "<heartbeat active=\"yes\" interval=\"600000\" severity=\"INFO\"/>"
                + "<cpu active=\"yes\" severity=\"INFO\"/><memory active=\"yes\" severity=\"INFO\"/>"
                + "<network active=\"yes\" severity=\"INFO\"/>"
                + "<metadata active=\"yes\" url=\"" + url + "/metadata\"/>"
                + "<debug active=\"no\" url=\"" + url + "/debug\"/>"
                + "<set-get active=\"yes\" url=\"" + url + "\"/>"
                + "<encryption><key>000102030405060708090a0b0c0d0e0f</key><iv>0f0e0d0c0b0a09080706050403020100</iv></encryption>"
                + "<asset-identification><user_id>" + USER_ID + "</user_id></asset-identification>"
                + "<register>" + APP_ID + "</register>"
                + "<comms>5000</comms><holdoff>50</holdoff><holdoff_limit>200</holdoff_limit><playbacksettle>0</playbacksettle>"
                + "<limit id=\"cache\">512</limit>"
                + "</configuration>";
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = readAll(ex.getRequestBody());
        requests.add(ex.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
        Map<String, String> params = new ConcurrentHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        if (path.equals("/mirimon/cgi-bin/me.pl") && "login".equals(params.get("a"))) {
            reply(ex, 200, "<login><result>Success</result><id>ME-42</id><config>/config/vdc.xml</config></login>", "text/xml");
        } else if (path.equals("/mirimon/cgi-bin/me.pl")) {
            reply(ex, 200, "<logout><result>Success</result></logout>", "text/xml");
        } else if (path.equals("/mirimon/config/vdc.xml")) {
            reply(ex, 200, configXml(), "text/xml");
        } else if (path.equals("/mirimon/cgi-bin/sigevent.pl")) {
            if (!failEvents) {
                events.add(query);
            }
            reply(ex, 200, "<mirimon status=\"" + (failEvents ? "failure" : "success") + "\" version=\"1\"/>", "text/xml");
        } else if (path.startsWith("/get/")) {
            String value = profiles.get(path.substring("/get/".length()));
            String[] parts = path.split("/");
            if (value == null) {
                reply(ex, 404, "{}", "application/json");
            } else {
                reply(ex, 200, "{\"appId\":\"" + parts[3] + "\",\"key\":\"" + parts[4] + "\",\"value\":" + quote(value)
                        + ",\"type\":\"string\",\"lastModified\":" + System.currentTimeMillis() + "}", "application/json");
            }
        } else if (path.startsWith("/set/")) {
            String json = new String(body, StandardCharsets.UTF_8);
            String key = field(json, "key");
            profiles.put(path.substring("/set/".length()) + (path.endsWith("/") ? "" : "/") + key, field(json, "value"));
            reply(ex, 200, "{}", "application/json");
        } else if (path.startsWith("/acceptance/gpks/1.0/guid/")) {
            String guid = path.substring("/acceptance/gpks/1.0/guid/".length());
            String token = ex.getRequestHeaders().getFirst("authToken");
            boolean ok = guid.equals(ex.getRequestHeaders().getFirst("guid")) && token != null && !token.isEmpty();
            reply(ex, 200, ok ? "{\"statusCode\":\"SUCCESS\",\"certificate\":\"" + Base64.getEncoder().encodeToString(("cert:" + guid).getBytes(StandardCharsets.UTF_8))
                    + "\",\"iuid\":\"iuid-" + guid + "\",\"key\":\"" + PRIVACY_KEY + "\",\"consentLevel\":\"full\"}"
                    : "{\"statusCode\":\"UNAUTHORIZED\",\"statusMessage\":\"bad token\"}", "application/json");
        } else {
            // devicestring.cgi, debug lines and metadata uploads are only recorded.
            reply(ex, 200, "OK", "text/plain");
        }
    }

    private static String field(String json, String name) {
        int at = json.indexOf("\"" + name + "\"");
        if (at < 0) {
            return null;
        }
        int start = json.indexOf('"', json.indexOf(':', at) + 1) + 1;
        return json.substring(start, json.indexOf('"', start));
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    private static void reply(HttpExchange ex, int status, String text, String type) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        MonitorServer stand = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Monitor stand-in listening on " + stand.baseUrl() + "/");
    }
}
