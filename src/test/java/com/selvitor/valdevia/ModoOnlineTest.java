/*
 * Tests the Modo_online waiting room reached by tapping the first bet button, whose waiting list
 * is partidas/espera/100. Setup starts Servidor, writes a friend profile "amigo" with a friendship
 * record, and enters the room; teardown destroys the room unless the test already did. The tests
 * cover the player list, the chat send rate, the countdown start time, the countdown thread ending
 * with the screen, listeners stopping after close, and inviting the friend.
 */
package com.selvitor.valdevia;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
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

public class ModoOnlineTest extends AppTestBase {
    private ActivityController<Modo_online> sala;
    private Modo_online m;

    @Before
    public void entra() {
        Servidor.inicia();
        MainActivity main = startMain();
        Map<String, Object> amigo = new HashMap<>();
        amigo.put("nome", "Amigo");
        // The friend's pp value of 3 is what the invite test expects as drawable pp3.
        amigo.put("pp", 3);
        amigo.put("fichas", 1000);
        write("users/amigo", amigo);
        write("social/amizades/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/amigo", true);
        main.findViewById(R.id.main_online).performClick();
        Escolhe_Online e = next(main, Escolhe_Online.class).get();
        ((LinearLayout) e.findViewById(R.id.linear_online)).getChildAt(0).performClick();
        sala = next(e, Modo_online.class);
        m = sala.get();
    }

    @After
    public void sai() {
        // Some tests destroy the room themselves; the check keeps teardown from destroying it a
        // second time.
        if (!m.isDestroyed()) sala.destroy();
    }

    private void envia(String texto) {
        ((EditText) m.findViewById(R.id.espera_edit)).setText(texto);
        m.findViewById(R.id.espera_enviar).performClick();
        idle();
    }

    @Test
    public void joiningListsPlayerAndLobbyChatIsSpaced() {
        LinearLayout ids = m.findViewById(R.id.online_showids);
        // Only this user is waiting, so one row is listed.
        assertEquals(1, ids.getChildCount());
        LinearLayout linha = (LinearLayout) ids.getChildAt(0);
        assertEquals(MainActivity.user.getNome(), ((TextView) linha.getChildAt(1)).getText().toString());
        assertEquals("$500 fichas\n0 pontos", ((TextView) linha.getChildAt(2)).getText().toString());
        envia("Oi mesa");
        // The second message comes right after the first, so only one chat entry exists and a
        // toast rejects the second.
        envia("De novo");
        LinearLayout chat = m.findViewById(R.id.espera_txt);
        assertEquals(1, chat.getChildCount());
        assertTrue(((TextView) ((LinearLayout) chat.getChildAt(0)).getChildAt(1)).getText().toString().contains("Oi mesa"));
        assertEquals("Você não pode enviar mensagens tão seguidas", ShadowToast.getTextOfLatestToast());
        write("partidas/espera/100/u/outro", true);
        // Once a second user waits at the 100 table, a start time appears under t/start.
        assertTrue(read("partidas/espera/100/t/start").exists());
    }

    @Test
    public void twoWaitingSeeTheCountdownAndTheMatchStartsWhenItEnds() throws InterruptedException {
        write("partidas/espera/100/u/amigo", true);
        // The server started the countdown 28 s ago.
        write("partidas/espera/100/t/start", System.currentTimeMillis() - 28000);
        TextView info = m.findViewById(R.id.modo_online_info);
        // Polls for at most about 2 s, 20 times 100 ms, running idle each time so posted updates
        // reach the text view.
        for (int i = 0; i < 20 && !info.getText().toString().startsWith("Começando em "); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(info.getText().toString(), info.getText().toString().startsWith("Começando em "));
        // Waits up to about 10 s for the countdown to finish and a match to be recorded for amigo.
        for (int i = 0; i < 100 && !read("partidas/users/amigo").exists(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(read("partidas/users/amigo").exists());
        sala.destroy();
        // The countdown thread ends with the screen.
        boolean vivo = true;
        // Checks for up to about 3 s whether any thread still has a stack frame from a class named
        // with Modo_online's name as a prefix, which includes its inner classes.
        for (int i = 0; i < 30 && vivo; i++) {
            Thread.sleep(100);
            vivo = false;
            for (StackTraceElement[] pilha : Thread.getAllStackTraces().values())
                for (StackTraceElement e : pilha) vivo |= e.getClassName().startsWith(Modo_online.class.getName());
        }
        assertFalse(vivo);
    }

    @Test
    public void aClosedRoomNoLongerFollowsTheCountdown() {
        sala.destroy();
        // Two others wait after this user left, and the server starts their countdown.
        write("partidas/espera/100/u/amigo", true);
        write("partidas/espera/100/u/outro", true);
        assertTrue(read("partidas/espera/100/t/start").exists());
        // The server writes a start time after the room is destroyed, yet timeStart stays -1.
        assertEquals(-1, m.timeStart);
    }

    @Test
    public void inviteShowsFriendPictureAndSendsInvite() {
        m.findViewById(R.id.espera_convidar).performClick();
        idle();
        LinearLayout lay = (LinearLayout) ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.convidar_busca)).getChildAt(0);
        // Child 0 of the friend's row shows the image made from pp3, matching the friend's pp
        // value of 3.
        assertEquals(R.drawable.pp3, shadowOf(((ImageView) lay.getChildAt(0)).getDrawable()).getCreatedFromResId());
        lay.getChildAt(2).performClick();
        idle();
        // The invitation is pushed under convites/amigo and carries the table's bet of 100 as qnt;
        // appending "" compares it as a string.
        assertEquals("100", read("convites/amigo").getChildren().iterator().next().child("qnt").getValue(Integer.class) + "");
    }
}
