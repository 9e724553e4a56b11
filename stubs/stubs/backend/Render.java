/*
 * Stand-in for the operator backend: renders its HAL+JSON resources (root, me, media, channels,
 * programmes, recordings, VOD, categories, providers, products, subscriptions, devices, menu, forms,
 * playback sessions) with the profile URIs the app's ClassTypeSelector dispatches on.
 */
package stubs.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.stream.Collectors;

import static stubs.backend.Hal.arr;
import static stubs.backend.Hal.embed;
import static stubs.backend.Hal.link;
import static stubs.backend.Hal.obj;
import static stubs.backend.Hal.value;

final class Render {
    static final String P = "http://api.hbx.fi/a/xrtv/profiles/";
    static final String P_CHANNEL = P + "media/channel/", P_PROGRAM = P + "media/program/",
        P_RECORDING = P + "media/recording/", P_VOD = P + "media/vod/", P_CATEGORY = P + "media/category/",
        P_PROVIDER = P + "media/provider/", P_BUCKET = P + "bucket/group/", P_RATING = P + "rating/star/",
        P_PRODUCT = P + "product/ondemand/", P_SUB = P + "subscription/schedule/", P_AUTO = P + "auto_recorded/schedule/",
        P_MENU = P + "menu/node/", P_WIDGET = P + "component/widget/", P_ACTIVITY = P + "component/activity/",
        P_FORM = P + "form/", P_DEVICE_TV = P + "device/tv/", P_DEVICE_SC = P + "device/sc/", P_CC = "hiboxapp/xrtv/device/cc";
    static final String PA = "http://api.provider.example/a/xrtv/profiles/access/";
    static final String PI = "http://api.service.example/a/xrtv/profiles/image/";

    record Ctx(String base, Store.Account account, Store.Device device, String lang, long now) {
        String api() {
            return base + "hbx/api/";
        }
    }

    final Store s;

    Render(Store s) {
        this.s = s;
    }

    static int level(String view) {
        return switch (view == null ? "" : view) {
            case "link" -> 0;
            case "full" -> 2;
            case "extended" -> 3;
            default -> 1;
        };
    }

    static String viewName(int level) {
        return new String[]{"link", "partial", "full", "extended"}[level];
    }

    // ---------------------------------------------------------------- service documents

    ObjectNode root(Ctx c) {
        String api = c.api();
        ObjectNode r = Hal.self(api.substring(0, api.length() - 1), null);
        link(r, "hbx:authentication-client", c.base() + "hbx/auth/client");
        link(r, "xrtv:me", api + "me");
        link(r, "xrtv:media", api + "media");
        link(r, "xrtv:query", api + "query");
        link(r, "xrtv:query-form", api + "query");
        link(r, "xrtv:menu", api + "menu");
        link(r, "xrtv:devices", api + "devices");
        link(r, "xrtv:subscriptions", api + "subscriptions");
        link(r, "xrtv:provisionings", api + "provisionings");
        link(r, "xrtv:translations", c.base() + "hbx/translations.json");
        if (c.device() != null) link(r, "xrtv:device", api + "devices/" + c.device().id, c.device().id, c.device().name, null);
        r.put("name", s.data.path("service").path("name").asText("HBX"));
        r.put("version", "1");
        ObjectNode t = obj().put("username", "").put("password", "").put("device_type", "android").put("mac", "")
            .put("device_serial", "").put("device_model", "").put("action", "update");
        ObjectNode p = obj();
        p.putObject("username").put("required", true);
        p.putObject("password").put("required", true).put("minlength", 2);
        embed(r, "hbx:authenticate-client-form", form(c.base() + "hbx/auth/client", "authenticate-client", "POST", "application/json", t, p, null));
        return r;
    }

    ObjectNode me(Ctx c) {
        Store.Account a = c.account();
        ObjectNode r = Hal.self(c.api() + "me", null);
        link(r, "xrtv:devices", c.api() + "devices");
        link(r, "xrtv:subscriptions", c.api() + "subscriptions");
        if (c.device() != null) link(r, "xrtv:device", c.api() + "devices/" + c.device().id);
        r.put("username", a.username).put("name", a.name).put("profileLanguage", a.profileLanguage)
            .put("customerId", "cu-" + Integer.toHexString(a.username.hashCode() & 0xffff));
        ArrayNode langs = r.putArray("languages");
        a.languages.forEach(langs::add);
        return r;
    }

