// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links), which no
// registry here serves. A dynamic link: the domain prefix with the deep link and the parameters for
// each platform as query parameters.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {

    public static final class Builder {
        private final Uri.Builder parameters = new Uri.Builder();
        private String domainUriPrefix = "";

        Builder() {
        }

        public Builder setLink(Uri link) {
            // Each call appends one more link parameter, whereas Firebase's builder keeps only the
            // last link set.
            parameters.appendQueryParameter("link", link.toString());
            return this;
        }

        public Builder setDomainUriPrefix(String prefix) {
            domainUriPrefix = prefix;
            return this;
        }

        public Builder setNavigationInfoParameters(NavigationInfoParameters params) {
            parameters.appendQueryParameter("efr", params.forcedRedirect ? "1" : "0");
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters params) {
            // Writes amv and afl even when they were never set, afl then as the text "null",
            // whereas Firebase leaves out parameters that were not set.
            parameters.appendQueryParameter("apn", params.packageName)
                    .appendQueryParameter("amv", String.valueOf(params.minimumVersion))
                    .appendQueryParameter("afl", String.valueOf(params.fallbackUrl));
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters params) {
            // As with the Android parameters, a missing image URL is written as si=null instead of
            // being left out.
            parameters.appendQueryParameter("st", params.title)
                    .appendQueryParameter("sd", params.description)
                    .appendQueryParameter("si", String.valueOf(params.imageUrl));
            return this;
        }

        public Builder setIosParameters(IosParameters params) {
            parameters.appendQueryParameter("ibi", params.bundleId)
                    .appendQueryParameter("isi", params.appStoreId)
                    .appendQueryParameter("imv", params.minimumVersion)
                    .appendQueryParameter("ifl", String.valueOf(params.fallbackUrl));
            return this;
        }

        /** Completes with the long link: there is no link service to shorten it. */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            // The suffix argument is ignored, whereas Firebase uses it to choose a short or an
            // unguessable path for the link.
            Uri longLink = Uri.parse(domainUriPrefix + "/" + parameters.build());
            return Tasks.forResult(() -> longLink);
        }
    }

    public static final class NavigationInfoParameters {
        final boolean forcedRedirect;

        NavigationInfoParameters(boolean forcedRedirect) {
            this.forcedRedirect = forcedRedirect;
        }

        public static final class Builder {
            private boolean forcedRedirect;

            public Builder setForcedRedirectEnabled(boolean enabled) {
                forcedRedirect = enabled;
                return this;
            }

            public NavigationInfoParameters build() {
                return new NavigationInfoParameters(forcedRedirect);
            }
        }
    }

    public static final class AndroidParameters {
        final String packageName;
        final int minimumVersion;
        final Uri fallbackUrl;

        AndroidParameters(String packageName, int minimumVersion, Uri fallbackUrl) {
            this.packageName = packageName;
            this.minimumVersion = minimumVersion;
            this.fallbackUrl = fallbackUrl;
        }

        public static final class Builder {
            private final String packageName;
            private int minimumVersion;
            private Uri fallbackUrl;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public Builder setMinimumVersion(int version) {
                minimumVersion = version;
                return this;
            }

            public Builder setFallbackUrl(Uri url) {
                fallbackUrl = url;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName, minimumVersion, fallbackUrl);
            }
        }
    }

    public static final class IosParameters {
        final String bundleId;
        final String appStoreId;
        final String minimumVersion;
        final Uri fallbackUrl;

        IosParameters(String bundleId, String appStoreId, String minimumVersion, Uri fallbackUrl) {
            this.bundleId = bundleId;
            this.appStoreId = appStoreId;
            this.minimumVersion = minimumVersion;
            this.fallbackUrl = fallbackUrl;
        }

        public static final class Builder {
            private final String bundleId;
            private String appStoreId = "";
            private String minimumVersion = "";
            private Uri fallbackUrl;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public Builder setAppStoreId(String id) {
                appStoreId = id;
                return this;
            }

            public Builder setMinimumVersion(String version) {
                minimumVersion = version;
                return this;
            }

            public Builder setFallbackUrl(Uri url) {
                fallbackUrl = url;
                return this;
            }

            public IosParameters build() {
                return new IosParameters(bundleId, appStoreId, minimumVersion, fallbackUrl);
            }
        }
    }

    public static final class SocialMetaTagParameters {
        final String title;
        final String description;
        final Uri imageUrl;

        SocialMetaTagParameters(String title, String description, Uri imageUrl) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public static final class Builder {
            private String title = "";
            private String description = "";
            private Uri imageUrl;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setImageUrl(Uri url) {
                imageUrl = url;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description, imageUrl);
            }
        }
    }
}
