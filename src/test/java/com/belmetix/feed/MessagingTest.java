/*
 * Exercises private forum messaging against StandInServer. Users sign in through the intro screen,
 * the inbox opens from the main activity's navigation, and messages are sent through the editor
 * page's JavaScript bridge. The second test chains three sign-ins in order, and each one replaces
 * the previous account before the next step runs. Results are checked on screen, through
 * ForumApi.getInbox, or through the per-user record on the server.
 */
package com.belmetix.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private MMMApplication app;

    /** Signs in through the intro's sign-in slide, as the app does. */
    private void signInAs(String user, String password) throws Exception {
        // The wait ends only when AppConfig reports this user name and a logged-in state, so a
        // session left over from an earlier user cannot satisfy it.
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        AppIntroActivityTest.signIn(intro, user, password, true);
        Host.waitFor(() -> user.equals(AppConfig.getForumUsername()) && AppConfig.isForumLoggedIn());
    }

    private MessagingActivity openInbox() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting the nav item only starts an intent, so the inbox is built from that intent by
        // hand; the test then waits until the adapter holds at least one message.
        main.onNavItemSelected(R.id.nav_messages, false);
        MessagingActivity inbox = Robolectric.buildActivity(MessagingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = inbox.findViewById(R.id.recyclerview_messages);
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Laid out in the activity's own window: the list keeps most of it beside the banner.
        assertTrue(list.getHeight() > inbox.getWindow().getDecorView().getHeight() / 2);
        return inbox;
    }

    /** What the editor page would hand back: the bridge's sendToNativeOut, called as the page calls it. */
    private static void sendFromEditor(MessagingEditActivity editor, String text) throws Exception {
        // The editor's WebView registers an interface named Android, which the shadow hands back.
        // sendToNativeOut is then called by reflection, and setAccessible lets the call through
        // even if the bridge's class is not public.
        Object bridge = shadowOf((android.webkit.WebView) editor.findViewById(R.id.message_edit_webview)).getJavascriptInterface("Android");
        Method send = bridge.getClass().getMethod("sendToNativeOut", String.class);
        send.setAccessible(true);
        send.invoke(bridge, text);
    }

    private List<String> inboxSubjects() throws Exception {
        List<String> subjects = new ArrayList<>();
        // A one-element array lets the anonymous callback set the flag. onFailure sets it too, so
        // if the inbox call fails the wait still ends and an empty list is returned.
        boolean[] done = {false};
        ForumApi.getInbox(app, new ForumApi.ForumTask.MessageBoxCallback() {
            @Override
            public void onMessageBox(SectionGroup box) {
                for (Message2 m : box.messages) subjects.add(m.subject);
                done[0] = true;
            }

            @Override
            public void onFailure() {
                done[0] = true;
            }
        });
        Host.waitFor(() -> done[0]);
        return subjects;
    }

    @Test
    public void theInboxListsNewestFirstWithUnreadInBoldAndAMessageOpensRendered() throws Exception {
        app = Host.start();
        AppUtils.setPreferenceBoolean("FIRST_LAUNCH_COMPLETE", true);
        signInAs("anna", "needle-thread");
        MessagingActivity inbox = openInbox();
        RecyclerView list = inbox.findViewById(R.id.recyclerview_messages);
        TextView first = list.getChildAt(0).findViewById(R.id.messages_subject);
        // Newest first puts Index funds at the top, and its bold typeface marks it as unread.
        assertEquals("Index funds", first.getText().toString());
        assertEquals(Typeface.BOLD, first.getTypeface().getStyle());
        assertEquals("Welcome to the forum", ((TextView) list.getChildAt(1).findViewById(R.id.messages_subject)).getText().toString());

        list.getChildAt(0).findViewById(R.id.messages_listitem_card_view).performClick();
        MessagingViewActivity view = Robolectric.buildActivity(MessagingViewActivity.class, shadowOf(inbox).getNextStartedActivity()).setup().get();
        android.webkit.WebView body = view.findViewById(R.id.message_view_webview);
        Host.waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
        // The loaded HTML carries the message's link as an anchor.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("<a href=\"https://www.blog.example/\">the blog</a>"));
        // The quote's date is not a timestamp, so the quote shows without one.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Quote from Ravi<blockquote>Buy the index.</blockquote>"));

        shadowOf(view).clickMenuItem(R.id.message_view_flag_for_moderation);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Flagging asks for confirmation first. It then records id 2 in REPORTED_ITEMS and reports
        // the item to the server, where the signed-in user's flagged list grows to one entry.
        assertTrue(AppUtils.getPreferenceString("REPORTED_ITEMS", "").contains("\"id\":\"2\""));
        String me = AppConfig.getForumOrAnonId();
        Host.waitFor(() -> StandInServer.apiRecord(me).getJSONArray("flagged").length() == 1);
    }

    @Test
    public void aReplyAndANewMessageReachTheRecipientsAndAnUnknownOneIsRefused() throws Exception {
        app = Host.start();
        AppUtils.setPreferenceBoolean("FIRST_LAUNCH_COMPLETE", true);
        signInAs("ravi", "buy-and-hold");
        MessagingEditActivity fresh = Robolectric.buildActivity(MessagingEditActivity.class).setup().get();
        ((EditText) fresh.findViewById(R.id.message_edit_to)).setText("Nobody");
        ((EditText) fresh.findViewById(R.id.message_edit_subject)).setText("Hello");
        // An unknown recipient is refused with a toast and the editor stays open, so the same
        // editor is reused for the valid send that follows; that send finishes the editor.
        sendFromEditor(fresh, "Is anyone there?");
        Host.waitFor(() -> "Recipient not found".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) fresh.findViewById(R.id.message_edit_to)).setText("Pete");
        sendFromEditor(fresh, "Thanks for [b]the blog[/b]!");
        Host.waitFor(fresh::isFinishing);

        signInAs("anna", "needle-thread");
        // REPLY_ID 1 makes the editor load message 1 and fill in its sender as recipient and its
        // subject prefixed with Re:; the subject arrives after setup, which is why the test waits
        // for it.
        MessagingEditActivity reply = Robolectric.buildActivity(MessagingEditActivity.class,
                new Intent(app, MessagingEditActivity.class).putExtra("REPLY_ID", 1)).setup().get();
        EditText subject = reply.findViewById(R.id.message_edit_subject);
        Host.waitFor(() -> "Re: Welcome to the forum".contentEquals(subject.getText()));
        assertEquals("Pete", ((EditText) reply.findViewById(R.id.message_edit_to)).getText().toString());
        sendFromEditor(reply, "You are welcome.");
        MessagingEditActivity sent = reply;
        Host.waitFor(sent::isFinishing);

        signInAs("pete", "frugal-pete");
        // The last user's inbox must hold both messages sent to them, but not the message that
        // sits in the other user's inbox.
        List<String> petesInbox = inboxSubjects();
        assertTrue(petesInbox.contains("Hello"));
        assertTrue(petesInbox.contains("Re: Welcome to the forum"));
        assertFalse(petesInbox.contains("Index funds"));
    }
}
