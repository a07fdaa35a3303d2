/*
 * Runs the waiting room for online play, either the public queue under partidas/espera/<apostas>
 * or a private table under mesas/<id>, chosen in onCreate from the intent extras. Realtime
 * listeners keep the screen in sync: vespera rebuilds the player list, vchat rebuilds the chat,
 * and in the public queue vtime and the ttimer thread drive a 30-second countdown that ends by
 * writing a go flag. onStart loads the signed-in profile and then calls add() to put the user in
 * the room, with an onDisconnect removal. onDestroy detaches the listeners, stops the timer loop
 * and deletes the user's entry. convidar and convida_add build the invite dialog from friends and
 * recent players who are not in a match.
 */
package com.selvitor.valdevia;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import valbevan.Tools;
import valbevan.User;

import com.google.firebase.analytics.FirebaseAnalytics;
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
import java.util.Random;

import social.OnAmizadeSituacaoRun;
import social.Social;

public class Modo_online extends AppCompatActivity {
    /**
     * Key of the chat node under partidas/chats. It starts as a fixed key for the shared queue
     * chat, and vchatstr swaps in the table's own key for private tables. The send button requires
     * it to be non-empty.
     */
    String chat_str="-LcmlbmFlhhANlfZVmZD";
    private View mDecorView;
    /**
     * Bet amount from the intent. It is also the child key of the public queue and the minimum
     * chip count an invitee needs.
     */
    int apostas;
    User user;
    BroadcastReceiver broadcastReceiver;
    /**
     * Only decides whether the start button is shown on a private table.
     */
    boolean host;
    /**
     * Private table id. Null, or any id of five characters or fewer (onCreate nulls those),
     * selects the public queue.
     */
    String mesa_id;
    /**
     * Fifty random name colours, indexed by each chat message's pp value, so pp must fall in
     * 0..49.
     */
    int[] colors=new int[50];
    LinearLayout showIds;
    Handler handler;
    TextView txttime;
    /**
     * lastTime holds the millis of the last sent message, for the 10-second send throttle.
     */
    long lastTime=0,sign;
    FirebaseUser Fuser;
    /**
     * Player count from the latest vespera snapshot; the host's start button requires more than
     * one.
     */
    int users=0;
    boolean adLoaded=false;
    /**
     * Ids invited during this activity, so rebuilt invite rows still show them as already invited.
     */
    List<String> convidados=new ArrayList<>();
    /**
     * One-shot read of a private table's chat key that moves vchat from the current chat node to
     * that key.
     */
    private ValueEventListener vchatstr = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists()) {
                DatabaseReference mDatabase=FirebaseDatabase.getInstance().getReference();
                // The old listener is removed before chat_str is reassigned, because removal needs
                // the old key; otherwise the default chat would keep feeding the list too.
                mDatabase.child("partidas").child("chats").child(chat_str).removeEventListener(vchat);
                chat_str=dataSnapshot.getValue(String.class);
                mDatabase.child("partidas").child("chats").child(chat_str).addValueEventListener(vchat);
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };
    /**
     * Fires with the whole chat node on every change and rebuilds every message row. Each child
     * carries pp (avatar and colour index), n (name), t (text) and an optional id.
     */
    private ValueEventListener vchat = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
            if(dataSnapshot.exists()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout pai = findViewById(R.id.espera_txt);
                        // Each snapshot holds all messages, not only new ones, so the list is
                        // cleared to avoid duplicates.
                        pai.removeAllViews();
                        for (DataSnapshot snp : dataSnapshot.getChildren()) {
                            LinearLayout layout = new LinearLayout(getApplicationContext());
                            layout.setGravity(Gravity.CENTER_VERTICAL);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            params.setMargins(dip2px(getApplicationContext(), 4), dip2px(getApplicationContext(), 4), dip2px(getApplicationContext(), 4), dip2px(getApplicationContext(), 4));
                            layout.setLayoutParams(params);
                            ImageView imgv = new ImageView(getApplicationContext());
                            imgv.setMaxWidth(dip2px(getApplicationContext(), 36));
                            imgv.setAdjustViewBounds(true);
                            String idz=null;
                            // The sender id is read only when present; otherwise null is passed on
                            // as the id.
                            if(snp.hasChild("id"))idz=snp.child("id").getValue(String.class);
                            Tools.getPP(snp.child("pp").getValue(Integer.class),idz,dip2px(Modo_online.this,36),imgv,Modo_online.this);
                            layout.addView(imgv);
                            TextView txt = new TextView(getApplicationContext());
                            txt.setLayoutParams(new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    0
                            ));
                            txt.setBackground(getResources().getDrawable(R.drawable.chat_balao));
                            txt.setGravity(Gravity.CENTER_HORIZONTAL);
                            int p = dip2px(getApplicationContext(), 4);
                            txt.setPadding(p, 0, p, p);
                            // Drops the alpha byte and formats six hex digits. For example,
                            // Color.rgb(16,200,255) is 0xFF10C8FF, which becomes "#10C8FF".
                            String cor = String.format("#%06X", (0xFFFFFF & colors[snp.child("pp").getValue(Integer.class)]));
                            // Only the name is escaped here. The text t is inserted as HTML
                            // because the send button escapes it before pushing.
                            String t = "<font color=\"" + cor + "\">" + "<b>" + Html.escapeHtml(String.valueOf(snp.child("n").getValue(String.class))) + "</font></b><br>" + snp.child("t").getValue(String.class);
                            // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists only
                            // from API 24 (N); older devices use the one-argument form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                txt.setText(Html.fromHtml(t, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
                            } else {
                                txt.setText(Html.fromHtml(t), TextView.BufferType.SPANNABLE);
                            }
                            txt.setTextSize(14);
                            layout.addView(txt);
                            ((LinearLayout) findViewById(R.id.espera_txt)).addView(layout);
                        }
                        // Posted to the scroll view so it runs after the new rows are laid out,
                        // letting fullScroll reach the real bottom.
                        findViewById(R.id.espera_scroll).post(new Runnable() {
                            @Override public void run() {
                                ((ScrollView)findViewById(R.id.espera_scroll)).fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                });
            }
        }
        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };
    /**
     * Rebuilds the player list from the room's u node, whose child keys are user ids. Each row has
     * an avatar, the name, chips and points, and an add-friend button hidden by default. Profile
     * details are filled in by later reads.
     */
    private ValueEventListener vespera = new ValueEventListener() {
        @Override
        public void onDataChange( @NonNull final DataSnapshot dataSnapshot) {
            final DatabaseReference mDatabase= FirebaseDatabase.getInstance().getReference();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        showIds.removeAllViews();
                        // Set before the rows are built; the start button's click handler reads
                        // this count.
                        users=(int)dataSnapshot.getChildrenCount();
                        for (final DataSnapshot snp : dataSnapshot.getChildren()) {
                            LinearLayout layout = new LinearLayout(Modo_online.this);
                            // The weight sum of 2 matches the two weight-1 text views, so the name
                            // and the stats split the remaining width equally.
                            layout.setWeightSum(2);
                            layout.setPadding(dip2px(Modo_online.this,8),dip2px(Modo_online.this,8),0,dip2px(Modo_online.this,8));
                            layout.setOrientation(LinearLayout.HORIZONTAL);
                            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            parms.setMargins(dip2px(Modo_online.this,16),dip2px(Modo_online.this,8),dip2px(Modo_online.this,16),0);
                            layout.setLayoutParams(parms);
                            layout.setGravity(Gravity.CENTER_VERTICAL);
                            layout.setBackground(getResources().getDrawable(R.drawable.button_menu));
                            final ImageView im=new ImageView(Modo_online.this);
                            im.setMaxWidth(dip2px(Modo_online.this,48));
                            im.setAdjustViewBounds(true);
                            layout.addView(im);
                            final TextView t=new TextView(Modo_online.this);
                            t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,1));
                            t.setGravity(Gravity.CENTER);
                            layout.addView(t);
                            final TextView tf=new TextView(Modo_online.this);
                            tf.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,1));
                            tf.setGravity(Gravity.CENTER);
                            layout.addView(tf);
                            final ImageView add=new ImageView(Modo_online.this);
                            add.setImageResource(R.drawable.add_amigo);
                            add.setMaxHeight(Tools.dip2px(Modo_online.this,24));
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.rightMargin = Tools.dip2px(Modo_online.this, 4);
                            add.setLayoutParams(params);
                            // Stays GONE unless getAmizadeSituacao reports situacao 2 for this
                            // player.
                            add.setVisibility(View.GONE);
                            layout.addView(add);
                            add.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Hidden at once so a second tap cannot send another request
                                    // while the first is pending.
                                    add.setVisibility(View.GONE);
                                    Social.addFriend(MainActivity.user.getId(), snp.getKey(), new Runnable() {
                                        @Override
                                        public void run() {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(Modo_online.this,"Solicitação enviada",Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                            // The user's own row gets no friendship query, so it never shows the
                            // add button.
                            if(!MainActivity.user.getId().equals(snp.getKey())) {
                                Social.getAmizadeSituacao(MainActivity.user.getId(), snp.getKey(), new OnAmizadeSituacaoRun() {
                                    @Override
                                    public void OnAmizadeSituacaoRun(int situacao) {
                                        if(situacao==2){
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        add.setVisibility(View.VISIBLE);
                                                    }catch(Exception e){}
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                            showIds.addView(layout);
                            // Each player's profile is read once. The row is already attached, so
                            // its avatar and texts appear when the read returns.
                            mDatabase.child("users").child(snp.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull final DataSnapshot snapshot) {
                                    if(snapshot.exists()) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                int pp=0;
                                                // A missing pp falls back to avatar 0.
                                                if(snapshot.hasChild("pp"))pp=snapshot.child("pp").getValue(Integer.class);
                                                Tools.getPP(pp, snp.getKey(), dip2px(Modo_online.this, 48), im, Modo_online.this);
                                                String nome=snapshot.child("nome").getValue(String.class);
                                                t.setText(nome);
                                                Integer fichas=snapshot.child("fichas").getValue(Integer.class),pontos=snapshot.child("pontos").getValue(Integer.class);
                                                // For example, fichas 1500 and pontos 20 show as
                                                // "$1500 fichas" on one line and "20 pontos" below.
                                                tf.setText("$"+fichas+" fichas\n"+pontos+" pontos");
                                            }
                                        });
                                    }
                                }
                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {}
                            });
                        }
                    }catch (NullPointerException e){}
                }
            });
        }
        @Override
        public void onCancelled( @NonNull DatabaseError databaseError) {
        }
    };
    /**
     * Server-time millis at which the countdown began, read from t/start. The value -1 means no
     * countdown, and ttimer then posts nothing. It is volatile because the main thread writes it
     * and ttimer reads it.
     */
    volatile long timeStart=-1;
    /**
     * Milliseconds to add to the local clock to estimate server time, read from
     * .info/serverTimeOffset.
     */
    double timeOffSet;
    /**
     * Loop flag for ttimer; onDestroy clears it so the thread's loop ends.
     */
    volatile boolean checkTime=true;
    /**
     * Watches t/start in the public queue. If it is absent, the countdown resets and the waiting
     * text shows. If it is present, the start time is stored and the server offset is fetched.
     */
    private ValueEventListener vtime = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            if(!dataSnapshot.exists()){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        timeStart=-1;
                        ((TextView)findViewById(R.id.modo_online_info)).setText("Aguardando jogadores...");
                    }
                });
            }else{
                // The offset is read asynchronously, so timeStart is set first and the first ticks
                // may use the previous offset, which is 0.0 before the first read.
                FirebaseDatabase.getInstance().getReference("/.info/serverTimeOffset").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        timeOffSet=dataSnapshot.getValue(Double.class);
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
                timeStart=dataSnapshot.getValue(Long.class);
            }
        }
        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };
    /**
     * Once per second while a start time is known, posts a tick that computes the seconds left and
     * updates the info text.
     */
    private Thread ttimer=new Thread(new Runnable() {
        @Override
        public void run() {
            while(checkTime) {
                if(timeStart!=-1) {
                    handler.post(() -> {
                        // Remaining = MAX_TEMPO - (now + offset - start). For example, with start
                        // 1,000,000, local 1,012,000 and offset -2,000, elapsed is 10,000 and
                        // 20,000 ms remain, shown as "Começando em 20...".
                        double tempoAtual= System.currentTimeMillis();
                        tempoAtual+=timeOffSet;
                        tempoAtual-=timeStart;
                        tempoAtual=MAX_TEMPO-tempoAtual;
                        // Once time runs out, every tick writes t/go=true and clamps the display
                        // at 0, until t/start changes.
                        if (tempoAtual < 0) {
                            FirebaseDatabase.getInstance().getReference().child("partidas").child("espera").child("" + apostas).child("t").child("go").setValue(true);
                            tempoAtual = 0;
                        }
                        ((TextView) findViewById(R.id.modo_online_info)).setText("Começando em "+(int)(tempoAtual/1000)+"...");
                    });
                    try {
                        Thread.sleep(1000);
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }
            }
        }
    });
    /**
     * Countdown length: 30,000 ms.
     */
    static final long MAX_TEMPO=1000*30;
    /**
     * Set inside the join transaction when a slot is granted, and checked in onComplete.
     */
    boolean entrou=false;

    /**
     * Per-invitee flags written by convida_add; temFichas becomes false when the invitee has fewer
     * chips than apostas.
     */
    private HashMap<String,Boolean> temFichas=new HashMap<>();
    private HashMap<String, Boolean> emPartida=new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modo_online);

        final View v=findViewById(R.id.online_tudo);
        // Posted so it runs once the view is attached; it applies the shared background bitmap
        // only when MainActivity.fundo exists.
        v.post(new Runnable() {
            @Override
            public void run() {
                if(MainActivity.fundo!=null){
                    v.setBackground(new BitmapDrawable(getResources(), MainActivity.fundo));
                }
            }
        });

        // A "finish_activity" broadcast closes this screen. It is registered here and unregistered
        // in onDestroy.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("finish_activity")) {
                    finish();
                }
            }
        };
        registerReceiver(broadcastReceiver, new IntentFilter("finish_activity"));

        Random rnd= new Random();
        mDecorView=getWindow().getDecorView();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);
        // Red and blue span 0..255 while green stays in 156..255.
        for(int i=0;i<colors.length;i++){
            colors[i]= Color.rgb(rnd.nextInt(256),156+rnd.nextInt(100),rnd.nextInt(256));
        }
        final DatabaseReference mDatabase= FirebaseDatabase.getInstance().getReference();

        showIds=(LinearLayout)findViewById(R.id.online_showids);
        handler=new Handler();
        Intent intent=getIntent();
        apostas=intent.getIntExtra("apostas",0);
        host=intent.getBooleanExtra("host",false);
        mesa_id=intent.getStringExtra("id");
        Bundle bundle=new Bundle();
        bundle.putString("aposta",String.valueOf(apostas));
        bundle.putString("time",String.valueOf(System.currentTimeMillis()));
        FirebaseAnalytics.getInstance(Modo_online.this).logEvent("modo_online",bundle);
        // Ids such as "" or "abc" (five characters or fewer) are treated as no table, which sends
        // the user to the public queue.
        if(mesa_id!=null&& mesa_id.length()<=5)mesa_id=null;
        if(mesa_id==null) {
            // Public queue mode: player list, countdown start and the default shared chat. ttimer
            // is started only here, so private tables have no countdown.
            mDatabase.child("partidas").child("espera").child("" + apostas).child("u").addValueEventListener(vespera);
            mDatabase.child("partidas").child("espera").child("" + apostas).child("t").child("start").addValueEventListener(vtime);
            ttimer.start();
            FirebaseDatabase.getInstance().getReference().child("partidas").child("chats").child(chat_str).addValueEventListener(vchat);
        }else{
            // Private table mode: players come from mesas/<id>/u and the chat key is read once
            // from mesas/<id>/chat.
            mDatabase.child("mesas").child(mesa_id).child("u").addValueEventListener(vespera);
            mDatabase.child("mesas").child(mesa_id).child("chat").addListenerForSingleValueEvent(vchatstr);
            // The click listener is attached for everyone, but only the host can see the button.
            if(host) findViewById(R.id.espera_comecar).setVisibility(View.VISIBLE);
            findViewById(R.id.espera_comecar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the count from the last vespera snapshot; the table's start flag is
                    // written only when at least two players are present.
                    if(users>1){
                        mDatabase.child("mesas").child(mesa_id).child("start").setValue(true);
                        Toast.makeText(Modo_online.this,"A partida começará em breve",Toast.LENGTH_SHORT).show();
                    }else Toast.makeText(Modo_online.this,"Você não pode jogar sozinho, aguande jogadores",Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Sending requires a chat key, 1 to 100 characters of text, a loaded user, and at least 10
        // seconds since the last send.
        findViewById(R.id.espera_enviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chat_str.length()>0) {
                    String str_tex = ((EditText) findViewById(R.id.espera_edit)).getText().toString();
                    if (str_tex.length() <= 100 && str_tex.length() > 0 && user != null) {
                        // For example, a last send at 5,000 ms and a tap at 12,000 ms gives a
                        // 7,000 ms gap, so the message is rejected.
                        if (System.currentTimeMillis() - lastTime < 10 * 1000) {
                            Toast.makeText(getApplicationContext(), "Você não pode enviar mensagens tão seguidas", Toast.LENGTH_SHORT).show();
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((EditText) findViewById(R.id.espera_edit)).setText("");
                                }
                            });
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("pp", user.getPp());
                            map.put("n", user.getNome());
                            map.put("id", user.getId());
                            // In the shared queue chat the text is prefixed with the bet amount in
                            // bold. The text is escaped here, which is why vchat inserts it as
                            // HTML.
                            if(mesa_id==null) map.put("t", "<b>(" + apostas + ") </b>" + Html.escapeHtml(str_tex));
                            else map.put("t",Html.escapeHtml(str_tex));
                            // push() creates time-ordered keys, so vchat iterates messages in send
                            // order.
                            FirebaseDatabase.getInstance().getReference().child("partidas").child("chats").child(chat_str).push().setValue(map);
                            // The throttle clock restarts when the write is issued, not when it
                            // completes.
                            lastTime = System.currentTimeMillis();
                        }
                    }
                }
            }
        });
        findViewById(R.id.espera_convidar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                convidar();
            }
        });
    }
    /**
     * Loads the signed-in user's profile, then joins the room through add() and registers an
     * onDisconnect removal of the user's room entry. Without a signed-in user the screen finishes.
     */
    @Override
    protected void onStart(){
        super.onStart();
        Fuser= FirebaseAuth.getInstance().getCurrentUser();
        if(Fuser!=null){
            final DatabaseReference mDatabase=FirebaseDatabase.getInstance().getReference();
            mDatabase.child("users").child(Fuser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    user=dataSnapshot.getValue(User.class);
                    add();
                    if(mesa_id==null)mDatabase.child("partidas").child("espera").child(""+apostas).child("u").child(user.getId()).onDisconnect().removeValue();
                    else mDatabase.child("mesas").child(mesa_id).child("u").child(user.getId()).onDisconnect().removeValue();
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }else finish();
    }

    /**
     * Logs the back event. When adLoaded is set, it only re-registers the onDisconnect removal and
     * stays on screen. Otherwise it uses the default back behaviour, and onDestroy then removes
     * the entry.
     */
    @Override
    public void onBackPressed(){
        Bundle bundle=new Bundle();
        bundle.putString("apostas",String.valueOf(apostas));
        bundle.putString("time",String.valueOf(System.currentTimeMillis()));
        FirebaseAnalytics.getInstance(Modo_online.this).logEvent("modo_online_back",bundle);

        if(adLoaded) {
            DatabaseReference mDatabase=FirebaseDatabase.getInstance().getReference();
            if (mesa_id == null)
                mDatabase.child("partidas").child("espera").child("" + apostas).child("u").child(user.getId()).onDisconnect().removeValue();
            else
                mDatabase.child("mesas").child(mesa_id).child("u").child(user.getId()).onDisconnect().removeValue();
        }else super.onBackPressed();
    }

    /**
     * Joins the room. A private table uses a transaction so concurrent joins cannot exceed four
     * players, while the public queue is a direct write of true under the user id.
     */
    private void add(){
        DatabaseReference mDatabase= FirebaseDatabase.getInstance().getReference();
        if(mesa_id!=null){
            mDatabase.child("mesas").child(mesa_id).runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    if(mutableData!=null){
                        // Joins only when the table already has 1 to 3 players. An empty table (0)
                        // or a full one (4) is refused; with 3 players the user becomes the
                        // fourth.
                        if(mutableData.child("u").getChildrenCount()<4&&mutableData.child("u").getChildrenCount()>0) {
                            mutableData.child("u").child(user.getId()).setValue(true);
                            // doTransaction can run more than once, including on stale local data,
                            // so onComplete also checks the committed snapshot.
                            entrou=true;
                        }
                    }
                    // Returns success even when nothing changed, so a refused join still completes
                    // as a commit.
                    return Transaction.success(mutableData);
                }
                @Override
                public void onComplete(DatabaseError databaseError, boolean b,final DataSnapshot dataSnapshot) {
                    // The join fails if the slot was never granted, the commit failed, or the
                    // final data lacks the user id; the user is told and the screen closes.
                    if(!entrou || !b || !dataSnapshot.child("u").hasChild(user.getId())) {
                        Toast.makeText(Modo_online.this, "Não foi possível entrar na mesa", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        }else mDatabase.child("partidas").child("espera").child(""+apostas).child("u").child(user.getId()).setValue(true);
    }
    /**
     * Detaches the room and countdown listeners and stops the timer loop. It removes vchat from
     * the current chat_str, which vchatstr may have changed, and deletes the user's entry when a
     * profile was loaded.
     */
    @Override
    protected void onDestroy(){
        unregisterReceiver(broadcastReceiver);
        DatabaseReference mDatabase= FirebaseDatabase.getInstance().getReference();
        if(mesa_id==null)mDatabase.child("partidas").child("espera").child(""+apostas).child("u").removeEventListener(vespera);
        else mDatabase.child("mesas").child(mesa_id).child("u").removeEventListener(vespera);
        if(mesa_id==null)mDatabase.child("partidas").child("espera").child("" + apostas).child("t").child("start").removeEventListener(vtime);
        checkTime=false;
        FirebaseDatabase.getInstance().getReference().child("partidas").child("chats").child(chat_str).removeEventListener(vchat);
        if(user!=null){
            if(mesa_id==null)mDatabase.child("partidas").child("espera").child(""+apostas).child("u").child(user.getId()).removeValue();
            else mDatabase.child("mesas").child(mesa_id).child("u").child(user.getId()).removeValue();
        }
        super.onDestroy();
    }
    /**
     * Converts dp to pixels by multiplying by the density and rounding half up. For example, 4 dp
     * at density 2.625 gives 10.5, plus 0.5 is 11.
     */
    public static int dip2px(Context context, float dipValue){
        return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Opens the invite dialog. It fills convidar_busca from the last 50 friend keys and
     * convidar_recomendado from the last 20 recent players at this bet, adding only those absent
     * from partidas/users. In the public queue the message is prefilled with the table amount.
     */
    private void convidar(){
        final DatabaseReference mDatabase= FirebaseDatabase.getInstance().getReference();
        final AlertDialog.Builder builder=new AlertDialog.Builder(this);
        final View v=getLayoutInflater().inflate(R.layout.layout_convidar,null);
        builder.setView(v);
        if(mesa_id==null){
            ((EditText) v.findViewById(R.id.convidar_edit)).setText("Estou na mesa de "+apostas+" agora, vem jogar comigo!");
        }
        mDatabase.child("social").child("amizades").child(MainActivity.user.getId()).orderByKey().limitToLast(50).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {
                    final List<String> lista = new ArrayList<>();
                    for (final DataSnapshot snp : dataSnapshot.getChildren()) {
                        //só lista quem não está em partida
                        mDatabase.child("partidas").child("users").child(snp.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot2) {
                                if(!dataSnapshot2.exists()){
                                    // Each section has its own lista for dedup, so the same person
                                    // can appear in both sections but only once in each.
                                    for(String str:lista)if(str.equals(snp.getKey()))return;
                                    lista.add(snp.getKey());
                                    convida_add(snp.getKey(), ((LinearLayout)v.findViewById(R.id.convidar_busca)), null,((EditText) v.findViewById(R.id.convidar_edit)));
                                }
                            }
                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });
                    }
                }
            }
            @Override
            public void onCancelled( @NonNull DatabaseError databaseError) {

            }
        });
        // The dialog shows before the reads return, and rows are appended as each one arrives.
        builder.show();
        mDatabase.child("partidasrecentes").child(""+apostas).orderByKey().limitToLast(20).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    final List<String> lista=new ArrayList<>();
                    for(final DataSnapshot snp:dataSnapshot.getChildren()){
                        // In partidasrecentes the child values are user ids; the keys only give
                        // the order.
                        mDatabase.child("partidas").child("users").child(snp.getValue(String.class)).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot2) {
                                if(!dataSnapshot2.exists()){
                                    for(String str:lista)if(str.equals(snp.getValue(String.class)))return;
                                    lista.add(snp.getValue(String.class));
                                    convida_add(snp.getValue(String.class), ((LinearLayout)v.findViewById(R.id.convidar_recomendado)), null,((EditText) v.findViewById(R.id.convidar_edit)));
                                }
                            }
                            @Override public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });
                    }
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
    /**
     * Adds one invite row with avatar, name and an action label to layout, skipping the user's own
     * id. When userz is null, chips, avatar and name are read from users/<id>. Each async check
     * can turn the label into a non-clickable state.
     */
    private void convida_add(final String id, final LinearLayout layout, User userz,EditText edit){
        if(user!=null&&id.equals(user.getId()))return;
        final DatabaseReference mDatabase= FirebaseDatabase.getInstance().getReference();
        // This local user shadows the field; the click handler reaches the sender's profile
        // through Modo_online.this.user.
        final User user=userz;
        handler.post(new Runnable() {
            @Override
            public void run() {
                final ImageView im=new ImageView(Modo_online.this);
                im.setMaxWidth(dip2px(Modo_online.this,24));
                im.setAdjustViewBounds(true);
                if(user!=null){
                    Tools.getPP(user.getPp(),user.getId(),dip2px(Modo_online.this,24),im,Modo_online.this);
                }
                final TextView state=new TextView(Modo_online.this);
                state.setText("Convidar");
                final int p=dip2px(Modo_online.this,4);
                state.setPadding(p,p,p,p);
                state.setGravity(Gravity.CENTER);
                state.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,1));
                state.setBackgroundColor(Color.GREEN);
                state.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Writes the invite under convites/<id> with the sender name, the bet, the
                        // message and, for private tables, the table id. The row is then marked as
                        // invited.
                        HashMap<String,Object> map=new HashMap<>();
                        map.put("from",Modo_online.this.user.getNome());
                        if(mesa_id!=null)map.put("id",mesa_id);
                        map.put("qnt",apostas);
                        map.put("message",edit.getText().toString());
                        mDatabase.child("convites").child(id).push().setValue(map);
                        convidados.add(id);
                        state.setText("Convidado");
                        state.setBackgroundColor(Color.TRANSPARENT);
                        state.setOnClickListener(null);
                    }
                });
                // Rows rebuilt for ids invited earlier start in the invited state.
                for(String str:convidados){
                    if(str.equals(id)){
                        state.setText("Convidado");
                        state.setBackgroundColor(Color.TRANSPARENT);
                        state.setOnClickListener(null);
                    }
                }
                temFichas.put(id,true);
                emPartida.put(id,false);
                // With a preloaded profile the chip check runs at once. For example, 50 chips
                // against a bet of 100 shows "s/ fichas".
                if(user!=null)if(user.getFichas()<apostas){temFichas.put(id,false); state.setText("s/ fichas");state.setBackgroundColor(Color.TRANSPARENT);state.setOnClickListener(null);}
                if(user==null){
                    mDatabase.child("users").child(id).child("fichas").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if(dataSnapshot.exists()) {
                                // Same chip check as for preloaded profiles, done once the
                                // database read returns.
                                if(dataSnapshot.getValue(Integer.class)<apostas) {
                                    temFichas.put(id, false);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            state.setText("s/ fichas");
                                            state.setBackgroundColor(Color.TRANSPARENT);
                                            state.setOnClickListener(null);
                                        }
                                    });
                                }
                            }
                        }
                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                    mDatabase.child("users").child(id).child("pp").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            int pp=0;
                            if(dataSnapshot.exists()){
                                pp=dataSnapshot.getValue(Integer.class);
                            }
                            Tools.getPP(pp,id,dip2px(Modo_online.this,48),im,Modo_online.this);
                        }
                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                }

                // Anyone listed under partidas/users is shown as playing and cannot be invited.
                mDatabase.child("partidas").child("users").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if(snapshot.exists()){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    state.setBackgroundColor(Color.TRANSPARENT);
                                    state.setText("jogando...");
                                    state.setOnClickListener(null);
                                }
                            }); 
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
                final TextView tnome=new TextView(Modo_online.this);
                tnome.setPadding(p,0,0,0);
                // Weight 2 against the label's weight 1 gives the name two thirds of the width
                // left after the avatar.
                tnome.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,2));
                if(user!=null)tnome.setText(user.getNome());
                else{
                    mDatabase.child("users").child(id).child("nome").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(dataSnapshot.exists())tnome.setText(dataSnapshot.getValue(String.class));
                                }
                            });
                        }
                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                }
                LinearLayout lay=new LinearLayout(Modo_online.this);
                lay.setGravity(Gravity.CENTER);
                lay.setOrientation(LinearLayout.HORIZONTAL);
                lay.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                lay.addView(im);
                lay.addView(tnome);
                lay.setPadding(p,p,p,p);
                lay.addView(state);
                // Appended to the section passed in, either search results or recommended players.
                layout.addView(lay);
            }
        });
    }
}