    ArrayNode mediaOptions(Ctx c, boolean inline) {
        ArrayNode o = arr();
        ObjectNode prof = o.addObject().put("name", "profile").put("multiple", true);
        ArrayNode po = prof.putArray("options");
        for (String p : List.of("channel", "program", "recording", "vod", "category", "provider"))
            po.addObject().put("label", p).put("value", p);
        o.add(orderOption());
        if (inline) {
            ArrayNode co = o.addObject().put("name", "category").putArray("options");
            s.categories.stream().filter(x -> x.usage().contains("vod")).forEach(x -> co.addObject()
                .put("name", x.name()).put("title", x.name()).put("datalistTerm", x.term()).put("level", x.level())
                .put("href", c.api() + "media/categories/" + x.term()));
            ArrayNode pr = o.addObject().put("name", "provider").putArray("options");
            s.providers.forEach(x -> pr.addObject().put("name", x.name()).put("datalistTerm", x.term()));
        } else {
            o.addObject().put("name", "category").put("list", "xrtv:category-list");
            o.addObject().put("name", "provider").put("list", "xrtv:provider-list");
        }
        o.addObject().put("name", "title");
        return o;
    }

    static ObjectNode orderOption() {
        ObjectNode o = obj().put("name", "order");
        ArrayNode l = o.putArray("options");
        for (String v : List.of("popularity", "latest", "oldest", "title", "most-recorded"))
            l.addObject().put("label", v).put("value", v);
        return o;
    }

    static ArrayNode terms(String... typeTermLogic) {
        ArrayNode t = arr();
        for (int i = 0; i < typeTermLogic.length; i += 3) {
            ObjectNode o = t.addObject().put("type", typeTermLogic[i]).put("term", typeTermLogic[i + 1]);
            if (typeTermLogic[i + 2] != null) o.put("logic", typeTermLogic[i + 2]);
        }
        return t;
    }

    ObjectNode media(Ctx c) {
        String api = c.api();
        ObjectNode r = Hal.self(api + "media", null);
        link(r, "xrtv:query", api + "query");
        link(r, "xrtv:query-form", api + "query");
        for (String k : List.of("vd", "ct", "ch", "pr", "rc"))
            link(r, "xrtv:choices", api + "media/choices/" + k, "profile:" + k, null, null);
        link(r, "xrtv:category-list", Query.stateUrl(c, terms("profile", "category", null, "usage", "vod", "should"), "full", 50, 1));
        link(r, "xrtv:provider-list", Query.stateUrl(c, terms("profile", "provider", null), "full", 50, 1));
        r.set("options", mediaOptions(c, false));
        r.putObject("query").putArray("terms");
        return r;
    }

    ObjectNode choice(Ctx c, String kind) {
        ArrayNode t = switch (kind) {
            case "vd" -> terms("profile", "vod", null);
            case "ct" -> terms("profile", "category", null, "usage", "vod", "should");
            case "ch" -> terms("profile", "channel", null, "channel-type", "tv", "must");
            case "pr" -> terms("profile", "program", null);
            case "rc" -> terms("profile", "recording", null);
            default -> null;
        };
        if (t == null) return null;
        ObjectNode r = Hal.self(c.api() + "media/choices/" + kind, null);
        link(r, "xrtv:query", c.api() + "query");
        link(r, "xrtv:query-form", c.api() + "query");
        r.put("name", "profile:" + kind);
        r.putObject("query").set("terms", t);
        r.set("options", "vd".equals(kind) ? mediaOptions(c, true) : arr().add(orderOption()).add(obj().put("name", "title")));
        if ("vd".equals(kind)) s.providers.forEach(p -> embed(r, "xrtv:provider-option", provider(c, p, 2)));
        return r;
    }

    // ---------------------------------------------------------------- media

    static ObjectNode meta(ObjectNode r) {
        ObjectNode m = obj();
        embed(r, "xrtv:meta", m);
        return m.putObject("data");
    }

