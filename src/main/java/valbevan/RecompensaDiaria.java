/*
 * Grants a daily chip reward through two Firebase transactions run one after the other. The first
 * claims the day by writing today's yyyyMMdd text to recompensa/<uid>, and it aborts when that
 * value already holds today. Only after that commits does the second add FICHAS or FICHAS_SUBS to
 * users/<uid>/fichas. Each outcome is shown as an alert through mostra, which posts to the handler
 * created with the object.
 */
package valbevan;

import android.app.Activity;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Daily chips: once a day (recompensa/<uid> keeps the day) adds FICHAS, or FICHAS_SUBS for
 * subscribers, to users/<uid>/fichas.
 */
public class RecompensaDiaria {
    public static final int FICHAS = 50, FICHAS_SUBS = 100;
    private Activity activity;
    private String uid;
    private boolean subs;
    /**
     * Bound to the looper of the thread that builds this object, so that thread must have one;
     * mostra posts its dialogs here so they run on that looper whichever thread delivers the
     * callbacks.
     */
    private Handler handler = new Handler();

    public RecompensaDiaria(Activity activity, String uid, boolean subs) {
        this.activity = activity;
        this.uid = uid;
        this.subs = subs;
    }

    public void showDialog() {
        // Day key in the device's default time zone, as eight digits of year, month and day, so a
        // new claim becomes possible at local midnight.
        final String hoje = new SimpleDateFormat("yyyyMMdd").format(new Date());
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        ref.child("recompensa").child(uid).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData dia) {
                // Comparing the stored text makes any earlier day pass, and a null value from a
                // first claim passes too. The handler may run more than once if the server value
                // differs, so it only reads and writes dia.
                if (hoje.equals(dia.getValue(String.class))) return Transaction.abort();
                dia.setValue(hoje);
                return Transaction.success(dia);
            }

            @Override
            public void onComplete(DatabaseError erro, boolean pegou, DataSnapshot dataSnapshot) {
                // pegou is false whenever the first transaction did not commit, whether it aborted
                // or failed, and both cases show the same text.
                if (!pegou) {
                    mostra("Você já pegou a recompensa de hoje. Volte amanhã!");
                    return;
                }
                // Chosen only after the day is claimed, from the subs flag given to the
                // constructor.
                final int add = subs ? FICHAS_SUBS : FICHAS;
                ref.child("users").child(uid).child("fichas").runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        Integer f = mutableData.getValue(Integer.class);
                        // A missing balance counts as 0, so a subscriber with 30 chips ends with
                        // 130 and a user with no balance gets 50.
                        mutableData.setValue((f == null ? 0 : f) + add);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                        // The message appears only when the chip update committed.
                        if (b) mostra("Você ganhou " + add + " fichas!");
                    }
                });
            }
        });
    }

    private void mostra(final String texto) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle("Recompensa diária").setMessage(texto).setPositiveButton("OK", null).show();
            }
        });
    }
}
