/*
 * Records how far a device has come through a fixed sequence of steps, numbered 1 (app opened) to
 * 8 (online match finished). setStep only moves forward. The highest step is kept in private
 * preferences and mirrored under retention/<ANDROID_ID> in Firebase Realtime Database. Reaching
 * the last step also logs an analytics event.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;

public class Retention {
    public static final int APP_ABERTO = 1, CONTA_CRIADA = 2, TUTORIAL_FECHADO = 3, JOGAR_ONLINE = 4,
    MESA_SELECIONADA = 5, PARTIDA_INICIADA = 6, RODADA_FINALIZADA = 7, PARTIDA_FINALIZADA = 8;

    public static void setStep(Context context, int step) {
        SharedPreferences prefs = context.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
        // For example, with 4 stored, setStep(3) and setStep(4) do nothing, while setStep(6) goes
        // ahead even though step 5 was skipped.
        if(prefs.getInt("step", 0) >= step)
            return;

        // Steps are recorded only while the "tr" preference is true.
        if(!prefs.getBoolean("tr", false))
            return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("step", step);
        editor.apply();

        String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        FirebaseDatabase.getInstance().getReference().child("retention").child(deviceID).setValue(step);
        if(step == PARTIDA_FINALIZADA) {
            Bundle bundle = new Bundle();
            bundle.putInt("step", step);
            FirebaseAnalytics.getInstance(context).logEvent("partida_online_finalizada", bundle);
        }
    }
}
