/*
 * Shows the user's incoming friend requests and their friends, each as a row that opens a profile
 * dialog. A live listener on social/solicitacoes/<uid> rebuilds the request list on every change,
 * while carregaAmigos reads the friend list once, in onCreate and again after each acceptance.
 * Both lists build their rows with linha, which fills in each name from a separate one-shot read.
 * Every view change coming from a database callback is posted through handler, which is created in
 * onCreate. onDestroy detaches the request listener that onCreate attached.
 */
package com.selvitor.valdevia;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import social.OnStringListRun;
import social.Social;
import util.ViewPerfil;

import java.util.List;

/**
 * Friend requests sent to the user, with accept, and the friends list; a friend or a requester opens the profile.
 */
public class Amizades extends AppCompatActivity {
    /**
     * Static flag that is true from onCreate until onDestroy.
     */
    public static boolean isRunning = false;
    /**
     * Created in onCreate, so it posts to the UI thread's looper; each database callback goes
     * through it before touching views.
     */
    private Handler handler;
    /**
     * Kept so that onDestroy can detach vsolicitacoes from the same reference.
     */
    private DatabaseReference solicitacoes;

    /**
     * Fires once on attach and again on every change, with the whole request node; each child key
     * is the id of a user who asked.
     */
    private ValueEventListener vsolicitacoes = new ValueEventListener() {
        @Override
        public void onDataChange(final DataSnapshot dataSnapshot) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout layout = findViewById(R.id.amizades_solicitacoes);
                    // The list is rebuilt from the snapshot each time; without clearing, every
                    // change would append a second copy of the rows.
                    layout.removeAllViews();
                    for (DataSnapshot d : dataSnapshot.getChildren()) {
                        final String id = d.getKey();
                        final Button aceitar = new Button(Amizades.this);
                        aceitar.setText("Aceitar");
                        aceitar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Disabled on the first tap so that more taps cannot call
                                // addFriend again while it is running.
                                aceitar.setEnabled(false);
                                // Because solicitacoes/<me>/<id> exists, addFriend makes both
                                // users friends and removes the request; that removal fires this
                                // listener again, which drops the row.
                                Social.addFriend(MainActivity.user.getId(), id, new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs after the friendship write completes, so the
                                        // reloaded list includes the new friend.
                                        carregaAmigos();
                                    }
                                });
                            }
                        });
                        // Request rows pass amigo false to the profile dialog.
                        layout.addView(linha(id, aceitar, false));
                    }
                }
            });
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        setContentView(R.layout.activity_amizades);
        handler = new Handler();
        findViewById(R.id.amizades_voltar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // MainActivity.user must already hold the loaded user, because its id builds this path.
        solicitacoes = FirebaseDatabase.getInstance().getReference().child("social").child("solicitacoes").child(MainActivity.user.getId());
        solicitacoes.addValueEventListener(vsolicitacoes);
        // Friends are read once rather than listened to, so friendships made elsewhere appear only
        // after an acceptance or on the next open.
        carregaAmigos();
    }

    private void carregaAmigos() {
        // limitToLast on key order: with more than 1000 friends, only the 1000 with the greatest
        // keys are shown.
        Social.getAmizades(MainActivity.user.getId(), 1000, new OnStringListRun() {
            @Override
            public void OnSolicitacoesRun(final List<String> chaves) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout layout = findViewById(R.id.amizades_amigos);
                        layout.removeAllViews();
                        // Friend rows have no button and pass amigo true.
                        for (String id : chaves) layout.addView(linha(id, null, true));
                    }
                });
            }
        });
    }

    /**
     * A row with the user's name, loaded from users/<id>/nome, and an optional button; a tap opens
     * the user's profile.
     */
    private View linha(final String id, Button botao, final boolean amigo) {
        LinearLayout l = new LinearLayout(this);
        l.setPadding(0, 16, 0, 16);
        l.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog returned by show() is handed to vp after it appears.
                ViewPerfil vp = new ViewPerfil(Amizades.this, id, amigo);
                AlertDialog.Builder builder = new AlertDialog.Builder(Amizades.this);
                builder.setView(vp.getView());
                vp.setAlert(builder.show());
            }
        });
        final TextView nome = new TextView(this);
        nome.setTextSize(18);
        // A width of 0 with weight 1 lets the name take the free width, which pushes the button to
        // the row's end.
        l.addView(nome, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (botao != null) l.addView(botao);
        // The row is returned before this read answers, so the name stays empty until the callback
        // posts it.
        FirebaseDatabase.getInstance().getReference().child("users").child(id).child("nome").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        nome.setText(dataSnapshot.getValue(String.class));
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        return l;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRunning = false;
        // Without this removal, the listener would keep firing after the screen closes and would
        // post rebuilds for a destroyed activity.
        solicitacoes.removeEventListener(vsolicitacoes);
    }
}