    ObjectNode access(String href, String type, String profile, String name, Long start, Long end, String authForm) {
        ObjectNode a = obj();
        link(a, "self", href, type, null, profile);
        if (authForm != null) link(a, "xrtv:conditional-auth-form", authForm);
        a.put("name", name);
        if (start != null) a.put("start", String.valueOf(start));
        if (end != null && end != Long.MAX_VALUE) a.put("end", String.valueOf(end));
        return a;
    }

    ObjectNode channel(Ctx c, Store.Channel ch, int view) {
        String self = c.api() + "media/channels/" + ch.term();
        ObjectNode r = obj();
        link(r, "self", self, ch.term(), ch.name(), P_CHANNEL);
        r.put("name", ch.name()).put("title", ch.name()).put("datalistTerm", ch.term());
        if (view == 0) return r;
        link(r, "xrtv:view", self, viewName(view), null, null);
        String logo = c.base() + "img/logo/" + ch.term() + ".png";
        link(r, "xrtv:logo", logo);
        link(r, "xrtv:logo-large", logo + "?width=400&height=400");
        ch.categories().forEach(t -> link(r, "xrtv:media-category", c.api() + "media/categories/" + t, t, null, null));
        boolean entitled = s.entitled(c.account(), ch), onDevice = s.playableOn(ch, c.device());
        if (entitled && onDevice) {
            if ("radio".equals(ch.type())) link(r, "xrtv:playbackuri", c.base() + "stream/live/" + ch.term() + "/index.m3u8");
            else link(r, "xrtv:playback-session", self + "/playback-session");
        }
        if (entitled && !onDevice) link(r, "xrtv:access", self + "/access/open-md-ch", "open-md-ch", null, null);
        if (ch.catchupDays() > 0) link(r, "xrtv:access", self + "/access/catchup", "catchup", null, null);
        if (ch.retvDays() > 0) link(r, "xrtv:access", self + "/access/autorec", "autorec", null, null);
        ObjectNode d = meta(r).put("epg_channel_id", ch.term()).put("channel_type", ch.type()).put("channel_number", ch.number())
            .put("wifi_only", ch.wifiOnly()).put("catchup_days", Math.max(ch.catchupDays(), ch.retvDays()));
        d.set("title", value(ch.name()));
        for (String size : List.of("large", "small")) {
            ObjectNode img = obj().put("type", "logo").put("alt", ch.name());
            link(img, "self", logo + "?size=" + size, size, null, PI + "logo/");
            link(img, "describes", "large".equals(size) ? logo + "?width=400&height=400" : logo);
            embed(r, "xrtv:image", img);
        }
        if (view >= 2) {
            Store.Product prod = ch.product() == null ? null : s.products.get(ch.product());
            Long granted = s.grantedAt(c.account(), ch.product());
            if (ch.free()) embed(r, "xrtv:access", access(self + "/access/free", "gn-listed-md-pv", PA + "generic/", "Free channel", null, null, null));
            else if (entitled) embed(r, "xrtv:access", access(self + "/access/package", "package", PA + "service/",
                prod == null ? "Package" : prod.name(), granted, null, null));
            else embed(r, "xrtv:access", access(self + "/access/conditional", "cn-listed-md-pv", PA + "conditional/",
                "Requires " + (prod == null ? "a subscription" : prod.name()), null, null, null));
            if (entitled && !onDevice) embed(r, "xrtv:access", access(self + "/access/open-md-ch", "open-md-ch", PA + "generic/", "Set-top box only", null, null, null));
            if (ch.wifiOnly()) embed(r, "xrtv:access", access(self + "/access/wifi", "gn-listed-md-pv", PA + "generic/", "Wi-Fi only", null, null, null));
            if (ch.catchupDays() > 0) embed(r, "xrtv:access", access(self + "/access/catchup", "catchup", PA + "record/catchup/",
                "Catch-up " + ch.catchupDays() + " days", c.now() - ch.catchupDays() * Store.DAY, null, null));
            if (ch.retvDays() > 0) embed(r, "xrtv:access", access(self + "/access/autorec", "auto", PA + "record/auto/",
                "Recorded automatically " + ch.retvDays() + " days", c.now() - ch.retvDays() * Store.DAY, null, null));
            if (ch.recordable()) embed(r, "xrtv:access", access(self + "/access/npvr", "npvr", PA + "record/", "Network recorder", null, null, null));
            if (entitled && onDevice && !"radio".equals(ch.type())) castLinks(c, r, self);
            otherDevices(c, r);
        }
        return r;
    }

