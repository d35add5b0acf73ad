/*
 * Stand-in for the link service's PendingDynamicLinkData (firebase-dynamic-links, not served): the
 * deep link a launch carried, or null.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public final class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
