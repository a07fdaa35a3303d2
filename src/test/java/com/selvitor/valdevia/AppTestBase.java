/*
 * The test classes here extend it, so JUnit runs resetApp before every test and the Robolectric
 * runner gives each test a fresh application. Tests drive the app through startMain and next and
 * check the database with read and write. Each of those helpers calls idle so posted work finishes
 * before results are checked. esperaLoops serves tests that must wait for game threads to stop.
 */
package com.selvitor.valdevia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: a fresh database, sign-in and storage, MainActivity's statics back to their
 * start values, and helpers to run the main looper and follow started activities.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Application of the current test, set again in every resetApp.
     */
    protected Context app;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        // These singletons are static, so without a reset they would carry data, sign-in and
        // storage over from the previous test in the same process.
        FirebaseDatabase.reset();
        FirebaseAuth.reset();
        // Stored objects end up as files under this folder, which ChatsTest inspects directly for
        // audios.
        FirebaseStorage.pasta = new File(app.getCacheDir(), "storage");
        // Statics survive between tests, so each one is set back to a known value before
        // MainActivity starts.
        MainActivity.user = new valbevan.User();
        MainActivity.inGame = false;
        MainActivity.strKey = "";
        Amizades.isRunning = false;
        Chats.isRunning = false;
        // Fixed ANDROID_ID, so this secure setting reads the same in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device0001");
    }

    protected static void idle() {
        // Runs twenty passes, because work run in one pass can post more, such as a callback that
        // posts a UI update.
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until ValdeviaView's render, AI and timer loops have ended. */
    protected static void esperaLoops() throws InterruptedException {
        // Up to 400 rounds of idle plus a 10 ms sleep, at least 4 s in all, before failing.
        for (int i = 0; i < 400; i++) {
            boolean vivo = false;
            for (StackTraceElement[] pilha : Thread.getAllStackTraces().values())
                for (StackTraceElement e : pilha) vivo |= e.getClassName().startsWith("dalvoza.ValdeviaView");
            if (!vivo) return;
            idle();
            Thread.sleep(10);
        }
        fail("ValdeviaView's loops still run");
    }

    /** Starts MainActivity as the launcher does and waits for the user to load. */
    protected MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Builds the activity that `from` started last, with its intent. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> next(Activity from, Class<T> tipo) {
        // Consumes the recorded intent, so a second call without a new start finds none and fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        // setup takes the activity through create, start and resume with the same intent the app
        // sent.
        ActivityController<T> c = Robolectric.buildActivity(tipo, intent).setup();
        idle();
        return c;
    }

    /** Reads a value of the in-memory database. */
    protected static DataSnapshot read(String path) {
        final DataSnapshot[] r = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                r[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        // Stays null if no snapshot arrived during idle, and onCancelled leaves it null as well.
        return r[0];
    }

    protected static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        // Idles so listeners fired by the write run before the caller asserts.
        idle();
    }
}
