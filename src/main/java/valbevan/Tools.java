/*
 * Static helpers used across the screens. getPP chooses between a bundled avatar drawable and a
 * user photo fetched from Firebase Storage. It caches the download in the app cache dir under a
 * name built from the id, the size and MainActivity.strKey, so later calls load the file directly.
 * The other helpers convert dp to pixels, format milliseconds as minutes and seconds, and sort
 * cards by value in place.
 */
package valbevan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.selvitor.valdevia.MainActivity;
import com.selvitor.valdevia.R;

import valdevia.Carta;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shared helpers: profile pictures, dp conversion, time text and card ordering.
 */
public class Tools {
    public static final int MAX_PP = 10;
    /** pp value of a photo the user uploaded, stored as pp/<id>/<size>.png in each of ppsizes. */
    public static final int PP_URL = 20;
    /**
     * Ascending; getPP relies on this order to stop at the first size that fits.
     */
    public static final int[] ppsizes = new int[]{48, 96, 192, 384};
    private static final int[] presets = new int[]{R.drawable.pp0, R.drawable.pp1, R.drawable.pp2, R.drawable.pp3,
            R.drawable.pp4, R.drawable.pp5, R.drawable.pp6, R.drawable.pp7, R.drawable.pp8, R.drawable.pp9};

    public static void getPP(int pp, int px, ImageView im, Context context) {
        getPP(pp, null, px, im, context);
    }

    /**
     * Presets 0..MAX_PP-1 show their drawable, PP_URL loads the user's photo from storage at the
     * smallest size that covers px; any other value shows the first preset.
     */
    public static void getPP(int pp, String id, int px, final ImageView im, Context context) {
        if (pp != PP_URL || id == null || context == null) {
            // Out-of-range values fall back to index 0, so pp 20 with a null id, or pp -1, shows
            // pp0.
            im.setImageResource(presets[pp >= 0 && pp < MAX_PP ? pp : 0]);
            return;
        }
        // Picks the smallest size not below px, else the largest: px 100 picks 192, and px 500
        // picks 384.
        int size = ppsizes[ppsizes.length - 1];
        for (int s : ppsizes)
            if (s >= px) {
                size = s;
                break;
            }
        // strKey is part of the name, so a different strKey misses the cache and downloads again.
        final File file = new File(context.getCacheDir(), "pp_" + id + "_" + size + "_" + MainActivity.strKey + ".png");
        final Handler handler = new Handler(Looper.getMainLooper());
        if (file.exists()) {
            // Decoded on the calling thread, so a cached photo is set before getPP returns.
            im.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            return;
        }
        // Only success is handled, so on failure the ImageView keeps what it showed before. The
        // bitmap is set through the main-looper handler so the view is touched on the UI thread.
        FirebaseStorage.getInstance().getReference().child("pp/" + id + "/" + size + ".png").getFile(file)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        final Bitmap b = BitmapFactory.decodeFile(file.getPath());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                im.setImageBitmap(b);
                            }
                        });
                    }
                });
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String getStringTime(int ms) {
        int s = ms / 1000;
        // Seconds are zero-padded and minutes are not: 125000 ms gives 125 s, shown as "2:05".
        return s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
    }

    public static void orderCardByValue(List<Carta> cartas) {
        Collections.sort(cartas, new Comparator<Carta>() {
            @Override
            public int compare(Carta c1, Carta c2) {
                // Ascending by getValor; Collections.sort is stable, so cards of equal value keep
                // their order.
                return c1.getValor() - c2.getValor();
            }
        });
    }
}
