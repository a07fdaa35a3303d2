/*
 * Shows the signed-in user's recent conversations, a friend search and one open conversation at a
 * time, all fed by Firebase Realtime Database listeners reached through Social. onCreate
 * subscribes to the latest 20 conversations and loads friend names into a map. Typing in the
 * search box filters that map on a worker thread once input has paused for 200 ms, and fillBusca
 * draws up to three matches. Tapping a row calls startChat, which switches the layout, attaches a
 * 50-message listener rendered through getLayoutMessage, and wires text sending and press-and-hold
 * audio recording. Audio travels as message text of the form "|audio|<day>/<key>" and plays
 * through one shared MediaPlayer. Callbacks and worker threads hand their view work to handler,
 * and onDestroy removes the listeners.
 */
package com.selvitor.valdevia;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import valbevan.Tools;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import social.AudioStorage;
import social.Message;
import social.OnGetMessagesRun;
import social.OnStringListRun;
import social.OnUltimasMessagesRun;
import social.Social;
import social.UltimaMensagem;

import util.NotificationService;
import util.RecordAudio;

/**
 * Holds both the list mode and the chat mode in one activity. setLayout flips visibility between
 * them, and the presence of viewUltimasChat in the header tells which mode is active.
 */
public class Chats extends AppCompatActivity {

    /**
     * Request code sent with every RECORD_AUDIO permission request made by
     * requestAudioPermissions.
     */
    private static final int MY_PERMISSIONS_RECORD_AUDIO = 1;
    /**
     * Set to true in onCreate and to false in onDestroy, so other code can check whether this
     * screen is alive.
     */
    public static boolean isRunning;

    /**
     * Maps a friend id to a name. The single-value reads started in onCreate fill it. It is a
     * concurrent map because the search thread iterates it while those callbacks may still be
     * adding entries.
     */
    Map<String, String> amigos = new ConcurrentHashMap<>();
    /**
     * Created in onCreate on the main thread, so every runnable posted to it runs on the UI
     * thread, where view changes must happen.
     */
    Handler handler;
    /**
     * Rows of the recent-conversation list, re-sorted newest first on every update. fillBusca also
     * scans it to reuse an existing conversation for a search hit.
     */
    List<ViewUltimas> ultimasMensagens = new ArrayList<>();
    /**
     * Header row for the open conversation. While it is attached to headerc a chat is open; the
     * back button and voltac test exactly that.
     */
    ViewUltimas viewUltimasChat;

    /**
     * Cache from message key to its built view. Each listener delivery re-adds the cached views
     * instead of rebuilding them, so a date header decided the first time stays put.
     */
    HashMap<String, View> mapmessages = new HashMap<>();


    /**
     * Time of the latest keystroke. The search thread keeps waiting until 200 ms have passed since
     * this value.
     */
    long lastTextInput = 0;
    /**
     * True while a search thread is waiting or filtering. Further keystrokes then only push
     * lastTextInput forward instead of starting another thread.
     */
    boolean isThreadTextActive = false;
    /**
     * List last drawn by fillBusca, compared against the next list to skip redundant redraws.
     */
    private List<String> lastBusca = null;

    /**
     * One player shared by every audio bubble. It is released and replaced each time a clip
     * starts.
     */
    MediaPlayer player;
    /**
     * Player view whose clip was last started. Taps compare against it to decide between pause and
     * switch, and the progress thread exits when it changes.
     */
    View viewPlaying;
    RecordAudio recordAudio;

    /**
     * Push key generated for each recording. It names the local file, the upload and the path sent
     * in the message.
     */
    String keyAudio = null;
    /**
     * True from press until release or drag-cancel. Both the label ticker and ACTION_MOVE check
     * it.
     */
    boolean isGravando = false;
    /**
     * Start time of the current recording, used for the seconds label and the 300 ms minimum.
     */
    long timeGravando = 0;





