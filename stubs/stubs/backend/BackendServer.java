/*
 * Stand-in for the operator's HAL+JSON backend (sign-in service, "xrtv" media API, menu, devices,
 * recordings, playback sessions, translations, images and streams) that the app's data layer reads.
 * All catalogue data lives in backend-data.json; state is kept in memory while the server runs.
 * Start: java -cp <classes>:<jackson jars> stubs.backend.BackendServer [port]  (default 8080, localhost)
 */
package stubs.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static stubs.backend.Hal.embed;
import static stubs.backend.Hal.link;
import static stubs.backend.Hal.obj;

/**
 * Answers the app's HTTP calls with in-memory data. Each request becomes a Req, which is matched
 * in order against the route table; the first route whose path and method match handles it. Any
 * Fail thrown on the way becomes a HAL error body with its status. Purchases, casts, pushes, voice
 * commands and provisioning never reach a payment system or a device: they are only checked and
 * recorded.
 */
public final class BackendServer {
    public static final int DEFAULT_PORT = 8080;
    static final String DATA = "stubs/backend/backend-data.json";

    static final class Fail extends RuntimeException {
        final int status;
        final String logref;

        Fail(int status, String message, String logref) {
            super(message);
            this.status = status;
            this.logref = logref;
        }
    }

    record Resp(int status, byte[] body, String type, Map<String, String> headers) {
    }

    interface Handler {
        Resp run(Req r) throws Exception;
    }

    record Route(Pattern methods, Pattern path, Handler h) {
    }

    final class Req {
        final String method, path;
        final Map<String, String> params = new LinkedHashMap<>();
        final byte[] body;
        final Render.Ctx ctx;
        final boolean badToken;
        Matcher m;

        Req(HttpExchange ex) throws IOException {
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = (override != null ? override : ex.getRequestMethod()).toUpperCase(Locale.ROOT);
            java.net.URI u = ex.getRequestURI();
            String p = (u.getScheme() == null && u.getRawAuthority() != null ? "/" + u.getRawAuthority() : "") + u.getRawPath();
            p = p.replaceAll("/{2,}", "/");
            path = URLDecoder.decode(p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p, StandardCharsets.UTF_8);
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (!kv.isEmpty()) params.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
            }
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            Store.Token t = token(ex, System.currentTimeMillis());
            badToken = t == BAD;
            ctx = context(ex, path, badToken ? null : t);
        }

        String g(int i) {
            return m.group(i);
        }

