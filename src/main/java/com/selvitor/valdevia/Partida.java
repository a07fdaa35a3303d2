/*
 * Hosts a ValdeviaView over a Jogo and drives rounds either locally or from the database. Offline,
 * ValdeviaView calls runBate at each round end, pontua scores the round and shows a dialog, and
 * proximaRodada deals again. Online, comecaOnline first reads the match's d node once to learn the
 * seat count, this user's seat, the bet and the chat id. Only after that does it build the view
 * and attach vd, vchat and the recording control, while vd moves vrodada to each new round.
 * onBackPressed posts an OFF move, and onDestroy detaches the online listeners.
 */
package com.selvitor.valdevia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import dalvoza.ValdeviaView;
import social.AudioStorage;
import util.RecordAudio;
import util.Retention;
import valdevia.Jogo;

/**
 * The table screen. Without a "pid" extra the match is offline: the user in seat 0 against the
 * three AI seats of ValdeviaView.players, resumed from the preferences when unfinished. With it,
 * the online match partidas/ativas/<pid>: every client replays each round's moves.
 */
public class Partida extends AppCompatActivity {
    /**
     * Bet per seat offline; a new match's pot is 4 × 10 = 40.
     */
    public static final int APOSTA = 10;

    /**
     * Null online until the read of d answers, because the view is built in that callback.
     */
    ValdeviaView valdevia;
    Jogo jogo;
    private Handler handler;
    private String[] nomes;
    /**
     * Key of the newest chat row already shown; push keys sort by creation time, so a greater key
     * means a newer row.
     */
    private String pid, ultimaMensagem = "";
    /**
     * eu is this user's seat index and n the seat count; rodada stays -1 until vd has subscribed
     * to a round, which onBackPressed and onDestroy use as the sign of an online match.
     */
    private int eu, n, rodada = -1;
    private DatabaseReference ativa, chat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The table is laid out on the whole display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_partida);
        handler = new Handler();
        // A missing pid extra selects the offline match.
        if (getIntent().getStringExtra("pid") == null) comecaOffline();
        else comecaOnline(getIntent().getStringExtra("pid"));
    }

    private void comecaOnline(String id) {
        pid = id;
        Retention.setStep(this, Retention.PARTIDA_INICIADA);
        ativa = FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(pid);
        ativa.child("d").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot d) {
                // Seat keys are parsed as indexes into nomes, which has n entries, so they must be
                // 0 to n-1.
                n = (int) d.child("users").getChildrenCount();
                nomes = new String[n];
                for (DataSnapshot u : d.child("users").getChildren())
                    if (MainActivity.user.getId().equals(u.child("id").getValue(String.class)))
                        eu = Integer.parseInt(u.getKey());
                int aposta = d.child("aposta").getValue(Integer.class);
                DisplayMetrics dm = getResources().getDisplayMetrics();
                jogo = new Jogo(new boolean[n], eu, aposta, Partida.this, false, false);
                // Names start empty and pictures at zero; vd then fills each seat through
                // setJogador.
                valdevia = new ValdeviaView(Partida.this, jogo, dm.widthPixels, dm.heightPixels, aposta, new String[]{"", "", "", ""}, new int[4], pid);
                ((FrameLayout) findViewById(R.id.partida_mesa)).addView(valdevia.getView());
                valdevia.setChatStr(d.child("chat").getValue(String.class));
                valdevia.runBate = new Runnable() {
                    @Override
                    public void run() {
                        Retention.setStep(Partida.this, Retention.RODADA_FINALIZADA);
                        // A quemBateu of 999 means the deck ran out, otherwise it names the seat
                        // that went out.
                        final String msg = jogo.quemBateu == 999 ? "O baralho acabou" : nomes[jogo.quemBateu] + (jogo.bateu_duplo ? " bateu duplo!" : " bateu!");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Partida.this, msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                };
                // Clearing inGame lets MainActivity open the next match; the toast uses the
                // application context because the activity finishes right after.
                valdevia.runAcabaOnline = new Runnable() {
                    @Override
                    public void run() {
                        Retention.setStep(Partida.this, Retention.PARTIDA_FINALIZADA);
                        MainActivity.inGame = false;
                        // A seat with points left above 0 has won.
                        Toast.makeText(getApplicationContext(), jogo.pontos[eu] > 0 ? "Você ganhou o pote de $" + jogo.pote + "!" : "Você perdeu a partida", Toast.LENGTH_LONG).show();
                        finish();
                    }
                };
                // vd is attached only now because it writes into nomes and valdevia, which did not
                // exist before this callback.
                ativa.child("d").addValueEventListener(vd);
                chat = FirebaseDatabase.getInstance().getReference().child("partidas").child("chatsp").child(d.child("chat").getValue(String.class));
                chat.addValueEventListener(vchat);
                findViewById(R.id.partida_audio).setVisibility(View.VISIBLE);
                findViewById(R.id.partida_button_txt).setVisibility(View.VISIBLE);
                // Pressing starts a recording under a fresh key, and releasing stops it and
                // uploads it.
                findViewById(R.id.partida_audio).setOnTouchListener(new View.OnTouchListener() {
                    RecordAudio gravador = new RecordAudio(Partida.this);
                    String chave;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Without audio permission the touch is consumed and nothing is recorded.
                        if (!Chats.requestAudioPermissions(Partida.this)) return true;
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // push().getKey() creates a unique, time-ordered key locally without
                            // writing anything.
                            chave = FirebaseDatabase.getInstance().getReference().push().getKey();
                            gravador.startRecording(chave);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            try {
                                // A null result means there is nothing to upload.
                                if (gravador.stopRecording() == null) return true;
                            } catch (RuntimeException e) {
                                // Released too soon after the press: nothing was recorded.
                                gravador.deleteFile();
                                return true;
                            }
                            // A final copy is taken so the callbacks keep this recording's key
                            // even if a new press replaces chave.
                            final String k = chave;
                            // The upload gets the key, the match id and two callbacks: one deletes
                            // the local file, the other has valdevia send the key to the chat as a
                            // voice message.
                            AudioStorage.upload(k, pid, new Runnable() {
                                @Override
                                public void run() {
                                    gravador.deleteFile();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    valdevia.enviaAudio(k);
                                }
                            }, Partida.this);
                        }
                        return true;
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /** Seats, points and pot; a new round number starts the next round's replay. */
    private ValueEventListener vd = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot d) {
            // A removed d node means the match is gone, so nothing is updated.
            if (!d.exists()) return;
            for (DataSnapshot u : d.child("users").getChildren()) {
                int i = Integer.parseInt(u.getKey());
                nomes[i] = u.child("nome").getValue(String.class);
                valdevia.setJogador(i, nomes[i], u.child("pp").getValue(Integer.class), u.child("pontos").getValue(Integer.class), n, u.child("id").getValue(String.class), u.child("online").getValue(Boolean.class));
            }
            valdevia.setPote(d.child("pote").getValue(Integer.class));
            // Round number. A change moves vrodada to the new round's node: for example, going
            // from 2 to 3 detaches ativa/2, resets the table and listens on ativa/3.
            int a = d.child("a").getValue(Integer.class);
            if (a != rodada) {
                // On the first round rodada is -1, so there is no earlier listener to detach and
                // no table to reset.
                if (rodada >= 0) {
                    ativa.child("" + rodada).removeEventListener(vrodada);
                    valdevia.reset();
                }
                rodada = a;
                valdevia.setPartida_ativa(a);
                ativa.child("" + a).addValueEventListener(vrodada);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    private ValueEventListener vrodada = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot s) {
            // Receives the whole round node on each change, loads it into Jogo, and then redraws.
            jogo.setDataOnlineGame(s, n, pid, rodada);
            valdevia.refresh();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    /** In-game chat: each new row goes to its seat's balloon (or plays as voice). */
    private ValueEventListener vchat = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot s) {
            // Each refire delivers every row in key order, so comparing with ultimaMensagem passes
            // on only the newer rows; on first attach the empty start value lets all existing rows
            // through.
            for (DataSnapshot m : s.getChildren())
                if (m.getKey().compareTo(ultimaMensagem) > 0) {
                    ultimaMensagem = m.getKey();
                    valdevia.setChatText(m.child("t").getValue(String.class), m.child("quem").getValue(Integer.class));
                }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    /** Leaving an online match tells the other seats this one is off. */
    @Override
    public void onBackPressed() {
        // True only online after vd has picked a round, since that is where the move can be
        // written.
        if (pid != null && rodada >= 0) {
            Map<String, Object> map = new HashMap<>();
            map.put("j", Jogo.OFF);
            map.put("quem", eu);
            map.put("t", ServerValue.TIMESTAMP);
            // The OFF move goes into the current round's j list with this seat and the server
            // time.
            ativa.child("" + rodada).child("j").push().setValue(map);
            // Cleared so MainActivity can open the next match.
            MainActivity.inGame = false;
        }
        super.onBackPressed();
    }

    private void comecaOffline() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Seat 0 is the user; the other three seats get fixed names, and pictures 1, 2 and 3.
        nomes = new String[]{MainActivity.user.getNome(), "Ana", "Bento", "Clara"};
        int[] fotos = {MainActivity.user.getPp(), 1, 2, 3};
        jogo = new Jogo(ValdeviaView.players, 0, APOSTA, this, true, true);
        valdevia = new ValdeviaView(this, jogo, dm.widthPixels, dm.heightPixels, APOSTA, nomes, fotos, null);
        ((FrameLayout) findViewById(R.id.partida_mesa)).addView(valdevia.getView());
        valdevia.runBate = new Runnable() {
            @Override
            public void run() {
                // Runs on the thread where ValdeviaView detects the round end.
                pontua();
            }
        };
        // A round saved after it was scored (the screen closed on the result) goes on to the next.
        if (jogo.bateu) proximaRodada();
    }

    /**
     * Scores the round that just ended (it runs on the thread that saw the end), saves it and
     * shows the result; its button deals the next round or, when one seat is left, a new match.
     */
    private void pontua() {
        // p is the game's own array, so every change below scores the game directly.
        int[] p = jogo.pontos;
        String msg;
        if (jogo.quemBateu != 999) {
            msg = nomes[jogo.quemBateu] + (jogo.bateu_duplo ? " bateu duplo!" : " bateu!");
            for (int i = 0; i < p.length; i++)
                if (i != jogo.quemBateu && p[i] > 0) p[i] = Math.max(0, p[i] - (jogo.bateu_duplo ? 2 : 1));
        } else {
            // Nobody went out before the deck ran out: the most points left in hand lose one.
            msg = "O baralho acabou";
            // Only seats still holding points compete for the highest hand; on a tie every seat
            // with that total loses one, so live hands of 7, 12 and 12 cost the two 12s one point
            // each.
            int max = 0;
            for (int i = 0; i < p.length; i++)
                if (p[i] > 0) max = Math.max(max, jogo.getMao(i).getPontos());
            for (int i = 0; i < p.length; i++)
                if (p[i] > 0 && jogo.getMao(i).getPontos() == max) p[i]--;
        }
        for (int i = 0; i < p.length; i++) msg += "\n" + nomes[i] + ": " + p[i] + " pontos";
        // Evaluated after scoring, so points lost this round can end the match.
        final boolean acabou = jogo.acabou();
        if (acabou)
            for (int i = 0; i < p.length; i++)
                if (p[i] > 0) msg += "\n" + nomes[i] + " ganhou o pote de $" + jogo.pote;
        // Saved right after scoring and before the dialog, so the scored state survives if the
        // screen closes on the result.
        jogo.save(this);
        final String texto = msg;
        // The dialog is built on the UI thread through handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(Partida.this).setMessage(texto).setCancelable(false)
                        .setPositiveButton(acabou ? "Nova partida" : "Próxima rodada", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                proximaRodada();
                            }
                        }).show();
            }
        });
    }

    private void proximaRodada() {
        // After a finished match every seat gets 5 points and the pot is reset to 40.
        if (jogo.acabou()) {
            jogo.pontos = new int[]{5, 5, 5, 5};
            jogo.pote = APOSTA * 4;
        }
        // Clears the previous round's outcome before the table is dealt again.
        jogo.quemBateu = 999;
        valdevia.reset();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // valdevia is null if the online read never answered.
        if (valdevia != null) valdevia.finish();
        // A known round means the online listeners were attached; offline play never sets rodada.
        if (rodada >= 0) {
            ativa.child("d").removeEventListener(vd);
            ativa.child("" + rodada).removeEventListener(vrodada);
            chat.removeEventListener(vchat);
        }
    }
}