    /**
     * Builds the list mode, opens a conversation straight away if one was requested, then starts
     * the conversation, friend and search machinery.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats);

        // Clears the chat notification with id REQ_CHAT. A null service only skips the cancel,
        // because the NullPointerException is swallowed.
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(NotificationService.REQ_CHAT);
        } catch (NullPointerException e) {
            //noop
        }

        Chats.isRunning = true;

        recordAudio = new RecordAudio(this);

        // Starts in list mode. startChat switches to chat mode later.
        setLayout(false);

        // Must exist before startChat runs just below, because the message callback posts its
        // rendering through this handler.
        handler = new Handler();

        // A "startid" extra opens that conversation directly. The placeholder UltimaMensagem has
        // empty text and date 0, which ViewUltimas shows with no date and no tinted background.
        if (getIntent().getStringExtra("startid") != null) {
            startChat(getIntent().getStringExtra("startid"), new UltimaMensagem(MainActivity.user.getId(), getIntent().getStringExtra("startid"), "", true, 0));
        }


        // Header back control. It closes the open chat if there is one, otherwise it finishes the
        // activity, matching onBackPressed.
        findViewById(R.id.voltac).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (viewUltimasChat == null || viewUltimasChat.getParent() == null) {
                    finish();
                } else {
                    ((LinearLayout) findViewById(R.id.headerc)).removeView(viewUltimasChat);
                    setLayout(false);
                }
            }
        });

        // Subscribes to the latest 20 conversations of the user. The callback fires per changed
        // conversation, and the returned listener is kept so onDestroy can remove it with the same
        // id and limit.
        valueultimas = Social.getUltimasConversas(MainActivity.user.getId(), 20, new OnUltimasMessagesRun() {
            @Override
            public void OnUltimasMessagesRun(final UltimaMensagem ultimaMensagem) {

                // Posted to the main thread because it mutates ultimasMensagens and rebuilds
                // views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // i becomes 1 when an existing row belongs to the same partner, so no
                        // duplicate row is added.
                        int i = 0;
                        for (ViewUltimas vu : ultimasMensagens) {

                            // q is the row's other participant, whichever of Q1 and Q2 is not the
                            // user. For example, with user "u1", a row with Q1 "u1" and Q2 "u2"
                            // gives q "u2". An incoming message with Q1 "u2" and Q2 "u1" then
                            // matches and updates that row.
                            String q = vu.getUltimaMensagem().getQ1().equals(MainActivity.user.getId()) ? vu.getUltimaMensagem().getQ2() : vu.getUltimaMensagem().getQ1();
                            if (q.equals(ultimaMensagem.getQ1()) || q.equals(ultimaMensagem.getQ2())) {
                                vu.update(ultimaMensagem);

                                Log.d("TAGCHAT", "update: " + q + ", " + ultimaMensagem.getQ1() + ", " + ultimaMensagem.getQ2());
                                i = 1;
                                break;
                            }
                        }

                        // No row matched, so this partner is new and gets a fresh row.
                        if (i == 0) {
                            ultimasMensagens.add(new ViewUltimas(Chats.this, ultimaMensagem));
                        }


                        // Orders rows by date, newest first. For example, dates 500 and 900 put
                        // the 900 row on top.
                        Collections.sort(ultimasMensagens, new Comparator<ViewUltimas>() {
                            @Override
                            public int compare(ViewUltimas o1, ViewUltimas o2) {
                                return (o1.getUltimaMensagem().getDate() > o2.getUltimaMensagem().getDate()) ? -1 : 1;
                            }
                        });

                        // Rebuilds the whole visible list from the sorted rows, so an updated
                        // conversation moves to its new position.
                        LinearLayout layout = findViewById(R.id.chats_todos);
                        layout.removeAllViews();
                        for (ViewUltimas vu : ultimasMensagens) {
                            layout.addView(vu);

                            // the open conversation received a new message: mark it as read
                            if (viewUltimasChat != null && viewUltimasChat.getParent() != null) {
                                String q = ultimaMensagem.getQ1().equals(MainActivity.user.getId()) ? ultimaMensagem.getQ2() : ultimaMensagem.getQ1();
                                String w = viewUltimasChat.getUltimaMensagem().getQ1().equals(MainActivity.user.getId()) ? viewUltimasChat.getUltimaMensagem().getQ2() : viewUltimasChat.getUltimaMensagem().getQ1();
                                if (q.equals(w)) {
                                    // Marks read the conversation with the open chat's partner:
                                    // the second argument is whichever of Q1 and Q2 is not the
                                    // user.
                                    Social.setLidaUltima(MainActivity.user.getId(), MainActivity.user.getId().equals(ultimaMensagem.getQ2()) ? ultimaMensagem.getQ1() : ultimaMensagem.getQ2());
                                }
                            }
                        }

                    }
                });
            }
        });


        // Loads up to 10000 friendship keys. For each one, a single read of users/<id>/nome stores
        // the name in amigos. Ids with no name node are skipped, so they never appear in search.
        Social.getAmizades(MainActivity.user.getId(), 10000, new OnStringListRun() {
            @Override
            public void OnSolicitacoesRun(List<String> chaves) {
                for (final String s : chaves) {
                    FirebaseDatabase.getInstance().getReference()
                            .child("users")
                            .child(s)
                            .child("nome")
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                    if (!dataSnapshot.exists())
                                        return;

                                    amigos.put(s, dataSnapshot.getValue(String.class));
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });
                }
            }
        });


        ((TextView) findViewById(R.id.chats_busca_edit)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // Drives the friend search. A non-empty query shows the chats_amigos results area and
            // an empty query hides it.
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {

                Log.d("TAGCHATS", "txtchanged: " + s.toString() + ", " + s.length());

                findViewById(R.id.chats_amigos).setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                if (s.length() > 0) {

                    if (isThreadTextActive) { //nao abre uma nova
                        // A search thread is already waiting. Moving lastTextInput forward extends
                        // its wait, and the empty list clears stale results meanwhile.
                        lastTextInput = System.currentTimeMillis();
                        fillBusca(new ArrayList<String>());
                        return;
                    }

                    isThreadTextActive = true;
                    lastTextInput = System.currentTimeMillis();
                    // Debounce thread. It sleeps in 10 ms steps until 200 ms pass with no
                    // keystroke. For example, keys at t=0, 120 and 250 ms let it proceed at about
                    // t=450 ms.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            while (System.currentTimeMillis() - lastTextInput < 200) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (s.length() > 0) {
                                final List<String> lista = new ArrayList<>();
                                for (Map.Entry<String, String> e : amigos.entrySet()) {
                                    // Case-insensitive substring match on the friend's name. For
                                    // example, the query "AN" matches a name containing "an".
                                    if (e.getValue().toLowerCase().contains(s.toString().toLowerCase())) {
                                        lista.add(e.getKey());
                                    }
                                    // At most three matches. Which three depends on the map's
                                    // iteration order.
                                    if (lista.size() >= 3)
                                        break;
                                }


                                // Results are drawn on the main thread. The flag is cleared only
                                // after drawing, so the next keystroke starts a new thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        fillBusca(lista);
                                        isThreadTextActive = false;
                                    }
                                });

                            } else {
                                // Text was emptied while waiting: nothing to show, only the flag
                                // is released.
                                isThreadTextActive = false;
                            }
                        }
                    }).start();
                } else {
                    // Empty query: clears the results through the same path.
                    fillBusca(new ArrayList<String>());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


    }


    /**
     * Draws one row per id in l. It reuses the look of an existing conversation when there is one,
     * otherwise it builds a friend row.
     */
    private void fillBusca(List<String> l) {

        // Skips the redraw when the new list matches the last one. Trace lastBusca [a,b] with l
        // [b,a]: b is found at t=b but is not last in l; then a is found at t=a and is last in l,
        // so it returns without redrawing. With l [a,c], c meets b, the last of lastBusca, without
        // a match, so the loop breaks and redraws. Two empty lists skip the loops and redraw.
        if (lastBusca != null && lastBusca.size() == l.size()) {
            outer:
            for (String s : l) {
                for (String t : lastBusca) {
                    if (s.equals(t)) {
                        if (l.indexOf(s) == l.size() - 1) { // se for o final
                            return;
                        }
                    } else if (lastBusca.indexOf(t) == lastBusca.size() - 1) {
                        break outer;
                    }
                }
            }
        }

        // Remembers the list before rebuilding, for the next comparison.
        lastBusca = l;

        ((LinearLayout) findViewById(R.id.chats_amigos)).removeAllViews();


        for (String s : l) {

            View view = null;

            // A view can have only one parent and the original row sits in chats_todos. When a
            // partner already has a conversation, a new ViewUltimas is built over the same
            // UltimaMensagem instead.
            for (ViewUltimas vu : ultimasMensagens) {

                String q = vu.getUltimaMensagem().getQ1().equals(MainActivity.user.getId()) ? vu.getUltimaMensagem().getQ2() : vu.getUltimaMensagem().getQ1();

                if (q.equals(s)) {
                    view = new ViewUltimas(this, vu.getUltimaMensagem());
                }
            }

            if (view == null)
                view = getAmigosView(s);


            ((LinearLayout) findViewById(R.id.chats_amigos)).addView(view);
        }


    }