    void castLinks(Ctx c, ObjectNode r, String self) {
        link(r, "xrtv:cast-intent-form", self + "/cast-intent-form");
        link(r, "xrtv:cast-credentials-form", self + "/cast-credentials-form");
    }

    void otherDevices(Ctx c, ObjectNode r) {
        for (Store.Device d : s.devicesOf(c.account()))
            if (c.device() == null || !d.id.equals(c.device().id)) embed(r, "xrtv:devices", deviceSummary(c, d));
    }

    String progHref(Ctx c, Store.Prog p, boolean recording) {
        return recording ? c.api() + "media/recordings/rc-" + p.id() : c.api() + "media/programs/pr-" + p.id() + "@" + p.start() / 1000;
    }

    ObjectNode program(Ctx c, Store.Prog p, boolean asRecording, int view) {
        Store.Channel ch = p.channel();
        Store.Account a = c.account();
        String self = progHref(c, p, asRecording), chSelf = c.api() + "media/channels/" + ch.term();
        ObjectNode r = obj();
        link(r, "self", self, null, null, asRecording ? P_RECORDING : P_PROGRAM);
        r.put("name", p.show().title()).put("title", p.show().title());
        link(r, "xrtv:media-channel", chSelf, ch.name(), ch.name(), null);
        if (view == 0) return r;
        link(r, "xrtv:view", self, viewName(view), null, null);
        link(r, "xrtv:poster", c.base() + "img/poster/" + p.show().key() + ".png");
        boolean recorded = s.recorded(a, p, c.now());
        if (recorded) link(r, "xrtv:media-recording", progHref(c, p, true));
        boolean playable = recorded && a != null && s.entitled(a, ch) && s.playableOn(ch, c.device());
        if (asRecording && playable) link(r, "xrtv:playback-session", self + "/playback-session");
        ObjectNode d = meta(r).put("start", p.start()).put("end", p.end()).put("length", "PT" + (p.end() - p.start()) / Store.MIN + "M");
        d.set("title", value(p.show().title()));
        String desc = p.show().description();
        d.set("short_description", value(desc.length() > 80 ? desc.substring(0, 77) + "..." : desc));
        if (view >= 2) {
            d.set("description", value(desc));
            if (!p.show().actors().isEmpty()) d.set("actors", value(p.show().actors()));
            if (!p.show().director().isEmpty()) d.set("director", value(p.show().director()));
            Store.Category cat = s.categoryByTerm.get(p.show().category());
            if (cat != null) d.set("genre", value(cat.name()));
        }
        for (Store.Sub sub : s.subsFor(a, p)) embed(r, "xrtv:subscription", subscription(c, sub));
        if (a != null && s.auto(p, c.now()) && s.entitled(a, ch))
            embed(r, "xrtv:subscription", subscription(c, new Store.Sub("ac-" + ch.number(), "autorecord-channel", 0, ch.number(), "", 0)));
        if (view >= 2 && a != null) {
            boolean fav = s.subsFor(a, p).stream().anyMatch(x -> x.progId() == p.id());
            if (asRecording && !fav) embed(r, "xrtv:record-subscription-form", recordForm(c, c.api() + "media/recordings/rc-" + p.id() + "/favorite", "record-subscription", p));
            if (ch.recordable() && p.end() > c.now() && s.entitled(a, ch)) {
                String base = c.api() + "media/programs/pr-" + p.id();
                embed(r, "xrtv:record-intent-form", recordForm(c, base + "/record", "record-intent", p));
                embed(r, "xrtv:schedule-subscription-form", recordForm(c, base + "/subscribe", "schedule-subscription", p));
            }
            if (playable) castLinks(c, r, progHref(c, p, true));
            otherDevices(c, r);
        }
        return r;
    }

