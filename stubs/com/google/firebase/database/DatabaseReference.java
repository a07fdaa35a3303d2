// Stand-in for the Firebase Realtime Database API (DatabaseReference), in-memory, for this project.
// A write changes the tree at once; its value events and then its completion are posted to the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> caminho) {
        super(caminho, false, 0);
    }

    public DatabaseReference child(String path) {
        List<String> c = new ArrayList<>(caminho);
        c.addAll(FirebaseDatabase.partes(path));
        return new DatabaseReference(c);
    }

    // Unique keys that sort in creation order.
    public DatabaseReference push() {
        return child(FirebaseDatabase.novaChave());
    }

    public String getKey() {
        return caminho.isEmpty() ? null : caminho.get(caminho.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        return FirebaseDatabase.escrever(caminho, value);
    }

    public void setValue(Object value, final CompletionListener listener) {
        FirebaseDatabase.escrever(caminho, value);
        final DatabaseReference eu = this;
        FirebaseDatabase.postar(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, eu);
            }
        });
    }

    public Task<Void> removeValue() {
        return FirebaseDatabase.escrever(caminho, null);
    }

    public void runTransaction(Transaction.Handler handler) {
        FirebaseDatabase.transacao(this, handler);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(caminho);
    }
}
