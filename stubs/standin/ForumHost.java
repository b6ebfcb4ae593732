// Stand-in for the forum (https://forum.budgetblog.example/mobiquo/mobiquo.php), which can't be
// had here: XML-RPC login, register, get_box, get_message, create_message, get_user_info and
// upload_avatar on the users and messages in forum.json, with the forum's session cookie
// (SMFCookie288, a serialized a:4 array naming the user and a session token). A request without
// a live session gets a guest cookie back, which the app reads as a logout elsewhere.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

final class ForumHost implements HttpHandler {
    private static final Pattern SESSION = Pattern.compile("i:1;s:\\d+:\"([0-9a-f-]+)\"");

    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<Integer, Integer> avatars = new HashMap<>();
    /** The recipients that have opened each message, by message id. */
    private final Map<Integer, Set<Integer>> readBy = new HashMap<>();
    private int nextMessageId;

    ForumHost(File data) throws IOException, JSONException {
        JSONObject all = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        JSONArray list = all.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) users.add(list.getJSONObject(i));
        list = all.getJSONArray("messages");
        for (int i = 0; i < list.length(); i++) {
            JSONObject message = list.getJSONObject(i);
            messages.add(message);
            nextMessageId = Math.max(nextMessageId, message.getInt("id") + 1);
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        try {
            String method;
            List<Object> params = new ArrayList<>();
            if (type != null && type.startsWith("multipart/")) {
                // The multipart body is never parsed. The method counts as upload_avatar if that
                // text appears anywhere in the body, and no params or file are taken from it.
                method = new String(body, StandardCharsets.ISO_8859_1).contains("upload_avatar") ? "upload_avatar" : "";
            } else {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
                method = doc.getElementsByTagName("methodName").item(0).getTextContent().trim();
                NodeList values = doc.getElementsByTagName("param");
                for (int i = 0; i < values.getLength(); i++) {
                    params.add(value(firstElement((Element) values.item(i))));
                }
            }
            Integer user = sessionUser(exchange);
            String reply;
            switch (method) {
                case "login":
                    reply = login(exchange, (String) params.get(0), (String) params.get(1));
                    break;
                case "register":
                    reply = register((String) params.get(0), (String) params.get(1), (String) params.get(2));
                    break;
                default:
                    if (user == null) {
                        setCookie(exchange, "a:0:{}");
                        reply = struct(member("result", "boolean", "0"));
                    } else {
                        reply = authenticated(method, user, params);
                    }
            }
            StandInServer.send(exchange, 200, "text/xml", ("<?xml version=\"1.0\"?><methodResponse><params><param><value>"
                    + reply + "</value></param></params></methodResponse>").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure comes back as HTTP 400 plain text, where an XML-RPC server reports
            // errors inside a methodResponse holding a fault struct with faultCode and
            // faultString.
            StandInServer.send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String authenticated(String method, int user, List<Object> params) throws JSONException {
        switch (method) {
            case "get_box":
                return box(user);
            case "get_message":
                return getMessage(user, Integer.parseInt((String) params.get(0)));
            case "create_message":
                return createMessage(user, (List<?>) params.get(0), (String) params.get(1), (String) params.get(2));
            case "get_user_info":
                JSONObject found = params.size() > 1 && !((String) params.get(1)).isEmpty()
                        ? userById(Integer.parseInt((String) params.get(1))) : userByName((String) params.get(0));
                return found == null ? struct(member("result", "boolean", "0")) : userStruct(found);
            case "upload_avatar":
                // Only a per-user upload count is kept. The image is neither read nor stored, so
                // icon_url never changes, unlike the forum, which saves the upload as the user's
                // avatar.
                avatars.merge(user, 1, Integer::sum);
                return struct(member("result", "boolean", "1") + member("result_text", "string", "Avatar uploaded"));
            default:
                return struct(member("result", "boolean", "0") + member("result_text", "string", "Unknown method " + method));
        }
    }

    private String login(HttpExchange exchange, String login, String password) throws JSONException, IOException {
        JSONObject user = userByName(login);
        if (user == null || !user.getString("password").equals(password)) {
            return struct(member("result", "boolean", "0") + member("result_text", "base64", b64(user == null ? "That username does not exist." : "Password incorrect ")));
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.getInt("id"));
        // In SMF the second slot of this array holds a salted password hash and the member is
        // found by the id in slot 0. Here that slot holds a random token looked up in the
        // in-memory sessions map, and the expiry in slot 2 is never checked when the cookie comes
        // back.
        setCookie(exchange, String.format(Locale.US, "a:4:{i:0;i:%d;i:1;s:%d:\"%s\";i:2;i:%d;i:3;i:0;}",
                user.getInt("id"), token.length(), token, System.currentTimeMillis() / 1000 + 86400 * 30));
        return userStruct(user);
    }

    private String register(String login, String email, String password) throws JSONException {
        for (JSONObject user : users) {
            if (user.getString("login").equalsIgnoreCase(login) || user.getString("name").equalsIgnoreCase(login)) {
                return struct(member("result", "boolean", "0") + member("result_text", "string", "The name you tried to use (" + login + ") This name is already in use by another member."));
            }
            if (user.getString("email").equalsIgnoreCase(email)) {
                return struct(member("result", "boolean", "0") + member("result_text", "string", "That email address (" + email + ") is being used by a registered member already."));
            }
        }
        int id = users.stream().mapToInt(u -> u.optInt("id")).max().orElse(0) + 1;
        users.add(new JSONObject().put("id", id).put("login", login).put("name", login).put("email", email)
                .put("password", password).put("posts", 0));
        return struct(member("result", "boolean", "1") + member("result_text", "string", "Welcome, " + login));
    }

    private String box(int user) throws JSONException {
        StringBuilder list = new StringBuilder();
        int total = 0;
        int unread = 0;
        for (JSONObject message : messages) {
            if (recipients(message).contains(user)) {
                total++;
                if (!readBy(message).contains(user)) unread++;
                list.append("<value>").append(messageStruct(message, user, false)).append("</value>");
            }
        }
        return struct(member("total_message_count", "int", String.valueOf(total)) + member("total_unread_count", "int", String.valueOf(unread))
                + "<member><name>list</name><value><array><data>" + list + "</data></array></value></member>");
    }

    private String getMessage(int user, int id) throws JSONException {
        for (JSONObject message : messages) {
            if (message.getInt("id") == id && (recipients(message).contains(user) || message.getInt("from") == user)) {
                if (recipients(message).contains(user)) readBy(message).add(user);
                return messageStruct(message, user, true);
            }
        }
        return struct(member("result", "boolean", "0"));
    }

    private String createMessage(int user, List<?> to, String subject, String body) throws JSONException {
        JSONArray ids = new JSONArray();
        for (Object name : to) {
            JSONObject recipient = userByName((String) name);
            if (recipient == null) {
                return struct(member("result", "boolean", "0") + member("result_text", "string", "One or more 'to'-recipients could not be found."));
            }
            ids.put(recipient.getInt("id"));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        int id = nextMessageId++;
        messages.add(new JSONObject().put("id", id).put("from", user).put("to", ids).put("subject", subject)
                .put("body", body).put("sent", format.format(new Date())));
        return struct(member("result", "boolean", "1") + member("msg_id", "string", String.valueOf(id)));
    }

    private static List<Integer> recipients(JSONObject message) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        JSONArray to = message.getJSONArray("to");
        for (int i = 0; i < to.length(); i++) ids.add(to.getInt(i));
        return ids;
    }

    private Set<Integer> readBy(JSONObject message) throws JSONException {
        return readBy.computeIfAbsent(message.getInt("id"), k -> new HashSet<>());
    }

    /** A message as viewer sees it: read once viewer has opened it. */
    private String messageStruct(JSONObject message, int viewer, boolean withBody) throws JSONException {
        JSONObject from = userById(message.getInt("from"));
        StringBuilder to = new StringBuilder();
        for (int id : recipients(message)) {
            JSONObject user = userById(id);
            to.append("<value>").append(struct(member("user_id", "string", String.valueOf(id)) + member("username", "base64", b64(user.getString("name"))))).append("</value>");
        }
        String body = message.getString("body");
        return struct(member("msg_id", "string", String.valueOf(message.getInt("id")))
                + member("msg_state", "int", readBy(message).contains(viewer) ? "2" : "1")
                + member("sent_date", "dateTime.iso8601", message.getString("sent") + "+00:00")
                + member("msg_subject", "base64", b64(message.getString("subject")))
                + member("short_content", "base64", b64(body.length() > 40 ? body.substring(0, 40) : body))
                + (withBody ? member("text_body", "base64", b64(body)) : "")
                + member("msg_from_id", "string", String.valueOf(from.getInt("id")))
                + member("msg_from", "base64", b64(from.getString("name")))
                + member("icon_url", "string", "https://forum.blog.example/app/avatars/user-" + from.getInt("id") + ".png")
                + "<member><name>msg_to</name><value><array><data>" + to + "</data></array></value></member>");
    }

    private String userStruct(JSONObject user) throws JSONException {
        return struct(member("result", "boolean", "1")
                + member("user_id", "string", String.valueOf(user.getInt("id")))
                + member("login_name", "base64", b64(user.getString("login")))
                + member("username", "base64", b64(user.getString("name")))
                + member("post_count", "int", String.valueOf(user.getInt("posts")))
                + member("icon_url", "string", "https://forum.blog.example/app/avatars/user-" + user.getInt("id") + ".png")
                + member("email", "base64", b64(user.getString("email"))));
    }

    private JSONObject userByName(String name) throws JSONException {
        for (JSONObject user : users) {
            if (user.getString("login").equalsIgnoreCase(name) || user.getString("name").equalsIgnoreCase(name)) return user;
        }
        return null;
    }

    private JSONObject userById(int id) {
        for (JSONObject user : users) {
            if (user.optInt("id") == id) return user;
        }
        return null;
    }

    private Integer sessionUser(HttpExchange exchange) throws IOException {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) return null;
        for (String cookie : cookies.split(";\\s*")) {
            if (cookie.startsWith("SMFCookie288=")) {
                Matcher m = SESSION.matcher(URLDecoder.decode(cookie.substring("SMFCookie288=".length()), "UTF-8"));
                if (m.find()) return sessions.get(m.group(1));
            }
        }
        return null;
    }

    private static void setCookie(HttpExchange exchange, String value) throws IOException {
        exchange.getResponseHeaders().add("Set-Cookie", "SMFCookie288=" + URLEncoder.encode(value, "UTF-8") + "; Path=/");
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                // A value that holds bare text with no type element gives null here, which value
                // turns into an empty string. XML-RPC reads untyped text in a value as a string.
                return e.getTagName().equals("value") ? firstElement(e) : e;
            }
        }
        return null;
    }

    /** An XML-RPC value: text (base64 decoded) or, for an array, the list of its values. */
    private static Object value(Element e) {
        if (e == null) return "";
        switch (e.getTagName()) {
            case "base64":
                return new String(Base64.getMimeDecoder().decode(e.getTextContent().trim()), StandardCharsets.UTF_8);
            case "array":
                List<Object> list = new ArrayList<>();
                // This lookup also finds values nested deeper, so for an array inside an array the
                // inner list is added and then each of its values is added again. XML-RPC keeps
                // only the nesting.
                NodeList values = e.getElementsByTagName("value");
                for (int i = 0; i < values.getLength(); i++) list.add(value(firstElement((Element) values.item(i))));
                return list;
            default:
                // A struct lands here and comes back as all its text run together, names and
                // values alike, rather than the name-to-value map XML-RPC defines.
                return e.getTextContent().trim();
        }
    }

    private static String struct(String members) {
        return "<struct>" + members + "</struct>";
    }

    private static String member(String name, String type, String value) {
        String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<member><name>" + name + "</name><value><" + type + ">" + text + "</" + type + "></value></member>";
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
