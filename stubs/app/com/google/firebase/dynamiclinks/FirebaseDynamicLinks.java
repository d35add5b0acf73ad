/*
 * Stand-in for the link service's FirebaseDynamicLinks (firebase-dynamic-links, not served). No
 * link service is reached: the deep link is the one the launch intent carries as its data.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class FirebaseDynamicLinks {
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        TaskCompletionSource<PendingDynamicLinkData> source = new TaskCompletionSource<>();
        // The result is never null. The service's result is null when no link came.
        source.setResult(new PendingDynamicLinkData(intent == null ? null : intent.getData()));
        return source.getTask();
    }
}
