/*
 * Stand-in for the operator backend (HAL+JSON "hbx"/"xrtv" API): JSON and HAL building helpers, the
 * query-state codec and the HS256/384/512 check of PIN-signed JWT assertions.
 */
package stubs.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Hal {
    static final ObjectMapper M = new ObjectMapper();

    private Hal() {
    }

    static ObjectNode obj() {
        return M.createObjectNode();
    }

    static ArrayNode arr() {
        return M.createArrayNode();
    }

    static ObjectNode value(String v) {
        return obj().put("value", v == null ? "" : v);
    }

    /** Adds a link under _links[rel]; a second link under the same rel turns the entry into an array. */
    static ObjectNode link(ObjectNode res, String rel, String href, String name, String title, String profile) {
        ObjectNode links = res.has("_links") ? (ObjectNode) res.get("_links") : res.putObject("_links");
        ObjectNode l = obj().put("href", href);
        if (name != null) l.put("name", name);
        if (title != null) l.put("title", title);
        if (profile != null) l.put("profile", profile);
        JsonNode old = links.get(rel);
        if (old == null) links.set(rel, l);
        else if (old.isArray()) ((ArrayNode) old).add(l);
        else links.set(rel, arr().add(old).add(l));
        return l;
    }

    static ObjectNode link(ObjectNode res, String rel, String href) {
        return link(res, rel, href, null, null, null);
    }

    static ObjectNode self(String href, String profile) {
        ObjectNode r = obj();
        link(r, "self", href, null, null, profile);
        return r;
    }

    /** Appends a resource to _embedded[rel], always as an array. */
    static void embed(ObjectNode res, String rel, JsonNode child) {
        ObjectNode emb = res.has("_embedded") ? (ObjectNode) res.get("_embedded") : res.putObject("_embedded");
        (emb.has(rel) ? (ArrayNode) emb.get(rel) : emb.putArray(rel)).add(child);
    }

    static ArrayNode embedded(ObjectNode res, String rel) {
        ObjectNode emb = res.has("_embedded") ? (ObjectNode) res.get("_embedded") : res.putObject("_embedded");
        return emb.has(rel) ? (ArrayNode) emb.get(rel) : emb.putArray(rel);
    }

    static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String unb64(String s) {
        return new String(Base64.getUrlDecoder().decode(s.trim()), StandardCharsets.UTF_8);
    }

    static JsonNode parse(String s) {
        try {
            return M.readTree(s);
        } catch (Exception e) {
            return null;
        }
    }

    static String str(JsonNode n) {
        try {
            return M.writeValueAsString(n);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns the payload of a JWT signed with HS256/384/512 and the given key, or null. */
    static ObjectNode verifyJwt(String jwt, String key) {
        if (jwt == null || key == null || key.isEmpty()) return null;
        String[] p = jwt.trim().split("\\.");
        if (p.length != 3 || p[2].isEmpty()) return null;
        try {
            JsonNode head = M.readTree(unb64(p[0]));
            String alg = switch (head.path("alg").asText()) {
                case "HS256" -> "HmacSHA256";
                case "HS384" -> "HmacSHA384";
                case "HS512" -> "HmacSHA512";
                default -> null;
            };
            if (alg == null) return null;
            Mac mac = Mac.getInstance(alg);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), alg));
            byte[] sig = mac.doFinal((p[0] + "." + p[1]).getBytes(StandardCharsets.US_ASCII));
            if (!MessageDigest.isEqual(sig, Base64.getUrlDecoder().decode(p[2]))) return null;
            JsonNode payload = M.readTree(unb64(p[1]));
            return payload instanceof ObjectNode o ? o : null;
        } catch (Exception e) {
            return null;
        }
    }
}
