// Stand-in for the Firebase Realtime Database API (DatabaseError), in-memory, for this project.
// The in-memory tree never fails, so completions receive null.
package com.google.firebase.database;

public class DatabaseError {

    private final String mensagem;

    DatabaseError(String mensagem) {
        this.mensagem = mensagem;
    }

    public String getMessage() {
        return mensagem;
    }
}
