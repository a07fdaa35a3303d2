/*
 * Handles a tap on a custom-table button, using the table snapshot captured when the button was
 * built. Tables whose snapshot has a "senha" child open a password dialog whose OK button is
 * handled by SenhaOkListener. Any other table is joined at once through the activity's
 * entraPersonalizada.
 */
package com.selvitor.valdevia;

import android.app.AlertDialog;
import android.view.View;

import com.google.firebase.database.DataSnapshot;

class MesaClickListener implements View.OnClickListener {
    final MesasListener owner;
    final DataSnapshot snapshot;
    MesaClickListener(MesasListener o, DataSnapshot snapshot) {
        owner = o;
        this.snapshot = snapshot;
    }
    @Override
    public void onClick(View view) {
        if (snapshot.hasChild("senha")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
            View dialogView = owner.activity.getLayoutInflater().inflate(R.layout.layout_senha, null);
            builder.setView(dialogView);

            (dialogView.findViewById(R.id.senha_ok)).setOnClickListener(new SenhaOkListener(this, dialogView));
            builder.show();
        } else
            owner.activity.entraPersonalizada(snapshot);
    }
}
