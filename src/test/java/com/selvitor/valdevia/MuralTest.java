/*
 * Tests the Mural wall opened from MainActivity. They cover a sent message listed with the
 * sender's name, rejection of empty, 301-character and too-quick messages, and the wall no longer
 * following new messages once destroyed. The envia helper types into mural_edit, taps send and
 * runs idle so database writes and listeners settle before assertions.
 */
package com.selvitor.valdevia;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MuralTest extends AppTestBase {

    private Mural abreMural() {
        MainActivity main = startMain();
        main.findViewById(R.id.main_mural).performClick();
        return next(main, Mural.class).get();
    }

    private void envia(Mural mural, String texto) {
        ((EditText) mural.findViewById(R.id.mural_edit)).setText(texto);
        mural.findViewById(R.id.mural_enviar).performClick();
        idle();
    }

    @Test
    public void sentMessageIsListedWithName() {
        Mural mural = abreMural();
        envia(mural, "Olá mesa");
        LinearLayout lista = mural.findViewById(R.id.mural_txt);
        assertEquals(1, lista.getChildCount());
        String linha = ((TextView) ((LinearLayout) lista.getChildAt(0)).getChildAt(1)).getText().toString();
        assertTrue(linha.contains(MainActivity.user.getNome()));
        assertTrue(linha.contains("Olá mesa"));
    }

    @Test
    public void emptyTooLongAndTooSoonAreNotSent() {
        Mural mural = abreMural();
        // 301 characters is long enough that the message is not sent.
        char[] longo = new char[301];
        Arrays.fill(longo, 'a');
        envia(mural, "");
        envia(mural, new String(longo));
        // A null value at mural means neither the empty nor the long message was written.
        assertEquals(null, read("mural").getValue());
        envia(mural, "primeira");
        envia(mural, "segunda");
        // The second message comes right after the first and is refused, so mural holds one child.
        assertEquals(1, read("mural").getChildrenCount());
    }

    @Test
    public void aWallLeftAndReopenedNoLongerFollowsOnceClosed() {
        MainActivity main = startMain();
        main.findViewById(R.id.main_mural).performClick();
        ActivityController<Mural> c = next(main, Mural.class);
        // Runs the stop and restart path once before destroy, so listeners attached again on
        // restart must be removed as well.
        c.pause().stop().restart().start().resume();
        idle();
        c.pause().stop().destroy();
        Map<String, Object> msg = new HashMap<>();
        msg.put("pp", 1);
        msg.put("n", "Ana");
        msg.put("t", "Oi");
        write("mural/-a1", msg);
        idle();
        // A message written after destroy does not reach the destroyed screen's list.
        assertEquals(0, ((LinearLayout) c.get().findViewById(R.id.mural_txt)).getChildCount());
    }
}
