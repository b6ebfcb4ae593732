/*
 * Builds XML-RPC method calls for a forum server as strings, sends them through ForumTask, and
 * turns the XML replies into the app's model objects with XPath. Each request method formats one
 * call and hands it to executeRequest, except avatar uploads, which start a ForumTask directly.
 * The task posts the call off the main thread and reads the method name back out of the XML. On
 * the main thread, that name picks the parse method and the callback interface the reply goes to.
 * Login state is shared through preferences: the stored auth cookie, a flag for a detected
 * external logout, and the AppConfig user fields that parseLogin writes. When a reply's cookie
 * shows the session was dropped, the task logs in again with the stored credentials and resends
 * the same request with the same callback.
 */
package com.belmetix.feed;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import com.google.firebase.analytics.FirebaseAnalytics;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import timber.log.Timber;

class ForumApi {
    /**
     * Parses a get_thread reply. Only the first struct directly under the response params is read:
     * its topic fields go onto the ForumEntry, and each struct in its posts array becomes an
     * ArticleInfo. An empty reply, a reply without that struct, or an XPath or parse error returns
     * the entry with whatever fields were set before the failure.
     */
    private static ForumEntry parseTopic(String response) {
        ForumEntry data = new ForumEntry();

        // Checked before parsing because empty text cannot be parsed as XML, and doInBackground
        // returns "" when the Context is gone or a non-login call throws.
        if (response.isEmpty()) {
            return data;
        }

        try {
            XPathFactory xpf = XPathFactory.newInstance();
            XPath xp = xpf.newXPath();
            // Absolute path, so only the top-level struct of the reply matches, not structs nested
            // inside its members.
            String expression = "/methodResponse/params/param/value/struct";
            InputSource source = new InputSource(new StringReader(response));
            NodeList topics = (NodeList) xp.evaluate(expression, source, XPathConstants.NODESET);
            if (topics.getLength() > 0) {
                Element e = (Element)topics.item(0);
                // Each member is found by its name child. XPathConstants.STRING gives the text of
                // the first match, or an empty string when the member is absent. Members typed
                // base64 go through AppUtils.base64Decode, and int members through
                // AppUtils.parseIntOrZero.
                data.forumId = (String)xp.evaluate("member[name=\"forum_id\"]/value/string", e, XPathConstants.STRING);
                data.title = AppUtils.base64Decode((String)xp.evaluate("member[name=\"topic_title\"]/value/base64",
                        e, XPathConstants.STRING));
                data.topicId = (String)xp.evaluate("member[name=\"topic_id\"]/value/string", e, XPathConstants.STRING);
                data.replyCount = AppUtils.parseIntOrZero((String)xp.evaluate("member[name=\"reply_number\"]/value/int", e, XPathConstants.STRING));
                data.viewCount = AppUtils.parseIntOrZero((String)xp.evaluate("member[name=\"view_number\"]/value/int",
                        e, XPathConstants.STRING));
                // Timestamps are kept as the raw ISO 8601 text; no date parsing happens here.
                data.lastReplyTime = (String)xp.evaluate("member[name=\"last_reply_time\"]/value/dateTime.iso8601", e, XPathConstants.STRING);
                data.shortContent = AppUtils.base64Decode((String)xp.evaluate("member[name=\"short_content\"]/value/base64",
                        e, XPathConstants.STRING));

                // Relative to the topic struct, so this selects one struct per element of the
                // posts array.
                NodeList records = (NodeList)xp.evaluate("member[name=\"posts\"]/value/array/data/value/struct",
                        e, XPathConstants.NODESET);

                List<ArticleInfo> posts = new ArrayList<>();
                for (int i = 0; i < records.getLength(); i++) {
                    if (records.item(0).getNodeType() == Node.ELEMENT_NODE) {
                        ArticleInfo post = new ArticleInfo();
                        // e is reused for each post, so after this line it no longer points at the
                        // topic struct; every topic field is read above, before the loop.
                        e = (Element)records.item(i);
                        post.postId = AppUtils.parseIntOrZero((String)xp.evaluate("member[name=\"post_id\"]/value/string",
                                e, XPathConstants.STRING));
                        post.topicId = AppUtils.parseIntOrZero((String)xp.evaluate("member[name=\"topic_id\"]/value/string",
                                e, XPathConstants.STRING));
                        post.title = AppUtils.base64Decode((String)xp.evaluate("member[name=\"post_title\"]/value/base64",
                                e, XPathConstants.STRING));
                        post.content = AppUtils.base64Decode((String)xp.evaluate("member[name=\"post_content\"]/value/base64",
                                e, XPathConstants.STRING));
                        post.postTime = (String)xp.evaluate("member[name=\"post_time\"]/value/dateTime.iso8601",
                                e, XPathConstants.STRING);
                        Integer postUserId = AppUtils.parseIntOrZero((String)xp.evaluate(
                                "member[name=\"post_author_id\"]/value/string", e, XPathConstants.STRING));
                        String postUserName = AppUtils.base64Decode((String)xp.evaluate(
                                "member[name=\"post_author_name\"]/value/base64", e, XPathConstants.STRING));
                        // Author id and name come from two separate members and are combined into
                        // one UserInfo.
                        post.author = new UserInfo(postUserId, postUserName);

                        // Editor fields are read only when editor_id has text, so a post without
                        // one keeps editor and editTime unset. edit_time is read as a string
                        // value, unlike the dateTime.iso8601 times above.
                        String editUserId = (String)xp.evaluate("member[name=\"editor_id\"]/value/string",
                                e, XPathConstants.STRING);
                        if (!editUserId.isEmpty()) {
                            String editUserName = AppUtils.base64Decode((String)xp.evaluate(
                                    "member[name=\"editor_name\"]/value/base64", e, XPathConstants.STRING));
                            post.editTime = (String)xp.evaluate("member[name=\"edit_time\"]/value/string",
                                    e, XPathConstants.STRING);
                            post.editor = new UserInfo(Integer.valueOf(AppUtils.parseIntOrZero(editUserId)), editUserName);
                        }
                        posts.add(post);
                    }
                }
                // Assigned only after the loop finishes, so an exception inside the loop leaves
                // posts unassigned rather than partly filled.
                data.posts = posts;
            }
        } catch (Exception ex) {
            // Every failure is logged and swallowed; callers receive the partly filled object,
            // never an exception.
            Timber.e(ex);
        }
        return data;
    }