    ObjectNode vod(Ctx c, Store.Vod v, int view) {
        String self = c.api() + "media/vod/" + v.id();
        ObjectNode r = obj();
        link(r, "self", self, v.id(), null, P_VOD);
        r.put("name", v.title()).put("title", v.title()).put("datalistTerm", v.id());
        if (view == 0) return r;
        link(r, "xrtv:view", self, viewName(view), null, null);
        String poster = c.base() + "img/poster/" + v.id() + ".png";
        link(r, "xrtv:poster", poster);
        Store.Provider prov = s.providerByTerm.get(v.provider());
        if (prov != null) link(r, "xrtv:provider", c.api() + "media/providers/" + prov.term(), prov.term(), prov.name(), null);
        v.categories().forEach(t -> link(r, "xrtv:media-category", c.api() + "media/categories/" + t, t, null, null));
        if (!v.categories().isEmpty()) link(r, "xrtv:similar", Query.stateUrl(c,
            terms("profile", "vod", null, "category", v.categories().get(v.categories().size() - 1), "must"), "partial", 20, 1));
        link(r, "xrtv:trailer", c.base() + "stream/trailer/" + v.id() + "/index.m3u8", "direct", null, null);
        Long right = s.vodRightEnd(c.account(), v, c.now());
        if (right != null) link(r, "xrtv:playback-session", self + "/playback-session");
        else if (v.price() != null) link(r, "xrtv:purchase-form", self + "/purchase-form");
        ObjectNode d = meta(r).put("year", v.year()).put("length", "PT" + v.minutes() + "M")
            .put("available_until", v.added() + 365 * Store.DAY);
        d.set("title", value(v.title()));
        d.set("short_description", value(v.description().length() > 80 ? v.description().substring(0, 77) + "..." : v.description()));
        if (v.series() != null) {
            d.set("series", value(v.seriesTitle()));
            d.put("episode", v.episode());
        }
        if (view >= 2) {
            d.set("description", value(v.description()));
            if (!v.actors().isEmpty()) d.set("actors", value(v.actors()));
            if (!v.director().isEmpty()) d.set("director", value(v.director()));
            d.set("genre", value(v.categories().stream().map(s.categoryByTerm::get).filter(x -> x != null && x.level() >= 2)
                .map(Store.Category::name).collect(Collectors.joining(", "))));
            d.set("age_rating", value(v.ageRating()));
            d.set("audio_languages", value(v.audio()));
            d.set("subtitle_languages", value(v.subtitles()));
            if (v.price() != null) embed(r, "xrtv:product", product(c, s.products.get("rent-" + v.id())));
            if (v.free()) embed(r, "xrtv:access", access(self + "/access/free", "gn-listed-md-pv", PA + "generic/", "Free", null, null, null));
            else if (right != null) embed(r, "xrtv:access", access(self + "/access/vod", "vod", PA + "service/", "Rented",
                s.grantedAt(c.account(), v.id()) != null ? s.grantedAt(c.account(), v.id()) : s.grantedAt(c.account(), "rent-" + v.id()), right, null));
            for (String kind : List.of("poster", "backdrop")) {
                ObjectNode img = obj().put("type", kind).put("alt", v.title());
                link(img, "self", c.base() + "img/" + kind + "/" + v.id() + ".png", kind, null, PI + kind + "/");
                link(img, "describes", c.base() + "img/" + kind + "/" + v.id() + ".png");
                embed(r, "xrtv:image", img);
            }
            ObjectNode star = obj().put("max", "5").put("min", "0").put("step", "0.5").put("value", String.valueOf(v.stars())).put("system", "stars");
            link(star, "self", self + "/rating", null, null, P_RATING);
            embed(r, "xrtv:rating", star);
            if (right != null) castLinks(c, r, self);
            otherDevices(c, r);
        }
        return r;
    }

    ObjectNode category(Ctx c, Store.Category x, int view) {
        ObjectNode r = obj();
        link(r, "self", c.api() + "media/categories/" + x.term(), x.term(), x.name(), P_CATEGORY);
        r.put("name", x.name()).put("title", x.name()).put("datalistTerm", x.term()).put("level", String.valueOf(x.level()));
        ArrayNode u = r.putArray("usage");
        x.usage().forEach(u::add);
        String prof = x.usage().contains("vod") ? "vod" : "channel";
        link(r, "xrtv:media", Query.stateUrl(c, terms("profile", prof, null, "category", x.term(), "must"), "partial", 50, 1));
        return r;
    }

