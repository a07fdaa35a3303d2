/*
 * Static helpers over the social node, with no shared state. addFriend, getAmizadeSituacao,
 * getAmizades and setLidaUltima read once and answer through callbacks; getUltimasConversas and
 * getMessagesAddListener return live listeners. Those listeners must be detached through the
 * matching remove method with the same ids and limit, because removal rebuilds the query from
 * them. conversa gives both users the same conversation path. Every onCancelled is empty, so a
 * failed read runs no callback.
 */
package social;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Friends and private messages over social/: amizades/<uid>/<amigo> = true,
 * solicitacoes/<para>/<de> = true, mensagens/<conversa>/<push> = {quem, m, t} and
 * ultimas/<uid>/<outro> = {q1, q2, m, lida, d}.
 */
public class Social {

    private static DatabaseReference social() {
        return FirebaseDatabase.getInstance().getReference().child("social");
    }

    /**
     * Orders the two ids so both sides get one path: ("b","a") and ("a","b") both give a_b.
     */
    private static String conversa(String a, String b) {
        return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
    }

    /**
     * Sends a friend request, or makes both friends when the other had already asked me.
     */
    public static void addFriend(final String eu, final String outro, final Runnable depois) {
        // Checks whether the other user has already sent me a request.
        social().child("solicitacoes").child(eu).child(outro).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                DatabaseReference.CompletionListener fim = new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        // Runs whether or not the write failed, because onComplete ignores the
                        // error.
                        if (depois != null) depois.run();
                    }
                };
                if (dataSnapshot.exists()) {
                    // Three writes make the friendship mutual and clear the request; depois is
                    // tied only to the last of them.
                    social().child("amizades").child(outro).child(eu).setValue(true);
                    social().child("solicitacoes").child(eu).child(outro).removeValue();
                    social().child("amizades").child(eu).child(outro).setValue(true, fim);
                } else {
                    // Otherwise the request is stored under the other user's node, keyed by my id,
                    // which is the node their Amizades screen lists.
                    social().child("solicitacoes").child(outro).child(eu).setValue(true, fim);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public static void getAmizadeSituacao(final String eu, final String outro, final OnAmizadeSituacaoRun run) {
        social().child("amizades").child(eu).child(outro).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    run.OnAmizadeSituacaoRun(0);
                    return;
                }
                // Only a request from me to the other is checked; a request the other sent me also
                // yields 2.
                social().child("solicitacoes").child(outro).child(eu).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        run.OnAmizadeSituacaoRun(dataSnapshot.exists() ? 1 : 2);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public static void getAmizades(String eu, int limite, final OnStringListRun run) {
        // Returns at most limite friend ids, taking the greatest keys and listing them in key
        // order.
        social().child("amizades").child(eu).orderByKey().limitToLast(limite).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<String> chaves = new ArrayList<>();
                for (DataSnapshot d : dataSnapshot.getChildren()) chaves.add(d.getKey());
                run.OnSolicitacoesRun(chaves);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Calls run once for each conversation, and again each time its last message changes; returns
     * the listener for removeUltimasListener.
     */
    public static ValueEventListener getUltimasConversas(String eu, int limite, final OnUltimasMessagesRun run) {
        // Per-listener record of each conversation's last reported state, kept for as long as the
        // listener lives, so a refire reports only rows whose text, read flag or date changed.
        final Map<String, String> vistas = new HashMap<>();
        return social().child("ultimas").child(eu).orderByKey().limitToLast(limite).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot d : dataSnapshot.getChildren()) {
                    // Rows missing either participant are skipped and not recorded.
                    if (!d.hasChild("q1") || !d.hasChild("q2")) continue;
                    // Defaults: empty text, unread unless lida is true, and date 0.
                    UltimaMensagem u = new UltimaMensagem(d.child("q1").getValue(String.class), d.child("q2").getValue(String.class),
                            d.child("m").exists() ? d.child("m").getValue(String.class) : "",
                            Boolean.TRUE.equals(d.child("lida").getValue(Boolean.class)),
                            d.child("d").exists() ? d.child("d").getValue(Long.class) : 0);
                    // For example, a row with text oi and date 123 going from unread to read
                    // changes its state from oifalse123 to oitrue123, so it is reported again.
                    String estado = u.getMessage() + u.isLida() + u.getDate();
                    if (estado.equals(vistas.get(d.getKey()))) continue;
                    vistas.put(d.getKey(), estado);
                    run.OnUltimasMessagesRun(u);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public static void setLidaUltima(final String eu, String outro) {
        final DatabaseReference ref = social().child("ultimas").child(eu).child(outro);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Writes only when the row exists and is unread, so an already-read conversation
                // causes no write and a missing row is not created without q1 and q2.
                if (dataSnapshot.exists() && !Boolean.TRUE.equals(dataSnapshot.child("lida").getValue(Boolean.class)))
                    ref.child("lida").setValue(true);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public static ValueEventListener getMessagesAddListener(String eu, String outro, int limite, final OnGetMessagesRun run) {
        // Delivers the last limite messages as a whole list on each change.
        return social().child("mensagens").child(conversa(eu, outro)).orderByKey().limitToLast(limite).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<Message> lista = new ArrayList<>();
                for (DataSnapshot d : dataSnapshot.getChildren())
                    lista.add(new Message(d.getKey(), d.child("quem").getValue(String.class), d.child("m").getValue(String.class),
                            d.child("t").exists() ? d.child("t").getValue(Long.class) : 0));
                run.OnGetMessagesRun(lista);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public static void removeUltimasListener(String eu, int limite, ValueEventListener listener) {
        // Detaches from a query rebuilt from eu and limite, so both must equal the values used
        // when the listener was added.
        social().child("ultimas").child(eu).orderByKey().limitToLast(limite).removeEventListener(listener);
    }

    public static void removeMessagesListener(String eu, String outro, int limite, ValueEventListener listener) {
        social().child("mensagens").child(conversa(eu, outro)).orderByKey().limitToLast(limite).removeEventListener(listener);
    }

    /**
     * Stores the message and the conversation's last message for both users (unread for the
     * receiver). depois, when given, runs once the message is stored.
     */
    public static void enviaMensagem(String eu, String para, String texto, String meuNome, final Runnable depois) {
        Map<String, Object> m = new HashMap<>();
        m.put("quem", eu);
        m.put("m", texto);
        // The server fills in the time, so message order and times do not depend on the device
        // clock.
        m.put("t", ServerValue.TIMESTAMP);
        Map<String, Object> u = new HashMap<>();
        u.put("q1", eu);
        u.put("q2", para);
        u.put("m", texto);
        u.put("d", ServerValue.TIMESTAMP);
        // The same map is written twice: first with lida true under my node, then with lida false
        // under the receiver's.
        u.put("lida", true);
        social().child("ultimas").child(eu).child(para).setValue(u);
        u.put("lida", false);
        social().child("ultimas").child(para).child(eu).setValue(u);
        // depois waits only for the message write, not for the two summary writes.
        social().child("mensagens").child(conversa(eu, para)).push().setValue(m, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (depois != null) depois.run();
            }
        });
    }
}
