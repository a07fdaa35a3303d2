// Stand-in for Google Analytics for Firebase: logged events are kept in memory, for this project.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    /** Every event logged in this process (name, parameters); tests read and clear it. */
    public static final List<Pair<String, Bundle>> eventos = new ArrayList<>();
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String nome, Bundle params) {
        eventos.add(new Pair<>(nome, params));
    }
}
