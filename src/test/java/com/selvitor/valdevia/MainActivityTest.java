/*
 * Checks what MainActivity does on its first and second start. The first start signs in, creates a
 * profile whose name starts with "Jogador" and holds FICHAS_INICIAIS chips, and shows both values
 * on screen. A later start keeps the same uid and shows the stored profile.
 */
package com.selvitor.valdevia;

import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestBase {

    @Test
    public void firstStartCreatesUserAndSecondReusesIt() {
        MainActivity main = startMain();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        String nome = read("users/" + uid + "/nome").getValue(String.class);
        assertTrue(nome.startsWith("Jogador"));
        assertEquals(MainActivity.FICHAS_INICIAIS, (int) read("users/" + uid + "/fichas").getValue(Integer.class));
        assertEquals(nome, ((TextView) main.findViewById(R.id.main_nome)).getText().toString());
        assertEquals(MainActivity.FICHAS_INICIAIS + " fichas", ((TextView) main.findViewById(R.id.main_fichas)).getText().toString());

        // A value other than the starting chips proves the second start reads the stored profile
        // instead of creating a new one.
        write("users/" + uid + "/fichas", 321);
        MainActivity again = startMain();
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(nome, ((TextView) again.findViewById(R.id.main_nome)).getText().toString());
        assertEquals("321 fichas", ((TextView) again.findViewById(R.id.main_fichas)).getText().toString());
    }
}