    ObjectNode provider(Ctx c, Store.Provider x, int view) {
        String self = c.api() + "media/providers/" + x.term();
        ObjectNode r = obj();
        link(r, "self", self, x.term(), x.name(), P_PROVIDER);
        r.put("name", x.name()).put("title", x.name()).put("datalistTerm", x.term()).put("rating", x.rating());
        link(r, "xrtv:logo", c.base() + "img/logo/" + x.term() + ".png");
        link(r, "xrtv:media", Query.stateUrl(c, terms("profile", "vod", null, "provider", x.term(), "must"), "partial", 50, 1));
        if (x.conditional()) {
            Long until = c.account() == null ? null : c.account().unlocked.get(x.term());
            boolean open = until != null && until > c.now();
            link(r, "xrtv:conditional-auth-form", self + "/unlock-form");
            embed(r, "xrtv:access", access(self + "/access/conditional", "cn-listed-md-pv", PA + "conditional/",
                open ? "Unlocked" : "PIN required", null, open ? until : null, self + "/unlock-form"));
        }
        return r;
    }

    ObjectNode product(Ctx c, Store.Product p) {
        ObjectNode r = Hal.self(c.api() + "products/" + p.id(), P_PRODUCT);
        r.put("name", p.name()).put("datalistTerm", p.id()).put("price", p.price()).put("currency", p.currency())
            .put("period", p.period()).put("formattedPrice", p.price().replace('.', ',') + " €");
        return r;
    }

    ObjectNode subscription(Ctx c, Store.Sub sub) {
        ObjectNode r = obj();
        link(r, "self", c.api() + "subscriptions/" + sub.id(), sub.kind(), null, "autorecord-channel".equals(sub.kind()) ? P_AUTO : P_SUB);
        Store.Channel ch = s.channelByNo.get(sub.channel());
        Store.Prog p = sub.progId() > 0 ? s.prog(sub.progId()) : null;
        Store.Show show = s.shows.get(sub.show());
        r.put("name", p != null ? p.show().title() : show != null ? show.title() : ch != null ? ch.name() : sub.id());
        r.put("created", String.valueOf(sub.created()));
        if (p != null) link(r, "xrtv:media-recording", progHref(c, p, true));
        if (ch != null) link(r, "xrtv:media-channel", c.api() + "media/channels/" + ch.term(), ch.name(), ch.name(), null);
        link(r, "xrtv:record-location", c.api() + "locations/network", "network", "network", null);
        return r;
    }

    ObjectNode subscriptionList(Ctx c, String kind) {
        ObjectNode r = Hal.self(c.api() + "subscriptions/" + kind, null);
        r.put("name", kind);
        Hal.embedded(r, "xrtv:media-item");
        if ("autorecord-channel".equals(kind)) {
            for (Store.Channel ch : s.channels)
                if ((ch.catchupDays() > 0 || ch.retvDays() > 0) && s.entitled(c.account(), ch))
                    embed(r, "xrtv:media-item", subscription(c, new Store.Sub("ac-" + ch.number(), kind, 0, ch.number(), "", 0)));
        } else {
            synchronized (c.account().subs) {
                c.account().subs.values().stream().filter(x -> x.kind().equals(kind)).forEach(x -> embed(r, "xrtv:media-item", subscription(c, x)));
            }
        }
        r.put("count", r.get("_embedded").get("xrtv:media-item").size());
        return r;
    }

    ObjectNode subscriptions(Ctx c) {
        ObjectNode r = Hal.self(c.api() + "subscriptions", null);
        for (String k : List.of("favorite-schedule", "favorite-record", "autorecord-channel"))
            link(r, "xrtv:" + k + "-subscriptions", c.api() + "subscriptions/" + k, k, null, null);
        return r;
    }

    // ---------------------------------------------------------------- devices

    String deviceProfile(Store.Device d) {
        return "tv".equals(d.profile) ? P_DEVICE_TV : "cc".equals(d.profile) ? P_CC : P_DEVICE_SC;
    }

