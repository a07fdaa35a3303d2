/*
 * Checks the password typed in the table dialog against the "senha" value in the snapshot taken
 * when the table's button was built. On a match it joins the table through entraPersonalizada, and
 * otherwise it shows a toast; an empty entry does nothing.
 */
package com.selvitor.valdevia;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class SenhaOkListener implements View.OnClickListener {
    final MesaClickListener owner;
    final View dialogView;
    SenhaOkListener(MesaClickListener o, View view) {
        owner = o;
        dialogView = view;
    }
    @Override
    public void onClick(View view) {
        final String senha = ((EditText)dialogView.findViewById(R.id.senha_senha)).getText().toString();
        if (senha.length() > 0) {
            if (senha.equals(owner.snapshot.child("senha").getValue(String.class)))
                owner.owner.activity.entraPersonalizada(owner.snapshot);
            else
                Toast.makeText(owner.owner.activity, "Senha incorreta", Toast.LENGTH_SHORT).show();
        }
    }
}
