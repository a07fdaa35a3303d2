/*
 * Rebuilds the list of player-created tables each time the watched "mesas" data changes. Clearing
 * the list and building each button are posted to the activity's handler in that order, so old
 * buttons are removed before new ones are added. Each button shows the table's name, bet and
 * online count, plus a marker for password-protected tables. It is enabled only when a loaded user
 * has at least the bet in chips, and it passes its snapshot to MesaClickListener.
 */
package com.selvitor.valdevia;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import dalvoza.ValdeviaView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class MesasListener implements ValueEventListener {
    final Escolhe_Online activity;
    MesasListener(Escolhe_Online activity) {
        this.activity =activity;
    }
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        activity.handler.post(() -> ((LinearLayout)activity.findViewById(R.id.linear_mesas)).removeAllViews());
        // The section's visibility is set directly rather than posted; INVISIBLE hides it while
        // keeping its layout space when there are no tables.
        if (dataSnapshot.getChildrenCount() == 0)
            activity.findViewById(R.id.escolhe_personalizadas).setVisibility(View.INVISIBLE);
        else
            activity.findViewById(R.id.escolhe_personalizadas).setVisibility(View.VISIBLE);
        for (final DataSnapshot snapshot : dataSnapshot.getChildren()) {
            activity.handler.post(
                    () -> {

                        Button button = new Button(activity);
                        button.setBackgroundResource(R.drawable.button_mesas);
                        // Expects every table record to carry both c and aposta, which criaMesa
                        // writes when it creates a table.
                        int numonline = snapshot.child("c").getValue(Integer.class);
                        button.setText("\"" + (snapshot.child("nome").getValue(String.class)) + "\": apostas: " + snapshot.child("aposta").getValue(Integer.class) + " - " + numonline + " online" + (snapshot.hasChild("senha") ? "\uD83D\uDD12" : ""));
                        // A button built before the profile arrives stays disabled until the next
                        // change to mesas, because vpa only re-checks the tier buttons.
                        button.setEnabled(activity.user != null && activity.user.getFichas() >= snapshot.child("aposta").getValue(Integer.class));
                        if (!button.isEnabled())
                            activity.viewsFalse.add(button);
                        button.setTextColor(button.isEnabled() ? Color.WHITE : Color.BLACK);
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                        // The click handler keeps this snapshot, so joining uses the bet, key and
                        // password as they were when this list was built.
                        button.setOnClickListener(new MesaClickListener(this, snapshot));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(ValdeviaView.dip2px(activity, 8),ValdeviaView.dip2px(activity, 8),ValdeviaView.dip2px(activity, 8),ValdeviaView.dip2px(activity, 8));
                        button.setLayoutParams(params);
                        ((LinearLayout)activity.findViewById(R.id.linear_mesas)).addView(button);
                    }
            );
        }

    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
