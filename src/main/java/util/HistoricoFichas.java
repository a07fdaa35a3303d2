/*
 * Builds a view listing the last 50 entries stored under fichas/<id> in Firebase Realtime
 * Database, one row per entry with its date, signed amount and description, each followed by a
 * one-pixel black line. The constructor inflates the layout and starts one asynchronous read, and
 * rows are added to fichas_linear only when the data arrives, so getView can return the view
 * before it is filled. Rows whose description is "Partida" become clickable and open a grey panel
 * under them with each participant's name and signed result. Only one such panel is shown at a
 * time, tracked through viewPartida.
 */
package util;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import valbevan.Tools;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selvitor.valdevia.R;

import java.text.SimpleDateFormat;

public class HistoricoFichas {
    private View view;
    /**
     * Holds the currently open match panel; it starts as a detached layout so the getParent check
     * on the first click finds nothing to remove.
     */
    private LinearLayout viewPartida;

    public HistoricoFichas(Activity context, String id) {
        view = context.getLayoutInflater().inflate(R.layout.layout_fichas, null);
        viewPartida = new LinearLayout(context);
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        // limitToLast(50) keeps the 50 children with the highest keys, and the single-value
        // listener fires once, delivering them in key order.
        mDatabase.child("fichas").child(id).limitToLast(50).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {
                    int indice = 0;
                    for(DataSnapshot data : dataSnapshot.getChildren()) {
                        // A child keyed "c" ends the whole callback, not just this iteration, so
                        // no entry after it in key order is shown.
                        if(data.getKey().equals("c"))
                            return;
                        // Counts the rows added so far, so the first row gets 1; the click handler
                        // uses it to work out where its panel goes.
                        indice++;
                        final LinearLayout layout = new LinearLayout(context);
                        layout.setOrientation(LinearLayout.HORIZONTAL);
                        int pd = Tools.dip2px(context, 8);
                        layout.setPadding(pd, pd, pd, pd);
                        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        final TextView viewadd = new TextView(context);
                        viewadd.setGravity(Gravity.CENTER);
                        viewadd.setPadding(0, 0, pd, 0);
                        String antes = String.format((data.hasChild("antes")? data.child("antes").getValue(Integer.class) : 0) + "").replace(',', '.');
                        // A missing "add" falls back to 0.
                        String add = String.format((data.hasChild("add")? data.child("add").getValue(Integer.class) : 0) + "").replace(',', '.');
                        String descricao = data.hasChild("dsc")? data.child("dsc").getValue(String.class) : "Não recuperável";
                        // SimpleDateFormat uses the device's default time zone, and a missing
                        // "time" shows a fixed placeholder instead.
                        final String datastr = data.hasChild("time")? new SimpleDateFormat("yyyy/MM/dd HH:mm").format(data.child("time").getValue(Long.class)) : "??/??/???? ??/??";
                        // The minus sign of a negative amount comes from the number itself, so
                        // only "+" is added. For example, 150 shows as green "+150" and -30 as red
                        // "-30". A missing "add" shows as red "0", because hasChild is false.
                        viewadd.setText(Html.fromHtml("<b>" + (data.hasChild("add") && (data.child("add").getValue(Integer.class) >= 0) ? "<font color='green'>+" : "<font color='red'>") + add));
                        // The three columns have zero width and weight 1 each, so they split the
                        // row equally.
                        viewadd.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                        viewadd.setGravity(Gravity.CENTER);
                        TextView viewdt = new TextView(context);
                        viewdt.setText(datastr);
                        viewdt.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                        viewdt.setGravity(Gravity.CENTER);

                        TextView viewdesc = new TextView(context);
                        viewdesc.setGravity(Gravity.CENTER);
                        viewdesc.setPadding(pd, 0, 0, 0);
                        viewdesc.setText(descricao);
                        viewdesc.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                        // Columns appear in the order date, amount, description.
                        layout.addView(viewdt);
                        layout.addView(viewadd);
                        layout.addView(viewdesc);
                        ((LinearLayout)HistoricoFichas.this.view.findViewById(R.id.fichas_linear)).addView(layout);
                        LinearLayout linhaPreta = new LinearLayout(context);
                        linhaPreta.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                        linhaPreta.setBackgroundColor(Color.BLACK);
                        ((LinearLayout)HistoricoFichas.this.view.findViewById(R.id.fichas_linear)).addView(linhaPreta);
                        if(descricao.equals("Partida")) {
                            // Copies indice into a final local so the click listener keeps this
                            // row's position.
                            final int posicao = indice;
                            layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Removing the previous panel keeps only one open. Clicking
                                    // the same row again rebuilds its panel rather than closing
                                    // it.
                                    if(viewPartida.getParent() != null)
                                        ((LinearLayout)HistoricoFichas.this.view.findViewById(R.id.fichas_linear)).removeView(viewPartida);
                                    viewPartida = new LinearLayout(context);
                                    viewPartida.setBackgroundColor(Color.parseColor("#d4d4d6"));
                                    viewPartida.setPadding(pd, pd, pd, pd);
                                    viewPartida.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                    viewPartida.setOrientation(LinearLayout.HORIZONTAL);
                                    // Each child under "users" is read for an "id" used to look up
                                    // the name and an "f" value shown as the result.
                                    for(final DataSnapshot snpu : data.child("users").getChildren()) {
                                        LinearLayout layoutUser = new LinearLayout(context);
                                        layoutUser.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                        layoutUser.setOrientation(LinearLayout.VERTICAL);
                                        final TextView tnome = new TextView(context);
                                        tnome.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                        tnome.setGravity(Gravity.CENTER);
                                        // The name is filled in by a separate asynchronous read,
                                        // so it appears after the panel. It stays empty if
                                        // users/<uid>/nome is missing or the read is cancelled.
                                        mDatabase.child("users").child(snpu.child("id").getValue(String.class)).child("nome").addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                if(dataSnapshot.exists())
                                                    tnome.setText(dataSnapshot.getValue(String.class));
                                            }
                                            @Override
                                            public void onCancelled(DatabaseError databaseError) { }
                                        });
                                        TextView tpontos = new TextView(context);
                                        tpontos.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                        tpontos.setGravity(Gravity.CENTER);
                                        // %,d groups digits with the default locale's separator,
                                        // and replace turns commas into dots. For example, 2500 in
                                        // a comma-grouping locale gives "2,500", shown as green
                                        // "+2.500". The leading <br> puts the amount on the line
                                        // below the name.
                                        tpontos.setText(Html.fromHtml("<b>" + (snpu.child("f").getValue(Integer.class)<0? "<br><font color='red'>" : "<font color='green'><br>+") + String.format("%,d", snpu.child("f").getValue(Integer.class)).replace(',', '.')));
                                        layoutUser.addView(tnome);
                                        layoutUser.addView(tpontos);
                                        viewPartida.addView(layoutUser);
                                    }
                                    // each entry occupies two children (row + separator line)
                                    ((LinearLayout)HistoricoFichas.this.view.findViewById(R.id.fichas_linear)).addView(viewPartida, posicao * 2);
                                }
                            });
                        }
                    }
                }
            }

            // A cancelled read adds no rows, so the list stays empty.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Returns the inflated view at once; rows appear later when the read completes.
     */
    public View getView() {
        return view;
    }
}
