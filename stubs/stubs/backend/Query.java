/*
 * Stand-in for the operator backend's media query service: takes the app's MediaQueryFilter JSON
 * (POST) or a query-state URL (GET), filters channels, programmes, recordings, VOD, categories and
 * providers by its terms, orders, groups into buckets and pages with next links that carry the state.
 */
package stubs.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static stubs.backend.Hal.embed;
import static stubs.backend.Hal.link;

final class Query {
    record Term(String type, String term, String logic) {
    }

    record Item(String kind, Object o) {
    }

    record Bucket(String group, String key, String name, List<Item> items) {
    }

    static final Set<String> LISTS = Set.of("profile", "channel", "channel-type", "channel-list", "player", "usage",
        "category-level", "category", "provider", "access", "rating", "record-subscription");
    static final List<String> KINDS = List.of("channel", "program", "recording", "vod", "category", "provider");

    final ArrayNode raw;
    final List<Term> terms = new ArrayList<>();
    final String view;
    final int limit, page;

    Query(ArrayNode raw, String view, int limit, int page) {
        this.raw = raw;
        this.view = view == null || view.isEmpty() ? "partial" : view;
        this.limit = Math.max(1, Math.min(limit, 1000));
        this.page = Math.max(1, page);
        for (JsonNode t : raw)
            terms.add(new Term(t.path("type").asText(), t.path("term").asText(""), t.path("logic").asText("must")));
    }

    static Query fromBody(JsonNode body) {
        JsonNode t = body.path("query").path("terms");
        if (!t.isArray()) t = body.path("terms");
        return new Query(t.isArray() ? (ArrayNode) t.deepCopy() : Hal.arr(), body.path("view").asText(null),
            num(body.path("limit").asText(), 50), num(body.path("page").asText(), 1));
    }

    static Query fromState(Map<String, String> params) {
        JsonNode t = params.containsKey("q") ? Hal.parse(Hal.unb64(params.get("q"))) : null;
        return new Query(t != null && t.isArray() ? (ArrayNode) t : Hal.arr(), params.get("view"),
            num(params.get("limit"), 50), num(params.get("page"), 1));
    }

    static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    static String stateUrl(Render.Ctx c, ArrayNode terms, String view, int limit, int page) {
        return c.api() + "query?q=" + Hal.b64(Hal.str(terms)) + "&view=" + view + "&limit=" + limit + "&page=" + page;
    }

    static List<String> values(Term t) {
        return LISTS.contains(t.type()) ? Arrays.asList(t.term().trim().split("\\s+")) : List.of(t.term().trim());
    }

