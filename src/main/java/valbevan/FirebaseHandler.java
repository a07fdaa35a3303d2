/*
 * Turns off Firebase Realtime Database disk persistence at application start, which the database
 * requires before any other use of its instance.
 */
package valbevan;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.database.FirebaseDatabase;

public class FirebaseHandler extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseDatabase.getInstance().setPersistenceEnabled(false);
    }
}
