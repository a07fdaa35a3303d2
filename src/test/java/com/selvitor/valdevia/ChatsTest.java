/*
 * Robolectric tests of the Chats screen reached from MainActivity, with Bianca (b1) and Carlos
 * (c1) as friends. Messages come in through Social.enviaMensagem and are checked both in the views
 * and under social/ultimas, where each side's row keeps the last text and its lida flag. Voice
 * tests press the record button with synthetic touches and put a small file where RecordAudio's
 * path points. They give that file a duration through the shadow retriever, then look for the
 * upload under FirebaseStorage.pasta. tela keeps the controller so the last test can take the
 * activity through destroy.
 */
package com.selvitor.valdevia;

import android.Manifest;
import android.app.Application;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import social.Social;
import util.RecordAudio;
import valbevan.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatsTest extends AppTestBase {
    private String eu;
    private ActivityController<Chats> tela;

    /** The other user's record and friendship rows, as that user's client and addFriend write them. */
    static void amigo(String eu, String id, String nome) {
        // Both directions are written so either side sees the friendship; AmizadesTest reads 40
        // and 700 back as points and chips.
        User u = new User(id, nome, null, 40, 1, 700, false);
        write("users/" + id, u);
        write("social/amizades/" + eu + "/" + id, true);
        write("social/amizades/" + id + "/" + eu, true);
    }

    /** Every text under a view, joined by "/". */
    static String textos(View v) {
        // A TextView ends the walk, so an EditText's text counts and nothing below it is visited;
        // a row holding "Bianca" then "Oi" gives "Bianca/Oi/".
        if (v instanceof TextView) return ((TextView) v).getText() + "/";
        String s = "";
        // Views that are neither TextView nor ViewGroup add nothing, so images between texts leave
        // no mark.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += textos(((ViewGroup) v).getChildAt(i));
        return s;
    }

    private Chats abreChats() {
        MainActivity main = startMain();
        eu = MainActivity.user.getId();
        amigo(eu, "b1", "Bianca");
        amigo(eu, "c1", "Carlos");
        main.findViewById(R.id.main_chats).performClick();
        tela = next(main, Chats.class);
        return tela.get();
    }

    private static boolean negrito(View linha) {
        // In a list row, child 1 holds the name as its first child, and a bold name marks a
        // conversation not yet read.
        TextView nome = (TextView) ((LinearLayout) ((LinearLayout) linha).getChildAt(1)).getChildAt(0);
        // A null typeface counts as not bold.
        return nome.getTypeface() != null && nome.getTypeface().getStyle() == Typeface.BOLD;
    }

    private static void toca(Chats chats, int acao, float x) {
        // downTime and eventTime are 0 and y is fixed at 10; only x varies, which matters for the
        // slide-to-cancel move.
        chats.findViewById(R.id.chats_record).dispatchTouchEvent(MotionEvent.obtain(0, 0, acao, x, 10, 0));
    }

    /** Searches a friend by name and opens the chat from the result. */
    private static void buscaEAbre(Chats chats, String nome) throws Exception {
        ((EditText) chats.findViewById(R.id.chats_busca_edit)).setText(nome);
        LinearLayout achados = chats.findViewById(R.id.chats_amigos);
        // Results can take real time to appear, so this polls up to 50 times with 100 ms sleeps,
        // about 5 s.
        for (int i = 0; i < 50 && achados.getChildCount() == 0; i++) {
            Thread.sleep(100);
            idle();
        }
        // Exactly one friend must match the typed text; "bia" and "car" each pick one of the two.
        assertEquals(1, achados.getChildCount());
        achados.getChildAt(0).performClick();
        idle();
    }

    /** Holds the record button for tempo ms; the host records nothing, so the test puts the clip in place. */
    private static String grava(Chats chats, long tempo, String duracao) throws Exception {
        toca(chats, MotionEvent.ACTION_DOWN, 100);
        // keyAudio comes from the ACTION_DOWN above, so the path is known only after the touch
        // starts.
        String arquivo = RecordAudio.getFilename(chats.keyAudio, chats);
        Files.write(new File(arquivo).toPath(), new byte[]{1, 2, 3});
        if (duracao != null)
            ShadowMediaMetadataRetriever.addMetadata(arquivo, MediaMetadataRetriever.METADATA_KEY_DURATION, duracao);
        // tempo is the hold time between the down and up touches.
        Thread.sleep(tempo);
        toca(chats, MotionEvent.ACTION_UP, 100);
        idle();
        return arquivo;
    }

    @Test
    public void textShowsInChatUnreadForTheOtherUntilRead() {
        Chats chats = abreChats();
        // Sends as Bianca to this user, as the rows later read under social/ultimas show.
        Social.enviaMensagem("b1", eu, "Oi, tudo bem?", "Bianca", null);
        idle();
        LinearLayout lista = chats.findViewById(R.id.chats_todos);
        assertEquals(1, lista.getChildCount());
        // The row is bold because the message arrives unread.
        assertTrue(negrito(lista.getChildAt(0)));
        assertTrue(textos(lista.getChildAt(0)).startsWith("Bianca/Bianca: Oi, tudo bem?/"));

        lista.getChildAt(0).performClick();
        idle();
        assertTrue(textos(chats.findViewById(R.id.chats_chat)).contains("Oi, tudo bem?"));
        // Opening the chat marks this user's copy as read.
        assertEquals(true, read("social/ultimas/" + eu + "/b1/lida").getValue());
        EditText edit = chats.findViewById(R.id.chats_chat_edit);
        // The stored text ends as "Tudo", so the outer spaces and the appended "|" are dropped;
        // audio messages start with "|audio|".
        edit.setText("  Tudo ");
        edit.append("|");
        chats.findViewById(R.id.chats_enviar).performClick();
        idle();
        assertTrue(textos(chats.findViewById(R.id.chats_chat)).contains("Tudo/"));
        assertEquals("", edit.getText().toString());
        assertEquals("Tudo", read("social/ultimas/b1/" + eu + "/m").getValue());
        // The receiver's copy starts unread.
        assertEquals(false, read("social/ultimas/b1/" + eu + "/lida").getValue());

        chats.findViewById(R.id.voltac).performClick();
        idle();
        // After going back, Bianca's row is no longer bold.
        assertFalse(negrito(lista.getChildAt(0)));
    }

    @Test
    public void subscriberRecordsSendsAndPlaysVoice() throws Exception {
        Chats chats = abreChats();
        // The subs flag is written before the first touch, because a non-subscriber's touch is
        // refused.
        write("users/" + eu + "/subs", true);
        shadowOf((Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        buscaEAbre(chats, "bia");

        String arquivo = grava(chats, 400, "1500");
        // Day number since the epoch, so 19000 * 86400000 ms is day 19000; the upload folder and
        // the message text both use it.
        String dia = "" + (System.currentTimeMillis() / 86400000);
        assertTrue(new File(FirebaseStorage.pasta, "audios/" + dia + "/" + chats.keyAudio + ".3gp").isFile());
        // The last message stored for Bianca is the audio marker plus the day/key path of the
        // upload.
        assertEquals("|audio|" + dia + "/" + chats.keyAudio, read("social/ultimas/b1/" + eu + "/m").getValue());

        // Gives the shadow player a 1500 ms clip with no preparation delay so playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(arquivo), new ShadowMediaPlayer.MediaInfo(1500, 0));
        View player = chats.findViewById(R.id.playerplay);
        // The player bar shows once the sent clip is in the chat, and two clicks start and then
        // stop it.
        assertEquals(View.VISIBLE, ((View) player.getParent()).getVisibility());
        player.performClick();
        assertTrue(chats.player.isPlaying());
        player.performClick();
        assertFalse(chats.player.isPlaying());
    }

    @Test
    public void shortCancelledAndNonSubscriberVoiceIsNotSent() throws Exception {
        Chats chats = abreChats();
        shadowOf((Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        buscaEAbre(chats, "car");
        toca(chats, MotionEvent.ACTION_DOWN, 100);
        // Without subs the touch is refused: no key is made and the exclusive-feature dialog
        // opens.
        assertNull(chats.keyAudio);
        assertEquals("Função exclusiva", ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        write("users/" + eu + "/subs", true);
        // A 0 ms hold with no duration: the file put in place is deleted and nothing is sent.
        String arquivo = grava(chats, 0, null);
        assertFalse(new File(arquivo).exists());
        toca(chats, MotionEvent.ACTION_DOWN, 500);
        // Sliding far left while holding cancels: the text box returns and recording stops.
        toca(chats, MotionEvent.ACTION_MOVE, -5000);
        assertEquals(View.VISIBLE, chats.findViewById(R.id.chats_chat_edit).getVisibility());
        assertFalse(chats.isGravando);
        // Nothing was ever written for Carlos's side.
        assertNull(read("social/ultimas/c1").getValue());
    }

    @Test
    public void clipUnder100msIsNotUploaded() throws Exception {
        Chats chats = abreChats();
        write("users/" + eu + "/subs", true);
        shadowOf((Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        buscaEAbre(chats, "bia");
        // A 50 ms duration falls under the 100 ms in the test name, so neither storage nor the
        // database gets anything.
        grava(chats, 400, "50");
        assertFalse(new File(FirebaseStorage.pasta, "audios").exists());
        assertNull(read("social/ultimas/b1").getValue());
    }

    @Test
    public void failedDownloadRetriesTheWholePath() throws Exception {
        Chats chats = abreChats();
        // An audio marker whose file is not yet in storage, so the chat offers a download.
        Social.enviaMensagem("b1", eu, "|audio|19000/k1", "Bianca", null);
        idle();
        ((LinearLayout) chats.findViewById(R.id.chats_todos)).getChildAt(0).performClick();
        idle();
        LinearLayout chat = chats.findViewById(R.id.chats_chat);
        assertTrue(textos(chat).contains("Áudio: clique para baixar"));

        // the sender's upload lands after the first try
        File objeto = new File(FirebaseStorage.pasta, "audios/19000/k1.3gp");
        objeto.getParentFile().mkdirs();
        Files.write(objeto.toPath(), new byte[]{1, 2, 3});
        // Duration for the local file of key k1, read once the retry has downloaded it.
        ShadowMediaMetadataRetriever.addMetadata(RecordAudio.getFilename("k1", chats), MediaMetadataRetriever.METADATA_KEY_DURATION, "800");
        View player = (View) chats.findViewById(R.id.playerplay).getParent();
        ((View) player.getParent()).performClick();
        idle();
        assertEquals(View.VISIBLE, player.getVisibility());
    }

    @Test
    public void secondChatIsNotRefilledByTheFirst() throws Exception {
        Chats chats = abreChats();
        Social.enviaMensagem("b1", eu, "de Bianca", "Bianca", null);
        // Sent 5 ms apart so Carlos's message is newer and sorts first: child 0 is Carlos and
        // child 1 is Bianca.
        Thread.sleep(5);
        Social.enviaMensagem("c1", eu, "de Carlos", "Carlos", null);
        idle();
        LinearLayout lista = chats.findViewById(R.id.chats_todos);
        lista.getChildAt(1).performClick();
        idle();
        assertTrue(textos(chats.findViewById(R.id.chats_chat)).contains("de Bianca"));
        chats.findViewById(R.id.voltac).performClick();
        // Switches to Carlos after closing Bianca's chat.
        lista.getChildAt(0).performClick();
        idle();

        // A new message from Bianca must not be drawn into the open chat with Carlos.
        Social.enviaMensagem("b1", eu, "de novo", "Bianca", null);
        idle();
        String chat = textos(chats.findViewById(R.id.chats_chat));
        assertTrue(chat.contains("de Carlos"));
        assertFalse(chat.contains("Bianca"));
    }

    @Test
    public void chatsClosedThroughSubscribeLeavesANewMessageUnread() {
        Chats chats = abreChats();
        Social.enviaMensagem("b1", eu, "Oi", "Bianca", null);
        idle();
        ((LinearLayout) chats.findViewById(R.id.chats_todos)).getChildAt(0).performClick();
        idle();
        shadowOf((Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        toca(chats, MotionEvent.ACTION_DOWN, 100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the subscribe dialog finishes Chats, and the controller then destroys it.
        idle();
        assertTrue(chats.isFinishing());
        tela.pause().stop().destroy();

        Social.enviaMensagem("b1", eu, "Ainda aí?", "Bianca", null);
        idle();
        // With the screen gone, a new message stays unread on this user's side.
        assertEquals(false, read("social/ultimas/" + eu + "/b1/lida").getValue());
    }
}
