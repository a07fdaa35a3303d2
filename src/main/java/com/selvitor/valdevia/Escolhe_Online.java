/*
 * Lets a signed-in player choose an online game. Fixed bet tiers are read once from the database,
 * and player-created tables are watched live. Each choice is shown as a button that is enabled
 * only when the player's chip balance covers its bet. onStart attaches two listeners: vpa
 * refreshes the header, the chip count and the enabled state of the tier buttons, and vmesas
 * rebuilds the custom-table list. Choosing a tier, joining a table or creating one starts
 * Modo_online and closes this screen. A rewarded video adds 50 chips through a transaction, and
 * purchase and subscription requests go out as broadcasts before the screen closes.
 */
package com.selvitor.valdevia;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import valbevan.RecompensaDiaria;
import valbevan.Tools;
import valbevan.User;

import dalvoza.ValdeviaView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Escolhe_Online extends AppCompatActivity implements RewardedVideoAdListener{
    /**
     * Signed-in account, read again in every onStart; when it is null the screen closes, and
     * onDestroy needs it to detach the database listeners.
     */
    FirebaseUser fUser;
    /**
     * Latest profile delivered by vpa; it stays null until the first snapshot arrives, so ad
     * display, table creation and button enabling all check it first.
     */
    User user;
    LinearLayout linear;
    Handler handler;
    BroadcastReceiver broadcastReceiver;
    private View mDecorView;
    boolean entrou = false;
    String my_id;
    /**
     * Bet of each tier button, in the same order the buttons were added to linear, so entry i
     * always pairs with child i of linear; vpa depends on this pairing when it re-enables buttons.
     */
    List<Integer> valores = new ArrayList<>();
    /**
     * Buttons that were disabled when they were built, from both the tier list and MesasListener;
     * nothing in this class removes entries.
     */
    List<View> viewsFalse = new ArrayList<>();
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Watches the player's own user record; each change replaces user and posts the matching UI
     * refreshes to the main thread through handler.
     */
    private ValueEventListener vpa = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists()) {
                user = dataSnapshot.getValue(User.class);
                // The balance is copied into a final local so the posted Runnable shows the value
                // from this snapshot.
                final int fichas = user.getFichas();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TextView t = (TextView)findViewById(R.id.txt_fichas_online);
                        t.setText(fichas + " fichas");
                        // Tapping the chip count sends a "buy_fichas" broadcast and then closes
                        // this screen.
                        findViewById(R.id.txt_fichas_online).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent("buy_fichas");
                                sendBroadcast(intent);
                                finish();
                            }
                        });
                    }
                });
                if (user != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            ((TextView)findViewById(R.id.videoficha)).setText("+ 50");
                            ((TextView)findViewById(R.id.headnomeo)).setText(user.getNome());
                            ((TextView)findViewById(R.id.headpontoso)).setText(user.getPontos() + " pontos");
                            Tools.getPP(user.getPp(), user.getId(), Tools.dip2px(Escolhe_Online.this, 40), (ImageView)findViewById(R.id.headppo), Escolhe_Online.this);
                            // Re-checks every tier button against the new balance; with 150 chips,
                            // a 100 tier becomes enabled with white text and a 200 tier disabled
                            // with black text. Tier buttons start disabled when no profile has
                            // arrived yet, and this loop is what enables them later.
                            for (int i = 0; i < valores.size(); i++) {
                                linear.getChildAt(i).setEnabled(user.getFichas() >= valores.get(i));
                                ((TextView)linear.getChildAt(i)).setTextColor(linear.getChildAt(i).isEnabled() ? Color.WHITE : Color.BLACK);
                            }
                        }
                    });
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A new RecompensaDiaria is built for each user change with that
                            // snapshot's subscription flag, and it replaces the previous click
                            // handler.
                            final RecompensaDiaria rd = new RecompensaDiaria(Escolhe_Online.this, fUser.getUid(), user.isSubs());
                            findViewById(R.id.recompensa_diaria).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    rd.showDialog();
                                }
                            });
                        }
                    });
                }
            }
        }

        // Read errors are ignored, so the screen keeps the last values it showed.
        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_escolhe__online);
        mDecorView = getWindow().getDecorView();
        // Ad loading starts a few steps later; the video button only becomes visible through
        // onRewardedVideoAdLoaded, and only once a profile is present.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        my_id = getIntent().getStringExtra("id");
        handler = new Handler();
        final View view = findViewById(R.id.escolhe_fundo);
        // The shared background bitmap is applied after the first layout pass, and only when
        // MainActivity.fundo has been set.
        view.post(() -> {
            if (MainActivity.fundo != null)
                view.setBackground(new BitmapDrawable(getResources(), MainActivity.fundo));
        });
        linear = (LinearLayout)findViewById(R.id.linear_online);

        findViewById(R.id.voltao).setOnClickListener(v -> finish());

        loadRewardedVideoAd();
        // Taps made before an ad has loaded are ignored.
        findViewById(R.id.videoficha).setOnClickListener(v -> {
            if (mRewardedVideoAd.isLoaded())
                showMaisFichas();
        });

        // Other screens can close this one by sending a "finish_activity" broadcast; the receiver
        // is unregistered in onDestroy.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("finish_activity"))
                    finish();
            }
        };
        registerReceiver(broadcastReceiver, new IntentFilter("finish_activity"));
        // Creating a table needs the profile to be loaded; criaMesa then also requires a
        // subscription.
        findViewById(R.id.criar_sala).setOnClickListener(v -> {
            if (user != null)
                criaMesa();
        });
    }

    /**
     * Joins a custom table by passing its bet and its database key to Modo_online, then closes
     * this screen. It is called by MesaClickListener for open tables and by SenhaOkListener after
     * the password matches.
     */
    final void entraPersonalizada(DataSnapshot snapshot) {
        util.Retention.setStep(this,util.Retention.MESA_SELECIONADA);
        Intent intent = new Intent(this, Modo_online.class);
        intent.putExtra("apostas", snapshot.child("aposta").getValue(Integer.class));
        intent.putExtra("id", snapshot.getKey());
        startActivity(intent);
        finish();
    }


    @Override
    protected void onStart() {
        super.onStart();
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        if (fUser != null) {
            final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();

            // vpa is a single instance, so removing it before adding it again keeps repeated
            // onStart calls from stacking duplicate listeners on the same reference.
            mDatabase.child("users").child(fUser.getUid()).removeEventListener(vpa);
            mDatabase.child("users").child(fUser.getUid()).addValueEventListener(vpa);

            // The tier list is read once per start, not watched.
            mDatabase.child("partidas").child("data").addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // Clears both the buttons and valores so that a restart rebuilds them
                        // together from scratch.
                        linear.removeAllViews();
                        valores = new ArrayList<>();
                        for (final DataSnapshot data : dataSnapshot.child("valores").getChildren()) {
                            // For each bet in "valores", reads the waiting-player count stored at
                            // partidas/espera/<bet>/c. Buttons are added as each read returns, so
                            // their order follows completion order, not the order of the stored
                            // list.
                            mDatabase.child("partidas").child("espera").child(data.getValue(Integer.class) + "").child("c").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(final DataSnapshot dataSnapshot) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            // The bet and its button are appended in the same
                                            // posted step, which keeps valores and the children of
                                            // linear index-aligned.
                                            valores.add(data.getValue(Integer.class));
                                            Button button = new Button(Escolhe_Online.this);
                                            button.setBackgroundResource(R.drawable.button_mesas);
                                            int numonline = 0;
                                            // A missing count is shown as 0 online.
                                            if (dataSnapshot.exists())
                                                numonline = dataSnapshot.getValue(Integer.class);
                                            button.setText("Aposta: " + data.getValue(Integer.class) + " - " + numonline + " online");
                                            button.setEnabled(user != null && user.getFichas() >= data.getValue(Integer.class));
                                            if (!button.isEnabled())
                                                viewsFalse.add(button);
                                            button.setTextColor(button.isEnabled() ? Color.WHITE : Color.BLACK);
                                            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                                            button.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Tier buttons pass only the bet, with no table id,
                                                    // unlike custom tables.
                                                    util.Retention.setStep(Escolhe_Online.this,util.Retention.MESA_SELECIONADA);
                                                    entrou = true;
                                                    Intent intent = new Intent(Escolhe_Online.this, Modo_online.class);
                                                    intent.putExtra("apostas", data.getValue(Integer.class));
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            });
                                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                                            params.setMargins(ValdeviaView.dip2px(Escolhe_Online.this, 8),ValdeviaView.dip2px(Escolhe_Online.this, 8),ValdeviaView.dip2px(Escolhe_Online.this, 8),ValdeviaView.dip2px(Escolhe_Online.this, 8));
                                            button.setLayoutParams(params);
                                            linear.addView(button);
                                        }
                                    });
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            // The same remove-then-add pattern is used for the custom-table listener.
            mDatabase.child("mesas").removeEventListener(vmesas);
            mDatabase.child("mesas").addValueEventListener(vmesas);
        } else
            finish();
    }

    /**
     * A single MesasListener bound to this activity, so the instance removed in onDestroy is the
     * same one added in onStart.
     */
    private ValueEventListener vmesas = new MesasListener(this);
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        // Immersive fullscreen flags
        if (hasFocus)
            mDecorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onDestroy() {
        // Database listeners are detached only if a user was found; the receiver is always
        // unregistered because onCreate always registers it.
        if (fUser != null) {
            FirebaseDatabase.getInstance().getReference().child("users").child(fUser.getUid()).removeEventListener(vpa);
            FirebaseDatabase.getInstance().getReference().child("mesas").removeEventListener(vmesas);
        }
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // The video button is revealed only when a profile is present.
        if (user != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.videoficha).setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // After the video closes, the button stays visible only if another ad is already loaded;
        // otherwise it is hidden and a new load is requested.
        if (user != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.videoficha).setVisibility(mRewardedVideoAd.isLoaded() ? View.VISIBLE : View.GONE);
                    if (!mRewardedVideoAd.isLoaded())
                        loadRewardedVideoAd();
                }
            });
        }
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // The reward is a fixed 50 chips, which matches the "+ 50" label that vpa sets on the
        // video button.
        increase(50);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000",new AdRequest.Builder().build());
    }

    /**
     * Adds qnt chips to the player's balance in a database transaction, so concurrent changes are
     * not overwritten; the database reruns doTransaction with the current stored value whenever it
     * conflicts. The completion result is ignored, and the new balance reaches the screen through
     * vpa.
     */
    public void increase(final int qnt) {
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.child("users").child(user.getId()).child("fichas").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer i = mutableData.getValue(Integer.class);

                // A null read, which a first attempt can see before the value is cached, is
                // committed unchanged; the server then reruns the handler with the stored value.
                if (i == null)
                    return Transaction.success(mutableData);

                mutableData.setValue(i + qnt);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b,
                                   DataSnapshot dataSnapshot) {
            }
        });
    }

    /**
     * Builds the chip dialog. Each purchase option sends its own broadcast ("buy_f1", "buy_f5",
     * "buy_f10" or "buy_f50") and closes the screen, while the video option plays the rewarded ad.
     */
    private void showMaisFichas() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.layout_buy, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // The video option is always shown here because this dialog only opens after the ad has
        // been checked as loaded.
        view.findViewById(R.id.compra_video).setVisibility(View.VISIBLE);
        view.findViewById(R.id.compra1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent("buy_f1");
                sendBroadcast(intent);
                finish();
            }
        });
        view.findViewById(R.id.compra5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent("buy_f5");
                sendBroadcast(intent);
                finish();
            }
        });

        view.findViewById(R.id.compra10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent("buy_f10");
                sendBroadcast(intent);
                finish();
            }
        });

        view.findViewById(R.id.compra50).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent("buy_f50");
                sendBroadcast(intent);
                finish();
            }
        });
        view.findViewById(R.id.compra_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chips are not added here; they arrive later through onRewarded.
                mRewardedVideoAd.show();
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Current bet step in the table-creation dialog. It is reset for each dialog, and its value at
     * the moment the write completes is the bet passed to the game.
     */
    private int apostaindex = 0;
    private void criaMesa() {
        // Non-subscribers get a "show_sub" broadcast instead of the dialog, and this screen
        // closes.
        if (user == null || !user.isSubs()) {
            sendBroadcast(new Intent("show_sub"));
            finish();
            return;
        }
        apostaindex = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.layout_criarmesa, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();


        view.findViewById(R.id.criar_mais).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps up only when the player can afford the next bet; with 1500 chips at step 3
                // (1000), the next step is 2000, so a toast refuses it. The label shows the bet
                // followed by a minimum of ten times that bet.
                if (user.getFichas() >= getApostaFromIndex(apostaindex+1)) {
                    apostaindex++;
                    ((TextView)view.findViewById(R.id.criar_aposta)).setText(getApostaFromIndex(apostaindex) + " (Mínimo " + (getApostaFromIndex(apostaindex)*10) + ")");
                } else
                    Toast.makeText(Escolhe_Online.this, "Você não tem fichas para uma mesa tão alta", Toast.LENGTH_SHORT).show();

            }
        });
        view.findViewById(R.id.criar_menos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps down but never below 0, which keeps the index non-negative for
                // getApostaFromIndex.
                if (apostaindex > 0) {
                    apostaindex--;
                    ((TextView)view.findViewById(R.id.criar_aposta)).setText(getApostaFromIndex(apostaindex) + " (Mínimo " + (getApostaFromIndex(apostaindex)*10) + ")");
                }

            }
        });

        view.findViewById(R.id.criar_criar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nome = ((EditText)view.findViewById(R.id.criar_nome)).getText().toString();
                // A table cannot be created without a name.
                if (nome.length() <= 0) {
                    Toast.makeText(Escolhe_Online.this, "Você precisa escolher um nome para a sala", Toast.LENGTH_SHORT).show();
                    return;
                }
                DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
                // The new table record holds the bet, a password only when one was typed, a count
                // c starting at 0, a fresh chat key, a member map containing the creator, the name
                // and the host id.
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("aposta", getApostaFromIndex(apostaindex));
                String senha = ((EditText)view.findViewById(R.id.criar_senha)).getText().toString();
                if (senha.length() > 0)
                    hashMap.put("senha", senha);
                hashMap.put("c",0);
                // push().getKey() generates a unique key without writing anything under
                // partidas/chats.
                hashMap.put("chat", myRef.child("partidas").child("chats").push().getKey());
                HashMap<String, Object> users = new HashMap<>();
                users.put(user.getId(), true);
                hashMap.put("u", users);
                hashMap.put("nome", nome);
                hashMap.put("host", user.getId());
                // Reserves a new unique key under mesas for this table.
                final DatabaseReference ref = myRef.child("mesas").push();
                ref.setValue(hashMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError e, DatabaseReference r) {
                        // On success the creator opens the game as host of the new key; on error
                        // the dialog stays open and no message is shown.
                        if (e == null) {
                            dialog.dismiss();
                            Intent intent = new Intent(Escolhe_Online.this, Modo_online.class);
                            intent.putExtra("apostas",getApostaFromIndex(apostaindex));
                            intent.putExtra("id",ref.getKey());
                            intent.putExtra("host",true);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
                ref.setValue(hashMap);
            }
        });

        dialog.show();
    }

    // Bet steps: 100, 200, 500, 1000, 2000, 5000, ...
    private int getApostaFromIndex(int index) {
        int result = 100;
        // Worked values: index 4 gives 4%3=1 and 4/3=1, so 200*10=2000; index 6 gives 0 and 2, so
        // 100*100=10000. A negative index gives a negative remainder, matches no case and returns
        // 100.
        switch (index%3) {
            case 0:
                result = (int)(100 * Math.pow(10,(index/3)));
                break;
            case 1:
                result = (int)(200 * Math.pow(10,(index/3)));
                break;
            case 2:
                result = (int)(500 * Math.pow(10,(index/3)));
                break;
        }

        return result;
    }
}
