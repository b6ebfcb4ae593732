/*
 * Compares the installed app's version code with a minimum read from Firebase Remote Config. When
 * the installed code is lower, it passes the configured store URL to a listener. Instances come
 * only from the nested builder, which collects the context and an optional listener. buildAndCheck
 * runs the comparison right after construction; build leaves the call to checkForUpdate to the
 * caller.
 */
package com.belmetix.feed;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import timber.log.Timber;

class MinVersionChecker {
    private Context context;
    private UpdateListener listener;

    interface UpdateListener {
        void onUpdateAvailable(String s);
    }

    private MinVersionChecker(Context context, UpdateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void checkForUpdate() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Both values come from whatever Remote Config currently holds active, since no fetch is
        // started here.
        long minVersionCode = firebaseRemoteConfig.getLong("force_update_minimum_version");
        String storeUrl = firebaseRemoteConfig.getString("force_update_store_url");

        int currentVersionCode = AppUtils.getVersionCode(this.context);

        Timber.w("remote_MinVersionCheck: Min: %d Current: %d", minVersionCode, currentVersionCode);
        // The test is strictly greater. A minimum of 42 against a current 41 fires the listener;
        // 42 against 42 does not. With no listener set, the check only logs.
        if (minVersionCode > currentVersionCode) {
            if (this.listener != null) {
                this.listener.onUpdateAvailable(storeUrl);
            }
        }
    }

    public static MinVersionCheckBuilder builder(Context context) {
        return new MinVersionCheckBuilder(context);
    }

    public static class MinVersionCheckBuilder {
        private Context context;
        private UpdateListener listener;

        public MinVersionCheckBuilder(Context context) {
            this.context = context;
        }

        public MinVersionChecker buildAndCheck() {
            MinVersionChecker mvc = build();
            mvc.checkForUpdate();
            return mvc;
        }

        public MinVersionChecker build() {
            return new MinVersionChecker(context, listener);
        }

        MinVersionCheckBuilder setListener(UpdateListener listener) {
            this.listener = listener;
            return this;
        }
    }
}
