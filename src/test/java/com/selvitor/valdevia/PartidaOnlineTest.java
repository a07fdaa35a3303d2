/*
 * Drives a two-seat online match through the Partida screen. abre has this user and "zoutro" wait
 * at the 100 table and sets t/go, so the server starts a match and Partida opens. rodada writes
 * each round's deck so hands are known, joga pushes seat 1's moves, and compraEBate draws and goes
 * out by touching views read by reflection from ValdeviaView's private fields. The replay tests
 * instead build a Jogo from a fixed round 0 record to check turn order, timeouts and finish
 * requests.
 */
package com.selvitor.valdevia;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalvoza.ValdeviaView;
import servidor.Servidor;
import util.Retention;
import valdevia.Carta;
import valdevia.Jogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PartidaOnlineTest extends AppTestBase {
    /**
     * Base time of the replay records; move times are given as offsets from it.
     */
    private static final long T = 1000000;
    // This seat's ten cards once it has drawn: two runs of five, or runs of five and four and a card to spare.
    private static final int[] DUPLO = {1, 2, 3, 4, 5, 20, 21, 22, 23, 24}, SIMPLES = {1, 2, 3, 4, 5, 20, 21, 22, 40, 23};

    private ActivityController<Partida> tela;
    private Partida partida;
    private Jogo jogo;
    private String uid, pid;

    /** This user and "zoutro" (seat 1) wait at the 100 table as their clients write it; the countdown ends. */
    private void abre() {
        Servidor.inicia();
        MainActivity main = startMain();
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> outro = new HashMap<>();
        outro.put("nome", "Outro");
        outro.put("fichas", 1000);
        write("users/zoutro", outro);
        write("partidas/espera/100/u/" + uid, true);
        write("partidas/espera/100/u/zoutro", true);
        write("partidas/espera/100/t/go", true);
        tela = next(main, Partida.class);
        partida = tela.get();
        jogo = partida.jogo;
        // pid is the match id the server stored for this user once the match started.
        pid = read("partidas/users/" + uid).getValue(String.class);
    }

    @After
    public void fecha() throws InterruptedException {
        // Replay tests never call abre, so there is no screen to close.
        if (tela == null) return;
        tela.pause().stop().destroy();
        esperaLoops();
    }

    /** Round a gets a deck (as the server deals it) where seat `lugar` holds meus[0..8] and draws meus[9] from position `saque`. */
    private void rodada(int a, int[] meus, int lugar, int saque) {
        List<Integer> b = new ArrayList<>();
        // Example: lugar 0 and saque 18. Remove the ten cards by value, since Integer.valueOf
        // avoids removal by index. Insert meus[0..8] at indices 0 to 8, ahead of seat 1's nine
        // cards at 9 to 17. Then meus[9] lands at 18, the next card drawn. The deck still has 108
        // cards.
        for (int i = 0; i < 108; i++) b.add(i);
        for (int c : meus) b.remove(Integer.valueOf(c));
        for (int i = 0; i < 9; i++) b.add(lugar * 9 + i, meus[i]);
        b.add(saque, meus[9]);
        write("partidas/ativas/" + pid + "/" + a + "/baralho", TextUtils.join(",", b));
    }

    /** A move of the other seat, as its client pushes it. */
    private void joga(int a, int j, Object... mais) {
        // The move is always from seat 1, with the current time, pushed under the round's j list.
        FirebaseDatabase.getInstance().getReference("partidas/ativas/" + pid + "/" + a + "/j").push().setValue(lance(j, 1, System.currentTimeMillis(), mais));
        idle();
    }

    private Object campo(String nome) throws Exception {
        // Reads a private field of the screen's ValdeviaView by reflection.
        Field f = ValdeviaView.class.getDeclaredField(nome);
        f.setAccessible(true);
        return f.get(partida.valdevia);
    }

    /** Touches the deck's top card, then double taps the table. */
    @SuppressWarnings("unchecked")
    private void compraEBate() throws Exception {
        View v = ((Map<Carta, View>) campo("map")).get(jogo.getBaralho().getCartas().get(0));
        // A down and an up touch on the deck's top card view draw it; the assertion confirms the
        // hand grew to ten.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        assertEquals(10, jogo.getMao(0).getCartas().size());
        ((View) campo("base")).performClick();
        ((View) campo("base")).performClick();
        idle();
    }

    private int inteiro(String path) {
        return read(path).getValue(Integer.class);
    }

    @Test
    public void serverStartsTheMatchMovesReplayRoundsScoreAndThePotIsPaid() throws Exception {
        abre();
        assertTrue(MainActivity.inGame);
        // The match takes the 100 bet from the starting 500 chips, leaving 400.
        assertEquals(400, inteiro("users/" + uid + "/fichas"));
        // Round 0: this seat starts, draws by touch and goes out with a card to spare, before any discard.
        rodada(0, SIMPLES, 0, 18);
        compraEBate();
        // Going out in round 0 moves the match record's round counter d/a to 1.
        assertEquals(1, inteiro("partidas/ativas/" + pid + "/d/a"));
        // Across the three rounds the other seat's points go 4, 2, 0: one simple out takes 1 and
        // each double out takes 2.
        assertEquals(4, jogo.pontos[1]);
        // Round 1: the other seat draws and discards first; then this one draws and goes out double.
        rodada(1, DUPLO, 0, 19);
        joga(1, Jogo.PESCA);
        joga(1, Jogo.DESCARTA, "c", 0);
        assertEquals(0, jogo.getDescarte().getLast().getId());
        assertEquals(0, jogo.getVez());
        compraEBate();
        assertEquals(2, jogo.pontos[1]);
        rodada(2, DUPLO, 0, 18);
        compraEBate();
        assertEquals(0, inteiro("partidas/ativas/" + pid + "/d/users/1/pontos"));

        // The match end is delayed, so the test waits 3.5 s before idle.
        Thread.sleep(3500);
        idle();
        // The pot is both seats' 100 bets, 200.
        assertEquals("Você ganhou o pote de $200!", ShadowToast.getTextOfLatestToast());
        assertTrue(partida.isFinishing());
        assertFalse(MainActivity.inGame);
        // 400 after the bet plus the 200 pot gives 600.
        assertEquals(600, inteiro("users/" + uid + "/fichas"));
        DataSnapshot minha = read("fichas/" + uid).getChildren().iterator().next();
        // The record under fichas/<uid> gives the balance before the match, 500, and the net gain,
        // 100. Seat 1's change, -100, is stored inside the same record and again in zoutro's own
        // record.
        assertEquals(500, (int) minha.child("antes").getValue(Integer.class));
        assertEquals(100, (int) minha.child("add").getValue(Integer.class));
        assertEquals(-100, (int) minha.child("users/1/f").getValue(Integer.class));
        assertEquals(-100, (int) read("fichas/zoutro").getChildren().iterator().next().child("add").getValue(Integer.class));
        assertEquals(1, inteiro("users/" + uid + "/vitorias"));
        assertEquals(1, inteiro("users/zoutro/partidas"));
        assertFalse(read("partidas/users/" + uid).exists());
        assertEquals(Retention.PARTIDA_FINALIZADA, inteiro("retention/device0001"));
    }

    @Test
    public void anotherSeatGoingOutDoubleIsAnnouncedAsDouble() throws Exception {
        abre();
        rodada(0, SIMPLES, 0, 18);
        compraEBate();
        // Round 1: the other seat starts, draws and goes out double.
        rodada(1, DUPLO, 1, 18);
        joga(1, Jogo.PESCA);
        joga(1, Jogo.BATE, "duplo", 2);
        // The announcement is delayed, so the test waits 500 ms before idle.
        Thread.sleep(500);
        idle();
        assertEquals("Outro bateu duplo!", ShadowToast.getTextOfLatestToast());
        // Seat 0's points drop from 4 to 3, the same as the other seat's after this seat's simple
        // out in round 0.
        assertEquals(3, jogo.pontos[0]);
    }

    @Test
    public void everyoneLeftCountdownAndLeavingMarkTheSeatOff() throws Exception {
        abre();
        // joga always marks seat 1, so only this user is left and a countdown dialog appears.
        joga(0, Jogo.OFF);
        String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(msg.startsWith("Se ninguém voltar, você ganhará esta rodada e a partida em "));
        // Stripping non-digits leaves the seconds remaining, at most 30.
        assertTrue(Integer.parseInt(msg.replaceAll("\\D", "")) <= 30);
        joga(0, Jogo.VOLTOU);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Leaving with back pushes an OFF move for seat 0 into round 0; the loop keeps the last
        // child in key order.
        partida.onBackPressed();
        idle();
        DataSnapshot ultimo = null;
        for (DataSnapshot s : read("partidas/ativas/" + pid + "/0/j").getChildren()) ultimo = s;
        assertEquals(Jogo.OFF, (int) ultimo.child("j").getValue(Integer.class));
        assertEquals(0, (int) ultimo.child("quem").getValue(Integer.class));
        assertFalse(MainActivity.inGame);
    }

    /**
     * Builds one move record; extra fields follow as key and value pairs.
     */
    private static Map<String, Object> lance(int j, int quem, long t, Object... mais) {
        Map<String, Object> m = new HashMap<>();
        m.put("j", j);
        m.put("quem", quem);
        m.put("t", t);
        for (int i = 0; i < mais.length; i += 2) m.put((String) mais[i], mais[i + 1]);
        return m;
    }

    /** Replays round 0 of match "p1": deck 0..107 in order, the points record at T, then the moves. */
    private static Jogo replay(Map<String, Object>... lances) {
        StringBuilder b = new StringBuilder("0");
        for (int i = 1; i < 108; i++) b.append(",").append(i);
        Map<String, Object> rodada = new HashMap<>(), j = new HashMap<>();
        // Record "a" at time T with 999 for both j and quem comes before the b0, b1 moves in key
        // order.
        j.put("a", lance(999, 999, T));
        for (int i = 0; i < lances.length; i++) j.put("b" + i, lances[i]);
        rodada.put("baralho", b.toString());
        rodada.put("j", j);
        write("partidas/ativas/p1/0", rodada);
        Jogo jogo = new Jogo(new boolean[2], 0, 100, RuntimeEnvironment.getApplication(), false, false);
        // The round is loaded for two seats in match p1, round 0.
        jogo.setDataOnlineGame(read("partidas/ativas/p1/0"), 2, "p1", 0);
        idle();
        return jogo;
    }

    @Test
    public void replayIgnoresOutOfTurnMovesAndSkipsOnlyTimedOutTurns() {
        // Seat 1 draws and discards while seat 0 holds the turn; both moves are ignored, so seat 1
        // keeps nine cards and the discard pile stays empty.
        Jogo j = replay(lance(Jogo.PESCA, 1, T + 1000), lance(Jogo.DESCARTA, 1, T + 2000, "c", 9));
        assertEquals(0, j.getVez());
        assertEquals(9, j.getMao(1).getCartas().size());
        assertEquals(0, j.getDescarte().getCartas().size());
        // Seat 1 discards a card of seat 0's hand while seat 0 holds the turn.
        j = replay(lance(Jogo.PESCA, 0, T + 1000), lance(Jogo.DESCARTA, 1, T + 2000, "c", 0));
        assertEquals(0, j.getVez());
        assertEquals(10, j.getMao(0).getCartas().size());

        // A skip at exactly T+3000+timeToPlay is ignored, while one at the next millisecond passes
        // the turn to seat 1 and discards seat 0's card 0.
        j = replay(lance(Jogo.PESCA, 0, T + 1000), lance(Jogo.PULA_VEZ, 1, T + 3000 + Jogo.timeToPlay, "quemp", 0, "jj", 1, "c", 0));
        assertEquals(0, j.getVez());
        j = replay(lance(Jogo.PESCA, 0, T + 1000), lance(Jogo.PULA_VEZ, 1, T + 3001 + Jogo.timeToPlay, "quemp", 0, "jj", 1, "c", 0));
        assertEquals(1, j.getVez());
        assertEquals(0, j.getDescarte().getLast().getId());
    }

    @Test
    public void finishRequestBlockedByAnotherSeatsRecentMove() {
        // Move 100 from seat 1 comes 19 s after seat 0's draw and is refused: no finish request is
        // written. At 39 s it is accepted, and sender is 1.
        Jogo j = replay(lance(Jogo.PESCA, 0, T + 1000), lance(100, 1, T + 20000));
        assertFalse(j.bateu);
        assertFalse(read("partidas/finalizar/p1").exists());
        j = replay(lance(Jogo.PESCA, 0, T + 1000), lance(100, 1, T + 40000));
        assertTrue(j.bateu);
        assertEquals(1, (int) read("partidas/finalizar/p1/sender").getValue(Integer.class));
    }
}
