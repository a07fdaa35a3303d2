/*
 * Tests chip changes made from the online screen: a video reward, an unpaid chip purchase, an
 * unpaid subscription offer and the daily reward. Each test opens Escolhe_Online from a fresh
 * MainActivity. It compares the stored users/<uid>/fichas value against
 * MainActivity.FICHAS_INICIAIS.
 */
package com.selvitor.valdevia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import valbevan.RecompensaDiaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FichasTest extends AppTestBase {
    private MainActivity main;

    private Escolhe_Online abreOnline() {
        main = startMain();
        main.findViewById(R.id.main_online).performClick();
        return next(main, Escolhe_Online.class).get();
    }

    /**
     * Reads the stored chip count; unboxing to int throws NullPointerException if no value is
     * stored.
     */
    private int fichas() {
        return read("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/fichas").getValue(Integer.class);
    }

    @Test
    public void videoRewardAdds50() {
        Escolhe_Online online = abreOnline();
        // The video reward is reached through a dialog opened by videoficha.
        online.findViewById(R.id.videoficha).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.compra_video).performClick();
        idle();
        assertEquals(MainActivity.FICHAS_INICIAIS + 50, fichas());
    }

    @Test
    public void purchaseIsAnsweredUnpaid() {
        Escolhe_Online online = abreOnline();
        online.findViewById(R.id.txt_fichas_online).performClick();
        idle();
        // Tapping the chip label closes the online screen and shows the purchase dialog.
        assertTrue(online.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.compra10).performClick();
        idle();
        assertEquals("Pagamento não concluído: nada foi cobrado nem creditado.", ShadowToast.getTextOfLatestToast());
        // The purchase toast reports nothing charged, and the stored balance is still the starting
        // value.
        assertEquals(MainActivity.FICHAS_INICIAIS, fichas());
    }

    @Test
    public void privateTableOffersSubscriptionAnsweredUnpaid() {
        Escolhe_Online online = abreOnline();
        online.findViewById(R.id.criar_sala).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Pagamento não concluído: nada foi cobrado nem creditado.", ShadowToast.getTextOfLatestToast());
        // The value is read as Boolean and unboxed, so the test expects subs to be stored as
        // false, not left absent.
        assertFalse(read("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/subs").getValue(Boolean.class));
    }

    @Test
    public void dailyRewardOncePerDay() {
        Escolhe_Online online = abreOnline();
        online.findViewById(R.id.recompensa_diaria).performClick();
        idle();
        assertEquals(MainActivity.FICHAS_INICIAIS + RecompensaDiaria.FICHAS, fichas());
        online.findViewById(R.id.recompensa_diaria).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // A second claim on the same day opens a message containing "já pegou" and leaves the
        // balance unchanged.
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("já pegou"));
        assertEquals(MainActivity.FICHAS_INICIAIS + RecompensaDiaria.FICHAS, fichas());
    }

    @Test
    public void twoQuickTapsOnTheDailyRewardPayOnce() {
        Escolhe_Online online = abreOnline();
        online.findViewById(R.id.recompensa_diaria).performClick();
        // Both taps happen before idle runs any pending work, so the second tap is made before the
        // first claim has been answered; only one FICHAS credit may result.
        online.findViewById(R.id.recompensa_diaria).performClick();
        idle();
        assertEquals(MainActivity.FICHAS_INICIAIS + RecompensaDiaria.FICHAS, fichas());
    }
}
