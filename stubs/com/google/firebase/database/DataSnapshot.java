// Stand-in for the Firebase Realtime Database API (DataSnapshot), in-memory, for this project.
// An unchanging copy of a value taken when the event was raised.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object valor;

    DataSnapshot(DatabaseReference ref, Object valor) {
        this.ref = ref;
        this.valor = valor;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.ler(valor, FirebaseDatabase.partes(path)));
    }

    // In key order.
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> l = new ArrayList<>();
        if (valor instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) valor).entrySet())
                l.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        return l;
    }

    public long getChildrenCount() {
        return valor instanceof Map ? ((Map) valor).size() : 0;
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.ler(valor, FirebaseDatabase.partes(path)) != null;
    }

    public boolean exists() {
        return valor != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public Object getValue() {
        return FirebaseDatabase.copiar(valor);
    }

    /**
     * Beans are filled only through one-argument setters, whereas Firebase also sets public
     * fields; a failure throws RuntimeException here, not DatabaseException.
     */
    public <T> T getValue(Class<T> valueType) {
        return converter(valor, valueType);
    }

    // Numbers convert between Integer, Long and Double; a map fills a bean through its setters
    // (keys the bean lacks are ignored).
    @SuppressWarnings("unchecked")
    static <T> T converter(Object v, Class<T> c) {
        if (v == null) return null;
        if (c == Integer.class || c == int.class) return (T) (Integer) numero(v, c).intValue();
        if (c == Long.class || c == long.class) return (T) (Long) numero(v, c).longValue();
        if (c == Double.class || c == double.class) return (T) (Double) numero(v, c).doubleValue();
        if ((c == boolean.class ? Boolean.class : c).isInstance(v)) return (T) FirebaseDatabase.copiar(v);
        if (!(v instanceof Map)) throw falha(v, c);
        try {
            Constructor<T> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            T o = k.newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                String n = (String) e.getKey();
                String set = "set" + Character.toUpperCase(n.charAt(0)) + n.substring(1);
                for (Method m : c.getMethods())
                    if (m.getName().equals(set) && m.getParameterTypes().length == 1) {
                        m.invoke(o, converter(e.getValue(), m.getParameterTypes()[0]));
                        break;
                    }
            }
            return o;
        } catch (Exception e) {
            throw new RuntimeException("Failed to convert a map to " + c.getName(), e);
        }
    }

    private static Number numero(Object v, Class<?> c) {
        if (!(v instanceof Number)) throw falha(v, c);
        return (Number) v;
    }

    private static RuntimeException falha(Object v, Class<?> c) {
        return new RuntimeException("Failed to convert value of type " + v.getClass().getName() + " to " + c.getName());
    }
}
