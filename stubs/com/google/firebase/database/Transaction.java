// Stand-in for the Firebase Realtime Database API (Transaction), in-memory, for this project.
// doTransaction runs once on the main looper with the current value, then onComplete.
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean sucesso;
        final MutableData dados;

        Result(boolean sucesso, MutableData dados) {
            this.sucesso = sucesso;
            this.dados = dados;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(true, resultData);
    }

    public static Result abort() {
        return new Result(false, null);
    }
}
