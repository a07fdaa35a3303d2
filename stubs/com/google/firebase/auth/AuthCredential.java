// Stand-in for Firebase Authentication's credential: an e-mail and password to link, for this project.
package com.google.firebase.auth;

public class AuthCredential {
    final String email, password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
