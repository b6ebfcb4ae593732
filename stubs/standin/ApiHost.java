// Stand-in for the app's API server (https://forum.blog.example/mmmapp/api.php): form posts with
// f (the function code), i (the user id) and v (md5 of i and the app's salt), answered from the
// feeds and articles in api.json and from what each user has sent. It also serves the feed icons
// under /app/avatars/ as a plain placeholder image, and each user's uploaded avatar (Avu) as
// /app/avatars/<id>.webp. Communities (Ca) list the users that chose them (Uc, Cu).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

final class ApiHost implements HttpHandler {

    /** What the server holds of one user (an app id, FORUM_n or ANON_uuid). */
    static final class User {
        final String id;
        String name = "Anonymous";
        String website = "";
        String gravatar = "";
        String avatar = "1";
        int community;
        boolean premium;
        long expiry;
        String synchCode = "";
        final Map<Integer, Set<Integer>> read = new TreeMap<>();
        final Map<Integer, Set<Integer>> favorites = new TreeMap<>();
        final Map<Integer, JSONObject> properties = new TreeMap<>();
        final Set<String> flagged = new TreeSet<>();
        final String created = now();
        String lastLogin = created;
        byte[] avatarImage;

        User(String id) {
            this.id = id;
        }
    }

    private static final int RECENT_PER_FEED = 10;

    private final String salt;
    private final byte[] image;
    private final JSONArray feeds;
    private final List<JSONObject> articles = new ArrayList<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<Integer, JSONObject> communities = new HashMap<>();
    private int changes;

