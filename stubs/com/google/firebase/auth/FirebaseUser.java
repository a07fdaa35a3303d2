// Stand-in for Firebase Authentication's signed-in user: uid and linked e-mail, in memory, for this project.
package com.google.firebase.auth;

import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseUser {
    private final String uid;
    private String email;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The task is already complete on return and every check is local, whereas Firebase
     * Authentication completes it later from the server's answer.
     */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> tcs = new TaskCompletionSource<>();
        String chave = credential.email == null ? "" : credential.email.toLowerCase();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (email != null)
            tcs.setException(new Exception("This user already has an e-mail linked"));
        else if (!Patterns.EMAIL_ADDRESS.matcher(chave).matches())
            tcs.setException(new Exception("The e-mail address is badly formatted"));
        else if (credential.password == null || credential.password.length() < 6)
            tcs.setException(new Exception("The password must have at least 6 characters"));
        else if (auth.emails.containsKey(chave))
            tcs.setException(new Exception("The e-mail address is already linked to another account"));
        else {
            auth.emails.put(chave, this);
            email = credential.email;
            tcs.setResult(new AuthResult(this));
        }
        return tcs.getTask();
    }
}
