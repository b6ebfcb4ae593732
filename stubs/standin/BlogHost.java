// Stand-in for the blog sites the reader reaches, which can't be had here: the WordPress REST post
// (<feed content url>wp-json/wp/v2/posts/<guid>, content.rendered), the forum's article page
// (forum.example/app/articles/<feed>-<guid>.html), the comments endpoint (GET lists a post's
// comments, POST stores one), and the articles' images, each a plain placeholder.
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BlogHost implements HttpHandler {
    private static final Pattern WP_POST = Pattern.compile(".*/wp-json/wp/v2/posts/(\\d+)$");
    private static final Pattern FORUM_ARTICLE = Pattern.compile("/app/articles/(\\d+)-(\\d+)\\.html$");

    private final Map<Integer, JSONObject> articles = new HashMap<>();
    private final byte[] image;
    /** The comments of each post ("feed-guid"), in the order they came. */
    private final Map<String, List<JSONArray>> comments = new HashMap<>();
    private int nextCommentId = 1;

    BlogHost(File data, byte[] image) throws IOException, JSONException {
        this.image = image;
        JSONObject all = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        JSONArray list = all.getJSONArray("articles");
        for (int i = 0; i < list.length(); i++) {
            JSONObject article = list.getJSONObject(i);
            articles.put(article.getInt("article_id"), article);
        }
        JSONArray served = all.getJSONArray("comments");
        for (int i = 0; i < served.length(); i++) {
            JSONObject comment = served.getJSONObject(i);
            store(comment.getInt("feed") + "-" + comment.getInt("post"), comment, comment.getString("date"));
        }
    }

    /** Files a comment under its post, in its parent's thread, and gives it the next id. */
    private int store(String post, JSONObject sent, String date) throws JSONException {
        int id = nextCommentId++;
        int parent = sent.optInt("parent", 0);
        List<JSONArray> list = comments.computeIfAbsent(post, k -> new ArrayList<>());
        // Zero-padded ids keep text order and thread order the same ("000009" before "000011").
        String key = String.format(Locale.US, "%06d", id);
        String group = key;
        for (JSONArray comment : list) {
            if (comment.getInt(0) == parent) group = comment.getString(7) + ":" + key;
        }
        list.add(new JSONArray().put(id).put(sent.optString("author_name")).put(sent.optString("author_url"))
                .put(date)
                .put(Base64.getEncoder().encodeToString(sent.optString("content").getBytes(StandardCharsets.UTF_8)))
                .put(parent).put(ApiHost.md5(sent.optString("author_email").toLowerCase(Locale.US))).put(group));
        return id;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher wp = WP_POST.matcher(path);
        Matcher forum = FORUM_ARTICLE.matcher(path);
        try {
            if (path.endsWith("/comments")) {
                comments(exchange);
            } else if (wp.matches() && articles.containsKey(Integer.parseInt(wp.group(1)))) {
                // A WordPress REST post also carries fields such as title, date, link and
                // content.protected, but this stub answers with only id and content.rendered.
                JSONObject article = articles.get(Integer.parseInt(wp.group(1)));
                JSONObject reply = new JSONObject().put("id", article.getInt("article_id"))
                        .put("content", new JSONObject().put("rendered", html(article)));
                send(exchange, 200, "application/json", reply.toString());
            } else if (forum.find() && articles.containsKey(Integer.parseInt(forum.group(2)))) {
                send(exchange, 200, "text/html", html(articles.get(Integer.parseInt(forum.group(2)))));
            } else if (path.matches(".*\\.(png|jpg|jpeg|webp|gif)$")) {
                // Every image path gets the same bytes sent as image/png, whatever its extension,
                // where a real host serves the named file with its own type.
                StandInServer.send(exchange, 200, "image/png", image);
            } else {
                // An unknown post id also ends here as a plain-text 404, where WordPress answers
                // with a JSON error object whose code is rest_post_invalid_id.
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", e.toString());
        }
    }

    /** The article's page: its text with its image. */
    private static String html(JSONObject article) throws JSONException {
        return article.getString("content") + "<p><img src=\"" + article.getString("img_url") + "\"></p>";
    }

    private void comments(HttpExchange exchange) throws IOException, JSONException {
        if ("POST".equals(exchange.getRequestMethod())) {
            JSONObject sent = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            int id = store(sent.optInt("feed", 1) + "-" + sent.getInt("post"), sent, ApiHost.now());
            send(exchange, 201, "application/json", new JSONObject().put("id", id).toString());
            return;
        }
        Map<String, String> query = StandInServer.fields(exchange.getRequestURI().getRawQuery());
        String feed = query.getOrDefault("feed", "");
        String post = query.getOrDefault("post", "");
        if (!feed.matches("\\d+") || !post.matches("\\d+")) {
            send(exchange, 400, "text/plain", "feed and post needed");
            return;
        }
        JSONArray reply = new JSONArray();
        comments.getOrDefault(feed + "-" + post, new ArrayList<>()).forEach(reply::put);
        send(exchange, 200, "application/json", reply.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        StandInServer.send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }
}