    ApiHost(File data, String salt, byte[] image) throws IOException, JSONException {
        this.salt = salt;
        this.image = image;
        JSONObject all = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        feeds = all.getJSONArray("feeds");
        JSONArray list = all.getJSONArray("articles");
        for (int i = 0; i < list.length(); i++) {
            articles.add(list.getJSONObject(i));
        }
        JSONArray members = all.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            User user = users.computeIfAbsent(member.getString("id"), User::new);
            user.name = member.getString("name");
            user.website = member.getString("website");
            user.premium = "1".equals(member.getString("premium"));
            user.community = member.getInt("community");
            user.lastLogin = member.getString("lastlogin");
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/app/avatars/")) {
            User owner;
            synchronized (this) {
                owner = users.get(path.substring("/app/avatars/".length()).replaceFirst("\\.webp$", ""));
            }
            if (owner != null && owner.avatarImage != null) {
                StandInServer.send(exchange, 200, "image/webp", owner.avatarImage);
            } else {
                StandInServer.send(exchange, 200, "image/png", image);
            }
            return;
        }
        if (!path.equals("/mmmapp/api.php") || !"POST".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, byte[]> files = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form = type != null && type.startsWith("multipart/")
                ? multipart(exchange, type.replaceFirst(".*boundary=", ""), files) : StandInServer.form(exchange);
        String id = form.getOrDefault("i", "");
        if (id.isEmpty() || !md5(id + salt).equals(form.get("v"))) {
            StandInServer.send(exchange, 403, "text/plain", "invalid v".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String reply;
        try {
            reply = answer(form.getOrDefault("f", ""), id, form, files);
        } catch (JSONException | RuntimeException e) {
            StandInServer.send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (reply == null) {
            StandInServer.send(exchange, 400, "text/plain", "unknown function".getBytes(StandardCharsets.UTF_8));
        } else {
            StandInServer.send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The reply to one request, or null for a function code this server does not know. */
    synchronized String answer(String function, String id, Map<String, String> form, Map<String, byte[]> files) throws JSONException {
        User user = users.computeIfAbsent(id, User::new);
        user.lastLogin = now();
        switch (function) {
            case "Uc":
                user.community = Integer.parseInt(form.get("ci"));
                return changed(user);
            case "Upu":
                user.name = form.getOrDefault("n", user.name);
                user.website = form.getOrDefault("w", user.website);
                return changed(user);
            case "Avu":
                user.avatarImage = files.get("upload");
                user.avatar = "2";
                return user.avatarImage == null ? null : changed(user);
            case "Ca":
                return createCommunity(form).toString();
            case "Cu":
                return communityUsers(Integer.parseInt(form.get("ci")));
            case "Pu":
                user.properties.put(Integer.parseInt(form.get("pi")),
                        new JSONObject().put("id", Integer.parseInt(form.get("pi"))).put("iVal", Integer.parseInt(form.get("iv"))));
                return changed(user);
            case "Pd":
                user.properties.remove(Integer.parseInt(form.get("pi")));
                return changed(user);
            case "Pbd":
                for (String prop : form.getOrDefault("api", "").split("\\.")) {
                    if (!prop.isEmpty()) user.properties.remove(Integer.parseInt(prop));
                }
                return changed(user);
            case "Gf":
                return feeds.toString();
            case "Efc":
                return feedChecks(feedIds(form.get("afi")));
            case "Al":
                return articleList(feedIds(form.get("afi")), "1".equals(form.get("mr")), "PubDate".equals(form.get("ob")));
            case "Sa":
                return search(form.getOrDefault("st", ""), Integer.parseInt(form.getOrDefault("iv", "0")));
            case "Ra":
                return mark(user, user.read, form, true);
            case "Rr":
                return mark(user, user.read, form, false);
            case "Fa":
                return mark(user, user.favorites, form, true);
            case "Fr":
                return mark(user, user.favorites, form, false);
            case "L3":
                return launchInfo(user, form);
            case "FlagUgc":
                user.flagged.add(form.get("sv"));
                return changed(user);
            case "Sf2":
                return userSync(user, new JSONObject(form.get("uj")));
            default:
                return null;
        }
    }

    /** A community the app found, kept once; its user counts come from the users that chose it. */
    private JSONObject createCommunity(Map<String, String> form) throws JSONException {
        int id = Integer.parseInt(form.get("ci"));
        if (!communities.containsKey(id)) {
            communities.put(id, new JSONObject().put("id", id).put("name", form.get("cn")).put("country", form.get("cc"))
                    .put("lat", form.get("lt")).put("lon", form.get("ln")));
        }
        JSONObject community = communities.get(id);
        int count = 0;
        int auth = 0;
        for (User member : users.values()) {
            if (member.community == id) {
                count++;
                if (member.id.startsWith("FORUM_")) auth++;
            }
        }
        return community.put("users", count).put("auth", auth).put("rauth", auth);
    }

    /** The users of a community, with their read and favourite totals. */
    private String communityUsers(int communityId) throws JSONException {
        JSONArray reply = new JSONArray();
        for (User member : users.values()) {
            if (member.community != communityId || communityId == 0) continue;
            JSONObject entry = record(member);
            entry.put("read", count(member.read)).put("favorites", count(member.favorites))
                    .put("created", member.created).put("lastlogin", member.lastLogin);
            entry.remove("properties");
            entry.remove("synchcode");
            reply.put(entry);
        }
        return reply.toString();
    }

    private static int count(Map<Integer, Set<Integer>> lists) {
        return lists.values().stream().mapToInt(Set::size).sum();
    }

    /** The text fields of a multipart form; file parts go into files by field name. */
    private static Map<String, String> multipart(HttpExchange exchange, String boundary, Map<String, byte[]> files) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) continue;
            String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (part.substring(0, split).contains("filename=")) {
                files.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The app's stored date form, "yyyy-MM-dd HH:mm:ss", in UTC. */
    private static SimpleDateFormat sqlDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** This moment in the app's stored date form. */
    static String now() {
        return sqlDateFormat().format(new java.util.Date());
    }

    /** "1.3" gives {1, 3}. */
    private static Set<Integer> feedIds(String ids) {
        Set<Integer> result = new TreeSet<>();
        for (String id : (ids == null ? "" : ids).split("\\.")) {
            if (!id.isEmpty()) {
                result.add(Integer.parseInt(id));
            }
        }
        return result;
    }

    /** [[feedId, [[guid, updated as epoch seconds, comment count, image flags], ...]], ...] */
    private String feedChecks(Set<Integer> feedIds) throws JSONException {
        JSONArray reply = new JSONArray();
        for (int feedId : feedIds) {
            JSONArray list = new JSONArray();
            for (JSONObject article : articles) {
                if (article.getInt("feed_id") == feedId) {
                    list.put(new JSONArray().put(article.getInt("article_id")).put(epochSeconds(article.getString("updated")))
                            .put(article.getInt("comment_count")).put(article.getInt("img_opt")));
                }
            }
            reply.put(new JSONArray().put(feedId).put(list));
        }
        return reply.toString();
    }

    /** The feeds' articles, newest first by publication date when asked, else by id; recentOnly keeps the newest ten of each feed. */
    private String articleList(Set<Integer> feedIds, boolean recentOnly, boolean byPubDate) throws JSONException {
        List<JSONObject> chosen = new ArrayList<>();
        for (int feedId : feedIds) {
            List<JSONObject> ofFeed = new ArrayList<>();
            for (JSONObject article : articles) {
                if (article.getInt("feed_id") == feedId) {
                    ofFeed.add(article);
                }
            }
            ofFeed.sort((a, b) -> b.optString("pub_date").compareTo(a.optString("pub_date")));
            chosen.addAll(recentOnly ? ofFeed.subList(0, Math.min(RECENT_PER_FEED, ofFeed.size())) : ofFeed);
        }
        if (!byPubDate) {
            chosen.sort((a, b) -> Integer.compare(a.optInt("article_id"), b.optInt("article_id")));
        }
        JSONArray reply = new JSONArray();
        for (JSONObject article : chosen) {
            reply.put(wire(article));
        }
        return reply.toString();
    }

    /** Articles whose title or description holds every word of text, in one feed or (0) all. */
    private String search(String text, int feedId) throws JSONException {
        String[] words = text.toLowerCase(Locale.US).trim().split("\\s+");
        JSONArray reply = new JSONArray();
        for (JSONObject article : articles) {
            if (feedId != 0 && article.getInt("feed_id") != feedId) {
                continue;
            }
            String haystack = (article.getString("title") + " " + article.getString("description")).toLowerCase(Locale.US);
            boolean all = !text.trim().isEmpty();
            for (String word : words) {
                all &= haystack.contains(word);
            }
            if (all) {
                reply.put(wire(article));
            }
        }
        return reply.toString();
    }

    /** An article as the app reads it: title and description in base64. */
    private static JSONObject wire(JSONObject article) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : new String[]{"feed_id", "article_id", "author", "author_url", "pub_date", "updated", "url",
                "img_opt", "img_url", "comment_url", "comment_count"}) {
            out.put(key, article.get(key));
        }
        out.put("title", base64(article.getString("title")));
        out.put("description", base64(article.getString("description")));
        return out;
    }

    private String mark(User user, Map<Integer, Set<Integer>> list, Map<String, String> form, boolean add) {
        int feedId = Integer.parseInt(form.get("fi"));
        int guid = Integer.parseInt(form.get("a"));
        if (add) {
            list.computeIfAbsent(feedId, k -> new TreeSet<>()).add(guid);
        } else if (list.containsKey(feedId)) {
            list.get(feedId).remove(guid);
        }
        return changed(user);
    }

    /** With at, the old id's lists and properties join this user's; else the profile it sends. */
    private String launchInfo(User user, Map<String, String> form) {
        if (form.containsKey("at")) {
            User old = users.get(form.get("at"));
            if (old != null && old != user) {
                old.read.forEach((feed, guids) -> user.read.computeIfAbsent(feed, k -> new TreeSet<>()).addAll(guids));
                old.favorites.forEach((feed, guids) -> user.favorites.computeIfAbsent(feed, k -> new TreeSet<>()).addAll(guids));
                old.properties.forEach(user.properties::putIfAbsent);
            }
            return changed(user);
        }
        user.name = form.getOrDefault("n", user.name);
        user.website = form.getOrDefault("w", user.website);
        user.gravatar = form.getOrDefault("gr", user.gravatar);
        user.premium = "1".equals(form.get("p"));
        user.community = Integer.parseInt(form.getOrDefault("ci", "0"));
        return changed(user);
    }

    /**
     * The user's record as the server has it. A first sync takes the device's lists and synch
     * code; later ones take its profile and keep the server's lists. Each adds the device's
     * properties that the server lacks. The reply carries the server's synch code, which each
     * change on the server renews.
     */
    private String userSync(User user, JSONObject sent) throws JSONException {
        boolean first = user.synchCode.isEmpty();
        user.name = sent.optString("name", user.name);
        user.website = sent.optString("website", user.website);
        user.gravatar = sent.optString("gravatar", user.gravatar);
        user.avatar = sent.optString("avatar", user.avatar);
        user.community = sent.optInt("communityid", user.community);
        user.premium = sent.optBoolean("premium", user.premium);
        user.expiry = sent.optLong("expiry", user.expiry);
        if (first) {
            readLists(sent.optJSONArray("read"), user.read);
            readLists(sent.optJSONArray("favorites"), user.favorites);
            user.synchCode = sent.optString("synchcode", "");
        }
        JSONArray properties = sent.optJSONArray("properties");
        for (int i = 0; properties != null && i < properties.length(); i++) {
            user.properties.putIfAbsent(properties.getJSONObject(i).getInt("id"), properties.getJSONObject(i));
        }
        return record(user).toString();
    }

    /** A user's record in the form MmmUser reads. */
    synchronized JSONObject record(User user) throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put("id", user.id);
        reply.put("synchcode", user.synchCode);
        reply.put("name", user.name);
        reply.put("website", user.website);
        reply.put("gravatar", user.gravatar);
        reply.put("avatar", user.avatar);
        reply.put("communityid", String.valueOf(user.community));
        reply.put("premium", user.premium ? "1" : "0");
        reply.put("expiry", user.expiry);
        reply.put("read", writeLists(user.read));
        reply.put("favorites", writeLists(user.favorites));
        JSONArray properties = new JSONArray();
        user.properties.values().forEach(properties::put);
        reply.put("properties", properties);
        reply.put("flagged", new JSONArray(user.flagged));
        return reply;
    }

    synchronized JSONObject record(String id) throws JSONException {
        return record(users.computeIfAbsent(id, User::new));
    }

    private static void readLists(JSONArray lists, Map<Integer, Set<Integer>> into) throws JSONException {
        for (int i = 0; lists != null && i < lists.length(); i++) {
            JSONArray entry = lists.getJSONArray(i);
            JSONArray guids = entry.getJSONArray(1);
            Set<Integer> set = into.computeIfAbsent(entry.getInt(0), k -> new TreeSet<>());
            for (int g = 0; g < guids.length(); g++) {
                set.add(guids.getInt(g));
            }
        }
    }

    private static JSONArray writeLists(Map<Integer, Set<Integer>> lists) {
        JSONArray out = new JSONArray();
        lists.forEach((feed, guids) -> {
            if (!guids.isEmpty()) {
                out.put(new JSONArray().put(feed).put(new JSONArray(guids)));
            }
        });
        return out;
    }

    private String changed(User user) {
        changes++;
        user.synchCode = "Srv-" + changes;
        return "ok";
    }

    private static long epochSeconds(String sqlDate) {
        try {
            return sqlDateFormat().parse(sqlDate).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
