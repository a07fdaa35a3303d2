// Stand-in for the game's server (not part of this project, not started by the app): runs in this
// process over the in-memory database stand-in, its listeners on the main looper. It seeds the
// bets, counts who waits, starts the countdown, creates a match from a waiting room or a private
// table, scores each round on "b", deals the next one and ends the match with the pot.
package servidor;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Servidor {
    public static final List<Integer> VALORES = Arrays.asList(100, 500, 1000, 5000);
    public static final int PONTOS = 5;

    private static DatabaseReference raiz;
    private static DataSnapshot usuarios, ativas;
    // Rounds scored and matches ended, and who is in a match (a late event may still list them).
    private static final Set<String> feitos = new HashSet<>(), emPartida = new HashSet<>();

    /** Starts listening (again after FirebaseDatabase.reset()). */
    public static void inicia() {
        feitos.clear();
        emPartida.clear();
        raiz = FirebaseDatabase.getInstance().getReference();
        raiz.child("partidas/data/valores").setValue(VALORES);
        raiz.child("users").addValueEventListener(new Ouvinte() {
            @Override
            public void onDataChange(DataSnapshot s) {
                usuarios = s;
            }
        });
        raiz.child("partidas/espera").addValueEventListener(new Ouvinte() {
            @Override
            public void onDataChange(DataSnapshot s) {
                for (DataSnapshot sala : s.getChildren()) {
                    DatabaseReference ref = raiz.child("partidas/espera/" + sala.getKey());
                    List<String> u = livres(sala.child("u"));
                    if (!Long.valueOf(u.size()).equals(sala.child("c").getValue(Long.class)))
                        ref.child("c").setValue(u.size());
                    if (u.size() >= 4 || (u.size() >= 2 && sala.hasChild("t/go"))) {
                        ref.child("t").removeValue();
                        criaPartida(u.subList(0, Math.min(4, u.size())), Integer.parseInt(sala.getKey()), ref.child("u"));
                    } else if (u.size() >= 2 && !sala.hasChild("t/start"))
                        ref.child("t/start").setValue(ServerValue.TIMESTAMP);
                    else if (u.size() < 2 && sala.hasChild("t"))
                        ref.child("t").removeValue();
                }
            }
        });
        raiz.child("mesas").addValueEventListener(new Ouvinte() {
            @Override
            public void onDataChange(DataSnapshot s) {
                for (DataSnapshot mesa : s.getChildren()) {
                    DatabaseReference ref = raiz.child("mesas/" + mesa.getKey());
                    List<String> u = livres(mesa.child("u"));
                    if (u.isEmpty())
                        ref.removeValue();
                    else if (mesa.hasChild("start") && u.size() >= 2) {
                        ref.removeValue();
                        criaPartida(u, mesa.child("aposta").getValue(Integer.class), ref.child("u"));
                    } else if (!Long.valueOf(u.size()).equals(mesa.child("c").getValue(Long.class)))
                        ref.child("c").setValue(u.size());
                }
            }
        });
        raiz.child("partidas/ativas").addValueEventListener(new Ouvinte() {
            @Override
            public void onDataChange(DataSnapshot s) {
                ativas = s;
                for (DataSnapshot p : s.getChildren()) {
                    Integer a = p.child("d/a").getValue(Integer.class);
                    if (a != null && p.hasChild(a + "/b") && feitos.add(p.getKey() + "/" + a))
                        pontua(p, a, p.child(a + "/b"));
                }
            }
        });
        raiz.child("partidas/finalizar").addValueEventListener(new Ouvinte() {
            @Override
            public void onDataChange(DataSnapshot s) {
                for (DataSnapshot f : s.getChildren()) {
                    raiz.child("partidas/finalizar/" + f.getKey()).removeValue();
                    if (ativas.hasChild(f.getKey()))
                        finaliza(ativas.child(f.getKey()), f.child("sender").getValue(Integer.class));
                }
            }
        });
    }

    private static List<String> livres(DataSnapshot u) {
        List<String> l = new ArrayList<>();
        for (DataSnapshot x : u.getChildren())
            if (!emPartida.contains(x.getKey())) l.add(x.getKey());
        return l;
    }

    private static void criaPartida(List<String> ids, int aposta, DatabaseReference sala) {
        DatabaseReference ativa = raiz.child("partidas/ativas").push();
        Map<String, Object> users = new HashMap<>(), pontos = new HashMap<>(), d = new HashMap<>();
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            Map<String, Object> u = new HashMap<>();
            u.put("id", id);
            u.put("nome", usuarios.child(id + "/nome").getValue(String.class));
            u.put("pp", usuarios.hasChild(id + "/pp") ? usuarios.child(id + "/pp").getValue(Integer.class) : 0);
            u.put("pontos", PONTOS);
            u.put("online", true);
            users.put("" + i, u);
            pontos.put("" + i, PONTOS);
            emPartida.add(id);
            sala.child(id).removeValue();
            soma(raiz.child("users/" + id + "/fichas"), -aposta, null, null);
            raiz.child("partidasrecentes/" + aposta).push().setValue(id);
        }
        d.put("users", users);
        d.put("chat", raiz.child("partidas/chatsp").push().getKey());
        d.put("aposta", aposta);
        d.put("pote", aposta * ids.size());
        ativa.child("d").setValue(d);
        rodada(ativa, 0, pontos);
        for (String id : ids)
            raiz.child("partidas/users/" + id).setValue(ativa.getKey());
    }

    // A shuffled deck and the points record (j 999) open round a.
    private static void rodada(DatabaseReference ativa, int a, Map<String, Object> pontos) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 108; i++) ids.add(i);
        Collections.shuffle(ids);
        StringBuilder baralho = new StringBuilder();
        for (Integer i : ids) baralho.append(baralho.length() > 0 ? "," : "").append(i);
        Map<String, Object> j = new HashMap<>(), r = new HashMap<>();
        j.put("j", 999);
        j.put("t", ServerValue.TIMESTAMP);
        j.put("p", pontos);
        r.put("baralho", baralho.toString());
        r.put("j", Collections.singletonMap(ativa.push().getKey(), j));
        ativa.child("" + a).setValue(r);
        ativa.child("d/a").setValue(a);
    }

    // The seat that went out keeps its points, the others lose 1 (2 when "todas"); none when
    // nobody went out (999). Then the next round, or the end when one seat has points.
    private static void pontua(DataSnapshot p, int a, DataSnapshot b) {
        int quem = b.child("quem").getValue(Integer.class), perde = b.child("todas").getValue(Boolean.class) ? 2 : 1;
        Map<String, Object> pontos = new HashMap<>();
        int vivos = 0, vencedor = 0;
        for (DataSnapshot u : p.child("d/users").getChildren()) {
            int pt = u.child("pontos").getValue(Integer.class);
            if (quem != 999 && !u.getKey().equals("" + quem)) pt = Math.max(0, pt - perde);
            pontos.put(u.getKey(), pt);
            raiz.child("partidas/ativas/" + p.getKey() + "/d/users/" + u.getKey() + "/pontos").setValue(pt);
            if (pt > 0) {
                vivos++;
                vencedor = Integer.parseInt(u.getKey());
            }
        }
        if (vivos > 1) rodada(raiz.child("partidas/ativas/" + p.getKey()), a + 1, pontos);
        else finaliza(p, vencedor);
    }

    // The winner takes the pot; every player gets a history row, a match and (the winner) a win.
    private static void finaliza(DataSnapshot p, int vencedor) {
        if (!feitos.add(p.getKey() + "/fim")) return;
        int aposta = p.child("d/aposta").getValue(Integer.class), pote = p.child("d/pote").getValue(Integer.class);
        Map<String, Object> lista = new HashMap<>();
        for (DataSnapshot u : p.child("d/users").getChildren()) {
            Map<String, Object> x = new HashMap<>();
            x.put("id", u.child("id").getValue(String.class));
            x.put("f", u.getKey().equals("" + vencedor) ? pote - aposta : -aposta);
            lista.put(u.getKey(), x);
        }
        for (DataSnapshot u : p.child("d/users").getChildren()) {
            String id = u.child("id").getValue(String.class);
            boolean venceu = u.getKey().equals("" + vencedor);
            if (!venceu)
                raiz.child("partidas/ativas/" + p.getKey() + "/d/users/" + u.getKey() + "/pontos").setValue(0);
            Map<String, Object> linha = new HashMap<>();
            linha.put("add", venceu ? pote - aposta : -aposta);
            linha.put("dsc", "Partida");
            linha.put("time", ServerValue.TIMESTAMP);
            linha.put("users", lista);
            soma(raiz.child("users/" + id + "/fichas"), venceu ? pote : 0, linha, raiz.child("fichas/" + id));
            soma(raiz.child("users/" + id + "/partidas"), 1, null, null);
            if (venceu) soma(raiz.child("users/" + id + "/vitorias"), 1, null, null);
            raiz.child("partidas/users/" + id).removeValue();
            emPartida.remove(id);
        }
    }

    // Adds n in a transaction; then pushes the history row, if any, with "antes".
    private static void soma(DatabaseReference ref, final int n, final Map<String, Object> linha, final DatabaseReference historico) {
        ref.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData m) {
                Integer v = m.getValue(Integer.class);
                m.setValue((v == null ? 0 : v) + n);
                return Transaction.success(m);
            }

            @Override
            public void onComplete(DatabaseError e, boolean ok, DataSnapshot s) {
                if (linha == null) return;
                linha.put("antes", s.getValue(Integer.class) - (Integer) linha.get("add"));
                historico.push().setValue(linha);
            }
        });
    }

    private abstract static class Ouvinte implements ValueEventListener {
        @Override
        public void onCancelled(DatabaseError e) {
        }
    }
}
