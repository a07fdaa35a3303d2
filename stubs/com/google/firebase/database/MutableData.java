// Stand-in for the Firebase Realtime Database API (MutableData), in-memory, for this project.
// A transaction's own copy of the value; child() views share it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MutableData {

    private final Object[] raiz;
    private final List<String> caminho;

    MutableData(Object valor) {
        this(new Object[]{valor}, new ArrayList<String>());
    }

    private MutableData(Object[] raiz, List<String> caminho) {
        this.raiz = raiz;
        this.caminho = caminho;
    }

    Object valor() {
        return raiz[0];
    }

    public MutableData child(String path) {
        List<String> c = new ArrayList<>(caminho);
        c.addAll(FirebaseDatabase.partes(path));
        return new MutableData(raiz, c);
    }

    public long getChildrenCount() {
        Object v = FirebaseDatabase.ler(raiz[0], caminho);
        return v instanceof Map ? ((Map) v).size() : 0;
    }

    /**
     * Uses DataSnapshot's converter, so the same limits apply: setters only, and RuntimeException
     * rather than DatabaseException on failure.
     */
    public <T> T getValue(Class<T> valueType) {
        return DataSnapshot.converter(FirebaseDatabase.ler(raiz[0], caminho), valueType);
    }

    public void setValue(Object value) {
        raiz[0] = FirebaseDatabase.colocar(raiz[0], caminho, 0, FirebaseDatabase.normalizar(value));
    }
}