    /**
     * Builds a clickable friend row with a picture and a name, both filled by single reads of
     * users/<id>. Tapping it opens a chat with an empty placeholder conversation.
     */
    private View getAmigosView(final String id) {

        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(Color.argb(30, 255, 255, 255));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams llp;
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        llp.setMargins(0, Tools.dip2px(this, 4), 0, 0);
        layout.setLayoutParams(llp);
        int mdip = Tools.dip2px(this, 8);
        layout.setPadding(mdip, mdip, mdip, mdip);

        final ImageView im = new ImageView(this);
        im.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        im.setAdjustViewBounds(true);
        im.setMaxWidth(Tools.dip2px(this, 46));
        layout.addView(im);


        final TextView t1 = new TextView(this);
        t1.setTextSize(14.0f);
        t1.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        t1.setGravity(Gravity.CENTER);
        t1.setPadding(mdip, 0, 0, 0);
        layout.addView(t1);

        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(id)
                .child("pp")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {

                        if (!dataSnapshot.exists())
                            return;

                        // The value is read as an Integer and passed with the id to Tools.getPP on
                        // the main thread to fill the image.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                final int pp = dataSnapshot.getValue(Integer.class);
                                Tools.getPP(pp, id, Tools.dip2px(Chats.this, 48), im, Chats.this);
                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(id)
                .child("nome")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        if (!dataSnapshot.exists())
                            return;

                        String value = dataSnapshot.getValue(String.class);
                        // Only sets the row's text. The row is already built, so a late reply just
                        // fills the name in.
                        t1.setText(value);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });


        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChat(id, new UltimaMensagem(MainActivity.user.getId(), id, "", true, 0));
            }
        });


        return layout;
    }


    /**
     * Opens the conversation with partner id. It detaches the previous message listener, resets
     * lastDay so the first message gets a date header, marks the conversation read, switches to
     * chat mode and attaches a new listener.
     */
    private void startChat(final String id, UltimaMensagem ultimaMensagem) {

        // Removal uses the open header row's Q1, Q2 and the same limit 50 that the listener was
        // added with.
        if (valuechat != null)
            Social.removeMessagesListener(viewUltimasChat.getUltimaMensagem().getQ1(), viewUltimasChat.getUltimaMensagem().getQ2(), 50, valuechat);
        lastDay = 0;

        // The partner is whichever of Q1 and Q2 is not the user.
        Social.setLidaUltima(MainActivity.user.getId(), MainActivity.user.getId().equals(ultimaMensagem.getQ1()) ? ultimaMensagem.getQ2() : ultimaMensagem.getQ1());
        setLayout(true);
        // The header row gets a copy with empty text and date 0, so it shows only the picture and
        // name, with no date or tint. The passed object's text is also cleared.
        UltimaMensagem n = new UltimaMensagem(ultimaMensagem.getQ1(), ultimaMensagem.getQ2(), "", true, 0);
        ultimaMensagem.setMessage("");
        // Width 0 with weight 1 lets the header row fill the space left by the other header
        // children.
        LinearLayout.LayoutParams pparams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1
        );

        viewUltimasChat = new ViewUltimas(this, n);
        viewUltimasChat.setLayoutParams(pparams);

        final LinearLayout layoutc = findViewById(R.id.chats_chat);
        layoutc.removeAllViews();

        LinearLayout layout1 = (LinearLayout) findViewById(R.id.headerc);

        // A freshly built view has no parent, so it is inserted at index 1 of headerc, after its
        // first child.
        if (viewUltimasChat.getParent() == null)
            layout1.addView(viewUltimasChat, 1);

        // Each delivery carries the whole list of up to 50 messages. The chat is rebuilt from it,
        // and cached views are reused through mapmessages.
        valuechat = Social.getMessagesAddListener(MainActivity.user.getId(), id, 50, new OnGetMessagesRun() {
            @Override
            public void OnGetMessagesRun(final List<Message> lista) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        layoutc.removeAllViews();

                        // lastid holds the previous message's sender, so getLayoutMessage can
                        // tighten spacing between consecutive messages from one sender.
                        String lastid = null;

                        for (Message m : lista) {
                            layoutc.addView(getLayoutMessage(m, lastid));
                            lastid = m.getQuemEnviou();

                            // Posting the scroll lets it run after the new children are laid out,
                            // so it reaches the real bottom.
                            findViewById(R.id.chats_scroll_chat).post(new Runnable() {
                                @Override
                                public void run() {
                                    ((ScrollView) findViewById(R.id.chats_scroll_chat)).fullScroll(View.FOCUS_DOWN);
                                }
                            });
                        }

                    }
                });
            }
        });


        // Replaced on every startChat so it targets the current partner. Text is trimmed, and an
        // all-space entry sends nothing.
        findViewById(R.id.chats_enviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String text = ((EditText) findViewById(R.id.chats_chat_edit)).getText().toString().trim();

                if (text.length() > 0) {
                    // The listener delivers the sent message back, so nothing is added to the chat
                    // view here.
                    Social.enviaMensagem(MainActivity.user.getId(), id, text, MainActivity.user.getNome(), null);

                    // The clear is posted instead of done in place, which places it on the
                    // handler's queue after the current event.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((EditText) findViewById(R.id.chats_chat_edit)).setText("");
                        }
                    });

                }

            }
        });



        ((EditText) findViewById(R.id.chats_chat_edit)).setFilters(new InputFilter[]{filter});

        // Press-and-hold recording. Press starts, release sends, and dragging left past half the
        // bar cancels. x keeps the press position for the drag math.
        findViewById(R.id.chats_record).setOnTouchListener(new View.OnTouchListener() {

            float x = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {


                // Without permission the event is consumed. requestAudioPermissions has already
                // asked, so the user must press again once it is granted.
                if (!requestAudioPermissions(Chats.this))
                    return true;


                // Users failing both isSubs and the timeFreeChat check get a dialog on press only,
                // and every event of that gesture is swallowed.
                if (!MainActivity.user.isSubs() && System.currentTimeMillis() >= MainActivity.timeFreeChat) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Chats.this);
                        builder.setTitle("Função exclusiva");
                        builder.setMessage("Enviar áudios é uma função exclusiva para assinantes do pontinho.");
                        builder.setPositiveButton("Assinar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Broadcasts "show_sub" and closes this screen.
                                Intent intent=new Intent("show_sub");
                                sendBroadcast(intent);

                                finish();
                            }
                        });
                        builder.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                    return true;
                }



                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        try {
                            //start recording
                            keyAudio = FirebaseDatabase.getInstance().getReference().push().getKey();
                            recordAudio.startRecording(keyAudio);
                            isGravando = true;
                            timeGravando = System.currentTimeMillis();

                            setLayoutGravando(true);

                            x = event.getX();

                            // Updates the label every 100 ms with whole seconds until recording
                            // stops. For example, 2.5 s shows "2s" because of integer division.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    while (isGravando) {
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isGravando) {
                                                    ((TextView) findViewById(R.id.chats_text_gravando)).setText("Gravando... " + ((System.currentTimeMillis() - timeGravando) / 1000) + "s. ← Arraste para cancelar");
                                                }
                                            }
                                        });
                                    }
                                }
                            }).start();

                        } catch (Exception e) {
                            // If starting fails, isGravando stays false, so the later release and
                            // move events do nothing.
                            e.printStackTrace();
                        }
                        return true;
                    case MotionEvent.ACTION_UP:

                        // Only a recording started by this gesture is finished. The flag drops
                        // first so the ticker thread exits.
                        if (isGravando) {

                            isGravando = false;

                            // error stays true unless stopRecording returns a non-null result. On
                            // failure the file is dropped and the bar reset.
                            boolean error = true;
                            try {
                                // null: the recorder never started, so nothing was recorded.
                                if (recordAudio.stopRecording() == null)
                                    throw new IllegalStateException();
                                error = false;
                            } catch (Exception e) {
                                error = true;
                                setLayoutGravando(false);
                                recordAudio.deleteFile();
                            }

                            // Taps under 300 ms are discarded. For example, a 150 ms press deletes
                            // the file and restores the input without uploading.
                            long tempo = System.currentTimeMillis() - timeGravando;
                            if (tempo < 300) {
                                recordAudio.deleteFile();
                                setLayoutGravando(false);
                                return true;
                            }

                            if (error)
                                return true;


                            // Whole days since the epoch, used as a folder prefix. For example,
                            // 172800000 ms gives "2".
                            final String prefix = "" + (System.currentTimeMillis()/DateUtils.DAY_IN_MILLIS);

                            // The first runnable handles upload failure and the second handles
                            // success. Both restore the input bar through the handler.
                            AudioStorage.upload(keyAudio, prefix, new Runnable() {
                                @Override
                                public void run() {

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setLayoutGravando(false);
                                        }
                                    });

                                    //erro
                                    Toast.makeText(Chats.this, "Erro ao fazer o upload do áudio", Toast.LENGTH_SHORT).show();

                                }
                            }, new Runnable() {
                                @Override
                                public void run() {

                                    //sucesso

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setLayoutGravando(false);
                                        }
                                    });

                                    // Sends the audio as text. "|audio|2/<key>" splits on "|" into
                                    // "", "audio" and "2/<key>". That makes three parts, which
                                    // getLayoutMessage treats as audio.
                                    Social.enviaMensagem(MainActivity.user.getId(), id, "|audio|" + prefix +"/" + keyAudio, MainActivity.user.getNome(), null);

                                }
                            }, Chats.this);


                            ((TextView) findViewById(R.id.chats_text_gravando)).setText("Enviado...");
                            // The record button stays hidden until an upload callback runs
                            // setLayoutGravando(false), which shows it again.
                            findViewById(R.id.chats_record).setVisibility(View.INVISIBLE);
                        }
                        return true;
                    // Drag-to-cancel. event.getX is relative to the button, which moves with
                    // rightMargin, so the margin is added back. Pressing at 40 and moving to 10
                    // gives xx=30. After the button shifts left by 30, the same finger reads 40
                    // and xx stays 30.
                    case MotionEvent.ACTION_MOVE:

                        // Not recording: the break falls through to the final return true.
                        if (!isGravando)
                            break;

                        RelativeLayout.LayoutParams r = (RelativeLayout.LayoutParams) findViewById(R.id.chats_record).getLayoutParams();
                        float xx = x + r.rightMargin - event.getX();
                        if (xx < 0)
                            xx = 0;


                        // Cancels once the drag passes half the bar width. For example, a 600 px
                        // bar cancels past 300 px.
                        if (xx > findViewById(R.id.chats_relative_gravando).getWidth() / 2f) {
                            try {
                                // Stopping and deleting are best effort. Any exception is ignored
                                // and the bar is reset anyway.
                                recordAudio.stopRecording();
                                recordAudio.deleteFile();
                            } catch (Exception e) {
                            }

                            setLayoutGravando(false);
                            isGravando = false;

                        } else {

                            // Moves the button left by the drag distance, so it follows the
                            // finger.
                            r.rightMargin = (int) xx;
                            ((RelativeLayout) findViewById(R.id.chats_relative_gravando)).updateViewLayout(findViewById(R.id.chats_record), r);
                        }

                        return true;
                }

                return true;
            }
        });
    }



    /**
     * Installed on the message field in startChat.
     */
    private InputFilter filter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Every "|", typed or pasted, is replaced with nothing, so text does not take the
            // "|audio|" form.
            if (source != null && source.toString().contains("|")) return source.toString().replace("|", "");
            // Returning null keeps the input exactly as typed.
            return null;
        }
    };

    /**
     * Handles kept so the same listeners can be removed in startChat and onDestroy.
     */
    ValueEventListener valuechat, valueultimas;
    /**
     * Time of the last message that received a date header. 0 means none yet, so the next built
     * message gets one.
     */
    private long lastDay = 0;


    /**
     * Builds a chat bubble for m, wrapped with a date header when its day differs from lastDay,
     * and caches the result by key. A cached message returns early and leaves lastDay untouched.
     */
    private View getLayoutMessage(final Message m, String lastid) {

        if (mapmessages.containsKey(m.getKey())) {
            return mapmessages.get(m.getKey());
        }

        final boolean isme = m.getQuemEnviou().equals(MainActivity.user.getId());

        // Consecutive messages from the same sender get no top margin, so they stack tightly.
        boolean isAchain = lastid != null && lastid.equals(m.getQuemEnviou());

        int r = Tools.dip2px(this, 4);

        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams llp;
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // With r at 4 dp, own bubbles get 48 dp on the left and 16 dp on the right, and others get
        // the mirror image. This pushes each side toward its edge.
        llp.setMargins(isme ? r * 12 : r * 4, isAchain ? 0 : r, isme ? r * 4 : r * 12, 0);
        layout.setLayoutParams(llp);
        layout.setGravity(isme ? Gravity.RIGHT : Gravity.LEFT);
        layout.setOrientation(LinearLayout.VERTICAL);


        LinearLayout balao = new LinearLayout(this);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        llp.setMargins(0, 0, 0, r);
        balao.setLayoutParams(llp);
        balao.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_balao));
        balao.setOrientation(LinearLayout.HORIZONTAL);
        balao.setPadding(3 * r, r, r * 2, r);
        balao.setGravity(Gravity.BOTTOM);
        layout.addView(balao);


        TextView tm = new TextView(this);
        tm.setTextSize(16);
        tm.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        ));
        balao.addView(tm);

        TextView tmd = new TextView(this);
        LinearLayout.LayoutParams tmdParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tmdParams.gravity = Gravity.BOTTOM;
        tmd.setLayoutParams(tmdParams);
        tmd.setGravity(Gravity.BOTTOM);
        tmd.setTextSize(10);
        tmd.setPadding(2 * r, 0, 0, 0);
        // Hour and minute of the message, in the device's default locale and time zone.
        tmd.setText(new SimpleDateFormat("HH:mm").format(new Date(m.getTime())));

        balao.addView(tmd);


        // Splits on a literal "|". More than two parts marks audio. The input filter strips "|"
        // from typed text, so only "|audio|<day>/<key>" text reaches three parts.
        final String[] parts = m.getMessage().split("\\|");
        boolean hasAudio = parts.length > 2;
        if (hasAudio) {

            tm.setText("Áudio: baixando...");

            final View viewp = getLayoutInflater().inflate(R.layout.mediaplayerview, null);
            viewp.setVisibility(View.GONE);
            // The player view is inserted between the text and the time, and stays hidden until
            // the download succeeds.
            balao.addView(viewp, 1, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams mllp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            mllp.setMargins(0, 0, 0, r);
            layout.updateViewLayout(balao, mllp);

            // parts[2] is "<day>/<key>". The local file name is its last segment.
            String[] p = parts[2].split("/");
            String filename = p[p.length - 1];
            // Download runs at build time. On failure a tap on the bubble retries through
            // runAudioErro.
            AudioStorage.download(parts[2], runAudioSuccess(filename, tm, balao, viewp), runAudioErro(parts[2], tm, balao, viewp), this);
        } else {
            tm.setText(m.getMessage());
        }

        Calendar diaMensagem = Calendar.getInstance();
        diaMensagem.setTimeInMillis(m.getTime());
        Calendar diaAnterior = Calendar.getInstance();
        diaAnterior.setTimeInMillis(lastDay);


        // same day as the previous dated message: no date header
        if (lastDay != 0 && diaMensagem.get(Calendar.DAY_OF_YEAR) == diaAnterior.get(Calendar.DAY_OF_YEAR)
                && diaMensagem.get(Calendar.YEAR) == diaAnterior.get(Calendar.YEAR)) {
            // Same calendar day, compared by day-of-year and year in the default time zone: cached
            // and returned without a header.
            mapmessages.put(m.getKey(), layout);
            return layout;
        }


        // New day: the bubble goes under a centered date label and a 1 px black line.
        LinearLayout finalLayout = new LinearLayout(this);
        finalLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp1.topMargin = Tools.dip2px(this, 4);
        finalLayout.setLayoutParams(lp1);


        SimpleDateFormat dateFormat = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", Locale.getDefault());


        TextView td = new TextView(this);
        td.setText(dateFormat.format(diaMensagem.getTime()));
        td.setTextSize(12);
        td.setGravity(Gravity.CENTER_HORIZONTAL);
        td.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        finalLayout.addView(td);

        LinearLayout line = new LinearLayout(this);
        LinearLayout.LayoutParams lpline = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1
        );
        lpline.bottomMargin = Tools.dip2px(this, 2);
        line.setLayoutParams(lpline);
        line.setBackgroundColor(Color.BLACK);
        line.setOrientation(LinearLayout.VERTICAL);
        finalLayout.addView(line);

        finalLayout.addView(layout);

        mapmessages.put(m.getKey(), finalLayout);
        // Advanced only when a header is built, so the next message compares against the last
        // header's day.
        lastDay = m.getTime();

        return finalLayout;
    }


    /**
     * Shows either list mode (search, results, conversation list) or chat mode (message area, send
     * bar), hiding the other.
     */
    private void setLayout(boolean isChatting) {

        if (isChatting) {

            findViewById(R.id.chats_amigos).setVisibility(View.GONE);
            findViewById(R.id.chats_todos_content).setVisibility(View.GONE);
            findViewById(R.id.chats_amigos).setVisibility(View.GONE);
            findViewById(R.id.chats_busca_edit).setVisibility(View.GONE);

            findViewById(R.id.chats_layout_enviar).setVisibility(View.VISIBLE);
            findViewById(R.id.chats_chat_content).setVisibility(View.VISIBLE);
        } else {

            findViewById(R.id.chats_amigos).setVisibility(View.VISIBLE);
            findViewById(R.id.chats_todos_content).setVisibility(View.VISIBLE);
            findViewById(R.id.chats_amigos).setVisibility(View.VISIBLE);
            findViewById(R.id.chats_busca_edit).setVisibility(View.VISIBLE);

            findViewById(R.id.chats_layout_enviar).setVisibility(View.GONE);
            findViewById(R.id.chats_chat_content).setVisibility(View.GONE);


        }

    }


    /**
     * Failure callback. It switches the bubble to a tap-to-download state, and a tap retries with
     * fresh callbacks built from the same path. The file name is the text after the last "/".
     */
    private Runnable runAudioErro(final String filename, final TextView tm, final LinearLayout layoutm, final View viewp) {
        return  new Runnable() {
            @Override
            public void run() {

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        tm.setText("Áudio: clique para baixar");

                        layoutm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tm.setText("Áudio: Baixando...");
                                AudioStorage.download(filename, runAudioSuccess(filename.substring(filename.lastIndexOf("/") + 1),tm,layoutm,viewp), runAudioErro(filename,tm,layoutm,viewp), Chats.this);
                            }
                        });

                    }
                });




            }
        };
    }

    /**
     * Success callback. It hides the status text, shows the player, and seeds the time label and
     * seek bar with the clip length from AudioStorage.
     */
    private Runnable runAudioSuccess(final String filename,final TextView tm, final LinearLayout layoutm, final View viewp) {
        return  new Runnable() {
            @Override
            public void run() {

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        tm.setText("");
                        tm.setVisibility(View.GONE);

                        viewp.setVisibility(View.VISIBLE);

                        int lengthAudio = AudioStorage.getLengthAudio(filename,Chats.this);

                        final TextView text = viewp.findViewById(R.id.playertime);
                        final SeekBar seek = viewp.findViewById(R.id.player_seek);
                        final ImageView play = viewp.findViewById(R.id.playerplay);
                        text.setText(Tools.getStringTime(lengthAudio));
                        seek.setMax(lengthAudio);

                        play.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Tapping the clip that is playing pauses it. The next tap takes
                                // the path below, which recreates the player and resumes from the
                                // seek bar.
                                if(viewPlaying!=null && viewPlaying==viewp && player.isPlaying()){
                                    player.pause();
                                    play.setImageResource(R.drawable.play);

                                    return;
                                }

                                try {

                                    // Another clip is playing: its icon is reset and it stops
                                    // before the new one starts.
                                    if(viewPlaying!=null && viewPlaying!=viewp && player.isPlaying()){
                                        ((ImageView) viewPlaying.findViewById(R.id.playerplay)).setImageResource(R.drawable.play);
                                        player.stop();
                                    }

                                    // The old player is released before a new one is made, so only
                                    // one ever holds the audio.
                                    if (player != null)
                                        player.release();
                                    player = new MediaPlayer();

                                    // At the end of a clip, the bar and icon reset so the next tap
                                    // plays from the start.
                                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {

                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {

                                                    seek.setProgress(0);
                                                    play.setImageResource(R.drawable.play);

                                                }
                                            });
                                        }
                                    });


                                    player.setDataSource(RecordAudio.getFilename(filename,Chats.this));
                                    player.prepare();


                                    // Starts from the seek bar position, so a paused or scrubbed
                                    // clip continues from there.
                                    player.seekTo(seek.getProgress());

                                    player.start();

                                } catch (Exception e) {
                                    // On failure the icon is left unchanged and no progress thread
                                    // starts.
                                    e.printStackTrace();
                                    return;
                                }


                                play.setImageResource(R.drawable.pause);
                                viewPlaying = viewp;

                                // Progress thread, about 30 ticks per second. It ends when
                                // playback stops or another clip becomes viewPlaying.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        while(player.isPlaying() && viewPlaying==viewp){

                                            try {
                                                Thread.sleep(33);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }

                                            // Only posts when the position changed, so a paused
                                            // bar stays as it is.
                                            if(player.getCurrentPosition() != seek.getProgress()){

                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        if(player.isPlaying()){
                                                            seek.setProgress(player.getCurrentPosition());
                                                            text.setText(Tools.getStringTime(player.getCurrentPosition()));

                                                        }

                                                    }
                                                });
                                            }
                                        }

                                    }
                                }).start();

                            }
                        });



                        // Scrolls to the bottom after the bubble grows to hold the player.
                        findViewById(R.id.chats_scroll_chat).post(new Runnable() {
                            @Override
                            public void run() {
                                ((ScrollView)findViewById(R.id.chats_scroll_chat)).fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                });



            }
        };
    }


    /**
     * Same rule as the header back control: close an open chat first, otherwise leave.
     */
    @Override
    public void onBackPressed() {

        if (viewUltimasChat == null || viewUltimasChat.getParent() == null) {
            super.onBackPressed();
        } else {
            ((LinearLayout) findViewById(R.id.headerc)).removeView(viewUltimasChat);
            setLayout(false);
        }
    }

    /**
     * Row for one conversation: partner picture, name, last message and date. Name, message and
     * date are bold while the conversation is unread. Tapping it opens the chat.
     */
    public class ViewUltimas extends LinearLayout{

        private TextView tnome;
        private UltimaMensagem ultimaMensagem;
        private TextView tmessage;
        private TextView tdate;
        /**
         * Partner name from the constructor's read. update uses it as the sender prefix.
         */
        private String nomeDele;


        /**
         * Refreshes the row with new data. Messages sent by the user count as read, a date of 0
         * leaves the date text unchanged, and empty text leaves the message text unchanged.
         */
        public void update(UltimaMensagem ultimaMensagem){


            boolean isFromMe = ultimaMensagem.getQ1().equals(MainActivity.user.getId());
            boolean isLida = isFromMe ? true : ultimaMensagem.isLida();

            this.ultimaMensagem=ultimaMensagem;

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM HH:mm");
            Date resultdate = new Date(ultimaMensagem.getDate());
            if (ultimaMensagem.getDate() != 0)
                tdate.setText(dateFormat.format(resultdate));

            String txt = ultimaMensagem.getMessage();
            if (txt.length() > 0)
                tmessage.setText((isFromMe?"você":nomeDele)+": "+(ultimaMensagem.getMessage().split("\\|").length>2 ? "Áudio" : ultimaMensagem.getMessage()));


            if(isLida){
                tnome.setTypeface(null,Typeface.NORMAL);

                tmessage.setTypeface(null,Typeface.NORMAL);
                tdate.setTypeface(null,Typeface.NORMAL);
            }else{
                tnome.setTypeface(null,Typeface.BOLD);
                tmessage.setTypeface(null,Typeface.BOLD);
                tdate.setTypeface(null,Typeface.BOLD);
            }

        }

        /**
         * Builds the row and starts asynchronous reads for the partner's picture and name.
         */
        public ViewUltimas(Context context, final UltimaMensagem m) {
            super(context);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the field rather than m, so after update the chat opens with the
                    // latest data.
                    startChat(m.getQ1().equals(MainActivity.user.getId()) ? m.getQ2() : m.getQ1(), ultimaMensagem);
                }
            });


            this.ultimaMensagem = m;

            final boolean isFromMe = m.getQ1().equals(MainActivity.user.getId());
            boolean isLida = isFromMe ? true : m.isLida();
            String quem = isFromMe ? m.getQ2() : m.getQ1();

            // The tint is skipped for date 0, the marker of placeholder conversations with no
            // messages.
            if (m.getDate() != 0)
                setBackgroundColor(Color.argb(30, 255, 255, 255));

            setOrientation(HORIZONTAL);
            setGravity(android.view.Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams llp;
            llp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            llp.setMargins(0, Tools.dip2px(Chats.this, 4), 0, 0);
            setLayoutParams(llp);
            int mdip = Tools.dip2px(Chats.this, 8);
            setPadding(mdip, mdip, mdip, mdip);


            final ImageView im = new ImageView(Chats.this);
            im.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            im.setAdjustViewBounds(true);
            im.setMaxWidth(Tools.dip2px(Chats.this, 48));
            addView(im);



            LinearLayout l2 = new LinearLayout(Chats.this);
            LinearLayout.LayoutParams lp2;
            lp2 = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1
            );
            lp2.setMargins(mdip, 0, 0, 0);
            l2.setLayoutParams(lp2);
            l2.setGravity(android.view.Gravity.CENTER_VERTICAL);
            l2.setOrientation(VERTICAL);
            addView(l2);


            tnome = new TextView(Chats.this);
            if(!isLida)
                tnome.setTypeface(null, Typeface.BOLD);
            tnome.setTextSize(16.0f);
            tnome.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            tnome.setGravity(Gravity.LEFT);
            tnome.setPadding(mdip, 0, 0, 0);
            l2.addView(tnome);


            final String[] parts = m.getMessage().split("\\|");

            tmessage = new TextView(Chats.this);
            if(!isLida)
                tmessage.setTypeface(null, Typeface.BOLD);
            tmessage.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            tmessage.setGravity(Gravity.LEFT);
            tmessage.setTextSize(12);
            // Own messages get their prefix at once. The partner's prefix waits for the name read.
            if (isFromMe && m.getMessage().length()>0) {
                tmessage.setText("você: " + (parts.length > 2 ? "Áudio" : m.getMessage()));
            }
            tmessage.setSingleLine();
            tmessage.setPadding(mdip, 0, 0, 0);
            l2.addView(tmessage);



            tdate = new TextView(Chats.this);
            tdate.setTextSize(12);
            if(!isLida)
                tdate.setTypeface(null, Typeface.BOLD);
            tdate.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM HH:mm");
            Date resultdate = new Date(m.getDate());
            if (m.getDate() != 0)
                tdate.setText(dateFormat.format(resultdate));
            addView(tdate);


            // Partner picture, loaded the same way as in getAmigosView.
            FirebaseDatabase.getInstance().getReference()
                    .child("users")
                    .child(quem)
                    .child("pp")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {

                            if (!dataSnapshot.exists())
                                return;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    final int pp = dataSnapshot.getValue(Integer.class);
                                    Tools.getPP(pp, quem, Tools.dip2px(Chats.this, 48), im, Chats.this);
                                }
                            });
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    });



            FirebaseDatabase.getInstance().getReference()
                    .child("users")
                    .child(quem)
                    .child("nome")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            if (!dataSnapshot.exists())
                                return;

                            nomeDele = dataSnapshot.getValue(String.class);
                            tnome.setText(nomeDele);


                            // The partner prefix is set only here, once the name is known.
                            if (!isFromMe && m.getMessage().length()>0) {
                                tmessage.setText(nomeDele + ": " + (parts.length > 2 ? "Áudio" : m.getMessage()));
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    });

        }


        /**
         * Current data of the row, read to find partners and sort by date.
         */
        public UltimaMensagem getUltimaMensagem() {
            return ultimaMensagem;
        }
    }

    /**
     * Removes both listeners with the same ids and limits they were added with, and releases the
     * player.
     */
    @Override
    public void onDestroy() {
        Chats.isRunning=false;
        Social.removeUltimasListener(MainActivity.user.getId(), 20, valueultimas);
        if (valuechat != null)
            Social.removeMessagesListener(viewUltimasChat.getUltimaMensagem().getQ1(), viewUltimasChat.getUltimaMensagem().getQ2(), 50, valuechat);
        if (player != null)
            player.release();
        super.onDestroy();
    }



    /**
     * true swaps the text input for the recording indicator. false resets the drag offset to 0 and
     * restores the input and the record button hidden after release.
     */
    private void setLayoutGravando(boolean b){
        if(b){
            findViewById(R.id.chats_linear_gravando).setVisibility(View.VISIBLE);
            findViewById(R.id.chats_text_gravando).setVisibility(View.VISIBLE);
            findViewById(R.id.chats_enviar).setVisibility(View.GONE);
            findViewById(R.id.chats_chat_edit).setVisibility(View.GONE);
        }else{

            RelativeLayout.LayoutParams r = (RelativeLayout.LayoutParams) findViewById(R.id.chats_record).getLayoutParams();
            r.rightMargin=0;
            ((RelativeLayout) findViewById(R.id.chats_relative_gravando)).updateViewLayout(findViewById(R.id.chats_record), r);



            findViewById(R.id.chats_linear_gravando).setVisibility(View.GONE);
            findViewById(R.id.chats_text_gravando).setVisibility(View.GONE);
            findViewById(R.id.chats_enviar).setVisibility(View.VISIBLE);
            findViewById(R.id.chats_chat_edit).setVisibility(View.VISIBLE);
            findViewById(R.id.chats_record).setVisibility(View.VISIBLE);
        }
    }






    /**
     * Returns true only when RECORD_AUDIO is already granted. Otherwise it requests the
     * permission, with a toast when a rationale is due, and returns false, so the calling gesture
     * is dropped.
     */
    public static boolean requestAudioPermissions(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.RECORD_AUDIO)) {

                Toast.makeText(activity, "Deixe-nos capturar áudio", Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_RECORD_AUDIO);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_RECORD_AUDIO);
            }
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        // Reached whenever the permission was not granted at entry, even though a request has just
        // been sent.
        return false;
    }

}