    ObjectNode deviceSummary(Ctx c, Store.Device d) {
        ObjectNode r = Hal.self(c.api() + "devices/" + d.id, null);
        link(r, "xrtv:push-intent", c.api() + "devices/" + d.id + "/push-intent");
        r.put("deviceId", d.id).put("id", d.id).put("name", d.name);
        return r;
    }

    ObjectNode device(Ctx c, Store.Device d) {
        String self = c.api() + "devices/" + d.id;
        ObjectNode r = deviceSummary(c, d);
        link(r, "xrtv:notification-token", self + "/notification-token");
        link(r, "xrtv:provisionings", c.api() + "provisionings");
        r.put("type", d.type).put("model", d.model).put("firmware", d.firmware).put("serial", d.serial).put("mac", d.mac);
        if (d.pushToken != null) r.put("token", d.pushToken);
        ObjectNode p = obj();
        p.putObject("firmware").put("pattern", "[\\w.\\-]{1,64}").put("maxlength", 64).put("path", "/firmware");
        p.putObject("name").put("maxlength", 40).put("path", "/name");
        p.putObject("model").put("maxlength", 80).put("path", "/model");
        embed(r, "edit-form", form(self, "device-edit", "PATCH", "application/json-patch+json",
            obj().put("firmware", d.firmware).put("name", d.name).put("model", d.model), p, null));
        return r;
    }

    ObjectNode devices(Ctx c) {
        ObjectNode r = Hal.self(c.api() + "devices", null);
        for (Store.Device d : s.devicesOf(c.account()))
            link(r, "xrtv:device", c.api() + "devices/" + d.id, d.id, d.name, deviceProfile(d));
        ArrayNode opts = arr();
        opts.addObject().put("label", "Chromecast").put("type", "device").put("value", "chromecast");
        embed(r, "xrtv:register-castdevice-form", form(c.api() + "devices/castdevices", "register-castdevice", "POST",
            "application/json", obj().put("model", "").put("name", ""), null, opts));
        return r;
    }

    // ---------------------------------------------------------------- forms

    /** A form: submitted to its self href with "method" and "type"; body = template fields + filled properties. */
    static ObjectNode form(String href, String name, String method, String type, ObjectNode template, ObjectNode properties, ArrayNode options) {
        ObjectNode f = obj();
        link(f, "self", href, name, null, P_FORM + name + "/");
        f.put("name", name).put("method", method).put("type", type).set("template", template == null ? obj() : template);
        f.set("properties", properties == null ? obj() : properties);
        f.set("options", options == null ? arr() : options);
        return f;
    }

    ObjectNode recordForm(Ctx c, String href, String name, Store.Prog p) {
        ArrayNode opts = arr();
        opts.addObject().put("type", "network").put("label", "network").put("name", "target").put("href", c.api() + "locations/network");
        ObjectNode t = obj().put("program", progHref(c, p, false)).put("channel", p.channel().term()).put("title", p.show().title());
        ObjectNode props = obj();
        props.putObject("target").put("type", "option");
        return form(href, name, "POST", "application/json", t, props, opts);
    }

    /** A PIN form (AuthIntentForm): the app signs properties.assertion.template with the PIN (HMAC key = PIN bytes). */
    ObjectNode pinForm(Ctx c, String href, String name, String audience, ObjectNode template, ObjectNode extraProps, ArrayNode options) {
        ObjectNode props = extraProps == null ? obj() : extraProps;
        ObjectNode tpl = props.putObject("assertion").put("required", true).putObject("template");
        tpl.putObject("header").put("alg", "HS256").put("typ", "JWT").put("kid", "pin");
        tpl.putObject("payload").put("sub", c.account().username).put("aud", audience).put("jti", s.nonce(c.now()))
            .put("iat", c.now() / 1000);
        ObjectNode f = form(href, name, "POST", "application/json", template, props, options);
        f.put("jwtKeyId", "pin");
        return f;
    }

