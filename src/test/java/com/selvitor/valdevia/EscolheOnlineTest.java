/*
 * Robolectric tests of the Escolhe_Online screen. They cover the bet buttons built from
 * Servidor.VALORES with their waiting counts, the table buttons built from mesas records, how
 * buttons stay disabled until the profile loads, listeners stopping once the screen is destroyed,
 * joining private and full tables, and creating and starting a table. Each test starts Servidor
 * and MainActivity first, then reaches the screen through the main_online button. Helpers write
 * table records straight into the database and find table buttons by the text on their label.
 */
package com.selvitor.valdevia;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import servidor.Servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EscolheOnlineTest extends AppTestBase {
    private MainActivity main;

    /**
     * Runs before each test; Servidor is started before MainActivity, so it is already running
     * when any screen opens.
     */
    @Before
    public void servidor() {
        Servidor.inicia();
        main = startMain();
    }

    /**
     * Clicks the main screen's online button and returns the Escolhe_Online activity that the
     * click started.
     */
    private Escolhe_Online abre() {
        main.findViewById(R.id.main_online).performClick();
        return next(main, Escolhe_Online.class).get();
    }

    /**
     * Writes a table at mesas/<id> with bet 100, a chat key made from the id, users[0] as host and
     * each user set to true under u. The senha key is written only when senha is non-null. At
     * least one user is required: with none, users[0] throws ArrayIndexOutOfBoundsException.
     */
    private void mesa(String id, String senha, String... users) {
        Map<String, Object> m = new HashMap<>(), u = new HashMap<>();
        for (String x : users) u.put(x, true);
        m.put("aposta", 100);
        m.put("nome", id);
        m.put("chat", "chat" + id);
        m.put("host", users[0]);
        m.put("u", u);
        if (senha != null) m.put("senha", senha);
        write("mesas/" + id, m);
    }

    /**
     * Returns the first child of linear_mesas whose text contains nome, casting each child to
     * Button. The match is by substring, so a short name can hit another table's label. When
     * nothing matches, the test fails with an AssertionError carrying the name.
     */
    private Button botao(Escolhe_Online e, String nome) {
        LinearLayout l = e.findViewById(R.id.linear_mesas);
        for (int i = 0; i < l.getChildCount(); i++)
            if (((Button) l.getChildAt(i)).getText().toString().contains(nome)) return (Button) l.getChildAt(i);
        throw new AssertionError(nome);
    }

    @Test
    public void betsListedWithCountsAndDisabledAboveChips() {
        // One other user waiting at the 100 bet gives the first button the count "1 online".
        write("partidas/espera/100/u/outro", true);
        LinearLayout l = abre().findViewById(R.id.linear_online);
        assertEquals(Servidor.VALORES.size(), l.getChildCount());
        assertEquals("Aposta: 100 - 1 online", ((Button) l.getChildAt(0)).getText().toString());
        assertTrue(l.getChildAt(1).isEnabled());
        // The test expects the third bet to exceed the starting chips, so its button is disabled
        // while the second stays enabled.
        assertFalse(l.getChildAt(2).isEnabled());
    }

    @Test
    public void betsAndTablesWaitForTheUserBeforeTheyAreEnabled() {
        // The current profile is saved so it can be written later under the new account's uid; its
        // arrival is then the only change the screen sees.
        Object perfil = read("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid()).getValue();
        // A second account whose profile arrives after the bets and tables.
        FirebaseAuth.reset();
        FirebaseAuth.getInstance().signInAnonymously();
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        mesa("mesaAberta", null, "dono");
        // The screen is built directly, not through MainActivity, so it opens before the new
        // account has any profile.
        Escolhe_Online e = Robolectric.buildActivity(Escolhe_Online.class).setup().get();
        idle();
        LinearLayout l = e.findViewById(R.id.linear_online);
        // With no users/<uid> yet, both bet buttons and table buttons start disabled.
        assertFalse(l.getChildAt(0).isEnabled());
        assertFalse(botao(e, "mesaAberta").isEnabled());
        write("users/" + uid, perfil);
        idle();
        assertTrue(l.getChildAt(0).isEnabled());
    }

    @Test
    public void aScreenLeftAndReopenedNoLongerFollowsTablesOrChipsOnceClosed() {
        main.findViewById(R.id.main_online).performClick();
        ActivityController<Escolhe_Online> c = next(main, Escolhe_Online.class);
        // Runs the stop and restart path once before the final destroy, so the test checks that
        // listeners attached again on restart are removed too.
        c.pause().stop().restart().start().resume();
        idle();
        c.pause().stop().destroy();
        mesa("mesaNova", null, "dono");
        write("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/fichas", 900);
        idle();
        // After destroy, neither the new table nor the chip change reaches the views: the list
        // stays empty and the label keeps 500, not 900.
        assertEquals(0, ((LinearLayout) c.get().findViewById(R.id.linear_mesas)).getChildCount());
        assertEquals("500 fichas", ((TextView) c.get().findViewById(R.id.txt_fichas_online)).getText().toString());
    }

    @Test
    public void privateTableNeedsPasswordAndRoom() {
        mesa("mesaSecreta", "abc", "dono");
        // Four users fill this table, so joining it has to fail.
        mesa("mesaCheia", null, "a", "b", "c", "d");
        Escolhe_Online e = abre();
        // A table with a password shows its count with an extra marker at the end of the label.
        assertTrue(botao(e, "mesaSecreta").getText().toString().endsWith("1 online\uD83D\uDD12"));
        botao(e, "mesaSecreta").performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.senha_senha)).setText("xyz");
        d.findViewById(R.id.senha_ok).performClick();
        // A wrong password only shows a toast; no room opens.
        assertEquals("Senha incorreta", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.senha_senha)).setText("abc");
        d.findViewById(R.id.senha_ok).performClick();
        next(e, Modo_online.class);
        // After a successful join, c under the table reads 2.
        assertEquals(2, (int) read("mesas/mesaSecreta/c").getValue(Integer.class));

        e = abre();
        botao(e, "mesaCheia").performClick();
        Modo_online m = next(e, Modo_online.class).get();
        // For a full table, Modo_online still opens, then toasts the failure and finishes itself.
        assertEquals("Não foi possível entrar na mesa", ShadowToast.getTextOfLatestToast());
        assertTrue(m.isFinishing());
        // u still holds exactly the four original users, so the failed join added nobody.
        assertEquals(4, read("mesas/mesaCheia/u").getChildrenCount());
    }

    @Test
    public void subscriberCreatesTableAndHostStartsWithTwo() {
        Escolhe_Online e = abre();
        e.findViewById(R.id.criar_sala).performClick();
        Intent b = shadowOf((Application) app).getBroadcastIntents().get(0);
        assertEquals("show_sub", b.getAction());
        // Without subs, creating a table sends a show_sub broadcast and closes the screen instead
        // of opening the dialog.
        assertTrue(e.isFinishing());

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        write("users/" + uid + "/subs", true);
        e = abre();
        e.findViewById(R.id.criar_sala).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.criar_nome)).setText("Minha sala");
        d.findViewById(R.id.criar_criar).performClick();
        idle();
        Modo_online m = next(e, Modo_online.class).get();
        // The creator becomes host, and only the host is shown the start button.
        assertEquals(View.VISIBLE, m.findViewById(R.id.espera_comecar).getVisibility());
        assertEquals(uid, read("mesas/" + m.mesa_id + "/host").getValue(String.class));
        m.findViewById(R.id.espera_comecar).performClick();
        idle();
        // Starting with the host alone is refused with a toast.
        assertEquals("Você não pode jogar sozinho, aguande jogadores", ShadowToast.getTextOfLatestToast());
        // A second user is added directly under u, so the next start is allowed.
        write("mesas/" + m.mesa_id + "/u/outro", true);
        m.findViewById(R.id.espera_comecar).performClick();
        idle();
        assertTrue(read("partidas/users/" + uid).exists());
        // Starting creates a match entry for the host and removes the table record.
        assertFalse(read("mesas/" + m.mesa_id).exists());
    }
}
