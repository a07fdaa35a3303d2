package com.selvitor.valdevia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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

import util.NotificationService;
import util.Retention;
import valbevan.Tools;
import valbevan.User;

/**
 * Start screen: signs in, creates users/<uid> on the first start, shows the header and the menu,
 * and routes the notifications' extras to their screens.
 */
public class MainActivity extends AppCompatActivity {
    public static final int FICHAS_INICIAIS = 500;
    public static User user = new User();
    public static Bitmap fundo;
    public static boolean inGame = false;
    public static String strKey = "";
    /** Until this time non-subscribers may also send voice messages. */
    public static long timeFreeChat = 0;

    private Handler handler;
    private DatabaseReference userRef;
    private boolean rotaFeita = false;

    private ValueEventListener vuser = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            if (!dataSnapshot.exists()) {
                String uid = dataSnapshot.getKey();
                userRef.setValue(new User(uid, "Jogador" + (1000 + new Random().nextInt(9000)), null, 0, 0, FICHAS_INICIAIS, false));
                Retention.setStep(MainActivity.this, Retention.CONTA_CRIADA);
                return;
            }
            user = dataSnapshot.getValue(User.class);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.main_nome)).setText(user.getNome());
                    ((TextView) findViewById(R.id.main_pontos)).setText(user.getPontos() + " pontos");
                    ((TextView) findViewById(R.id.main_fichas)).setText(user.getFichas() + " fichas");
                    Tools.getPP(user.getPp(), user.getId(), Tools.dip2px(MainActivity.this, 48), (ImageView) findViewById(R.id.main_pp), MainActivity.this);
                    findViewById(R.id.main_menu).setVisibility(View.VISIBLE);
                    rota();
                }
            });
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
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
                Retention.setStep(MainActivity.this, Retention.JOGAR_ONLINE);
                startActivity(new Intent(MainActivity.this, Escolhe_Online.class).putExtra("id", user.getId()));
            }
        });
        abre(R.id.main_jogar, Partida.class);
        abre(R.id.main_mural, Mural.class);
        abre(R.id.main_perfil, Perfil.class);
        abre(R.id.main_chats, Chats.class);
        abre(R.id.main_amizades, Amizades.class);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) {
            // First start: retention steps are recorded only for devices that start here.
            getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE).edit().putBoolean("tr", true).apply();
            Retention.setStep(this, Retention.APP_ABERTO);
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
    }

    private void carregaUser(FirebaseUser fUser) {
        userRef = FirebaseDatabase.getInstance().getReference().child("users").child(fUser.getUid());
        userRef.addValueEventListener(vuser);
    }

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
        Intent extras = getIntent();
        if (rotaFeita) return;
        rotaFeita = true;
        Intent intent = null;
        if (extras.getBooleanExtra(NotificationService.START_MODO_ONLINE, false)) {
            intent = new Intent(this, Modo_online.class);
            intent.putExtra("id", extras.getStringExtra("id"));
            intent.putExtra("apostas", extras.getIntExtra("apostas", 0));
        } else if (extras.getBooleanExtra(NotificationService.START_CHAT, false)) {
            intent = new Intent(this, Chats.class);
            intent.putExtra("startid", extras.getStringExtra("id"));
        } else if (extras.getBooleanExtra(NotificationService.START_AMIZADES, false)) {
            intent = new Intent(this, Amizades.class);
        }
        if (intent != null) startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (userRef != null) userRef.removeEventListener(vuser);
    }
}
