/*
 * Writes the furthest step reached by four devices under retention/ and checks the Retention
 * screen's list of eight steps, each with its share of devices. The asserts show each share counts
 * devices whose stored step equals the row's position plus one: 1 of 4 at step 1 is 25%, none at
 * step 2 is 0%, 2 of 4 at step 4 is 50% and 1 of 4 at step 8 is 25%.
 */
package com.selvitor.valdevia;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class RetentionScreenTest extends AppTestBase {

    @Test
    public void showsShareOfDevicesAtEachStep() {
        write("retention/d1", 1);
        write("retention/d2", 4);
        write("retention/d3", 4);
        write("retention/d4", 8);
        Retention tela = Robolectric.buildActivity(Retention.class).setup().get();
        idle();
        LinearLayout lista = tela.findViewById(R.id.ret_linear);
        assertEquals(8, lista.getChildCount());
        assertEquals("Primeira abertura - 25%", ((TextView) lista.getChildAt(0)).getText().toString());
        assertEquals("Conta Criada - 0%", ((TextView) lista.getChildAt(1)).getText().toString());
        assertEquals("Jogar Online - 50%", ((TextView) lista.getChildAt(3)).getText().toString());
        assertEquals("Partida Finalizada - 25%", ((TextView) lista.getChildAt(7)).getText().toString());
    }
}
