// Stand-in for Firebase Authentication's e-mail provider: builds an e-mail/password credential, for this project.
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