    ObjectNode purchaseForm(Ctx c, Store.Vod v) {
        String self = c.api() + "media/vod/" + v.id();
        ArrayNode opts = arr();
        Store.Product p = s.products.get("rent-" + v.id());
        opts.addObject().put("type", "product").put("label", p.name()).put("value", p.id()).put("price", p.price()).put("href", c.api() + "products/" + p.id());
        ObjectNode props = obj();
        props.putObject("voucher").put("maxlength", 16).put("pattern", "[A-Za-z0-9-]{4,16}");
        props.putObject("product").put("type", "option");
        ObjectNode f = pinForm(c, self + "/purchase-form", "purchase-intent", "purchase", obj().put("media", self).put("product", p.id()), props, opts);
        embed(f, "xrtv:product", product(c, p));
        return f;
    }

    ObjectNode castIntentForm(Ctx c, String mediaSelf) {
        ArrayNode opts = arr();
        for (Store.Device d : s.devicesOf(c.account()))
            if (c.device() == null || !d.id.equals(c.device().id))
                opts.addObject().put("type", "device").put("label", d.name).put("name", d.id).put("href", c.api() + "devices/" + d.id);
        return form(mediaSelf + "/cast-intent-form", "cast-intent", "POST", "application/json", obj().put("media", mediaSelf), null, opts);
    }

    ObjectNode sessionBody(Ctx c, Store.PlaySession ps) {
        String sess = c.api() + "sessions/" + ps.id;
        ObjectNode r = Hal.self(ps.stream, null);
        link(r, "xrtv:session", sess);
        link(r, "xrtv:media", ps.media);
        r.put("session", ps.id).put("start", String.valueOf(ps.start)).put("end", String.valueOf(ps.end))
            .put("position", "PT" + ps.position / 1000 + "S");
        r.putObject("constraints").put("skipForwardAllowed", ps.skipForward).put("isTimeshifting", ps.timeshift);
        embed(r, "xrtv:extend-form", form(sess + "/extend", "extend", "POST", "application/json", obj().put("duration", "PT30M"),
            obj().set("duration", obj().put("type", "period")), null));
        embed(r, "xrtv:expire-form", form(sess + "/expire", "expire", "POST", "application/json", obj().put("position", "PT0S"),
            obj().set("position", obj().put("type", "period")), null));
        embed(r, "xrtv:bookmark-form", form(sess + "/bookmark", "bookmark", "POST", "application/json", obj().put("position", "PT0S"),
            obj().set("position", obj().put("type", "period")), null));
        return r;
    }

    // ---------------------------------------------------------------- menu

    String label(JsonNode labels, Ctx c) {
        if (labels.isTextual()) return labels.asText();
        JsonNode l = labels.get(c.lang());
        return l != null ? l.asText() : labels.path("en").asText();
    }

    ObjectNode menu(Ctx c) {
        ObjectNode r = Hal.self(c.api() + "menu", null);
        for (JsonNode m : s.data.path("menu")) {
            String id = m.path("id").asText(), self = c.api() + "menu/" + id;
            ObjectNode n = Hal.self(self, P_MENU);
            n.put("menu", label(m.path("label"), c)).put("name", id);
            ObjectNode img = obj().put("src", c.base() + "img/icon/" + m.path("icon").asText(id) + ".png");
            link(img, "self", c.base() + "img/icon/" + m.path("icon").asText(id) + ".png");
            embed(n, "xrtv:image", img);
            ObjectNode act = Hal.self(self + "/activity", P_ACTIVITY);
            act.put("name", m.path("type").asText(id)).put("identifier", m.path("identifier").asText(id));
            act.set("settings", m.has("settings") ? m.get("settings").deepCopy() : obj());
            embed(n, "xrtv:component", act);
            for (JsonNode w : m.path("widgets")) {
                ObjectNode wn = Hal.self(self + "/widgets/" + w.path("identifier").asText(), P_WIDGET);
                wn.put("name", w.path("name").asText()).put("identifier", w.path("identifier").asText());
                ObjectNode set = w.has("settings") ? w.get("settings").deepCopy() : obj();
                if (set.has("headline")) set.put("headline", label(set.get("headline"), c));
                wn.set("settings", set);
                ObjectNode wi = obj().put("src", c.base() + "img/icon/" + w.path("name").asText() + ".png");
                link(wi, "self", wi.get("src").asText());
                embed(wn, "xrtv:image", wi);
                embed(n, "xrtv:component", wn);
            }
            embed(r, "xrtv:menu-node", n);
        }
        return r;
    }
}
