// Stand-in for the Firebase Realtime Database API (OnDisconnect), in-memory, for this project.
// The operation is kept until FirebaseDatabase.disconnect() (tests) runs it.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.List;

public class OnDisconnect {

    private final List<String> caminho;

    OnDisconnect(List<String> caminho) {
        this.caminho = caminho;
    }

    public Task<Void> removeValue() {
        FirebaseDatabase.aoDesconectar(caminho);
        return FirebaseDatabase.concluida();
    }
}
