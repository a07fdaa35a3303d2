/*
 * Tests util.Retention, which records this device's furthest step under retention/device0001:
 * startMain records account creation, opening online play moves it forward, a lower step later is
 * ignored, and nothing is written while the "tr" preference is false.
 */
package com.selvitor.valdevia;

import android.content.Context;

import org.junit.Test;

import util.Retention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class RetentionTest extends AppTestBase {

    @Test
    public void firstStartRecordsStepsOnlyForward() {
        MainActivity main = startMain();
        assertEquals(Retention.CONTA_CRIADA, (int) read("retention/device0001").getValue(Integer.class));
        main.findViewById(R.id.main_online).performClick();
        idle();
        assertEquals(Retention.JOGAR_ONLINE, (int) read("retention/device0001").getValue(Integer.class));
        // Setting APP_ABERTO after JOGAR_ONLINE leaves JOGAR_ONLINE stored.
        Retention.setStep(app, Retention.APP_ABERTO);
        idle();
        assertEquals(Retention.JOGAR_ONLINE, (int) read("retention/device0001").getValue(Integer.class));
    }

    @Test
    public void nothingRecordedWithoutTrFlag() {
        // commit writes the flag synchronously, so setStep sees it.
        app.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE).edit().putBoolean("tr", false).commit();
        Retention.setStep(app, Retention.JOGAR_ONLINE);
        idle();
        assertFalse(read("retention/device0001").exists());
    }
}
