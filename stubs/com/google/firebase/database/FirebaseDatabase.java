// Stand-in for the Firebase Realtime Database API (FirebaseDatabase), in-memory, for this project:
// one JSON tree per process (maps of String to Object; leaves Long, Double, String, Boolean).
// Listeners and completions run on the main looper; the value events of a write come before its
// completion.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase instancia = new FirebaseDatabase();
    private static final Object trava = new Object();
    private static final String LETRAS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static Object raiz;
    private static final List<Registro> registros = new ArrayList<>();
    private static final List<List<String>> aoDesconectar = new ArrayList<>();
    private static int geracao;
    private static long ultimoTempo, seq;

    // Firebase key order: integer-like keys first, by number, then the others as strings.
    static final Comparator<String> ORDEM = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = inteiro(a), y = inteiro(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }
    };

    private static class Registro {
        Query query;
        ValueEventListener listener;
        Object ultimo;
        boolean ativo = true;
    }

    public static FirebaseDatabase getInstance() {
        return instancia;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(partes(path));
    }

    /**
     * Does nothing here, whereas Firebase enables its on-disk cache and throws if this is called
     * after the database is first used.
     */
    public void setPersistenceEnabled(boolean enabled) {
    }

    /** For tests: empties the tree and forgets every listener, pending event and onDisconnect operation. */
    public static void reset() {
        synchronized (trava) {
            raiz = null;
            for (Registro r : registros) r.ativo = false;
            registros.clear();
            aoDesconectar.clear();
            geracao++;
        }
    }

    /** For tests: the connection goes, so the pending onDisconnect operations run (once). */
    public static void disconnect() {
        List<List<String>> ops;
        synchronized (trava) {
            ops = new ArrayList<>(aoDesconectar);
            aoDesconectar.clear();
        }
        for (List<String> c : ops) escrever(c, null);
    }

    static void postar(final Runnable r) {
        final int g = geracao;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (g == geracao) r.run();
            }
        });
    }

    static Task<Void> concluida() {
        final TaskCompletionSource<Void> t = new TaskCompletionSource<>();
        postar(new Runnable() {
            @Override
            public void run() {
                t.setResult(null);
            }
        });
        return t.getTask();
    }

    static Task<Void> escrever(List<String> caminho, Object valor) {
        Object v = normalizar(valor);
        synchronized (trava) {
            raiz = colocar(raiz, caminho, 0, v);
            for (Registro r : new ArrayList<>(registros)) {
                int n = Math.min(r.query.caminho.size(), caminho.size());
                if (!r.query.caminho.subList(0, n).equals(caminho.subList(0, n))) continue;
                Object novo = valorDa(r.query);
                if (!Objects.equals(novo, r.ultimo)) {
                    r.ultimo = novo;
                    entregar(r, novo);
                }
            }
        }
        return concluida();
    }

    static void adicionar(Query q, ValueEventListener l) {
        synchronized (trava) {
            Registro r = new Registro();
            r.query = q;
            r.listener = l;
            r.ultimo = valorDa(q);
            registros.add(r);
            entregar(r, r.ultimo);
        }
    }

    static void umaVez(Query q, final ValueEventListener l) {
        final DataSnapshot s;
        synchronized (trava) {
            s = new DataSnapshot(new DatabaseReference(q.caminho), valorDa(q));
        }
        postar(new Runnable() {
            @Override
            public void run() {
                l.onDataChange(s);
            }
        });
    }

    static void remover(Query q, ValueEventListener l) {
        synchronized (trava) {
            for (Registro r : new ArrayList<>(registros))
                if (r.listener == l && r.query.equals(q)) {
                    r.ativo = false;
                    registros.remove(r);
                    return;
                }
        }
    }

    /**
     * doTransaction runs exactly once on the stored value, whereas Firebase may first call it with
     * a cached or null value and repeats it when the server value differs.
     */
    static void transacao(final DatabaseReference ref, final Transaction.Handler h) {
        postar(new Runnable() {
            @Override
            public void run() {
                final boolean ok;
                final DataSnapshot s;
                synchronized (trava) {
                    Transaction.Result res = h.doTransaction(new MutableData(copiar(ler(raiz, ref.caminho))));
                    ok = res.sucesso;
                    if (ok) escrever(ref.caminho, res.dados.valor());
                    s = new DataSnapshot(ref, copiar(ler(raiz, ref.caminho)));
                }
                postar(new Runnable() {
                    @Override
                    public void run() {
                        h.onComplete(null, ok, s);
                    }
                });
            }
        });
    }

    static void aoDesconectar(List<String> caminho) {
        synchronized (trava) {
            aoDesconectar.add(caminho);
        }
    }

    /**
     * The first 8 characters encode the time, which never goes backwards; the last 12 are a
     * process-wide counter, not the random characters that Firebase push IDs use.
     */
    static synchronized String novaChave() {
        ultimoTempo = Math.max(ultimoTempo, System.currentTimeMillis());
        seq++;
        return codificar(ultimoTempo, 8) + codificar(seq, 12);
    }

    private static String codificar(long n, int tam) {
        char[] c = new char[tam];
        for (int i = tam - 1; i >= 0; i--) {
            c[i] = LETRAS.charAt((int) (n % 64));
            n /= 64;
        }
        return new String(c);
    }

    private static void entregar(final Registro r, Object valor) {
        final DataSnapshot s = new DataSnapshot(new DatabaseReference(r.query.caminho), valor);
        postar(new Runnable() {
            @Override
            public void run() {
                if (r.ativo) r.listener.onDataChange(s);
            }
        });
    }

    private static Object valorDa(Query q) {
        Object v;
        // Only .info/serverTimeOffset exists here, fixed at 0.0; Firebase also serves
        // .info/connected, which reads as null in this stub.
        if (!q.caminho.isEmpty() && q.caminho.get(0).equals(".info")) {
            TreeMap<String, Object> info = novoMapa();
            info.put("serverTimeOffset", 0.0);
            v = ler(info, q.caminho.subList(1, q.caminho.size()));
        } else v = copiar(ler(raiz, q.caminho));
        if (q.limite > 0 && v instanceof TreeMap)
            while (((TreeMap) v).size() > q.limite) ((TreeMap) v).pollFirstEntry();
        return v;
    }

    static List<String> partes(String path) {
        List<String> l = new ArrayList<>();
        for (String p : path.split("/"))
            if (!p.isEmpty()) l.add(p);
        return l;
    }

    static TreeMap<String, Object> novoMapa() {
        return new TreeMap<>(ORDEM);
    }

    static Object ler(Object no, List<String> caminho) {
        for (String k : caminho) no = no instanceof Map ? ((Map) no).get(k) : null;
        return no;
    }

    // Puts valor (already normalized) at caminho under no; returns the new node, null when empty.
    @SuppressWarnings("unchecked")
    static Object colocar(Object no, List<String> caminho, int i, Object valor) {
        if (i == caminho.size()) return valor;
        TreeMap<String, Object> m = no instanceof TreeMap ? (TreeMap<String, Object>) no : novoMapa();
        Object f = colocar(m.get(caminho.get(i)), caminho, i + 1, valor);
        if (f == null) m.remove(caminho.get(i));
        else m.put(caminho.get(i), f);
        return m.isEmpty() ? null : m;
    }

    static Object copiar(Object v) {
        if (!(v instanceof Map)) return v;
        TreeMap<String, Object> m = novoMapa();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put((String) e.getKey(), copiar(e.getValue()));
        return m;
    }

    // A written value as the tree keeps it: Integer as Long, maps, lists and beans as maps,
    // ServerValue.TIMESTAMP as the current time, null and empty maps as nothing.
    static Object normalizar(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long || v instanceof Double)
            return v;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        if (v instanceof Enum) return ((Enum) v).name();
        TreeMap<String, Object> m = novoMapa();
        if (v instanceof Map) {
            // Any map holding a ".sv" key becomes the local clock time here, while Firebase
            // resolves server values on the server.
            if (((Map) v).containsKey(".sv")) return System.currentTimeMillis();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object f = normalizar(e.getValue());
                if (f != null) m.put(String.valueOf(e.getKey()), f);
            }
        } else if (v instanceof List) {
            for (int i = 0; i < ((List) v).size(); i++) {
                Object f = normalizar(((List) v).get(i));
                if (f != null) m.put("" + i, f);
            }
        } else {
            try {
                for (Method me : v.getClass().getMethods()) {
                    String n = me.getName();
                    if (me.getParameterTypes().length > 0 || Modifier.isStatic(me.getModifiers()) || n.equals("getClass"))
                        continue;
                    String p = n.startsWith("get") && n.length() > 3 ? n.substring(3)
                            : n.startsWith("is") && n.length() > 2 ? n.substring(2) : null;
                    if (p == null) continue;
                    Object f = normalizar(me.invoke(v));
                    if (f != null) m.put(Character.toLowerCase(p.charAt(0)) + p.substring(1), f);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return m.isEmpty() ? null : m;
    }

    private static Integer inteiro(String s) {
        if (!s.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long l = Long.parseLong(s);
        return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? Integer.valueOf((int) l) : null;
    }
}
