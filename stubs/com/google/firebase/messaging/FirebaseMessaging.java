// Stand-in for Firebase Cloud Messaging's client (Google's push service, not to be had here):
// getToken() completes a real Task with a registration token for this app instance.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        // Already complete; the real Task can complete later.
        return Tasks.forResult(token);
    }
}