    static long time(String s, long now) {
        s = s.trim();
        if (s.isEmpty() || "now".equalsIgnoreCase(s)) return now;
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return Instant.parse(s).toEpochMilli();
        }
    }

    Term first(String type) {
        return terms.stream().filter(t -> t.type().equals(type) && !"must-not".equals(t.logic())).findFirst().orElse(null);
    }

    // ---------------------------------------------------------------- evaluation

    ObjectNode run(Store s, Render render, Render.Ctx c) {
        Set<String> profiles = new LinkedHashSet<>();
        for (Term t : terms) if ("profile".equals(t.type()) && !"must-not".equals(t.logic())) profiles.addAll(values(t));
        profiles.retainAll(KINDS);
        if (profiles.isEmpty()) profiles.add("vod");
        List<Item> items = new ArrayList<>();
        for (String k : KINDS) {
            if (!profiles.contains(k)) continue;
            switch (k) {
                case "channel" -> s.channels.forEach(x -> items.add(new Item(k, x)));
                case "category" -> s.categories.forEach(x -> items.add(new Item(k, x)));
                case "provider" -> s.providers.forEach(x -> items.add(new Item(k, x)));
                case "vod" -> s.vods.stream().filter(v -> visible(s, c, v)).forEach(x -> items.add(new Item(k, x)));
                case "program" -> items.addAll(programmes(s, c, profiles));
                default -> {
                    if (!profiles.contains("program")) items.addAll(programmes(s, c, profiles));
                }
            }
        }
        List<Item> hits = items.stream().filter(it -> accept(s, c, it)).sorted(order(s)).collect(Collectors.toList());
        List<Object> entries = group(hits);
        int total = entries.size(), pages = Math.max(1, (total + limit - 1) / limit);
        List<Object> pageEntries = entries.subList(Math.min(total, (page - 1) * limit), Math.min(total, page * limit));

        ObjectNode r = Hal.obj();
        link(r, "self", stateUrl(c, raw, view, limit, page));
        if (page < pages) link(r, "next", stateUrl(c, raw, view, limit, page + 1));
        if (page > 1) link(r, "previous", stateUrl(c, raw, view, limit, page - 1));
        link(r, "first", stateUrl(c, raw, view, limit, 1));
        link(r, "last", stateUrl(c, raw, view, limit, pages));
        link(r, "xrtv:query", c.api() + "query");
        link(r, "xrtv:query-form", c.api() + "query");
        r.putObject("query").set("terms", raw);
        r.set("options", Hal.arr().add(Render.orderOption()).add(Hal.obj().put("name", "title")));
        r.put("count", String.valueOf(total));
        r.putObject("page").put("number", page).put("size", limit).put("totalElements", total).put("totalPages", pages);
        Hal.embedded(r, "xrtv:media-item");
        int lvl = Render.level(view);
        for (Object e : pageEntries) {
            if (e instanceof Item it) {
                ObjectNode n = render(render, c, it, lvl);
                embed(r, "xrtv:media-item", n);
                if ("provider".equals(it.kind())) embed(r, "xrtv:provider-option", n);
            } else {
                ObjectNode b = bucket(render, c, (Bucket) e);
                embed(r, "xrtv:media-item", b);
                embed(r, "xrtv:media-bucket", b);
            }
        }
        return r;
    }

    static boolean visible(Store s, Render.Ctx c, Store.Vod v) {
        Store.Provider p = s.providerByTerm.get(v.provider());
        if (p == null || !p.conditional()) return true;
        Long until = c.account() == null ? null : c.account().unlocked.get(p.term());
        return until != null && until > c.now();
    }

    /** Programme slots in the EPG window; with an ongoing term, per channel the ongoing one (plus ongoing-limit). */
    List<Item> programmes(Store s, Render.Ctx c, Set<String> profiles) {
        long now = c.now(), from = s.today() - Store.WINDOW_DAYS, to = s.today() + Store.WINDOW_DAYS;
        Term ongoing = first("ongoing"), olimit = first("ongoing-limit"), iv = first("start-interval");
        long at = ongoing == null ? now : time(ongoing.term(), now);
        if (ongoing != null) {
            from = s.dayOf(at) - 2;
            to = s.dayOf(at) + 2;
        } else if (iv != null) {
            long[] b = interval(iv.term(), now);
            from = Math.max(from, s.dayOf(b[0]));
            to = Math.min(to, s.dayOf(Math.max(b[0], b[1] - 1)));
        }
        int lim = 1, off = 0;
        if (olimit != null) {
            String[] p = olimit.term().split("[,/ ]+");
            lim = Math.max(1, num(p[0], 1));
            off = p.length > 1 ? Math.max(0, num(p[1], 0)) : 0;
        }
        List<Item> l = new ArrayList<>();
        for (Store.Channel ch : s.channels) {
            List<Store.Prog> ps = s.progs(ch, from, to);
            if (ongoing != null) {
                int i = 0;
                while (i < ps.size() && ps.get(i).end() <= at) i++;
                if (i >= ps.size() || ps.get(i).start() > at) continue;
                ps = ps.subList(Math.min(ps.size(), i + off), Math.min(ps.size(), i + off + lim));
            }
            for (Store.Prog p : ps) {
                boolean rec = profiles.contains("recording") && s.recorded(c.account(), p, now);
                if (rec) l.add(new Item("recording", p));
                else if (profiles.contains("program")) l.add(new Item("program", p));
            }
        }
        return l;
    }

    static long[] interval(String term, long now) {
        String[] p = term.split("[/,]");
        long a = p.length > 0 && !p[0].isBlank() ? time(p[0], now) : Long.MIN_VALUE;
        long b = p.length > 1 && !p[1].isBlank() ? time(p[1], now) : Long.MAX_VALUE;
        return new long[]{a, b};
    }

    boolean accept(Store s, Render.Ctx c, Item it) {
        Map<String, Boolean> should = new HashMap<>();
        for (Term t : terms) {
            if (Set.of("profile", "order", "group", "ongoing", "ongoing-limit").contains(t.type())) continue;
            Boolean m = match(s, c, t, it);
            if (m == null) continue;
            switch (t.logic()) {
                case "must-not" -> {
                    if (m) return false;
                }
                case "should" -> should.merge(t.type(), m, Boolean::logicalOr);
                default -> {
                    if (!m) return false;
                }
            }
        }
        return !should.containsValue(false);
    }

    static Store.Channel channelOf(Item it) {
        return it.o() instanceof Store.Channel ch ? ch : it.o() instanceof Store.Prog p ? p.channel() : null;
    }

    /** True/false when the term applies to the item, null when it does not (the term is then ignored). */
    Boolean match(Store s, Render.Ctx c, Term t, Item it) {
        List<String> v = values(t);
        Store.Channel ch = channelOf(it);
        Store.Account a = c.account();
        Object o = it.o();
        switch (t.type()) {
            case "channel":
                return ch == null ? null : v.stream().anyMatch(x -> x.equals(ch.term()) || x.endsWith("/" + ch.term())
                    || x.equals(String.valueOf(ch.number())));
            case "channel-type":
                return ch == null ? null : v.contains(ch.type());
            case "channel-list":
                return ch == null ? null : v.stream().anyMatch(x -> "listed".equals(x) ? ch.listed()
                    : "personal".equals(x) && a != null && a.personal.contains(ch.term()));
            case "player":
                return ch == null ? null : v.stream().anyMatch(x -> ch.players().contains("__this__".equals(x) ? Store.deviceType(c.device()) : x));
            case "usage":
                return o instanceof Store.Category x ? x.usage().stream().anyMatch(v::contains) : null;
            case "category-level":
                return o instanceof Store.Category x ? v.contains(String.valueOf(x.level())) : null;
            case "category": {
                List<String> cats = o instanceof Store.Vod x ? x.categories() : o instanceof Store.Category x ? List.of(x.term())
                    : ch != null ? ch.categories() : null;
                if (o instanceof Store.Prog p) (cats = new ArrayList<>(cats)).add(p.show().category());
                return cats == null ? null : cats.stream().anyMatch(v::contains);
            }
            case "provider":
                return o instanceof Store.Vod x ? v.contains(x.provider()) : o instanceof Store.Provider x ? v.contains(x.term()) : null;
            case "access": {
                Set<String> kinds = new LinkedHashSet<>();
                if (o instanceof Store.Vod x) {
                    if (x.free()) kinds.add("open");
                    else if (s.vodRightEnd(a, x, c.now()) != null) kinds.add("vod");
                } else if (ch != null) {
                    if (ch.free()) kinds.add("open");
                    else if (s.entitled(a, ch)) kinds.add("service");
                } else return null;
                return v.stream().anyMatch(kinds::contains);
            }
            case "rating":
                return o instanceof Store.Vod x ? v.contains(x.rating()) : o instanceof Store.Provider x ? v.contains(x.rating()) : null;
            case "record-subscription": {
                if (!(o instanceof Store.Prog p)) return null;
                List<Store.Sub> subs = s.subsFor(a, p);
                return v.stream().anyMatch(x -> switch (x) {
                    case "favorite" -> !subs.isEmpty();
                    case "record" -> subs.stream().anyMatch(y -> y.progId() == p.id());
                    case "schedule" -> subs.stream().anyMatch(y -> "favorite-schedule".equals(y.kind()));
                    case "auto" -> s.auto(p, c.now());
                    default -> false;
                });
            }
            case "start-interval": {
                long time = o instanceof Store.Prog p ? p.start() : o instanceof Store.Vod x ? x.added() : Long.MIN_VALUE;
                if (time == Long.MIN_VALUE) return null;
                long[] b = interval(t.term(), c.now());
                return time >= b[0] && time < b[1];
            }
            case "search": {
                String text = text(o).toLowerCase(Locale.ROOT);
                return Arrays.stream(t.term().toLowerCase(Locale.ROOT).split("\\s+")).allMatch(text::contains);
            }
            case "title":
                return title(o).toLowerCase(Locale.ROOT).contains(t.term().trim().toLowerCase(Locale.ROOT));
            case "bucket": {
                int i = t.term().indexOf(':');
                return i > 0 && t.term().substring(i + 1).equals(groupKey(t.term().substring(0, i), it));
            }
            default:
                return null;
        }
    }

    static String title(Object o) {
        return o instanceof Store.Channel x ? x.name() : o instanceof Store.Prog p ? p.show().title() : o instanceof Store.Vod x ? x.title()
            : o instanceof Store.Category x ? x.name() : o instanceof Store.Provider x ? x.name() : "";
    }

    static String text(Object o) {
        if (o instanceof Store.Prog p) return String.join(" ", p.show().title(), p.show().description(), p.show().actors(), p.show().director());
        if (o instanceof Store.Vod x) return String.join(" ", x.title(), x.description(), x.actors(), x.director(), String.valueOf(x.seriesTitle()));
        return title(o);
    }

    // ---------------------------------------------------------------- order, group, render

    Comparator<Item> order(Store s) {
        Comparator<Item> natural = Comparator.comparingInt((Item it) -> KINDS.indexOf("recording".equals(it.kind()) ? "program" : it.kind()))
            .thenComparingLong(it -> it.o() instanceof Store.Channel ch ? ch.number() : it.o() instanceof Store.Prog p ? p.start()
                : it.o() instanceof Store.Category x ? x.level() : 0)
            .thenComparing(it -> title(it.o()))
            .thenComparingLong(it -> it.o() instanceof Store.Prog p ? p.channel().number() : 0);
        Term o = first("order");
        if (o == null) return natural;
        Comparator<Item> by = switch (o.term().trim()) {
            case "latest" -> Comparator.comparingLong((Item it) -> -when(it));
            case "oldest" -> Comparator.comparingLong(Query::when);
            case "popularity" -> Comparator.comparingInt((Item it) -> -(it.o() instanceof Store.Prog p ? s.popularity(p)
                : it.o() instanceof Store.Vod x ? x.popularity() : 0));
            case "most-recorded" -> Comparator.comparingInt((Item it) -> -(it.o() instanceof Store.Prog p ? s.recordCount(p) * 100
                + p.show().popularity() : 0));
            case "title" -> Comparator.comparing((Item it) -> title(it.o()).toLowerCase(Locale.ROOT));
            default -> (x, y) -> 0;
        };
        return by.thenComparing(natural);
    }

    static long when(Item it) {
        return it.o() instanceof Store.Prog p ? p.start() : it.o() instanceof Store.Vod x ? x.added() : 0;
    }

    static String groupKey(String group, Item it) {
        if ("series".equals(group)) return it.o() instanceof Store.Vod x ? x.series() : null;
        if ("title".equals(group)) return it.o() instanceof Store.Prog || it.o() instanceof Store.Vod ? title(it.o()) : null;
        return null;
    }

    /** Groups of two or more items become buckets in the place of their first item; the rest stay items. */
    List<Object> group(List<Item> hits) {
        Term g = first("group");
        if (g == null) return new ArrayList<>(hits);
        String group = g.term().trim();
        Map<String, List<Item>> groups = new LinkedHashMap<>();
        for (Item it : hits) {
            String k = groupKey(group, it);
            if (k != null) groups.computeIfAbsent(it.kind() + "\u0000" + k, x -> new ArrayList<>()).add(it);
        }
        List<Object> out = new ArrayList<>();
        Set<String> done = new LinkedHashSet<>();
        for (Item it : hits) {
            String k = groupKey(group, it);
            List<Item> members = k == null ? null : groups.get(it.kind() + "\u0000" + k);
            if (members == null || members.size() < 2) out.add(it);
            else if (done.add(it.kind() + "\u0000" + k)) {
                String name = "series".equals(group) && it.o() instanceof Store.Vod x && x.seriesTitle() != null ? x.seriesTitle() : k;
                out.add(new Bucket(group, k, name, members));
            }
        }
        return out;
    }

    ObjectNode bucket(Render render, Render.Ctx c, Bucket b) {
        ArrayNode t = Hal.arr();
        for (JsonNode x : raw) if (!Set.of("group", "bucket").contains(x.path("type").asText())) t.add(x);
        t.addObject().put("type", "bucket").put("term", b.group() + ":" + b.key()).put("logic", "must");
        String items = stateUrl(c, t, view, 50, 1);
        ObjectNode r = Hal.obj();
        link(r, "self", items + "#bucket", null, b.name(), Render.P_BUCKET);
        link(r, "xrtv:media", items);
        if ("series".equals(b.group())) link(r, "xrtv:season", items, b.key(), b.name(), null);
        r.put("name", b.name()).put("count", String.valueOf(b.items().size())).put("group", b.group());
        for (Item it : b.items().subList(0, Math.min(3, b.items().size())))
            embed(r, "xrtv:top-hit", render(render, c, it, 1));
        return r;
    }

    static ObjectNode render(Render render, Render.Ctx c, Item it, int lvl) {
        return switch (it.kind()) {
            case "channel" -> render.channel(c, (Store.Channel) it.o(), lvl);
            case "program" -> render.program(c, (Store.Prog) it.o(), false, lvl);
            case "recording" -> render.program(c, (Store.Prog) it.o(), true, lvl);
            case "vod" -> render.vod(c, (Store.Vod) it.o(), lvl);
            case "category" -> render.category(c, (Store.Category) it.o(), lvl);
            default -> render.provider(c, (Store.Provider) it.o(), lvl);
        };
    }
}
