// Stand-in for Firebase Authentication: one process-wide sign-in, kept in memory, for this project.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;
    // e-mail (lower case) -> the user it is linked to
    final Map<String, FirebaseUser> emails = new HashMap<>();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
        TaskCompletionSource<AuthResult> tcs = new TaskCompletionSource<>();
        tcs.setResult(new AuthResult(currentUser));
        return tcs.getTask();
    }

    /** Test hook: signs out and forgets every linked e-mail. */
    public static void reset() {
        instance.currentUser = null;
        instance.emails.clear();
    }
}
