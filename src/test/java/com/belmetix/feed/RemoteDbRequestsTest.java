/*
 * Sends two requests to the remote API URL and checks its answers in order: first the parameters
 * built by RemoteDbRequests.buildParams("Gf") with "i" then overwritten, which must be answered
 * with an error, then the same built parameters left unchanged, which must be answered with a JSON
 * array. One callback serves both requests and appends "ok " or "error " plus the reply to a
 * shared list. Host.waitFor polls that list's size between the sends.
 */
package com.belmetix.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteDbRequestsTest {

    @Test
    public void aRequestWhoseCheckValueDoesNotMatchItsIdIsRefused() throws Exception {
        MMMApplication app = Host.start();
        String url = "https://forum.blog.example/mmmapp/api.php";
        List<String> answers = new ArrayList<>();
        RemoteCallback callback = new RemoteCallback() {
            @Override
            public void onSuccess(String value) {
                answers.add("ok " + value);
            }

            @Override
            public void onError(String value) {
                answers.add("error " + value);
            }
        };
        HashMap<String, String> forged = RemoteDbRequests.buildParams("Gf");
        forged.put("i", "FORUM_1");
        AppUtils.sendVolleyRequest(app, url, "test", forged, callback);
        // Waiting for the first answer before sending again ties answers.get(0) to the changed
        // request and answers.get(1) to the unchanged one.
        Host.waitFor(() -> answers.size() == 1);
        assertTrue(answers.get(0), answers.get(0).startsWith("error"));

        AppUtils.sendVolleyRequest(app, url, "test", RemoteDbRequests.buildParams("Gf"), callback);
        Host.waitFor(() -> answers.size() == 2);
        assertTrue(answers.get(1).startsWith("ok [{"));
        // A third entry would mean the callback fired more than once for a request.
        assertEquals(2, answers.size());
    }
}
