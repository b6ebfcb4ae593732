// Stand-in for Firebase Cloud Messaging's message (com.google.firebase:firebase-messaging): who
// sent it and its data payload. The host builds one with the Builder.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    private RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Builder {
        private final String from;
        private final Map<String, String> data = new HashMap<>();

        /**
         * Firebase's Builder takes the recipient ("to") here, but this one stores it as the sender
         * that getFrom returns.
         */
        public Builder(String from) {
            this.from = from;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(from, new HashMap<>(data));
        }
    }
}
