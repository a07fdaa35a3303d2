/*
 * Decodes the app's drawable images and scales them to pixel sizes the caller passes to load,
 * storing the results in public fields that other code reads afterwards. Card faces go into two
 * parallel 53-entry arrays, one at cw by ch and one at bcw by bch, where the same index names the
 * same drawable in both. The background reuses MainActivity.fundo when that is set and is
 * otherwise decoded at window size, with a tiny fallback on running out of memory. Until load
 * runs, every bitmap field and array entry is null.
 */
package valbevan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selvitor.valdevia.MainActivity;
import com.selvitor.valdevia.R;

/**
 * Keeps no Context and no sizes of its own: each dimension arrives through load, so after a size
 * change the caller must call load again, which reassigns every bitmap field and every array
 * entry.
 */
public class ImageLoader {

    /**
     * fundo is the window background; carta_fundo and carta_fundo_small are the same zfundo image
     * at cw by ch and at bcw by bch; descarte also takes the small size bcw by bch, and seta alone
     * takes a size derived from the window width.
     */
    public Bitmap fundo, carta_fundo, carta_fundo_small, seta, descarte;
    /**
     * Layout of both arrays: indices 0 to 51 are four groups of 13 drawables, in the group order
     * c, p, o, e, each ordered a, 2 to 10, j, q, k; index 52 holds coringa. So index = 13 * group
     * + rank, with group 0 to 3 and rank 0 for a, 1 to 9 for 2 to 10, then 10, 11, 12 for j, q, k.
     * Example: o7 has group 2 and rank 6, giving 26 + 6 = 32, the slot filled with R.drawable.o7.
     */
    public Bitmap[] cartas=new Bitmap[53];
    /**
     * Same index layout as cartas but scaled to bcw by bch, so once load completes cartas[i] and
     * cartasSmall[i] come from the same drawable and differ only in size.
     */
    public Bitmap[] cartasSmall=new Bitmap[53];

