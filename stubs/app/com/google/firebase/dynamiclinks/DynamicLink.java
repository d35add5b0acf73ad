/*
 * Stand-in for the link service's DynamicLink and its builders (firebase-dynamic-links, not
 * served). No link service is reached: the link's uri is the domain prefix with the builder's
 * values as query parameters, each left out when it was not set.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public final class DynamicLink {
    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    private static void put(Uri.Builder uri, String name, Object value) {
        if (value != null) {
            uri.appendQueryParameter(name, value.toString());
        }
    }

    public static final class Builder {
        private String domainUriPrefix;
        private Uri link;
        private AndroidParameters androidParameters;
        private SocialMetaTagParameters socialMetaTagParameters;

        public String getDomainUriPrefix() {
            return domainUriPrefix;
        }

        /**
         * Returns void, unlike the SDK's setter, which returns the Builder for chaining.
         */
        public void setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            this.androidParameters = parameters;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            this.socialMetaTagParameters = parameters;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            if (domainUriPrefix == null) {
                throw new IllegalStateException("domainUriPrefix is not set");
            }
            Uri.Builder uri = Uri.parse(domainUriPrefix).buildUpon();
            put(uri, "link", link);
            if (androidParameters != null) {
                put(uri, "minimumVersion", androidParameters.minimumVersion);
                put(uri, "fallbackUrl", androidParameters.fallbackUrl);
            }
            if (socialMetaTagParameters != null) {
                put(uri, "title", socialMetaTagParameters.title);
                put(uri, "description", socialMetaTagParameters.description);
            }
            return new DynamicLink(uri.build());
        }
    }

    public static final class AndroidParameters {
        private final Integer minimumVersion;
        private final Uri fallbackUrl;

        private AndroidParameters(Integer minimumVersion, Uri fallbackUrl) {
            this.minimumVersion = minimumVersion;
            this.fallbackUrl = fallbackUrl;
        }

        /**
         * Takes no package name, so links built here carry none. The SDK's builder records the
         * caller's own package, or the one passed to its constructor.
         */
        public static final class Builder {
            private Integer minimumVersion;
            private Uri fallbackUrl;

            public Builder setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public Builder setFallbackUrl(Uri fallbackUrl) {
                this.fallbackUrl = fallbackUrl;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(minimumVersion, fallbackUrl);
            }
        }
    }

    public static final class SocialMetaTagParameters {
        private final String title;
        private final String description;

        private SocialMetaTagParameters(String title, String description) {
            this.title = title;
            this.description = description;
        }

        public static final class Builder {
            private String title;
            private String description;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description);
            }
        }
    }
}