        JsonNode json() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            if (s.isEmpty()) return obj();
            if (s.startsWith("{") || s.startsWith("[")) {
                JsonNode n = Hal.parse(s);
                if (n == null) throw new Fail(400, "The request body is not valid JSON", "bad-json");
                return n;
            }
            ObjectNode o = obj();
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                o.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
            }
            return o;
        }

        Store.Account account() {
            if (badToken) throw new Fail(401, "Invalid or expired access token", "bad-token");
            if (ctx.account() == null) throw new Fail(401, "Sign-in required", "unauthenticated");
            return ctx.account();
        }
    }

    static final Store.Token BAD = new Store.Token("", null, null, 0);
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final List<Route> routes = new ArrayList<>();
    final Store store;
    final Render render;
    public final int port;

    private BackendServer(int port, JsonNode data) throws IOException {
        store = new Store(data);
        render = new Render(store);
        routes();
        int bound = port;
        for (InetAddress a : InetAddress.getAllByName("localhost")) {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress(a, bound), 50);
                s.createContext("/", this::handle);
                s.setExecutor(pool);
                s.start();
                servers.add(s);
                bound = s.getAddress().getPort();
            } catch (IOException e) {
                if (servers.isEmpty()) throw e;
            }
        }
        this.port = bound;
    }

    /** Starts the stand-in on localhost:port (0 = any free port) with the bundled data file. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port, loadData(null));
    }

    public static BackendServer start(int port, Path dataFile) throws IOException {
        return new BackendServer(port, loadData(dataFile));
    }

    public String baseUrl() {
        return "http://localhost:" + port + "/";
    }

    public void stop() {
        servers.forEach(s -> s.stop(0));
        pool.shutdownNow();
    }

    /** Test hook, not reachable over HTTP: grants a product, channel term (ch-N), VOD id (vd-N) or rental (rent-vd-N). */
    public void grant(String username, String item) {
        store.grant(username, item);
    }

    /** Test hook: the cast, push and voice intents received so far, as JSON strings. */
    public List<String> intents() {
        synchronized (store.intents) {
            return store.intents.stream().map(Hal::str).toList();
        }
    }

    /** Test hook: the playback sessions opened for a media (its term or id, e.g. ch-102), as "stream URL, minutes from start to end". */
    public List<String> sessions(String media) {
        return store.sessions.values().stream().filter(s -> s.media.endsWith("/" + media))
            .map(s -> s.stream + ", " + (s.end - s.start) / Store.MIN).toList();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer s = args.length > 1 ? start(port, Path.of(args[1])) : start(port);
        System.out.println("Backend stand-in listening on " + s.baseUrl());
    }

    static JsonNode loadData(Path file) throws IOException {
        if (file != null) return Hal.M.readTree(Files.readAllBytes(file));
        try (InputStream in = BackendServer.class.getClassLoader().getResourceAsStream(DATA)) {
            if (in != null) return Hal.M.readTree(in);
        }
        throw new IOException("backend-data.json not found");
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- plumbing

    /** The token of the Authorization header (BAD if unknown or expired), or null without one. */
    Store.Token token(HttpExchange ex, long now) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.isBlank()) return null;
        Matcher m = Pattern.compile("apikey=\"?([^\",\\s]+)|^\\s*Bearer\\s+(\\S+)").matcher(auth);
        Store.Token t = m.find() ? store.tokens.get(m.group(1) != null ? m.group(1) : m.group(2)) : null;
        return t != null && t.expires() > now ? t : BAD;
    }

    Render.Ctx context(HttpExchange ex, String path, Store.Token t) {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + port) + "/";
        if (path.startsWith("/hbx/pub")) t = null;
        String lang = ex.getRequestHeaders().getFirst("Accept-Language");
        lang = lang != null && lang.length() >= 2 ? lang.substring(0, 2).toLowerCase(Locale.ROOT) : t != null ? t.account().profileLanguage : "en";
        return new Render.Ctx(base, t == null ? null : t.account(), t == null ? null : t.device(), lang, System.currentTimeMillis());
    }

    void handle(HttpExchange ex) {
        Resp resp;
        try {
            try {
                resp = dispatch(new Req(ex));
            } catch (Fail f) {
                resp = error(f.status, f.getMessage(), f.logref);
            } catch (Exception e) {
                e.printStackTrace();
                resp = error(500, "Internal error: " + e, "internal");
            }
            if (resp.headers() != null) resp.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.getResponseHeaders().set("Content-Type", resp.type());
            byte[] b = "HEAD".equals(ex.getRequestMethod()) ? new byte[0] : resp.body();
            ex.sendResponseHeaders(resp.status(), b.length == 0 ? -1 : b.length);
            if (b.length > 0) ex.getResponseBody().write(b);
        } catch (IOException e) {
            System.err.println("Backend stand-in: " + e);
        } finally {
            ex.close();
        }
    }

    Resp dispatch(Req r) throws Exception {
        boolean pathMatched = false;
        for (Route rt : routes) {
            Matcher m = rt.path().matcher(r.path);
            if (!m.matches()) continue;
            pathMatched = true;
            if (!rt.methods().matcher(r.method).matches()) continue;
            r.m = m;
            return rt.h().run(r);
        }
        throw pathMatched ? new Fail(405, "Method " + r.method + " not allowed on " + r.path, "method")
            : new Fail(404, "No resource at " + r.path, "not-found");
    }

    void on(String methods, String path, Handler h) {
        routes.add(new Route(Pattern.compile(methods), Pattern.compile(path), h));
    }

    static Resp hal(int status, JsonNode body) {
        return new Resp(status, Hal.str(body).getBytes(StandardCharsets.UTF_8), "application/hal+json; charset=UTF-8", null);
    }

    static Resp hal(JsonNode body) {
        return hal(200, body);
    }

    static Resp error(int status, String message, String logref) {
        return hal(status, obj().put("message", message).put("logref", logref).put("status", status));
    }

    static Resp noContent() {
        return new Resp(204, new byte[0], "application/hal+json; charset=UTF-8", null);
    }

    static <T> T found(T o, String what) {
        if (o == null) throw new Fail(404, what + " not found", "not-found");
        return o;
    }

    int view(Req r, int def) {
        return r.params.containsKey("view") ? Render.level(r.params.get("view")) : def;
    }

    // ---------------------------------------------------------------- routes

    void routes() {
        String api = "/hbx/api", id = "([\\w.-]+)";
        on("GET", api, r -> hal(render.root(r.ctx)));
        on("POST", "/hbx/auth/client", this::signIn);
        on("GET", api + "/me", r -> {
            r.account();
            return hal(render.me(r.ctx));
        });
        on("GET", api + "/media", r -> hal(render.media(r.ctx)));
        on("GET", api + "/media/choices/(\\w+)", r -> hal(found(render.choice(r.ctx, r.g(1)), "Choice")));
        on("GET|POST", "/hbx/(?:api|pub)/query", r -> {
            Query q = "POST".equals(r.method) && r.body.length > 0 && new String(r.body, StandardCharsets.UTF_8).trim().startsWith("{")
                ? Query.fromBody(r.json()) : Query.fromState(r.params);
            return hal(q.run(store, render, r.ctx));
        });
        on("GET", api + "/media/channels/(ch-\\d+)", r -> hal(render.channel(r.ctx, found(store.channelByTerm.get(r.g(1)), "Channel"), view(r, 2))));
        on("GET", api + "/media/programs/pr-(\\d+)(?:@[^/]*)?", r -> hal(render.program(r.ctx, prog(r.g(1)), false, view(r, 2))));
        on("GET|DELETE", api + "/media/recordings/rc-(\\d+)", this::recording);
        on("GET", api + "/media/vod/(vd-\\d+)", r -> hal(render.vod(r.ctx, found(store.vodById.get(r.g(1)), "Title"), view(r, 2))));
        on("GET", api + "/media/categories/" + id, r -> hal(render.category(r.ctx, found(store.categoryByTerm.get(r.g(1)), "Category"), 2)));
        on("GET", api + "/media/providers/" + id, r -> hal(render.provider(r.ctx, found(store.providerByTerm.get(r.g(1)), "Provider"), 2)));
        on("GET", api + "/products/" + id, r -> hal(render.product(r.ctx, found(store.products.get(r.g(1)), "Product"))));
        on("GET", api + "/media/(channels|vod)/" + id + "/access/" + id, this::accessResource);
        on("GET|POST", api + "/media/(channels|programs|recordings|vod)/([^/]+)/playback-session", this::playbackSession);
        on("GET", api + "/sessions/" + id, r -> hal(render.sessionBody(r.ctx, session(r.g(1)))));
        on("GET|POST", api + "/sessions/" + id + "/(extend|expire|bookmark)", this::sessionForm);
        on("GET|POST", api + "/media/programs/pr-(\\d+)/(record|subscribe)", this::recordIntent);
        on("GET|POST", api + "/media/recordings/rc-(\\d+)/(favorite)", this::recordIntent);
        on("GET|POST", api + "/media/(channels|recordings|vod)/([^/]+)/cast-intent-form", this::castIntent);
        on("GET|POST", api + "/media/(channels|recordings|vod)/([^/]+)/cast-credentials-form", this::castCredentials);
        on("GET|POST", api + "/media/vod/(vd-\\d+)/purchase-form", this::purchase);
        on("GET|POST", api + "/media/providers/" + id + "/unlock-form", this::unlock);
        on("GET", api + "/subscriptions", r -> {
            r.account();
            return hal(render.subscriptions(r.ctx));
        });
        on("GET", api + "/subscriptions/(favorite-schedule|favorite-record|autorecord-channel)", r -> {
            r.account();
            return hal(render.subscriptionList(r.ctx, r.g(1)));
        });
        on("GET|DELETE", api + "/subscriptions/((?:fr|fs|ac)-[\\w-]+)", this::subscription);
        on("GET", api + "/menu", r -> hal(render.menu(r.ctx)));
        on("GET", api + "/locations/(\\w+)", r -> {
            ObjectNode l = Hal.self(r.ctx.api() + "locations/" + r.g(1), null);
            return hal(l.put("name", r.g(1)).put("title", r.g(1)));
        });
        on("GET", api + "/devices", r -> {
            r.account();
            return hal(render.devices(r.ctx));
        });
        on("GET|POST", api + "/devices/castdevices", this::registerCastDevice);
        on("GET|PATCH|PUT|DELETE", api + "/devices/" + id, this::device);
        on("PUT|POST", api + "/devices/" + id + "/notification-token", this::notificationToken);
        on("GET|POST", api + "/devices/" + id + "/push-intent", this::pushIntent);
        on("GET", api + "/provisionings", this::provisionings);
        on("GET|POST", api + "/provisionings/" + id, this::provisioning);
        on("POST", api + "/xrtv/media/hacks/intent/command/([^/]+)", this::voiceCommand);
        on("GET", "/hbx/translations\\.json", this::translations);
        on("GET|HEAD", "/img/(\\w+)/" + id + "\\.png", this::image);
        on("GET|HEAD", "/stream/(live|trailer|[\\w]+)(?:/([\\w-]+))?/(index\\.m3u8|seg(\\d+)\\.ts)", this::stream);
    }

    // ---------------------------------------------------------------- sign-in

    Resp signIn(Req r) {
        JsonNode b = r.json();
        Store.Account a = store.accounts.get(b.path("username").asText(""));
        if (a == null || !a.password.equals(b.path("password").asText()))
            throw new Fail(401, "Wrong username or password", "bad-credentials");
        Store.Token t = store.signIn(a, b);
        ObjectNode o = obj().put("access_token", t.value()).put("token_type", "apikey")
            .put("expires_in", String.valueOf(Store.DAY / 1000)).put("username", a.username).put("device", t.device().id);
        ArrayNode au = o.putArray("authorities");
        a.authorities.forEach(au::add);
        link(o, "self", r.ctx.base() + "hbx/auth/client");
        link(o, "xrtv:me", r.ctx.api() + "me");
        return hal(o);
    }

    // ---------------------------------------------------------------- media

    Store.Prog prog(String id) {
        return found(store.prog(Long.parseLong(id)), "Programme");
    }

    Resp recording(Req r) {
        Store.Prog p = prog(r.g(1));
        if ("DELETE".equals(r.method)) {
            Store.Account a = r.account();
            Store.Sub removed = a.subs.remove("fr-" + p.id());
            if (removed == null) throw new Fail(404, "No personal recording of this programme", "not-found");
            return noContent();
        }
        if (!store.recorded(r.ctx.account(), p, r.ctx.now())) throw new Fail(404, "Recording not found", "not-found");
        return hal(render.program(r.ctx, p, true, view(r, 2)));
    }

    Resp accessResource(Req r) {
        ObjectNode res = "channels".equals(r.g(1))
            ? render.channel(r.ctx, found(store.channelByTerm.get(r.g(2)), "Channel"), 2)
            : render.vod(r.ctx, found(store.vodById.get(r.g(2)), "Title"), 2);
        for (JsonNode a : res.path("_embedded").path("xrtv:access"))
            if (a.path("_links").path("self").path("href").asText().endsWith("/access/" + r.g(3))) return hal(a);
        throw new Fail(404, "Access not found", "not-found");
    }

    /**
     * Creates a playback session and answers 303 with Location = the stream URL (GET and POST alike). HalReader
     * follows a 303 to a POST by GETting the same URL, so a repeat within 10 s returns the session just made.
     */
    Resp playbackSession(Req r) {
        Store.Account a = r.account();
        Render.Ctx c = r.ctx;
        long now = c.now();
        Store.PlaySession ps = new Store.PlaySession();
        String kind = r.g(1), key = r.g(2);
        switch (kind) {
            case "channels" -> {
                Store.Channel ch = found(store.channelByTerm.get(key), "Channel");
                requireChannel(a, ch, c);
                ps.media = c.api() + "media/channels/" + ch.term();
                ps.end = now + 30 * Store.MIN;
                ps.timeshift = ch.catchupDays() > 0;
            }
            case "vod" -> {
                Store.Vod v = found(store.vodById.get(key), "Title");
                Long right = store.vodRightEnd(a, v, now);
                if (right == null) throw new Fail(403, "\"" + v.title() + "\" has not been paid for", "unpaid");
                ps.media = c.api() + "media/vod/" + v.id();
                ps.end = Math.min(right, now + (v.minutes() + 30) * Store.MIN);
                ps.skipForward = true;
            }
            default -> {
                Matcher m = Pattern.compile("(?:rc|pr)-(\\d+).*").matcher(key);
                Store.Prog p = m.matches() ? store.prog(Long.parseLong(m.group(1))) : null;
                if (p == null || !store.recorded(a, p, now)) throw new Fail(404, "Recording not found", "not-found");
                requireChannel(a, p.channel(), c);
                ps.media = c.api() + "media/recordings/rc-" + p.id();
                ps.end = now + (p.end() - p.start()) + 30 * Store.MIN;
                ps.skipForward = true;
                ps.timeshift = p.end() > now;
            }
        }
        String device = c.device() == null ? "" : c.device().id;
        for (Store.PlaySession o : store.sessions.values())
            if (o.account == a && o.media.equals(ps.media) && o.device.equals(device) && !o.ended && now - o.start < 10_000)
                return sessionRedirect(c, o);
        if (store.activeStreams(a, now) >= a.maxStreams)
            throw new Fail(403, "Too many simultaneous streams (" + a.maxStreams + ")", "stream-limit");
        ps.id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        ps.account = a;
        ps.device = device;
        ps.start = now;
        ps.position = a.bookmarks.getOrDefault(ps.media, 0L);
        ps.stream = c.base() + "stream/" + ps.id + "/index.m3u8";
        store.sessions.put(ps.id, ps);
        return sessionRedirect(c, ps);
    }

    Resp sessionRedirect(Render.Ctx c, Store.PlaySession ps) {
        return new Resp(303, Hal.str(render.sessionBody(c, ps)).getBytes(StandardCharsets.UTF_8),
            "application/hal+json; charset=UTF-8", Map.of("Location", ps.stream));
    }

    void requireChannel(Store.Account a, Store.Channel ch, Render.Ctx c) {
        if (!store.entitled(a, ch)) throw new Fail(403, ch.name() + " is not included in your subscription", "unpaid");
        if (!store.playableOn(ch, c.device())) throw new Fail(403, ch.name() + " cannot be played on this device", "device");
    }

    Store.PlaySession session(String id) {
        return found(store.sessions.get(id), "Session");
    }

    static long period(JsonNode body, long def) {
        for (Iterator<JsonNode> it = body.elements(); it.hasNext(); ) {
            String v = it.next().asText("");
            try {
                if (v.startsWith("P")) return Duration.parse(v.contains("T") ? v : v + "T0S").toMillis();
            } catch (Exception ignored) {
            }
        }
        return def;
    }

    Resp sessionForm(Req r) {
        Store.PlaySession ps = session(r.g(1));
        String action = r.g(2);
        if ("GET".equals(r.method))
            return hal(render.sessionBody(r.ctx, ps).path("_embedded").path("xrtv:" + action + "-form").get(0));
        if (ps.account != r.account()) throw new Fail(403, "Not your session", "forbidden");
        long now = r.ctx.now();
        JsonNode b = r.json();
        switch (action) {
            case "extend" -> {
                if (ps.ended || ps.end < now) throw new Fail(403, "The playback session has expired", "expired");
                ps.end = Math.max(ps.end, now) + Math.min(period(b, 30 * Store.MIN), 4 * 60 * Store.MIN);
            }
            case "expire" -> {
                ps.ended = true;
                ps.position = period(b, ps.position);
                ps.account.bookmarks.put(ps.media, ps.position);
            }
            default -> {
                ps.position = period(b, ps.position);
                ps.account.bookmarks.put(ps.media, ps.position);
            }
        }
        return hal(render.sessionBody(r.ctx, ps));
    }

    Resp recordIntent(Req r) {
        Store.Prog p = prog(r.g(1));
        String action = r.g(2);
        Render.Ctx c = r.ctx;
        String href = c.api() + "media/" + ("favorite".equals(action) ? "recordings/rc-" : "programs/pr-") + p.id() + "/" + action;
        String name = switch (action) {
            case "record" -> "record-intent";
            case "subscribe" -> "schedule-subscription";
            default -> "record-subscription";
        };
        if ("GET".equals(r.method)) return hal(render.recordForm(c, href, name, p));
        Store.Account a = r.account();
        JsonNode b = r.json();
        String target = b.path("target").asText(b.path("location").asText(""));
        if (!target.isEmpty() && !target.equals("network") && !target.endsWith("/locations/network"))
            throw new Fail(400, "Unknown recording target: " + target, "bad-target");
        if (!store.entitled(a, p.channel())) throw new Fail(403, p.channel().name() + " is not included in your subscription", "unpaid");
        long now = c.now();
        Store.Sub sub;
        if ("favorite".equals(action)) {
            if (!store.recorded(a, p, now)) throw new Fail(404, "Recording not found", "not-found");
            sub = new Store.Sub("fr-" + p.id(), "favorite-record", p.id(), p.channel().number(), p.show().key(), now);
        } else {
            if (!p.channel().recordable()) throw new Fail(400, p.channel().name() + " cannot be recorded", "not-recordable");
            if ("record".equals(action)) {
                if (p.end() <= now) throw new Fail(400, "The programme has already ended", "ended");
                sub = new Store.Sub("fr-" + p.id(), "favorite-record", p.id(), p.channel().number(), p.show().key(), now);
            } else {
                sub = new Store.Sub("fs-" + p.channel().number() + "-" + p.show().key(), "favorite-schedule", 0,
                    p.channel().number(), p.show().key(), now);
            }
        }
        if (a.subs.putIfAbsent(sub.id(), sub) != null) throw new Fail(400, "\"" + p.show().title() + "\" is already recorded", "duplicate");
        return hal(201, render.subscription(c, sub));
    }

    Resp subscription(Req r) {
        Store.Account a = r.account();
        String sid = r.g(1);
        Store.Sub sub = a.subs.get(sid);
        if (sid.startsWith("ac-")) {
            Store.Channel ch = found(store.channelByNo.get(Query.num(sid.substring(3), -1)), "Subscription");
            if ("DELETE".equals(r.method)) throw new Fail(403, "Automatic recordings of " + ch.name() + " cannot be removed", "forbidden");
            sub = new Store.Sub(sid, "autorecord-channel", 0, ch.number(), "", 0);
        }
        found(sub, "Subscription");
        if ("DELETE".equals(r.method)) {
            a.subs.remove(sid);
            return noContent();
        }
        return hal(render.subscription(r.ctx, sub));
    }

    String mediaHref(Render.Ctx c, String kind, String key) {
        switch (kind) {
            case "channels" -> found(store.channelByTerm.get(key), "Channel");
            case "vod" -> found(store.vodById.get(key), "Title");
            default -> prog(key.replaceAll("\\D", ""));
        }
        return c.api() + "media/" + kind + "/" + key;
    }

    Resp castIntent(Req r) {
        Store.Account a = r.account();
        String media = mediaHref(r.ctx, r.g(1), r.g(2));
        if ("GET".equals(r.method)) return hal(render.castIntentForm(r.ctx, media));
        Store.Device d = targetDevice(r, a);
        ObjectNode intent = obj().put("type", "cast-intent").put("device", d.id).put("media", media).put("account", a.username)
            .put("time", r.ctx.now());
        // The cast intent is only appended to store.intents, which tests read through intents().
        // Nothing is sent to the target device, so a 202 here means only that the intent was
        // stored.
        store.intents.add(intent);
        return hal(202, intent.put("status", "accepted"));
    }

    Store.Device targetDevice(Req r, Store.Account a) {
        JsonNode b = r.json();
        List<Store.Device> mine = store.devicesOf(a);
        mine.removeIf(d -> r.ctx.device() != null && d.id.equals(r.ctx.device().id));
        for (String f : List.of("target", "device", "option", "href", "name", "label")) {
            String v = b.path(f).asText("");
            for (Store.Device d : mine)
                if (!v.isEmpty() && (v.equals(d.id) || v.equals(d.name) || v.endsWith("/devices/" + d.id))) return d;
        }
        if (mine.size() == 1) return mine.get(0);
        throw new Fail(400, "Choose the device to play on", "no-device");
    }

    Resp castCredentials(Req r) {
        Store.Account a = r.account();
        String media = mediaHref(r.ctx, r.g(1), r.g(2));
        if ("GET".equals(r.method))
            return hal(Render.form(media + "/cast-credentials-form", "cast-credentials", "POST", "application/json",
                obj().put("media", media), null, null));
        // This cast token is a random string that is never put into store.tokens. If it were sent
        // back in an Authorization header, token() would treat it as BAD and the request would get
        // 401.
        ObjectNode o = obj().put("access_token", "cast-" + UUID.randomUUID()).put("token_type", "Bearer").put("scope", "playback")
            .put("token_media_type", "playable").put("expires_in", "3600").put("media", media).put("username", a.username);
        link(o, "xrtv:media", media);
        return hal(o);
    }

    /** Checks the JWT assertion of a PIN form: HMAC key = the account's PIN, subject, audience and a live nonce. */
    String checkPin(Store.Account a, JsonNode b, String audience, long now) {
        ObjectNode payload = Hal.verifyJwt(b.path("assertion").asText(null), a.pin);
        if (payload == null) throw new Fail(403, "Wrong PIN code", "wrong-pin");
        String jti = payload.path("jti").asText("");
        Long until = store.nonces.get(jti);
        if (!a.username.equals(payload.path("sub").asText()) || !audience.equals(payload.path("aud").asText())
            || until == null || until < now) throw new Fail(403, "The form has expired, open it again", "stale-form");
        return jti;
    }

    Resp purchase(Req r) {
        Store.Account a = r.account();
        Store.Vod v = found(store.vodById.get(r.g(1)), "Title");
        if (v.price() == null) throw new Fail(404, "\"" + v.title() + "\" is not for sale", "not-for-sale");
        if ("GET".equals(r.method)) return hal(render.purchaseForm(r.ctx, v));
        JsonNode b = r.json();
        // Any voucher code that is not empty is rejected, so no voucher ever succeeds in this
        // stub.
        if (!b.path("voucher").asText("").isEmpty()) throw new Fail(400, "The voucher code is not valid", "invalid-voucher");
        checkPin(a, b, "purchase", r.ctx.now());
        // Even with a valid PIN assertion, a purchase always ends with this 400. No rental is ever
        // created over HTTP, so a paid title becomes playable only through grant().
        throw new Fail(400, "Payment required: no payment method is registered for this account", "unpaid");
    }

    Resp unlock(Req r) {
        Store.Account a = r.account();
        Store.Provider p = found(store.providerByTerm.get(r.g(1)), "Provider");
        if (!p.conditional()) throw new Fail(404, p.name() + " needs no PIN", "not-found");
        String self = r.ctx.api() + "media/providers/" + p.term() + "/unlock-form";
        if ("GET".equals(r.method)) return hal(render.pinForm(r.ctx, self, "conditional-auth", "unlock", obj().put("provider", p.term()), null, null));
        long now = r.ctx.now();
        store.nonces.remove(checkPin(a, r.json(), "unlock", now));
        a.unlocked.put(p.term(), now + 60 * Store.MIN);
        Store.Token t = new Store.Token("elevated-" + UUID.randomUUID(), a, r.ctx.device(), now + 60 * Store.MIN);
        store.tokens.put(t.value(), t);
        ObjectNode o = obj().put("access_token", t.value()).put("token_type", "elevated")
            .put("expires_in", "3600").put("provider", p.term());
        link(o, "xrtv:provider", r.ctx.api() + "media/providers/" + p.term());
        return hal(o);
    }

    // ---------------------------------------------------------------- devices

    Store.Device myDevice(Req r, String id) {
        Store.Account a = r.account();
        Store.Device d = store.devices.get(id);
        if (d == null) for (Store.Device x : store.devicesOf(a)) if (x.name.equals(id)) d = x;
        if (d == null || !a.username.equals(d.account)) throw new Fail(404, "Device not found", "not-found");
        return d;
    }

    Resp device(Req r) {
        Store.Device d = myDevice(r, r.g(1));
        switch (r.method) {
            case "DELETE" -> {
                store.devices.remove(d.id);
                return noContent();
            }
            case "PATCH", "PUT" -> {
                JsonNode b = r.json();
                List<JsonNode> ops = new ArrayList<>();
                if (b.isArray()) b.forEach(ops::add);
                else b.fields().forEachRemaining(e -> ops.add(obj().put("op", "replace").put("path", "/" + e.getKey()).set("value", e.getValue())));
                for (JsonNode op : ops) {
                    String o = op.path("op").asText(), p = op.path("path").asText(), v = op.path("value").asText();
                    if (!List.of("add", "replace").contains(o)) throw new Fail(400, "Unsupported patch operation: " + o, "bad-patch");
                    switch (p) {
                        case "/firmware" -> {
                            if (!v.matches("[\\w.\\-]{1,64}")) throw new Fail(400, "Invalid firmware version", "bad-patch");
                            d.firmware = v;
                        }
                        case "/name" -> d.name = v.length() > 40 ? v.substring(0, 40) : v;
                        case "/model" -> d.model = v;
                        default -> throw new Fail(400, "Cannot change " + p, "bad-patch");
                    }
                }
                return hal(render.device(r.ctx, d));
            }
            default -> {
                return hal(render.device(r.ctx, d));
            }
        }
    }

    Resp registerCastDevice(Req r) {
        Store.Account a = r.account();
        if ("GET".equals(r.method)) return hal(render.devices(r.ctx).path("_embedded").path("xrtv:register-castdevice-form").get(0));
        JsonNode b = r.json();
        String name = b.path("name").asText("Chromecast");
        Store.Device d = new Store.Device();
        d.id = "cc-" + Integer.toHexString((a.username + "/" + name).hashCode() & 0x7fffffff);
        d.account = a.username;
        d.name = name;
        d.model = b.path("model").asText("ChromeCast");
        d.type = "chromecast";
        d.profile = "cc";
        d.serial = d.mac = d.firmware = "";
        store.devices.put(d.id, d);
        return hal(201, render.device(r.ctx, d));
    }

    Resp notificationToken(Req r) {
        Store.Device d = myDevice(r, r.g(1));
        String token = r.json().path("token").asText("");
        if (token.isEmpty()) throw new Fail(400, "token is required", "bad-request");
        d.pushToken = token;
        return hal(render.device(r.ctx, d).put("token", token));
    }

    Resp pushIntent(Req r) {
        Store.Device d = myDevice(r, r.g(1));
        String self = r.ctx.api() + "devices/" + d.id + "/push-intent";
        if ("GET".equals(r.method))
            return hal(Render.form(self, "push-intent", "POST", "application/json", obj().put("content", "").put("action", "play-media"), null, null));
        ObjectNode intent = obj().put("type", "push-intent").put("device", d.id).put("account", d.account).put("time", r.ctx.now());
        intent.set("data", r.json());
        // Like cast intents, a push intent is only recorded, with the request body under data. No
        // notification is sent, even when the device has a pushToken.
        store.intents.add(intent);
        return hal(202, intent.put("status", "accepted"));
    }

    Resp voiceCommand(Req r) {
        Store.Device d = myDevice(r, r.g(1));
        if (!"stb".equals(d.type)) throw new Fail(400, d.name + " does not take voice commands", "not-stb");
        JsonNode b = r.json();
        if (!"voice-command".equals(b.path("type").asText())) throw new Fail(400, "type must be voice-command", "bad-request");
        ObjectNode intent = obj().put("type", "voice-command").put("device", d.id).put("account", d.account)
            .put("data", b.path("data").asText("")).put("time", r.ctx.now());
        // A voice command is stored as an intent and not carried out. The only checks are that the
        // device is of type stb and that the body's type is voice-command.
        store.intents.add(intent);
        return hal(202, intent.put("status", "accepted"));
    }

    Resp provisionings(Req r) {
        r.account();
        ObjectNode o = Hal.self(r.ctx.api() + "provisionings", null);
        // The list always holds these two provisioning names, whatever the account or its devices.
        for (String n : List.of("lannebex-3.3-web", "lannebex-3.1-web"))
            link(o, "xrtv:provisioning", r.ctx.api() + "provisionings/" + n, n, n, null);
        return hal(o);
    }

    Resp provisioning(Req r) {
        Store.Account a = r.account();
        String name = r.g(1), self = r.ctx.api() + "provisionings/" + name;
        if (!name.startsWith("lannebex-")) throw new Fail(404, "Provisioning not found", "not-found");
        if ("GET".equals(r.method)) {
            ObjectNode o = Hal.self(self, null).put("name", name);
            ObjectNode p = obj();
            p.putObject("identifier").put("pattern", "[\\w:.\\-]{4,64}").put("required", true);
            embed(o, "xrtv:provision-device-form", Render.form(self, "provision-device", "POST", "application/json",
                obj().put("identifier", "").put("provisioning", name), p, null));
            return hal(o);
        }
        String ident = r.json().path("identifier").asText("");
        if (!ident.matches("[\\w:.\\-]{4,64}")) throw new Fail(400, "identifier is missing or invalid", "bad-identifier");
        ObjectNode o = Hal.self(self, null).put("identifier", ident).put("provisioning", name).put("status", "provisioned")
            .put("account", a.username);
        // Provisioning only records an intent. No device is created in store.devices, so the
        // identifier does not appear in the devices listing.
        store.intents.add(obj().put("type", "provisioning").put("identifier", ident).put("provisioning", name).put("account", a.username));
        return hal(201, o);
    }

    // ---------------------------------------------------------------- translations, images, streams

    Resp translations(Req r) {
        String lang = r.params.getOrDefault("lang", "");
        JsonNode t = store.data.path("translations").get(lang);
        if (t == null) throw new Fail(404, "No translations for language '" + lang + "'", "not-found");
        return new Resp(200, Hal.str(t).getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8",
            Map.of("Cache-Control", "max-age=3600"));
    }

    Resp image(Req r) {
        String kind = r.g(1), name = r.g(2);
        int dw = switch (kind) {
            case "poster" -> 400;
            case "backdrop" -> 1280;
            default -> 200;
        }, dh = switch (kind) {
            case "poster" -> 600;
            case "backdrop" -> 720;
            default -> 200;
        };
        int w = Math.max(8, Math.min(2000, Query.num(r.params.getOrDefault("width", ""), dw)));
        int h = Math.max(8, Math.min(2000, Query.num(r.params.getOrDefault("height", ""), r.params.containsKey("width") ? w * dh / dw : dh)));
        return new Resp(200, png(name, w, h), "image/png", Map.of("Cache-Control", "max-age=86400"));
    }

    /**
     * Instead of real artwork, each image is a flat placeholder. Its hue comes from the low eight
     * bits of the name's hash, with the bottom third drawn darker, so the same name always gives
     * the same colours at any size.
     */
    static byte[] png(String name, int w, int h) {
        try {
            System.setProperty("java.awt.headless", "true");
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            Color c = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.55f, 0.85f);
            g.setColor(c);
            g.fillRect(0, 0, w, h);
            g.setColor(c.darker());
            g.fillRect(0, h * 2 / 3, w, h - h * 2 / 3);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception | Error e) {
            // If drawing or encoding the image fails, this fixed embedded PNG is returned, and the
            // requested width and height are ignored.
            return java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYGAAAAAEAAH2FzhVAAAAAElFTkSuQmCC");
        }
    }

    Resp stream(Req r) {
        String kind = r.g(1), key = r.g(2), file = r.g(3);
        boolean live = "live".equals(kind);
        if (live) {
            Store.Channel ch = found(store.channelByTerm.get(key), "Stream");
            if (!"radio".equals(ch.type())) throw new Fail(403, "Live TV needs a playback session", "session-required");
        } else if ("trailer".equals(kind)) {
            found(store.vodById.get(key), "Trailer");
        } else {
            Store.PlaySession ps = store.sessions.get(kind);
            if (ps == null) throw new Fail(404, "Unknown stream", "not-found");
            if (ps.ended || ps.end < r.ctx.now()) throw new Fail(410, "The playback session has expired", "expired");
            live = ps.media.contains("/channels/");
        }
        // Every playlist lists the same three 6-second segments. Live ones omit the end tag, so an
        // HLS player keeps reloading this same list instead of receiving new segments.
        if (file.startsWith("index")) {
            String m3u8 = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:6.0,\nseg0.ts\n#EXTINF:6.0,\nseg1.ts\n#EXTINF:6.0,\nseg2.ts\n"
                + (live ? "" : "#EXT-X-ENDLIST\n");
            return new Resp(200, m3u8.getBytes(StandardCharsets.US_ASCII), "application/vnd.apple.mpegurl", null);
        }
        // A segment carries no audio or video. It is always eight 188-byte packets that repeat the
        // same four header bytes over zero payload, so a player can fetch it but has nothing to
        // decode.
        byte[] ts = new byte[188 * 8];
        for (int i = 0; i < ts.length; i += 188) {
            ts[i] = 0x47;
            ts[i + 1] = 0x1f;
            ts[i + 2] = (byte) 0xff;
            ts[i + 3] = 0x10;
        }
        return new Resp(200, ts, "video/mp2t", null);
    }
}
