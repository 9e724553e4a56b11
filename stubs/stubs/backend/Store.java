/*
 * Stand-in for the operator backend's data and state: the catalogue read from backend-data.json, an
 * EPG generated around the current day, and in-memory accounts, tokens, devices, recordings,
 * subscriptions, entitlements, playback sessions and received intents.
 */
package stubs.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Store {
    static final long MIN = 60_000L, DAY = 86_400_000L;
    static final int WINDOW_DAYS = 15;

    record Channel(int number, String term, String name, String type, boolean free, String product,
                   boolean listed, boolean mobileRights, boolean wifiOnly, boolean recordable, int catchupDays,
                   int retvDays, List<String> categories, List<String> players, List<String[]> schedule) {
    }

    record Show(String key, String title, String description, String actors, String director, String category,
                int popularity) {
    }

    record Prog(long id, Channel channel, Show show, long start, long end) {
    }

    record Vod(String id, String title, String year, String description, String actors, String director,
               List<String> categories, String provider, String series, String seriesTitle, int episode,
               boolean free, String price, String period, String rating, String ageRating, String audio,
               String subtitles, int minutes, int popularity, long added, double stars) {
    }

    record Category(String term, String name, int level, List<String> usage) {
    }

    record Provider(String term, String name, String rating, boolean conditional) {
    }

    record Product(String id, String name, String price, String currency, String period) {
    }

    record Sub(String id, String kind, long progId, int channel, String show, long created) {
    }

    record Token(String value, Account account, Device device, long expires) {
    }

    static final class Account {
        String username, password, pin, profileLanguage, name;
        List<String> languages = new ArrayList<>(), authorities = new ArrayList<>();
        int maxStreams = 2;
        Set<String> personal = new LinkedHashSet<>();
        final Map<String, Long> grants = new ConcurrentHashMap<>();
        final Map<String, Sub> subs = Collections.synchronizedMap(new LinkedHashMap<>());
        final Map<String, Long> bookmarks = new ConcurrentHashMap<>();
        final Map<String, Long> unlocked = new ConcurrentHashMap<>();
    }

    static final class Device {
        String id, account, name, type, profile, model, serial, mac, firmware, pushToken;
    }

    static final class PlaySession {
        String id, media, stream, device;
        Account account;
        long start, end, position;
        boolean skipForward, timeshift, ended;
    }

    final JsonNode data;
    final ZoneId zone = ZoneId.systemDefault();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final List<Channel> channels = new ArrayList<>();
    final Map<String, Channel> channelByTerm = new HashMap<>();
    final Map<Integer, Channel> channelByNo = new HashMap<>();
    final Map<String, Show> shows = new LinkedHashMap<>();
    final List<Vod> vods = new ArrayList<>();
    final Map<String, Vod> vodById = new HashMap<>();
    final List<Category> categories = new ArrayList<>();
    final Map<String, Category> categoryByTerm = new HashMap<>();
    final List<Provider> providers = new ArrayList<>();
    final Map<String, Provider> providerByTerm = new HashMap<>();
    final Map<String, Product> products = new LinkedHashMap<>();

    final Map<String, Token> tokens = new ConcurrentHashMap<>();
    final Map<String, Device> devices = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<String, PlaySession> sessions = new ConcurrentHashMap<>();
    final List<ObjectNode> intents = Collections.synchronizedList(new ArrayList<>());
    final Map<String, Long> nonces = new ConcurrentHashMap<>();
    private final Map<Long, List<Prog>> days = new ConcurrentHashMap<>();

    Store(JsonNode data) {
        this.data = data;
        for (JsonNode a : data.path("accounts")) {
            Account x = new Account();
            x.username = a.path("username").asText();
            x.password = a.path("password").asText();
            x.pin = a.path("pin").asText();
            x.profileLanguage = a.path("profileLanguage").asText("en");
            x.name = a.path("name").asText(x.username);
            x.maxStreams = a.path("maxStreams").asInt(2);
            a.path("languages").forEach(n -> x.languages.add(n.asText()));
            a.path("authorities").forEach(n -> x.authorities.add(n.asText()));
            a.path("personalChannels").forEach(n -> x.personal.add(n.asText()));
            a.path("entitlements").forEach(n -> x.grants.put(n.asText(), System.currentTimeMillis()));
            accounts.put(x.username, x);
        }
        for (JsonNode d : data.path("devices")) {
            Device x = new Device();
            x.id = d.path("id").asText();
            x.account = d.path("account").asText();
            x.name = d.path("name").asText();
            x.type = d.path("type").asText("stb");
            x.profile = d.path("profile").asText("tv");
            x.model = d.path("model").asText(x.name);
            x.serial = d.path("serial").asText();
            x.mac = d.path("mac").asText("");
            x.firmware = d.path("firmware").asText("");
            devices.put(x.id, x);
        }
        data.path("shows").fields().forEachRemaining(e -> {
            JsonNode s = e.getValue();
            shows.put(e.getKey(), new Show(e.getKey(), s.path("title").asText(), s.path("description").asText(),
                s.path("actors").asText(""), s.path("director").asText(""), s.path("category").asText(""),
                s.path("popularity").asInt(10)));
        });
        for (JsonNode c : data.path("channels")) {
            List<String[]> sched = new ArrayList<>();
            c.path("schedule").forEach(n -> sched.add(n.asText().split(":")));
            int no = c.path("number").asInt();
            Channel ch = new Channel(no, "ch-" + no, c.path("name").asText(), c.path("type").asText("tv"),
                c.path("free").asBoolean(false), c.path("product").asText(null), c.path("listed").asBoolean(true),
                c.path("mobileRights").asBoolean(true), c.path("wifiOnly").asBoolean(false),
                c.path("recordable").asBoolean(false), c.path("catchupDays").asInt(0), c.path("retvDays").asInt(0),
                texts(c.path("categories")), texts(c.path("players")), sched);
            channels.add(ch);
            channelByTerm.put(ch.term(), ch);
            channelByNo.put(no, ch);
        }
        long now = System.currentTimeMillis();
        for (JsonNode v : data.path("vod")) {
            Vod x = new Vod(v.path("id").asText(), v.path("title").asText(), v.path("year").asText(""),
                v.path("description").asText(""), v.path("actors").asText(""), v.path("director").asText(""),
                texts(v.path("categories")), v.path("provider").asText(""), v.path("series").asText(null),
                v.path("seriesTitle").asText(null), v.path("episode").asInt(0), v.path("free").asBoolean(false),
                v.path("price").asText(null), v.path("period").asText("P2D"), v.path("rating").asText("general"),
                v.path("ageRating").asText("S"), v.path("audio").asText(""), v.path("subtitles").asText(""),
                v.path("minutes").asInt(90), v.path("popularity").asInt(10), now + v.path("addedDays").asLong(0) * DAY,
                v.path("stars").asDouble(3));
            vods.add(x);
            vodById.put(x.id(), x);
            if (x.price() != null)
                products.put("rent-" + x.id(), new Product("rent-" + x.id(), "Rental: " + x.title(), x.price(), "EUR", x.period()));
        }
        for (JsonNode c : data.path("categories")) {
            Category x = new Category(c.path("term").asText(), c.path("name").asText(), c.path("level").asInt(2), texts(c.path("usage")));
            categories.add(x);
            categoryByTerm.put(x.term(), x);
        }
        for (JsonNode p : data.path("providers")) {
            Provider x = new Provider(p.path("term").asText(), p.path("name").asText(), p.path("rating").asText("general"),
                p.path("conditional").asBoolean(false));
            providers.add(x);
            providerByTerm.put(x.term(), x);
        }
        for (JsonNode p : data.path("products")) {
            products.put(p.path("id").asText(), new Product(p.path("id").asText(), p.path("name").asText(),
                p.path("price").asText(), p.path("currency").asText("EUR"), p.path("period").asText("P1M")));
        }
    }

    static List<String> texts(JsonNode n) {
        List<String> l = new ArrayList<>();
        n.forEach(x -> l.add(x.asText()));
        return l;
    }

    // ---------------------------------------------------------------- EPG

    long today() {
        return LocalDate.now(zone).toEpochDay();
    }

    long dayStart(long epochDay) {
        return LocalDate.ofEpochDay(epochDay).atStartOfDay(zone).toInstant().toEpochMilli();
    }

    long dayOf(long millis) {
        return Instant.ofEpochMilli(millis).atZone(zone).toLocalDate().toEpochDay();
    }

    /** One day of a channel: the channel's show cycle, rotated by the day number, from 00:00 to 24:00. */
    List<Prog> day(Channel c, long epochDay) {
        return days.computeIfAbsent(epochDay * 1000 + c.number(), k -> {
            List<Prog> l = new ArrayList<>();
            long t = dayStart(epochDay), end = dayStart(epochDay + 1);
            int n = c.schedule().size(), first = (int) Math.floorMod(epochDay, (long) n);
            for (int slot = 0; t < end && slot < 100 && n > 0; slot++) {
                String[] s = c.schedule().get((first + slot) % n);
                long e = Math.min(end, t + Math.max(5, Integer.parseInt(s[1])) * MIN);
                l.add(new Prog(epochDay * 100000 + c.number() * 100L + slot, c, shows.get(s[0]), t, e));
                t = e;
            }
            return l;
        });
    }

    boolean inWindow(long epochDay) {
        return Math.abs(epochDay - today()) <= WINDOW_DAYS;
    }

    List<Prog> progs(Channel c, long fromDay, long toDay) {
        List<Prog> l = new ArrayList<>();
        for (long d = Math.max(fromDay, today() - WINDOW_DAYS); d <= Math.min(toDay, today() + WINDOW_DAYS); d++)
            l.addAll(day(c, d));
        return l;
    }

    Prog prog(long id) {
        long d = id / 100000;
        Channel c = channelByNo.get((int) (id / 100 % 1000));
        int slot = (int) (id % 100);
        if (c == null || !inWindow(d)) return null;
        List<Prog> l = day(c, d);
        return slot < l.size() ? l.get(slot) : null;
    }

    // ---------------------------------------------------------------- rights and recordings

    static String deviceType(Device d) {
        return d == null ? "android" : d.type;
    }

    synchronized void grant(String username, String item) {
        Account a = accounts.get(username);
        if (a == null) throw new IllegalArgumentException("No such account: " + username);
        a.grants.put(item, System.currentTimeMillis());
    }

    Long grantedAt(Account a, String item) {
        return a == null || item == null ? null : a.grants.get(item);
    }

    boolean entitled(Account a, Channel c) {
        return c.free() || grantedAt(a, c.term()) != null || grantedAt(a, c.product()) != null;
    }

    /** Null when the title cannot be played; otherwise the end of the right (Long.MAX_VALUE when unlimited). */
    Long vodRightEnd(Account a, Vod v, long now) {
        if (v.free() || grantedAt(a, v.id() + "-owned") != null) return Long.MAX_VALUE;
        Long at = grantedAt(a, v.id());
        if (at == null) at = grantedAt(a, "rent-" + v.id());
        if (at == null) return null;
        long end = plus(at, v.period());
        return end > now ? end : null;
    }

    static long plus(long t, String iso) {
        if (iso.contains("T")) return t + Duration.parse(iso).toMillis();
        return Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).plus(Period.parse(iso)).toInstant().toEpochMilli();
    }

    boolean playableOn(Channel c, Device d) {
        String type = deviceType(d);
        return c.players().contains(type) && ("stb".equals(type) || c.mobileRights());
    }

    boolean auto(Prog p, long now) {
        Channel c = p.channel();
        int keep = Math.max(c.catchupDays(), c.retvDays());
        return p.start() < now && keep > 0 && p.start() >= now - keep * DAY;
    }

    List<Sub> subsFor(Account a, Prog p) {
        List<Sub> l = new ArrayList<>();
        if (a == null) return l;
        synchronized (a.subs) {
            for (Sub s : a.subs.values())
                if (s.progId() == p.id() || ("favorite-schedule".equals(s.kind()) && s.channel() == p.channel().number()
                    && s.show().equals(p.show().key()) && p.end() > s.created())) l.add(s);
        }
        return l;
    }

    boolean recorded(Account a, Prog p, long now) {
        return p.start() < now && (auto(p, now) || !subsFor(a, p).isEmpty());
    }

    int recordCount(Prog p) {
        int n = 0;
        for (Account a : accounts.values()) n += subsFor(a, p).isEmpty() ? 0 : 1;
        return n;
    }

    int popularity(Prog p) {
        return p.show().popularity() + 5 * recordCount(p);
    }

    // ---------------------------------------------------------------- tokens, devices, sessions

    Token signIn(Account a, JsonNode body) {
        String serial = body.path("device_serial").asText(""), mac = body.path("mac").asText("");
        String key = !serial.isEmpty() ? serial : !mac.isEmpty() ? mac : UUID.randomUUID().toString();
        String id = "dv-" + Integer.toHexString((a.username + "/" + key).hashCode() & 0x7fffffff);
        Device d = devices.computeIfAbsent(id, k -> new Device());
        d.id = id;
        d.account = a.username;
        d.type = body.path("device_type").asText("android");
        d.profile = "stb".equals(d.type) ? "tv" : "sc";
        d.model = body.path("device_model").asText("Android device");
        String[] model = d.model.split(";");
        d.name = model[model.length > 1 ? 1 : 0].trim() + " (" + id.substring(3, 7) + ")";
        d.serial = serial;
        d.mac = mac;
        if (d.firmware == null) d.firmware = "";
        Token t = new Token(UUID.randomUUID().toString().replace("-", ""), a, d, System.currentTimeMillis() + DAY);
        tokens.put(t.value(), t);
        return t;
    }

    List<Device> devicesOf(Account a) {
        List<Device> l = new ArrayList<>();
        synchronized (devices) {
            for (Device d : devices.values()) if (a != null && a.username.equals(d.account)) l.add(d);
        }
        return l;
    }

    int activeStreams(Account a, long now) {
        int n = 0;
        for (PlaySession s : sessions.values()) if (s.account == a && !s.ended && s.end > now) n++;
        return n;
    }

    String nonce(long now) {
        String n = UUID.randomUUID().toString();
        nonces.put(n, now + 30 * MIN);
        return n;
    }
}