    /**
     * Runs synchronously on the calling thread and decodes a resource 106 times before reaching
     * the background step, plus once more when MainActivity.fundo is null. ww is used only for
     * seta and the background, wh only for the background, cw and ch for full faces and
     * carta_fundo, bcw and bch for small faces, carta_fundo_small and descarte. Every computed
     * width and height must be at least 1, since Bitmap.createScaledBitmap throws
     * IllegalArgumentException for a zero or negative size.
     */
    public void load(int ww, int wh, int cw, int ch, int bcw, int bch, int scw, int sch, Context context) {
        // Integer division sizes seta from the window width only, keeping about a 9 to 5 width to
        // height ratio whatever wh is: ww = 1080 gives 216 by 120, while any ww below 9 makes the
        // height 0 and the call throws.
        seta = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.seta), ww/5, ww/9, false);
        descarte = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.descarte), bcw, bch, false);
        // The zfundo resource is decoded here and again on the next line, once per target size, so
        // the full and small card backs are each scaled straight from the source image rather than
        // one from the other.
        carta_fundo = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.zfundo), cw, ch, false);
        carta_fundo_small = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.zfundo), bcw, bch, false);

        // The filter argument false on every call here means nearest-neighbour sampling with no
        // smoothing. Each decoded source serves only as the input to scaling; only the scaled
        // result is stored.
        cartas[0] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ca), cw, ch, false);
        cartas[1] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.c2), cw, ch, false);
        cartas[2] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.c3), cw, ch, false);
        cartas[3] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.c4), cw, ch, false);
        cartas[4] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.c5), cw, ch, false);
        cartas[5] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.c6), cw, ch, false);
        cartas[6] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.c7), cw, ch, false);
        cartas[7] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.c8), cw, ch, false);
        cartas[8] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.c9), cw, ch, false);
        cartas[9] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.c10), cw, ch, false);
        cartas[10] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.cj), cw, ch, false);
        cartas[11] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.cq), cw, ch, false);
        cartas[12] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ck), cw, ch, false);
        // Second group starts at 13 * 1 + 0 = 13, with the p drawables in the same rank order as
        // the first group.
        cartas[13] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.pa), cw, ch, false);
        cartas[14] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.p2), cw, ch, false);
        cartas[15] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.p3), cw, ch, false);
        cartas[16] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.p4), cw, ch, false);
        cartas[17] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.p5), cw, ch, false);
        cartas[18] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.p6), cw, ch, false);
        cartas[19] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.p7), cw, ch, false);
        cartas[20] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.p8), cw, ch, false);
        cartas[21] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.p9), cw, ch, false);
        cartas[22] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.p10), cw, ch, false);
        cartas[23] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.pj), cw, ch, false);
        cartas[24] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.pq), cw, ch, false);
        cartas[25] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.pk), cw, ch, false);
        // Third group starts at 13 * 2 = 26 with the o drawables.
        cartas[26] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.oa), cw, ch, false);
        cartas[27] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.o2), cw, ch, false);
        cartas[28] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.o3), cw, ch, false);
        cartas[29] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.o4), cw, ch, false);
        cartas[30] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.o5), cw, ch, false);
        cartas[31] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.o6), cw, ch, false);
        cartas[32] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.o7), cw, ch, false);
        cartas[33] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.o8), cw, ch, false);
        cartas[34] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.o9), cw, ch, false);
        cartas[35] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.o10), cw, ch, false);
        cartas[36] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.oj), cw, ch, false);
        cartas[37] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.oq), cw, ch, false);
        cartas[38] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ok), cw, ch, false);
        // Fourth group starts at 13 * 3 = 39 with the e drawables and ends at 39 + 12 = 51.
        cartas[39] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ea), cw, ch, false);
        cartas[40] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.e2), cw, ch, false);
        cartas[41] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.e3), cw, ch, false);
        cartas[42] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.e4), cw, ch, false);
        cartas[43] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.e5), cw, ch, false);
        cartas[44] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.e6), cw, ch, false);
        cartas[45] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.e7), cw, ch, false);
        cartas[46] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.e8), cw, ch, false);
        cartas[47] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.e9), cw, ch, false);
        cartas[48] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.e10), cw, ch, false);
        cartas[49] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ej), cw, ch, false);
        cartas[50] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.eq), cw, ch, false);
        // Last full-size face, ek at 13 * 3 + 12 = 51; index 52 stays null until the coringa step
        // below.
        cartas[51] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ek), cw, ch, false);


        // Small faces decode each resource a second time and scale the source to bcw by bch,
        // rather than shrinking the cartas entries, so no image is resampled twice. Indices follow
        // the same 13 * group + rank layout: cartasSmall[14] is p2, as cartas[14] is.
        cartasSmall[0] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ca), bcw, bch, false);
        cartasSmall[1] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.c2), bcw, bch, false);
        cartasSmall[2] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.c3), bcw, bch, false);
        cartasSmall[3] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.c4), bcw, bch, false);
        cartasSmall[4] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.c5), bcw, bch, false);
        cartasSmall[5] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.c6), bcw, bch, false);
        cartasSmall[6] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.c7), bcw, bch, false);
        cartasSmall[7] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.c8), bcw, bch, false);
        cartasSmall[8] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.c9), bcw, bch, false);
        cartasSmall[9] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.c10), bcw, bch, false);
        cartasSmall[10] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.cj), bcw, bch, false);
        cartasSmall[11] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.cq), bcw, bch, false);
        cartasSmall[12] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ck), bcw, bch, false);
        cartasSmall[13] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.pa), bcw, bch, false);
        cartasSmall[14] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.p2), bcw, bch, false);
        cartasSmall[15] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.p3), bcw, bch, false);
        cartasSmall[16] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.p4), bcw, bch, false);
        cartasSmall[17] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.p5), bcw, bch, false);
        cartasSmall[18] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.p6), bcw, bch, false);
        cartasSmall[19] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.p7), bcw, bch, false);
        cartasSmall[20] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.p8), bcw, bch, false);
        cartasSmall[21] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.p9), bcw, bch, false);
        cartasSmall[22] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.p10), bcw, bch, false);
        cartasSmall[23] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.pj), bcw, bch, false);
        cartasSmall[24] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.pq), bcw, bch, false);
        cartasSmall[25] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.pk), bcw, bch, false);
        cartasSmall[26] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.oa), bcw, bch, false);
        cartasSmall[27] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.o2), bcw, bch, false);
        cartasSmall[28] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.o3), bcw, bch, false);
        cartasSmall[29] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.o4), bcw, bch, false);
        cartasSmall[30] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.o5), bcw, bch, false);
        cartasSmall[31] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.o6), bcw, bch, false);
        cartasSmall[32] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.o7), bcw, bch, false);
        cartasSmall[33] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.o8), bcw, bch, false);
        cartasSmall[34] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.o9), bcw, bch, false);
        cartasSmall[35] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.o10), bcw, bch, false);
        cartasSmall[36] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.oj), bcw, bch, false);
        cartasSmall[37] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.oq), bcw, bch, false);
        cartasSmall[38] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ok), bcw, bch, false);
        cartasSmall[39] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ea), bcw, bch, false);
        cartasSmall[40] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.e2), bcw, bch, false);
        cartasSmall[41] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.e3), bcw, bch, false);
        cartasSmall[42] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.e4), bcw, bch, false);
        cartasSmall[43] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.e5), bcw, bch, false);
        cartasSmall[44] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.e6), bcw, bch, false);
        cartasSmall[45] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.e7), bcw, bch, false);
        cartasSmall[46] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.e8), bcw, bch, false);
        cartasSmall[47] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.e9), bcw, bch, false);
        cartasSmall[48] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.e10), bcw, bch, false);
        cartasSmall[49] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ej), bcw, bch, false);
        cartasSmall[50] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.eq), bcw, bch, false);
        cartasSmall[51] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ek), bcw, bch, false);

        // Entry 52 lies past the four groups of 13 and is filled only after both 52-entry blocks,
        // at full size here and at small size on the next line, each from its own decode of
        // coringa.
        cartas[52] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.coringa), cw, ch,false);
        cartasSmall[52]= Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.coringa), bcw, bch,false);


        // Only this block catches OutOfMemoryError. Running out of memory during any earlier
        // decode propagates out of load. If this point is reached, fundo is never null afterwards:
        // the background MainActivity holds, the scaled image or the 1 by 1 fallback is assigned.
        // The full-window background is the largest single bitmap made here, ww times wh
        // pixels. At 1080 by 1920 with four-byte pixels, the scaled copy alone is about 8 MB,
        // before counting the decoded source.
        try{
            // MainActivity.fundo is taken as it is, without rescaling to ww by wh, so its size is
            // whatever its holder made it; wh only matters on the else branch, where fundocustom
            // is stretched to exactly ww by wh regardless of its own aspect ratio.
            if (MainActivity.fundo!=null) fundo=MainActivity.fundo;
            else fundo = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.fundocustom), ww, wh, false);
        }catch (OutOfMemoryError e){
            // fall back to a tiny placeholder when the background doesn't fit in memory
            fundo = Bitmap.createBitmap(1,1, Bitmap.Config.ALPHA_8);
        }
    }
}
