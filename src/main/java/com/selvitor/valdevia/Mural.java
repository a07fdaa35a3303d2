/*
 * Shows a shared chat wall kept in the Firebase Realtime Database under "mural" and lets the
 * signed-in user post to it. onStart loads the user's profile from "users/<uid>" once, and only
 * then attaches the vtxt listener, which rebuilds the whole message list from the newest 100
 * entries on every change. The send button writes entries with the same keys that the listener
 * reads: pp, n, id and t. Sending relies on the loaded profile, so it does nothing until that load
 * returns. onDestroy detaches vtxt from the same query, built again.
 */
package com.selvitor.valdevia;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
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

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Random;

public class Mural extends AppCompatActivity {

    /**
     * Holds the profile loaded in onStart. It stays null until that read returns, and the send
     * handler checks for that.
     */
    User user;
    FirebaseUser fUser;
    Handler handler;
    /**
     * Fifty random name colours, filled in onCreate and picked by avatar number modulo 50, so
     * users with the same pp value share a colour within one run.
     */
    int[] cores = new int[50];
    /**
     * Time of the last accepted send, in milliseconds. Because it starts at 0, the first message
     * always passes the 10-second limit.
     */
    long lastTime = 0;

    /**
     * Attached to the newest 100 mural entries. Each change delivers the whole set, so the list is
     * cleared and rebuilt rather than appended to.
     */
    final ValueEventListener vtxt = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
            if(dataSnapshot.exists()){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((LinearLayout) findViewById(R.id.mural_txt)).removeAllViews();
                        for(DataSnapshot data: dataSnapshot.getChildren()){
                            LinearLayout utxt = new LinearLayout(getApplicationContext());
                            utxt.setGravity(Gravity.CENTER_VERTICAL);
                            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            p.setMargins(dip2px(getApplicationContext(),4),dip2px(getApplicationContext(),4),dip2px(getApplicationContext(),4),dip2px(getApplicationContext(),4));
                            utxt.setLayoutParams(p);

                            ImageView pp = new ImageView(getApplicationContext());
                            pp.setMaxWidth(dip2px(getApplicationContext(),36));
                            pp.setAdjustViewBounds(true);
                            // Entries may have no "id" child, in which case null is passed to
                            // Tools.getPP.
                            String id = null;
                            if(data.hasChild("id"))
                                id = data.child("id").getValue(String.class);
                            Tools.getPP(data.child("pp").getValue(Integer.class),id, dip2px(Mural.this,36),pp,Mural.this);
                            utxt.addView(pp);

                            TextView txt = new TextView(getApplicationContext());
                            LinearLayout.LayoutParams txt_p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                            txt_p.weight = 0;
                            txt.setLayoutParams(txt_p);
                            txt.setBackground(getResources().getDrawable(R.drawable.chat_balao));
                            txt.setGravity(Gravity.CENTER_HORIZONTAL);
                            int dp4 = dip2px(getApplicationContext(),4);
                            txt.setPadding(dp4,0,dp4,dp4);
                            // The mask drops the alpha byte so the colour prints as six hex
                            // digits: Color.rgb(10,200,30) is 0xFF0AC81E and becomes "#0AC81E".
                            // Name and text are HTML-escaped so user input shows as plain
                            // characters rather than markup.
                            String textoformat = "<font color=\"" + String.format("#%06X", 0xFFFFFF & cores[data.child("pp").getValue(Integer.class) % cores.length]) +"\"><b>" +
                                    TextUtils.htmlEncode(String.valueOf(data.child("n").getValue(String.class))) + "</font></b>" +
                                    "<br>" + TextUtils.htmlEncode(String.valueOf(data.child("t").getValue(String.class)));//Pego o texto e coloco em negrito o nome
                            // The Html.fromHtml form that takes a mode flag exists only from API
                            // 24, so older devices use the single-argument form.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) txt.setText(Html.fromHtml(textoformat,Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
                            else txt.setText(Html.fromHtml(textoformat), TextView.BufferType.SPANNABLE);
                            txt.setTextSize(14);
                            utxt.addView(txt);

                            ((LinearLayout) findViewById(R.id.mural_txt)).addView(utxt);
                        }
                        // Posted to the scroll view so it runs after the new rows are laid out;
                        // scrolling at once would stop short of the last message.
                        findViewById(R.id.mural_scroll).post(new Runnable() {
                            @Override
                            public void run() {
                                ((ScrollView) findViewById(R.id.mural_scroll)).fullScroll(View.FOCUS_DOWN);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mural);

        final View fundo = findViewById(R.id.mural_fundo);
        fundo.post(new Runnable() {
            @Override
            public void run() {
                // Uses the background bitmap held statically by MainActivity when one is set;
                // otherwise the layout's own background stays.
                if(MainActivity.fundo != null) fundo.setBackground(new BitmapDrawable(getResources(),MainActivity.fundo));
            }
        });

        Random rand = new Random();
        for(int i=0;i<cores.length;i++)
            cores[i] = Color.rgb(rand.nextInt(256),156 + rand.nextInt(100),rand.nextInt(256));

        handler = new Handler();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE);

        findViewById(R.id.mural_enviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = ((EditText) findViewById(R.id.mural_edit)).getText().toString();
                // A message is sent only if it has 1 to 300 characters and the profile has loaded;
                // otherwise the tap is silently ignored.
                if(msg.length() <= 300 && msg.length() > 0 && user != null) {
                    // At most one message is sent per 10 seconds. lastTime is updated only after a
                    // push, so rejected taps do not restart the wait.
                    if(System.currentTimeMillis() - lastTime < 10000) {
                        Toast.makeText(getApplicationContext(), "Você não pode enviar mensagens tão seguidas", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((EditText) findViewById(R.id.mural_edit)).setText("");
                        }
                    });
                    HashMap<String,Object> map = new HashMap<>();
                    map.put("pp",user.getPp());
                    map.put("n",user.getNome());
                    map.put("id",user.getId());
                    map.put("t",msg);
                    // push() creates a child whose generated key sorts after earlier ones, which
                    // is why orderByKey().limitToLast(100) returns the newest 100 messages in
                    // order.
                    FirebaseDatabase.getInstance().getReference().child("mural").push().setValue(map);
                    lastTime = System.currentTimeMillis();
                }
            }
        });

        findViewById(R.id.mural_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in Firebase user, the screen closes.
        if(fUser != null){
            final  DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
            mDatabase.child("users").child(fUser.getUid()).addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if(dataSnapshot.exists()){
                                user = dataSnapshot.getValue(User.class);
                                // onStart runs each time the screen comes back into view. Removing
                                // the listener before adding it keeps vtxt from being attached a
                                // second time.
                                mDatabase.child("mural").orderByKey().limitToLast(100).removeEventListener(vtxt);
                                mDatabase.child("mural").orderByKey().limitToLast(100).addValueEventListener(vtxt);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    }
            );
        }
        else finish();
    }

    /**
     * Converts density-independent pixels to pixels, rounding to nearest by adding 0.5 before
     * truncating. At density 2.0, 36 dp gives 72.5, then 72; at density 1.5, 4 dp gives 6.5, then
     * 6.
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    @Override
    public void onDestroy() {
        FirebaseDatabase.getInstance().getReference().child("mural").orderByKey().limitToLast(100).removeEventListener(vtxt);
        super.onDestroy();
    }
}
