// Stand-in for the Firebase Realtime Database API (Query), in-memory, for this project.
// Children always come in key order; limitToLast keeps the last n keys.
package com.google.firebase.database;

import java.util.List;

public class Query {

    final List<String> caminho;
    final boolean porChave;
    final int limite;

    Query(List<String> caminho, boolean porChave, int limite) {
        this.caminho = caminho;
        this.porChave = porChave;
        this.limite = limite;
    }

    public Query orderByKey() {
        return new Query(caminho, true, limite);
    }

    public Query limitToLast(int limit) {
        return new Query(caminho, porChave, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.adicionar(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.umaVez(this, listener);
    }

    // Removes one registration of the listener on an equal query (same path, same order and limit);
    // a listener added twice is removed by two calls.
    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.remover(this, listener);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Query)) return false;
        Query q = (Query) o;
        return caminho.equals(q.caminho) && porChave == q.porChave && limite == q.limite;
    }

    @Override
    public int hashCode() {
        return caminho.hashCode() * 31 + limite * 2 + (porChave ? 1 : 0);
    }
}
