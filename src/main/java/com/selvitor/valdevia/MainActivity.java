/*
 * Start screen that signs in and keeps the user record loaded. onCreate wires the menu buttons,
 * then either signs in anonymously or uses the existing Firebase user. carregaUser then attaches
 * two live listeners: vuser on users/<uid> fills the header and runs rota once, and vpartida on
 * partidas/users/<uid> opens an online match. The static fields user, inGame and fundo are shared
 * with the other screens. The compras receiver runs purchases and picture refreshes, and onDestroy
 * detaches it together with both listeners.
 */
package com.selvitor.valdevia;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Random;

import loja.Loja;
import util.NotificationService;
import util.Retention;
import valbevan.Tools;
import valbevan.User;

/**
 * Start screen: signs in, creates users/<uid> on the first start, shows the header and the menu,
 * and routes the notifications' extras to their screens.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Chips given to a brand-new user record written by vuser.
     */
    public static final int FICHAS_INICIAIS = 500;
    /**
     * Holds an empty User until the first users/<uid> snapshot replaces it; other screens read it
     * statically, for example to build paths from its id.
     */
    public static User user = new User();
    /**
     * Decoded once per onCreate from a drawable resource.
     */
    public static Bitmap fundo;
    /**
     * Set when this screen opens an online match and cleared by Partida when that match ends or is
     * left; while it is true, vpartida opens nothing.
     */
    public static boolean inGame = false;
    public static String strKey = "";
    /** Until this time non-subscribers may also send voice messages. */
    public static long timeFreeChat = 0;

    private Handler handler;
    private DatabaseReference userRef;
    /**
     * vuser fires on every change to the user record, so this flag keeps rota to one run per
     * activity.
     */
    private boolean rotaFeita = false;

    private ValueEventListener vuser = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // No record means this is the first start: a default user is written, and the write
            // fires this listener again with data, which then fills the header.
            if (!dataSnapshot.exists()) {
                // The snapshot sits at users/<uid>, so its key is the uid.
                String uid = dataSnapshot.getKey();
                // The name gets a number from 1000 to 9999; for example, nextInt returning 234
                // gives Jogador1234.
                userRef.setValue(new User(uid, "Jogador" + (1000 + new Random().nextInt(9000)), null, 0, 0, FICHAS_INICIAIS, false));
                Retention.setStep(MainActivity.this, Retention.CONTA_CRIADA);
                // Nothing is shown yet; the header waits for the callback that the write above
                // triggers.
                return;
            }
            // Replaced on every change, so the points and chips in the header follow the database.
            user = dataSnapshot.getValue(User.class);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.main_nome)).setText(user.getNome());
                    ((TextView) findViewById(R.id.main_pontos)).setText(user.getPontos() + " pontos");
                    ((TextView) findViewById(R.id.main_fichas)).setText(user.getFichas() + " fichas");
                    // The profile picture is requested at 48dp converted to pixels for this
                    // display.
                    Tools.getPP(user.getPp(), user.getId(), Tools.dip2px(MainActivity.this, 48), (ImageView) findViewById(R.id.main_pp), MainActivity.this);
                    // The menu becomes visible only after a user has loaded.
                    findViewById(R.id.main_menu).setVisibility(View.VISIBLE);
                    // Called on every update, but rotaFeita lets it act only on the first one.
                    rota();
                }
            });
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
        }
    };

    /** A match id under partidas/users/<uid> (written by the game's server) opens the online match. */
    private DatabaseReference partidaRef;
    /**
     * Fires on attach and on each change of the match pointer; an absent value opens nothing.
     */
    private ValueEventListener vpartida = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists() && !inGame) {
                // Sent before the match opens, so any screen listening for finish_activity can
                // close first.
                sendBroadcast(new Intent("finish_activity"));
                // Set before startActivity, so a second change that arrives while the match opens
                // does not start another one.
                inGame = true;
                // The value is the match id; passing it as pid makes Partida play online.
                startActivity(new Intent(MainActivity.this, Partida.class).putExtra("pid", dataSnapshot.getValue(String.class)));
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
        }
    };

    /** Purchases asked for by the other screens, and the picture refresh after a photo upload. */
    private BroadcastReceiver compras = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String acao = intent.getAction();
            // The filter admits only the registered actions, so anything left after the first
            // three checks starts with buy_; for example, buy_f10 becomes f10 and buy_subs becomes
            // subs.
            if (acao.equals("buy_fichas"))
                mostraPacotes();
            else if (acao.equals("show_sub"))
                mostraAssinatura();
            else if (acao.equals("refresh_img"))
                Tools.getPP(user.getPp(), user.getId(), Tools.dip2px(MainActivity.this, 48), (ImageView) findViewById(R.id.main_pp), MainActivity.this);
            else
                compra(acao.substring(4)); // buy_f1, buy_f5, buy_f10, buy_f50, buy_subs
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        handler = new Handler();
        fundo = BitmapFactory.decodeResource(getResources(), R.drawable.fundocustom);

        findViewById(R.id.main_online).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retention step is recorded before Escolhe_Online starts.
                Retention.setStep(MainActivity.this, Retention.JOGAR_ONLINE);
                startActivity(new Intent(MainActivity.this, Escolhe_Online.class).putExtra("id", user.getId()));
            }
        });
        // Partida started without a pid plays the offline match.
        abre(R.id.main_jogar, Partida.class);
        abre(R.id.main_mural, Mural.class);
        abre(R.id.main_perfil, Perfil.class);
        abre(R.id.main_chats, Chats.class);
        abre(R.id.main_amizades, Amizades.class);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        // No current user means this device has not signed in.
        if (auth.getCurrentUser() == null) {
            // First start: retention steps are recorded only for devices that start here.
            getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE).edit().putBoolean("tr", true).apply();
            Retention.setStep(this, Retention.APP_ABERTO);
            // If sign-in fails, carregaUser never runs and the menu stays hidden.
            auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) carregaUser(FirebaseAuth.getInstance().getCurrentUser());
                }
            });
        } else {
            Retention.setStep(this, Retention.APP_ABERTO);
            carregaUser(auth.getCurrentUser());
        }
        IntentFilter filtro = new IntentFilter();
        // These names must match the actions that onReceive tells apart.
        for (String acao : new String[]{"buy_fichas", "buy_f1", "buy_f5", "buy_f10", "buy_f50", "buy_subs", "show_sub", "refresh_img"})
            filtro.addAction(acao);
        // From API 33 the receiver takes an export flag; RECEIVER_NOT_EXPORTED limits it to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(compras, filtro, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(compras, filtro);
    }

    /**
     * Both references are stored so that onDestroy can remove the same listeners.
     */
    private void carregaUser(FirebaseUser fUser) {
        userRef = FirebaseDatabase.getInstance().getReference().child("users").child(fUser.getUid());
        userRef.addValueEventListener(vuser);
        partidaRef = FirebaseDatabase.getInstance().getReference().child("partidas").child("users").child(fUser.getUid());
        partidaRef.addValueEventListener(vpartida);
    }

    /**
     * Starts the given screen with no extras when the view is tapped.
     */
    private void abre(int id, final Class<?> tela) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, tela));
            }
        });
    }

    /**
     * Opens the screen a notification asked for, once the user is loaded.
     */
    private void rota() {
        // The intent that started this activity carries the notification's flags and extras.
        Intent extras = getIntent();
        if (rotaFeita) return;
        rotaFeita = true;
        Intent intent = null;
        // The flags are checked in a fixed order (online mode, then chat, then friends), so at
        // most one screen opens.
        if (extras.getBooleanExtra(NotificationService.START_MODO_ONLINE, false)) {
            intent = new Intent(this, Modo_online.class);
            intent.putExtra("id", extras.getStringExtra("id"));
            // A missing apostas extra is passed on as 0.
            intent.putExtra("apostas", extras.getIntExtra("apostas", 0));
        } else if (extras.getBooleanExtra(NotificationService.START_CHAT, false)) {
            intent = new Intent(this, Chats.class);
            // The chat target is passed on under the name startid.
            intent.putExtra("startid", extras.getStringExtra("id"));
        } else if (extras.getBooleanExtra(NotificationService.START_AMIZADES, false)) {
            intent = new Intent(this, Amizades.class);
        }
        if (intent != null) startActivity(intent);
    }

    private void mostraPacotes() {
        View view = getLayoutInflater().inflate(R.layout.layout_buy, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        // Buttons and products pair by index (compra1 buys f1, and so on), so both arrays must
        // keep the same length and order.
        int[] botoes = {R.id.compra1, R.id.compra5, R.id.compra10, R.id.compra50};
        final String[] produtos = {"f1", "f5", "f10", "f50"};
        for (int i = 0; i < botoes.length; i++) {
            final String produto = produtos[i];
            view.findViewById(botoes[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog closes before the purchase starts.
                    dialog.dismiss();
                    compra(produto);
                }
            });
        }
        dialog.show();
    }

    private void mostraAssinatura() {
        new AlertDialog.Builder(this).setTitle("Assinatura")
                .setMessage("Assinantes criam salas privadas, enviam mensagens de voz e fotos de perfil e ganham mais na recompensa diária.")
                .setPositiveButton("Assinar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Same product name that a buy_subs broadcast produces.
                        compra("subs");
                    }
                })
                .setNegativeButton("Agora não", null).show();
    }

    /** The store answers unpaid here: nothing is granted and the user is told. */
    private void compra(String produto) {
        // Only the unpaid outcome is handled here; a paid result shows nothing.
        Loja.compra(produto, new Loja.OnCompraListener() {
            @Override
            public void onCompra(String produto, boolean pago) {
                if (!pago)
                    Toast.makeText(MainActivity.this, "Pagamento não concluído: nada foi cobrado nem creditado.", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is registered unconditionally in onCreate, so it is unregistered
        // unconditionally here.
        unregisterReceiver(compras);
        // Both references are set only once sign-in succeeds, so they may still be null here.
        if (userRef != null) userRef.removeEventListener(vuser);
        if (partidaRef != null) partidaRef.removeEventListener(vpartida);
    }
}