    /**
     * Parses a get_topic reply into one ForumEntry per topic struct, with the topic author added;
     * posts are not read here. An empty reply gives an empty list, and a parse error keeps the
     * rows added so far.
     */
    private static List<ForumEntry> parseTopicList(String response) {
        List<ForumEntry> data = new ArrayList<>();

        if (response.isEmpty()) {
            return data;
        }

        try {
            XPathFactory xpf = XPathFactory.newInstance();
            XPath xp = xpf.newXPath();
            // Descendant search: matches structs held in an array at any depth of the reply, so
            // the topic list is found wherever the array sits in the response.
            String expression = "//array/data/value/struct";
            InputSource source = new InputSource(new StringReader(response));
            NodeList topics = (NodeList) xp.evaluate(expression, source, XPathConstants.NODESET);

            for (int i = 0; i < topics.getLength(); i++) {
                if (topics.item(0).getNodeType() == Node.ELEMENT_NODE) {
                    ForumEntry row = new ForumEntry();
                    // The shared topic fields use the same member names as parseTopic;
                    // topic_author_id and topic_author_name are read in addition.
                    Element e = (Element)topics.item(i);
                    row.forumId = (String)xp.evaluate("member[name=\"forum_id\"]/value/string", e, XPathConstants.STRING);
                    row.title = AppUtils.base64Decode((String)xp.evaluate("member[name=\"topic_title\"]/value/base64",
                            e, XPathConstants.STRING));
                    row.topicId = (String)xp.evaluate("member[name=\"topic_id\"]/value/string", e, XPathConstants.STRING);
                    row.replyCount = AppUtils.parseIntOrZero((String)xp.evaluate("member[name=\"reply_number\"]/value/int", e, XPathConstants.STRING));
                    row.viewCount = AppUtils.parseIntOrZero((String)xp.evaluate("member[name=\"view_number\"]/value/int",
                            e, XPathConstants.STRING));
                    row.lastReplyTime = (String)xp.evaluate("member[name=\"last_reply_time\"]/value/dateTime.iso8601", e, XPathConstants.STRING);
                    row.shortContent = AppUtils.base64Decode((String)xp.evaluate("member[name=\"short_content\"]/value/base64",
                            e, XPathConstants.STRING));
                    Integer topicUserId = AppUtils.parseIntOrZero((String)xp.evaluate(
                            "member[name=\"topic_author_id\"]/value/string", e, XPathConstants.STRING));
                    String topicUserName = AppUtils.base64Decode((String)xp.evaluate(
                            "member[name=\"topic_author_name\"]/value/base64", e, XPathConstants.STRING));
                    row.author = new UserInfo(topicUserId, topicUserName);
                    data.add(row);
                }
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return data;
    }

    /**
     * Reads the upload_avatar reply. The first struct in the document supplies a result flag and a
     * plain-string result_text. success is true only when result parses to 1: a boolean of "1"
     * sets it, and "0" leaves it false.
     */
    private static StoredSetting parseAvatarUpload(String response) {
        StoredSetting data = new StoredSetting();

        if (response.isEmpty()) {
            return data;
        }

        try {
            XPathFactory xpf = XPathFactory.newInstance();
            XPath xp = xpf.newXPath();
            // "//struct" returns structs in document order, so item 0 is the outermost struct of
            // the reply.
            String expression = "//struct";
            InputSource source = new InputSource(new StringReader(response));
            NodeList structs = (NodeList) xp.evaluate(expression, source, XPathConstants.NODESET);
            if (structs.getLength() > 0) {
                Element e = (Element)structs.item(0);
                int resultNum = AppUtils.parseIntOrZero((String)xp.evaluate("member[name=\"result\"]/value/boolean", e, XPathConstants.STRING));
                data.success = (resultNum == 1);
                data.resultText = (String)xp.evaluate("member[name=\"result_text\"]/value/string", e, XPathConstants.STRING);
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }

        return data;
    }

    /**
     * Sends username, email and password as three base64 params, in that order. register is one of
     * the methods the task runs without a stored cookie, and its reply goes through parseRegister
     * to a RegisterCallback.
     */
    static void register(Context context, String username, String email, String password,
                         ForumTask.Callback callback) {
        String xml = String.format("<methodCall>\n" +
                " <methodName>register</methodName>\n" +
                " <params>\n" +
                "  <param>\n" +
                "   <value>\n" +
                "    <base64>%s</base64>\n" +
                "   </value>\n" +
                "  </param>\n" +
                "  <param>\n" +
                "   <value>\n" +
                "    <base64>%s</base64>\n" +
                "   </value>\n" +
                "  </param>\n" +
                "  <param>\n" +
                "   <value>\n" +
                "    <base64>%s</base64>\n" +
                "   </value>\n" +
                "  </param>\n" +
                " </params>\n" +
                "</methodCall>", AppUtils.base64Encode(username), AppUtils.base64Encode(email),
                AppUtils.base64Encode(password));
        executeRequest(context, xml, callback);
    }

    /**
     * Builds a create_message call with five params: the recipient array, subject, body, a reply
     * flag and the id being replied to. With replyToMessageId null both trailing params are 0;
     * with 42 they become <i4>1</i4> and <string>42</string>. The reply is dispatched by method
     * name, so the callback must be a CreateMessageCallback.
     */
    static void createMessage(Context context, String subject, String messageBody, String[] recipientNames,
                              Integer replyToMessageId, ForumTask.Callback callback) {
        // Each recipient name is trimmed and base64 encoded into its own value element. An empty
        // array yields an empty data element, and a null entry in the array throws on trim before
        // any request is made.
        StringBuilder idList = new StringBuilder();
        for (String recipient: recipientNames) {
            idList.append("      <value>\n");
            idList.append("      <base64>");
            idList.append(AppUtils.base64Encode(recipient.trim()));
            idList.append("</base64>\n");
            idList.append("      </value>\n");
        }

        String text = messageBody;
        // Users who are not supporters get a fixed footer appended to the body before encoding, so
        // the footer becomes part of the sent message text.
        if (!AppConfig.isSupporter()) {
            text += "\n\nSent from the [url=https://store-link.example/forumapp]Budget Blog Companion[/url]";
        }

        // The analytics event is logged before the request goes out, so it counts send attempts
        // rather than confirmed sends.
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent("sendPM", null);

        // Locale.US keeps %d rendering as plain ASCII digits whatever the device locale.
        String xml = String.format(Locale.US, "<methodCall>\n" +
                " <methodName>create_message</methodName>\n" +
                " <params>\n" +
                "  <param>\n" +
                "   <value>\n" +
                "    <array>\n" +
                "     <data>\n" +
                "%s" +
                "     </data>\n" +
                "    </array>\n" +
                "   </value>\n" +
                "  </param>\n" +
                "  <param>\n" +
                "   <value>\n" +
                "    <base64>%s</base64>\n" +
                "   </value>\n" +
                "  </param>\n" +
                "  <param>\n" +
                "   <value>\n" +
                "    <base64>%s</base64>\n" +
                "   </value>\n" +
                "  </param>\n" +
                "  <param>\n" +
                "   <value>\n" +
                "    <i4>%d</i4>\n" +
                "   </value>\n" +
                "  </param>\n" +
                "  <param>\n" +
                "   <value>\n" +
                "    <string>%d</string>\n" +
                "   </value>\n" +
                "  </param>\n" +
                " </params>\n" +
                "</methodCall>", idList.toString(), AppUtils.base64Encode(subject),
                AppUtils.base64Encode(text),
                replyToMessageId == null? 0: 1,
                replyToMessageId == null ? 0 : replyToMessageId);
        executeRequest(context, xml, callback);
    }

    /**
     * Clears the shared external-logout flag so a flag left by an earlier request cannot make this
     * one report a dropped session. The ForumTask constructor clears it again. execute then runs
     * doInBackground off the main thread.
     */
    private static void executeRequest(Context context, String request, ForumTask.Callback callback) {
        AppUtils.setPreferenceBoolean("FORUM_AUTH_DETECTED_EXTERNAL_LOGOUT", false);
        new ForumTask(context, callback).execute(request);
    }

    /**
     * Requests one private message. The params are the id as a string, the box name and a boolean.
     * For example, id 17 from the sent box without marking it read gives <string>17</string>,
     * <string>sent</string> and <boolean>0</boolean>. The reply goes through parseGetMessage to a
     * MessageCallback.
     */
    static void getMessage(Context context, int messageId, boolean markAsRead, boolean inbox,
                           ForumTask.Callback callback) {
        String xml = String.format(Locale.US, "<methodCall>\n" +
                "    <methodName>get_message</methodName>\n" +
                "    <params>\n" +
                "        <param>\n" +
                "            <value>\n" +
                "                <string>%d</string>\n" +
                "            </value>\n" +
                "        </param>\n" +
                "        <param>\n" +
                "            <value>\n" +
                "                <string>%s</string>\n" +
                "            </value>\n" +
                "        </param>\n" +
                "        <param>\n" +
                "            <value>\n" +
                "                <boolean>%d</boolean>\n" +
                "            </value>\n" +
                "        </param>\n" +
                "    </params>\n" +
                "</methodCall>", messageId, inbox ? "inbox" : "sent", (markAsRead ? 1 : 0));
        executeRequest(context, xml, callback);
    }

    /**
     * The box id text is inserted as given. Replies are dispatched under get_box, so the callback
     * must be a MessageBoxCallback.
     */
    private static void getBox(Context context, String boxId, ForumTask.Callback callback) {
        String xml = String.format(Locale.US, "<methodCall>\n" +
                "    <methodName>get_box</methodName>\n" +
                "    <params>\n" +
                "        <param>\n" +
                "            <value>\n" +
                "                <string>%s</string>\n" +
                "            </value>\n" +
                "        </param>\n" +
                "    </params>\n" +
                "</methodCall>", boxId);
        executeRequest(context, xml, callback);
    }

    /**
     * Sends the username and password as base64 params. login runs without a stored cookie and is
     * exempt from the dropped-session check after the call. Its reply goes through parseLogin,
     * which saves the user to AppConfig on success.
     */
    static void login(Context context, String username, String password, ForumTask.Callback callback) {
        String xml = String.format("<methodCall>\n" +
                " <methodName>login</methodName>\n" +
                " <params>\n" +
                "  <param>\n" +
                "   <value>\n" +
                "    <base64>%s</base64>\n" +
                "   </value>\n" +
                "  </param>\n" +
                "  <param>\n" +
                "   <value>\n" +
                "    <base64>%s</base64>\n" +
                "   </value>\n" +
                "  </param>\n" +
                " </params>\n" +
                "</methodCall>", AppUtils.base64Encode(username), AppUtils.base64Encode(password));
        executeRequest(context, xml, callback);
    }

    /**
     * Parses a get_box reply. The total and unread counts come from the top-level struct, and each
     * struct in its list member becomes a Message2 through parseMessage. messages is assigned only
     * when a top-level struct exists, so an empty or struct-less reply leaves it as SectionGroup
     * constructed it.
     */
    private static SectionGroup parseMessageBox(String response) {
        SectionGroup data = new SectionGroup();
        List<Message2> messages = new ArrayList<>();

        if (response.isEmpty()) {
            return data;
        }

        try {
            XPathFactory xpf = XPathFactory.newInstance();
            XPath xp = xpf.newXPath();
            String expression = "/methodResponse/params/param/value/struct";
            InputSource source = new InputSource(new StringReader(response));
            NodeList structs = (NodeList) xp.evaluate(expression, source, XPathConstants.NODESET);
            if (structs.getLength() > 0) {
                Element e = (Element)structs.item(0);
                data.messageCount = AppUtils.parseIntOrZero((String)xp.evaluate(
                        "member[name=\"total_message_count\"]/value/int", e, XPathConstants.STRING));
                data.unreadCount = AppUtils.parseIntOrZero((String)xp.evaluate(
                        "member[name=\"total_unread_count\"]/value/int", e, XPathConstants.STRING));
                // Relative to the top-level struct; e is then reused for each message in turn.
                NodeList records = (NodeList)xp.evaluate("member[name=\"list\"]/value/array/data/value/struct",
                        e, XPathConstants.NODESET);
                for (int i = 0; i < records.getLength(); i++) {
                    if (records.item(0).getNodeType() == Node.ELEMENT_NODE) {
                        e = (Element)records.item(i);
                        messages.add(parseMessage(xp, e));
                    }
                }
                data.messages = messages;
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return data;
    }

    /**
     * Reads the create_message reply. errorText starts as "" so callers can read it even when
     * nothing was parsed. A result of 1 means sent and supplies msg_id; any other value, such as
     * 0, takes result_text as the error. Unlike the register and avatar parsers, the result is
     * kept as an int rather than turned into a boolean.
     */
    private static FlagState parseCreateMessage(String response) {
        Timber.d(response);

        FlagState data = new FlagState();
        data.errorText = "";

        if (response.isEmpty()) {
            return data;
        }

        try {
            XPathFactory xpf = XPathFactory.newInstance();
            XPath xp = xpf.newXPath();
            String expression = "//struct";
            InputSource source = new InputSource(new StringReader(response));
            NodeList structs = (NodeList) xp.evaluate(expression, source, XPathConstants.NODESET);
            if (structs.getLength() > 0) {
                Element e = (Element)structs.item(0);
                data.result = AppUtils.parseIntOrZero((String)xp.evaluate("member[name=\"result\"]/value/boolean", e, XPathConstants.STRING));
                if (data.result == 1) {
                    // message was sent
                    data.messageId = AppUtils.parseIntOrZero((String)xp.evaluate("member[name=\"msg_id\"]/value/string", e, XPathConstants.STRING));
                } else {
                    data.errorText = (String)xp.evaluate("member[name=\"result_text\"]/value/string", e, XPathConstants.STRING);
                }
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return data;
    }

    /**
     * Parses get_user_info replies and the login reply. A result boolean of "0" means no user and
     * leaves every field unset. The forum's username is the display name, and login_name the name to
     * log in with.
     */
    private static ArticleEntry parseUserInfo(String response) {
        ArticleEntry user = new ArticleEntry();

        if (response.isEmpty()) {
            return user;
        }

        try {
            XPathFactory xpf = XPathFactory.newInstance();
            XPath xp = xpf.newXPath();
            String expression = "/methodResponse/params/param/value/struct";
            InputSource source = new InputSource(new StringReader(response));
            NodeList structs = (NodeList) xp.evaluate(expression, source, XPathConstants.NODESET);
            if (structs.getLength() > 0) {
                Element struct = (Element)structs.item(0);
                // The predicate keeps the value node only when its boolean child is "0", so a
                // non-null result means the server reported no user. A result of "1", or no result
                // member at all, falls through to reading the fields.
                Object o = xp.evaluate("member[name=\"result\"]/value[boolean = \"0\"]", struct, XPathConstants.NODE);
                if (o != null) {
                    Timber.e("No user returned during parseForumUser");
                } else {
                    user.userId = AppUtils.parseIntOrZero((String)xp.evaluate("member[name=\"user_id\"]/value/string", struct, XPathConstants.STRING));
                    user.loginName = AppUtils.base64Decode((String)xp.evaluate("member[name=\"login_name\"]/value/base64",
                            struct, XPathConstants.STRING));
                    user.displayName = AppUtils.base64Decode((String)xp.evaluate("member[name=\"username\"]/value/base64",
                            struct, XPathConstants.STRING));
                    user.postCount = AppUtils.parseIntOrZero((String)xp.evaluate("member[name=\"post_count\"]/value/int", struct, XPathConstants.STRING));
                    user.imageUrl = (String)xp.evaluate("member[name=\"icon_url\"]/value/string",
                            struct, XPathConstants.STRING);
                    // Picks, from custom_fields_list, the struct that has a member whose base64
                    // value equals the fixed encoded label in the expression, and decodes that
                    // struct's value member. With no such field, an empty string is decoded.
                    user.position = AppUtils.base64Decode((String)xp.evaluate("member[name=\"custom_fields_list\"]/value/array/data/value/struct[member/value/base64 = \"UG9zaXRpb24=\"]/member[name=\"value\"]/value/base64",
                            struct, XPathConstants.STRING));
                    user.email = AppUtils.base64Decode((String)xp.evaluate("member[name=\"email\"]/value/base64",
                            struct, XPathConstants.STRING));
                }
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return user;
    }

    /**
     * Turns a get_forum reply into rows of forum id, decoded name and parent id. The //struct
     * search takes every struct at any depth and makes each one a row, so a struct lacking these
     * members gives a row with empty id and parent strings.
     */
    private static List<TextTriple> parseForumList(String response) {
        List<TextTriple> data = new ArrayList<>();

        if (response.isEmpty()) {
            return data;
        }

        try {
            XPathFactory xpf = XPathFactory.newInstance();
            XPath xp = xpf.newXPath();
            String expression = "//struct";
            InputSource source = new InputSource(new StringReader(response));
            NodeList structs = (NodeList) xp.evaluate(expression, source, XPathConstants.NODESET);
            for (int i = 0; i < structs.getLength(); i++) {
                if (structs.item(0).getNodeType() == Node.ELEMENT_NODE) {
                    TextTriple row = new TextTriple();
                    Element e = (Element)structs.item(i);
                    row.forumId = (String)xp.evaluate("member[name=\"forum_id\"]/value/string",
                            e, XPathConstants.STRING);
                    row.name = AppUtils.base64Decode((String)xp.evaluate("member[name=\"forum_name\"]/value/base64",
                            e, XPathConstants.STRING));
                    row.parentId = (String)xp.evaluate("member[name=\"parent_id\"]/value/string",
                            e, XPathConstants.STRING);
                    data.add(row);
                }
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return data;
    }

    /**
     * Reads the two unread counts from the first struct of a get_inbox_stat reply. An empty reply
     * or a parse error returns the IntegerPair as constructed.
     */
    private static IntegerPair parseInboxStats(String response) {
        IntegerPair stats = new IntegerPair();

        if (response.isEmpty()) {
            return stats;
        }

        try {
            XPathFactory xpf = XPathFactory.newInstance();
            XPath xp = xpf.newXPath();
            String expression = "//struct";
            InputSource source = new InputSource(new StringReader(response));
            NodeList structs = (NodeList) xp.evaluate(expression, source, XPathConstants.NODESET);
            if (structs.getLength() > 0) {
                Element e = (Element)structs.item(0);
                stats.inboxUnreadCount = AppUtils.parseIntOrZero((String)xp.evaluate(
                        "member[name=\"inbox_unread_count\"]/value/int", e, XPathConstants.STRING));
                stats.subscribedTopicUnreadCount = AppUtils.parseIntOrZero((String)xp.evaluate(
                        "member[name=\"subscribed_topic_unread_count\"]/value/int", e, XPathConstants.STRING));
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return stats;
    }

    /**
     * Status starts as "failed_auth". Success requires a user_id above 0, and then the user is
     * saved to AppConfig. Otherwise status becomes the server's base64 result_text.
     */
    private static LoginResponse parseLogin(String response, Context context) {
        LoginResponse data = new LoginResponse();
        data.status = "failed_auth";
        data.authenticated = false;

        // An empty reply skips parsing and keeps "failed_auth", which then clears any saved login
        // below.
        if (!response.isEmpty()) {
            // The login reply carries the same user fields as get_user_info, so parseUserInfo
            // reads it. A result of "0" leaves userId unassigned, which sends control to the else
            // branch.
            data.user = parseUserInfo(response);
            if (data.user.userId != null && data.user.userId > 0) {
                data.status = "successful_auth";
                data.authenticated = true;
                AppConfig.setForumId(data.user.userId);
                AppConfig.setForumUsername(data.user.loginName);
                AppConfig.setCommentsDisplayName(data.user.displayName);
                AppConfig.setForumEmail(data.user.email);
            } else {
                try {
                    XPathFactory xpf = XPathFactory.newInstance();
                    XPath xp = xpf.newXPath();
                    String expression = "/methodResponse/params/param/value/struct";
                    InputSource source = new InputSource(new StringReader(response));
                    NodeList structs = (NodeList) xp.evaluate(expression, source, XPathConstants.NODESET);
                    if (structs.getLength() > 0) {
                        Element e = (Element)structs.item(0);
                        // The decoded failure reason replaces status, so callers comparing status
                        // to "successful_auth" see the server's message instead of "failed_auth".
                        // If no top-level struct is found, "failed_auth" stays.
                        data.status = AppUtils.base64Decode((String)xp.evaluate("member[name=\"result_text\"]/value/base64", e, XPathConstants.STRING));
                    }
                } catch (Exception ex) {
                    Timber.e("Could not parse login response %s", ex.toString());
                }
            }
        }

        // Any outcome other than success clears an existing login, so the app is not left marked
        // as logged in after a rejected login or relogin.
        if (!data.status.equals("successful_auth") && AppConfig.isForumLoggedIn()) {
            AppConfig.resetForumLogin(context);
        }

        return data;
    }

    /**
     * Used by both parseMessageBox and parseGetMessage to read one message struct into a Message2,
     * including its sender and recipient list. Errors are logged and the partly filled message is
     * returned, so one bad record does not abort the box loop.
     */
    private static Message2 parseMessage(XPath xp, Element row) {
        Message2 message = new Message2();
        try {
            message.messageId = AppUtils.parseIntOrZero((String)xp.evaluate("member[name=\"msg_id\"]/value/string", row, XPathConstants.STRING));
            message.state = AppUtils.parseIntOrZero((String)xp.evaluate("member[name=\"msg_state\"]/value/int", row, XPathConstants.STRING));
            message.sentDate = (String) xp.evaluate("member[name=\"sent_date\"]/value/dateTime.iso8601", row, XPathConstants.STRING);
            message.subject = AppUtils.base64Decode((String)xp.evaluate("member[name=\"msg_subject\"]/value/base64", row, XPathConstants.STRING));
            message.shortContent = AppUtils.base64Decode((String)xp.evaluate("member[name=\"short_content\"]/value/base64", row, XPathConstants.STRING));
            String textBody = (String)xp.evaluate("member[name=\"text_body\"]/value/base64", row, XPathConstants.STRING);
            if (textBody != null) {
                message.textBody = AppUtils.base64Decode(textBody);
            }
            Integer fromUserId = AppUtils.parseIntOrZero((String)xp.evaluate("member[name=\"msg_from_id\"]/value/string", row, XPathConstants.STRING));
            String fromUserName = AppUtils.base64Decode((String)xp.evaluate("member[name=\"msg_from\"]/value/base64", row, XPathConstants.STRING));
            String iconUrl = (String) xp.evaluate("member[name=\"icon_url\"]/value/string", row, XPathConstants.STRING);
            message.sender = new UserInfo(fromUserId, fromUserName, iconUrl);

            NodeList msgToUsers = (NodeList)xp.evaluate("member[name=\"msg_to\"]/value/array/data/value/struct",
                    row, XPathConstants.NODESET);
            // The array is sized from the node count. Every node the struct step matches is an
            // element, so each slot is filled. Recipients are built with an empty icon URL.
            UserInfo[] recipients = new UserInfo[msgToUsers.getLength()];
            for (int j = 0; j < msgToUsers.getLength(); j++) {
                Node toUser = msgToUsers.item(j);
                if (toUser.getNodeType() == Node.ELEMENT_NODE) {
                    int recipientUserId = AppUtils.parseIntOrZero((String)xp.evaluate(
                            "member[name=\"user_id\"]/value/string", toUser, XPathConstants.STRING));
                    String recipientUserName = AppUtils.base64Decode((String)xp.evaluate(
                            "member[name=\"username\"]/value/base64", toUser, XPathConstants.STRING));
                    recipients[j] = new UserInfo(recipientUserId, recipientUserName, "");
                }
            }
            message.recipients = recipients;
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return message;
    }

    /**
     * Reads the single top-level struct of a get_message reply through parseMessage. An empty
     * reply fails in the XML parser; the exception is logged and the blank Message2 created above
     * is returned.
     */
    private static Message2 parseGetMessage(String response) {
        XPathFactory xpf = XPathFactory.newInstance();
        XPath xp = xpf.newXPath();
        Message2 message = new Message2();
        try {
            String expression = "/methodResponse/params/param/value/struct";
            InputSource source = new InputSource(new StringReader(response));
            NodeList structs = (NodeList) xp.evaluate(expression, source, XPathConstants.NODESET);
            if (structs.getLength() > 0) {
                Element e = (Element)structs.item(0);
                message = parseMessage(xp, e);
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return message;
    }

    /**
     * Reads the register reply's result flag and plain-string result_text, then shortens two known
     * server messages. For example, text containing "(xyz) This name is already in use by another
     * member." becomes the part from the closing parenthesis on. Any text naming an email address
     * as used by a registered member becomes one fixed sentence without the address.
     */
    private static FlagLabel parseRegister(String response) {
        FlagLabel data = new FlagLabel();

        if (response.isEmpty()) {
            return data;
        }

        try {
            XPathFactory xpf = XPathFactory.newInstance();
            XPath xp = xpf.newXPath();
            String expression = "//struct";
            InputSource source = new InputSource(new StringReader(response));
            NodeList structs = (NodeList) xp.evaluate(expression, source, XPathConstants.NODESET);
            if (structs.getLength() > 0) {
                Element e = (Element) structs.item(0);
                int r = AppUtils.parseIntOrZero((String) xp.evaluate("member[name=\"result\"]/value/boolean",
                        e, XPathConstants.STRING));
                data.success = (r == 1);
                data.resultText = (String) xp.evaluate("member[name=\"result_text\"]/value/string", e, XPathConstants.STRING);
                if (data.resultText.contains(") This name is already in use by another member.")) {
                    data.resultText = ") This name is already in use by another member.";
                } else if (data.resultText.contains("That email address (") && data.resultText.contains(") is being used by a registered member already.")) {
                    data.resultText = "That email address is already in use by another member.";
                }
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return data;
    }

    /**
     * Sends a new message, not a reply: passing null makes both reply params 0.
     */
    static void sendPrivateMessage(Context context, String subject, String messageBody, String[] recipientNames,
                                   ForumTask.Callback callback) {
        createMessage(context, subject, messageBody, recipientNames, null, callback);
    }

    /**
     * The XML body only names the method so doInBackground picks the upload branch. The file path
     * goes as the second task parameter, and the file is sent as a multipart form instead of this
     * body. The task is started directly, so only its constructor clears the external-logout flag.
     */
    static void uploadAvatar(Context context, String filePath, ForumTask.Callback callback) {
        String xml = "<?xml version=\"1.0\"?><methodCall><methodName>upload_avatar</methodName><params></params></methodCall>";
        new ForumTask(context, callback).execute(xml, filePath);
    }

    /**
     * The box id "inbox" is passed as is; the callback must be a MessageBoxCallback.
     */
    static void getInbox(Context context, ForumTask.Callback callback) {
        getBox(context, "inbox", callback);
    }

    /**
     * Looks a user up by name with one base64 param; the reply is parsed by parseUserInfo and
     * passed to a UserInfoCallback.
     */
    static void getUserInfo(Context context, String userName, ForumTask.Callback callback) {
        String xml = String.format("<methodCall>\n" +
                "    <methodName>get_user_info</methodName>\n" +
                "    <params>\n" +
                "    <param>\n" +
                "            <value>\n" +
                "                <base64>%s</base64>\n" +
                "            </value>\n" +
                "        </param>\n" +
                "    </params>\n" +
                "</methodCall>", AppUtils.base64Encode(userName));
        executeRequest(context, xml, callback);
    }

    /**
     * Sends an empty base64 name param followed by the id as a string param; for id 5 the second
     * param is <string>5</string>. Both user lookups share the get_user_info method name, so they
     * need the same callback type.
     */
    static void getUserInfoById(Context context, int userId, ForumTask.Callback callback) {
        String xml = String.format(Locale.US, "<methodCall>\n" +
                "    <methodName>get_user_info</methodName>\n" +
                "    <params>\n" +
                "    <param>\n" +
                "            <value>\n" +
                "                <base64></base64>\n" +
                "            </value>\n" +
                "        </param>\n" +
                "        <param>\n" +
                "            <value>\n" +
                "                <string>%d</string>\n" +
                "            </value>\n" +
                "        </param>\n" +
                "    </params>\n" +
                "</methodCall>", userId);
        executeRequest(context, xml, callback);
    }

    // Posts an XML-RPC request to the forum server and hands the parsed response to the callback
    static class ForumTask extends AsyncTask<String, Void, String> {
        /**
         * Read by both doInBackground and onPostExecute, which must handle get() returning null
         * once the Context is gone.
         */
        private WeakReference<Context> contextRef;
        /**
         * Cast in onPostExecute to the interface that matches methodName; a callback of another
         * type throws ClassCastException at that cast.
         */
        private Callback callback;
        private String requestBody;
        /**
         * Holds every task parameter, so a request that hit a dropped session can be resent
         * unchanged, file path included.
         */
        private String[] requestParameters;
        /**
         * Extracted from the request XML in doInBackground and read again in onPostExecute, where
         * it selects the parser and callback.
         */
        private String methodName;

        /**
         * Runs off the main thread. Expects the request XML as the first parameter and, for
         * upload_avatar, the file path as the second. Returns the raw reply. It returns "" when
         * the Context is gone, there are no parameters, or a non-login call throws. It returns
         * "failed_auth" when credentials are missing, and "failed_auth_detected_logout" when the
         * reply's cookie showed a dropped session.
         */
        @Override
        protected String doInBackground(String... parameters) {
            Context context = contextRef.get();
            if (context == null) {
                return "";
            }

            if (parameters.length == 0)
                return "";

            String result = "";
            requestBody = parameters[0];
            requestParameters = parameters;
            // The non-greedy group takes the text of the first methodName element; for
            // <methodName>get_box</methodName> it yields get_box. With no match the name is "",
            // and a reply then falls to the default branch in onPostExecute.
            String pattern = "<methodName>(.*?)</methodName>";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(requestBody);
            if (m.find( )) {
                methodName = m.group(1);
            } else {
                methodName = "";
            }

            Timber.d("Executing %s method against forums server", methodName);

            // These four methods run without a saved session. Every other method first needs a
            // stored forum username and an auth cookie; if either is missing it returns
            // "failed_auth" without contacting the server, and the callback gets onFailure.
            String[] noAuthMethods = {"login", "get_thread", "get_topic", "register"};
            if (!Arrays.asList(noAuthMethods).contains(methodName)) {
                // check for username and cookie on relevant requests
                String username = AppConfig.getForumUsername();
                String cookie = AppUtils.getPreferenceString("FORUM_AUTH_COOKIE", "notSet");
                if (username.isEmpty() || cookie.equals("notSet")) {
                    Timber.e("Forum username and/or cookie are missing");
                    return "failed_auth";
                }
            }

            try {
                // A fresh client is built per task. Its cookie jar links OkHttp to the
                // FORUM_AUTH_COOKIE preference: outgoing requests carry the stored value, and
                // replies can replace it or raise the external-logout flag.
                OkHttpClient client = new OkHttpClient.Builder()
                        .cookieJar(new CookieJar() {
                                       @Override
                                       public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                                           for (Cookie cookie : cookies) {

                                               // Only cookies whose name contains this marker are
                                               // examined; all others are skipped and never stored.
                                               if (!cookie.name().contains("SMFCookie"))
                                                   continue;

                                               try {
                                                   // The value is URL-decoded only for the check. The
                                                   // stored cookie keeps its raw encoded value, which
                                                   // loadForRequest sends back unchanged.
                                                   String c = URLDecoder.decode(cookie.value(), "UTF-8");
                                                   // A decoded value containing this marker counts as a
                                                   // live session: it is saved and the logout flag is
                                                   // cleared. Any other value of that cookie on a
                                                   // method outside the no-auth list sets the flag,
                                                   // which doInBackground reads once the call returns.
                                                   if (c.contains("a:4")) {
                                                       AppUtils.setPreferenceString("FORUM_AUTH_COOKIE", cookie.value());
                                                       AppUtils.setPreferenceBoolean("FORUM_AUTH_DETECTED_EXTERNAL_LOGOUT", false);
                                                   } else {
                                                       if (!Arrays.asList(noAuthMethods).contains(methodName)) {
                                                           AppUtils.setPreferenceBoolean("FORUM_AUTH_DETECTED_EXTERNAL_LOGOUT", true);
                                                           Timber.w("external logout detected. attempting reauthentication and resend.");
                                                       }
                                                   }
                                               } catch (Exception ex) {
                                                   Timber.e("Unable to set cookie: %s", ex.toString());
                                               }
                                           }
                                       }

                                       @Override
                                       public List<Cookie> loadForRequest(HttpUrl url) {
                                           List<Cookie> cookies = new ArrayList<>();
                                           String cookie = AppUtils.getPreferenceString("FORUM_AUTH_COOKIE", "notSet");
                                           if (!cookie.equals("notSet")) {
                                               // The stored value is sent under a fixed cookie name
                                               // and domain, whatever name the server used when
                                               // setting it; with nothing stored the request goes
                                               // without cookies.
                                               cookies.add(new Cookie.Builder().domain("forum.budgetblog.example").name("SMFCookie288").value(cookie).build());
                                           }
                                           return cookies;
                                       }
                                   }
                        ).build();

                // The XML is posted as an application/octet-stream body.
                RequestBody body = RequestBody.create(MediaType.get("application/octet-stream"), requestBody);
                Request request;
                // Avatar uploads do not send the XML body; they send a multipart form with a
                // method_name field and the file under the upload field.
                if (methodName.equals("upload_avatar")) {
                    Timber.d("Adding file to upload");
                    String filePath = parameters[1];
                    File file = new File(filePath);
                    Uri fileUri = Uri.fromFile(file);
                    String ext = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
                    // The MIME type is guessed from the file extension; an unknown extension gives
                    // null, which is replaced by an empty string.
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    if (mimeType == null) {
                        mimeType = "";
                    }
                    RequestBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("method_name", "upload_avatar")
                            .addFormDataPart("upload", file.getName(),
                                    RequestBody.create(MediaType.get(mimeType), file))
                            .build();
                    request = new Request.Builder()
                            .url("https://forum.budgetblog.example/mobiquo/mobiquo.php")
                            .post(requestBody)
                            .build();
                } else {
                    request = new Request.Builder()
                            .url("https://forum.budgetblog.example/mobiquo/mobiquo.php")
                            .post(body)
                            .build();
                }

                // execute blocks this background thread, and saveFromResponse runs during it, so
                // the flag read next already reflects the reply's cookies.
                Response response = client.newCall(request).execute();
                // login is exempt, so its own reply is always parsed rather than turned into
                // another reauthentication. Closing the response releases it because the body is
                // not read on this path.
                if (AppUtils.getPreferenceBoolean("FORUM_AUTH_DETECTED_EXTERNAL_LOGOUT", false) && !methodName.equals("login")) {
                    // if cookie (after client sends) still detected as logged out when parsing posted response,
                    // then set result parameter to a string that will trigger a reauth onPostExecute
                    response.close();
                    return "failed_auth_detected_logout";
                } else {
                    ResponseBody response_body = response.body();
                    // A missing body leaves result as "".
                    if (response_body != null) result = response_body.string();
                }
            } catch (Exception e) {
                Timber.d("cookie or pm: error occurred: %s", e.toString());
                // The simulated login reply depends only on whether a cookie is already stored.
                // With none it is "failed_auth", which onPostExecute turns into onFailure.
                if (methodName.equals("login")) {
                    // If login then return simulated response upon failure.
                    String cookie = AppUtils.getPreferenceString("FORUM_AUTH_COOKIE", "notSet");
                    result = cookie.equals("notSet") ? "failed_auth" : "successful_auth";
                } else {
                    // ignore exceptions on other post types and don't attempt to reverify the authentication
                    result = "";
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            Context context = contextRef.get();
            if (response.equals("failed_auth_detected_logout")) {
                Timber.d("Failed auth after detected logout. Attempting to reauthenticate");

                if (context == null) {
                    callback.onFailure();
                } else {
                    try {
                        // The stored password is read in encrypted form and decrypted with
                        // PreferenceCrypto under its preference key. The username comes from the
                        // PREF_FORUM_USERNAME preference. Any exception here lands in the catch
                        // below and reports onFailure.
                        String encrypted = AppUtils.getPreferenceString("PREF_FORUM_AUTH_P", "");
                        String password = PreferenceCrypto.decrypt("PREF_FORUM_AUTH_P", encrypted);
                        String userName = AppUtils.getPreferenceString("PREF_FORUM_USERNAME", "");
                        // The relogin runs as its own ForumTask through executeRequest, so it
                        // resets the logout flag and goes through parseLogin, which updates
                        // AppConfig on success.
                        ForumApi.login(context, userName, password, new LoginCallback() {
                            @Override
                            public void onLogin(LoginResponse info) {
                                Timber.d("Failed auth after detected logout. Received response from reauthentication");
                                if (info.status.equals("successful_auth")) {
                                    AppUtils.setPreferenceBoolean("FORUM_AUTH_DETECTED_EXTERNAL_LOGOUT", false);
                                    // The original request parameters (an avatar's file path too)
                                    // are resent in a new task with the same callback, so the
                                    // caller sees only the final outcome.
                                    ForumTask task = new ForumTask(context, callback);
                                    task.execute(requestParameters);
                                } else {
                                    // A rejected relogin reports onFailure to the original
                                    // callback; by then parseLogin may already have cleared the
                                    // saved login.
                                    Timber.w("Authentication failed after external logout. %s", info.status);
                                    callback.onFailure();
                                }
                            }

                            @Override
                            public void onFailure() {
                                Timber.w("Failed auth when attempting to login after external logout");
                                callback.onFailure();
                            }
                        });
                    } catch (Exception e) {
                        callback.onFailure();
                    }
                }
            } else if (callback != null) {
                // Comes from the missing-credentials check in doInBackground, or from the
                // simulated login reply when no cookie was stored.
                if (response.equals("failed_auth")) {
                    callback.onFailure();
                } else {
                    // Dispatch keys on the request's method name, so getUserInfo and
                    // getUserInfoById both deliver to a UserInfoCallback. For mark_pm_read the
                    // reply text is passed on unparsed.
                    switch (methodName) {
                        case "register":
                            ((RegisterCallback) callback).onRegister(parseRegister(response));
                            break;
                        case "login":
                            ((LoginCallback) callback).onLogin(parseLogin(response, context));
                            break;
                        case "upload_avatar":
                            ((AvatarCallback) callback).onAvatarUpload(parseAvatarUpload(response));
                            break;
                        case "get_box":
                            ((MessageBoxCallback) callback).onMessageBox(parseMessageBox(response));
                            break;
                        case "get_inbox_stat":
                            ((InboxStatCallback) callback).onInboxStats(parseInboxStats(response));
                            break;
                        case "create_message":
                            ((CreateMessageCallback) callback).onMessageCreated(parseCreateMessage(response));
                            break;
                        case "get_user_info":
                            ((UserInfoCallback) callback).onUserInfo(parseUserInfo(response));
                            break;
                        case "mark_pm_read":
                            ((MarkReadCallback) callback).onMarkRead(response);
                            break;
                        case "get_message":
                            ((MessageCallback) callback).onMessage(parseGetMessage(response));
                            break;
                        case "get_forum":
                            ((ForumListCallback) callback).onForumList(parseForumList(response));
                            break;
                        case "get_topic":
                            ((TopicListCallback) callback).onTopicList(parseTopicList(response));
                            break;
                        case "get_thread":
                            ((TopicCallback) callback).onTopic(parseTopic(response));
                            break;
                        default:
                            // Any other method name, including "" when none was found, is logged
                            // and the raw text is handed to a RawCallback.
                            Timber.e("Unknown method identified. %s", methodName);
                            ((RawCallback) callback).onRawResponse(response);
                            break;
                    }
                }
            }
        }

        /**
         * Only ForumApi's methods construct tasks. Clearing the shared logout flag here means each
         * new task, including a resend after relogin, starts without a leftover dropped-session
         * signal.
         */
        private ForumTask(Context context, Callback callback) {
            // use a WeakReference to ensure the Context can be garbage collected
            this.contextRef = new WeakReference<>(context);
            this.callback = callback;
            AppUtils.setPreferenceBoolean("FORUM_AUTH_DETECTED_EXTERNAL_LOGOUT", false);
        }

        /**
         * Base of all result callbacks. onFailure covers missing credentials and a failed relogin;
         * each subinterface adds the one method onPostExecute calls for its method name.
         */
        interface Callback {
            void onFailure();
        }

        interface RawCallback extends Callback {
            void onRawResponse(String response); }

        interface RegisterCallback extends Callback {
            void onRegister(FlagLabel response); }

        interface LoginCallback extends Callback {
            void onLogin(LoginResponse response); }

        interface AvatarCallback extends Callback {
            void onAvatarUpload(StoredSetting response); }

        interface MessageBoxCallback extends Callback {
            void onMessageBox(SectionGroup response); }

        interface InboxStatCallback extends Callback {
            void onInboxStats(IntegerPair response); }

        interface CreateMessageCallback extends Callback {
            void onMessageCreated(FlagState response); }

        interface UserInfoCallback extends Callback {
            void onUserInfo(ArticleEntry response); }

        interface MarkReadCallback extends Callback {
            void onMarkRead(String response); }

        interface MessageCallback extends Callback {
            void onMessage(Message2 response); }

        interface ForumListCallback extends Callback {
            void onForumList(List<TextTriple> response); }

        interface TopicListCallback extends Callback {
            void onTopicList(List<ForumEntry> response); }

        interface TopicCallback extends Callback {
            void onTopic(ForumEntry response); }
    }
}
