/*
 * Launches the app under Robolectric the way a device would and reports its first screen. It fixes
 * the device id and calls servidor.Servidor.inicia() before any activity exists. It then resolves
 * the manifest's launcher activity and drives it through setup. Finally it drains the main looper,
 * draws the decor view into target/start.png and prints three text fields.
 */
package com.selvitor.valdevia;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not part of the test run): `mvn -B test -Dtest=StartApp` launches the manifest's
 * launcher activity in its application as a device would, runs the main looper, saves
 * target/start.png and prints the header.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before launch so any code reading ANDROID_ID sees the same id on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device0001");
        servidor.Servidor.inicia();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // resolveActivity returns null when the manifest declares no MAIN/LAUNCHER activity, and
        // the next line then throws NullPointerException.
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(app, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        // Ten idle passes let callbacks posted by other callbacks also run before the capture,
        // such as database events followed by their completions.
        for (int i = 0; i < 10; i++) shadowOf(android.os.Looper.getMainLooper()).idle();
        View v = activity.getWindow().getDecorView();
        // The qualifiers give 411 by 891 dp at 3 px per dp, so a decor view filling the display is
        // 1233 by 2673 px.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode is what makes draw() produce real pixels here.
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Nome: " + ((TextView) activity.findViewById(R.id.main_nome)).getText());
        System.out.println("Pontos: " + ((TextView) activity.findViewById(R.id.main_pontos)).getText());
        System.out.println("Fichas: " + ((TextView) activity.findViewById(R.id.main_fichas)).getText());
        System.out.println("Screenshot: target/start.png");
    }
}
