/*
 * Robolectric tests of the profile screen Perfil, opened from MainActivity, checking what it
 * writes to the database through AppTestBase's read and write and to files under
 * FirebaseStorage.pasta, and the toasts it shows. abrePerfil starts the main screen, records the
 * signed-in user's uid and opens the profile; salva fills nick, email and password and saves.
 * abreUpload marks the user as a subscriber and grants storage read before tapping upload, and
 * escolhe then answers the image picker that upload opened with a registered content Uri.
 */
package com.selvitor.valdevia;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import valbevan.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PerfilTest extends AppTestBase {
    private MainActivity main;
    private String uid;

    private Perfil abrePerfil() {
        main = startMain();
        // Taken after startMain, since the database paths are keyed by the signed-in user's uid.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        main.findViewById(R.id.main_perfil).performClick();
        return next(main, Perfil.class).get();
    }

    private void salva(Perfil perfil, String nick, String email, String senha) {
        ((EditText) perfil.findViewById(R.id.perfil_nick)).setText(nick);
        ((EditText) perfil.findViewById(R.id.perfil_e)).setText(email);
        ((EditText) perfil.findViewById(R.id.perfil_s)).setText(senha);
        perfil.findViewById(R.id.perfil_salva).performClick();
        idle();
    }

    @Test
    public void nickAndLinkingRules() {
        Perfil perfil = abrePerfil();
        String antes = read("users/" + uid + "/nome").getValue(String.class);
        // A short nick and a bad email both raise toasts, no email is linked and the stored name
        // stays unchanged.
        salva(perfil, "Curto", "nao-e-email", "senha1234");
        assertTrue(ShadowToast.showedToast("Nick muito curto"));
        assertTrue(ShadowToast.showedToast("Email inválido"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(antes, read("users/" + uid + "/nome").getValue(String.class));
        // Empty email and password leave only the nick to save.
        salva(perfil, "Novonick", "", "");
        assertEquals("Novonick", read("users/" + uid + "/nome").getValue(String.class));
    }

    @Test
    public void presetsCycleBothWays() {
        Perfil perfil = abrePerfil();
        perfil.findViewById(R.id.perfilsb).performClick();
        idle();
        // One step back wraps from the start to MAX_PP - 1, and two steps forward from there land
        // on 1, so the preset index wraps both ways.
        assertEquals(Tools.MAX_PP - 1, (int) read("users/" + uid + "/pp").getValue(Integer.class));
        perfil.findViewById(R.id.perfilsf).performClick();
        perfil.findViewById(R.id.perfilsf).performClick();
        idle();
        assertEquals(1, (int) read("users/" + uid + "/pp").getValue(Integer.class));
    }

    private static byte[] png(int largura, int altura, int cor) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap b = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888);
        b.eraseColor(cor);
        // A solid-color PNG; the quality argument does not affect PNG, which is lossless.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Answers the picker that the screen started last with a file of these bytes. */
    private void escolhe(Perfil perfil, String nome, byte[] dados) {
        Uri uri = Uri.parse("content://fotos/" + nome);
        // Registers the bytes so the screen's content resolver returns them for this Uri.
        shadowOf(perfil.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(dados));
        // Takes the last intent the screen started for a result, which must be the picker, and
        // answers it with RESULT_OK and the Uri.
        Intent pick = shadowOf(perfil).getNextStartedActivityForResult().intent;
        shadowOf(perfil).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    private Perfil abreUpload() {
        Perfil perfil = abrePerfil();
        // Written before the tap so the screen takes the subscriber path; the permission lets it
        // open the picker.
        write("users/" + uid + "/subs", true);
        shadowOf(perfil.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        perfil.findViewById(R.id.perfil_upload).performClick();
        idle();
        return perfil;
    }

    @Test
    public void subscriberUploadsPhoto() {
        Perfil perfil = abreUpload();
        escolhe(perfil, "1", png(600, 400, Color.RED));
        ShadowDialog.getLatestDialog().findViewById(R.id.upload_button_ok).performClick();
        idle();
        for (int s : Tools.ppsizes)
            assertEquals(s, BitmapFactory.decodeFile(new File(FirebaseStorage.pasta, "pp/" + uid + "/" + s + ".png").getPath()).getWidth());
        assertEquals(Tools.PP_URL, (int) read("users/" + uid + "/pp").getValue(Integer.class));
        // MainActivity's header now shows the 48 px photo instead of a 96 px preset
        assertEquals(48, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.main_pp)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aFileThatIsNoImageOrTooNarrowKeepsTheImageChosenBefore() {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no image decodes to null
        Perfil perfil = abreUpload();
        escolhe(perfil, "1", png(600, 400, Color.RED));
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.upload_button).performClick();
        // Bytes that do not decode are refused with a toast.
        escolhe(perfil, "2", "texto".getBytes());
        assertEquals("Você não escolhe uma imagem", ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.upload_button).performClick();
        // An image 100 px wide is refused as too small.
        escolhe(perfil, "3", png(100, 400, Color.BLUE));
        assertEquals("Imagem muito pequena", ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.upload_button_ok).performClick();
        idle();
        Bitmap enviada = BitmapFactory.decodeFile(new File(FirebaseStorage.pasta, "pp/" + uid + "/96.png").getPath());
        // The upload uses the first image chosen, so the 96 px file is red.
        assertEquals(Color.RED, enviada.getPixel(48, 48));
    }

    @Test
    public void nonSubscriberUploadIsOfferedUnpaidSubscription() {
        Perfil perfil = abrePerfil();
        // A user without subs is sent to subscribe; the payment does not complete, so the screen
        // finishes and subs stays false.
        perfil.findViewById(R.id.perfil_upload).performClick();
        idle();
        assertTrue(perfil.isFinishing());
        assertEquals("Pagamento não concluído: nada foi cobrado nem creditado.", ShadowToast.getTextOfLatestToast());
        assertFalse(read("users/" + uid + "/subs").getValue(Boolean.class));
    }

    @Test
    public void historyListsRows() {
        Perfil perfil = abrePerfil();
        Map<String, Object> linha = new HashMap<>();
        linha.put("antes", 500);
        linha.put("add", 50);
        linha.put("dsc", "Vídeo");
        linha.put("time", 1700000000000L);
        // One history row written under fichas for this user.
        write("fichas/" + uid + "/-a1", linha);
        perfil.findViewById(R.id.perfil_historico).performClick();
        idle();
        LinearLayout lista = ShadowDialog.getLatestDialog().findViewById(R.id.fichas_linear);
        assertEquals(2, lista.getChildCount());
        LinearLayout row = (LinearLayout) lista.getChildAt(0);
        // The row's second and third views show the signed amount and the description.
        assertEquals("+50", ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals("Vídeo", ((TextView) row.getChildAt(2)).getText().toString());
    }
}
