/*
 * Handles incoming FCM messages: a data payload holding both feed_id and article_id starts a post
 * refresh through PostManager.refreshPosts, and any other message is only logged. Token updates
 * are passed to the base class only.
 */
package com.belmetix.feed;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import timber.log.Timber;

public class MMMFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Timber.d("FCM From: %s", remoteMessage.getFrom());

        // Check if message contains a data payload.
        Map<String, String> data = remoteMessage.getData();
        if (data.size() > 0) {
            Timber.d("FCM Message data payload: %s", remoteMessage.getData());

            // Only the presence of the keys is checked; their values are not read.
            if ( data.containsKey("feed_id") && data.containsKey("article_id") ) {
                Timber.d("initiating new posts check");
                PostManager.refreshPosts(getApplicationContext(), true);
            }
        }

        Timber.d("FCM Message processing complete");
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}
