/*
 * Robolectric tests that drive the offline match screen Partida, opened from MainActivity, by
 * touching ValdeviaView and by editing the Jogo state directly. Each test opens the screen with
 * abre, then either lets the card views settle (assenta) or stops the loops (paraLoops), rigs
 * hands and piles with daMao and tira, acts through toque or the settings dialogs, and checks
 * Jogo's fields, toasts and the result dialog's text. vezDaAi steps the AI seats itself, so it is
 * only meaningful after paraLoops. The fields tela, partida and jogo are replaced on every abre,
 * so a test that closes and reopens the screen checks the restored match through them.
 */
package com.selvitor.valdevia;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valdevia.AI;
import valdevia.Carta;
import valdevia.Jogo;
import valdevia.Mao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline match as MainActivity's "Jogar" opens it. ValdeviaView's loops move the card views
 * (a frame runs on each idle of the main looper) and pace the AI seats: touches wait for the views
 * to reach the places JogoDimens gave them, and AI turns are driven here as the loop would, after
 * the loops are stopped.
 */
public class PartidaTest extends AppTestBase {
    // Three groups (A-2-3 and 7-8-9 of a suit each, three 5s) and a hand without any group.
    private static final int[] BATE = {0, 1, 2, 4, 17, 30, 45, 46, 47};
    /**
     * Nine cards, the hand size each seat gets on a new deal, as the 9-card asserts after each
     * round show.
     */
    private static final int[] NAO_BATE = {0, 2, 4, 6, 8, 10, 12, 14, 16};

    /**
     * Kept so the test can run the pause, stop and destroy lifecycle on the same activity that
     * abre started.
     */
    private ActivityController<Partida> tela;
    private Partida partida;
    private Jogo jogo;

    /** Opens the table; with assentar the card views reach their places (the loop waits 1 s first). */
    private void abre(boolean assentar) throws InterruptedException {
        MainActivity main = startMain();
        main.findViewById(R.id.main_jogar).performClick();
        tela = next(main, Partida.class);
        partida = tela.get();
        // Read after the activity is created, because reopening may bring back an unfinished match
        // rather than a new one.
        jogo = partida.jogo;
        if (assentar) {
            Thread.sleep(1000);
            assenta();
        }
    }

    private void fecha() throws InterruptedException {
        // A full lifecycle close, after which the tests see jogo.isRunning false and a later abre
        // restores the saved match.
        tela.pause().stop().destroy();
        esperaLoops();
    }

    @After
    public void fechaTela() throws InterruptedException {
        // Skips screens already destroyed by fecha inside the test, and still closes ones that are
        // only finishing, as after the "leave" setting.
        if (tela != null && !partida.isDestroyed()) fecha();
    }

    /** Lets the render loop's frames put every card view where JogoDimens placed its card. */
    private static void assenta() throws InterruptedException {
        // Each pass sleeps so the loop's frames are due, then idles the main looper so they run;
        // two passes give the views time to arrive.
        for (int i = 0; i < 2; i++) {
            Thread.sleep(600);
            idle();
        }
    }

    /** Stops the loops, so that the AI seats play only when vezDaAi says. */
    private void paraLoops() throws InterruptedException {
        // Ends ValdeviaView's loops before esperaLoops waits for them, so no frame or AI step runs
        // alongside the test's edits.
        partida.valdevia.finish();
        esperaLoops();
    }

    /** What the render loop does on each AI step, returning the seat of each step. */
    private List<Integer> vezDaAi() {
        List<Integer> vezes = new ArrayList<>();
        // Capped at 40 steps so an AI exchange that never ends cannot hang the test; it stops once
        // the round ends or the turn reaches a seat that is not AI.
        for (int i = 0; i < 40 && !jogo.bateu && jogo.getMao(jogo.getVez()).isAi(); i++) {
            vezes.add(jogo.getVez());
            // Mirrors the loop: play runs one AI step, then the view is refreshed and the looper
            // idled so the posted UI work, such as the result dialog, happens before the next
            // step.
            jogo.setRefresh(false);
            jogo.play(partida);
            partida.valdevia.refresh();
            idle();
        }
        return vezes;
    }

    private void toque(float x, float y, float dy) {
        View v = partida.valdevia.getView();
        long t = SystemClock.uptimeMillis();
        // Down, optional move and up share one timestamp; with dy 0 the view receives a tap,
        // otherwise the up lands dy pixels away, which it treats as a drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dy != 0) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + dy, 0));
        idle();
    }

    private void toca(Carta c) {
        // Eight pixels inside the card's top-left corner, so the hit lands on that card even where
        // cards overlap.
        toque(c.getX() + 8, c.getY() + 8, 0);
    }

    private void arrastaParaCima(Carta c) {
        // An upward drag of a third of the view's height; the tests use it to discard the card.
        toque(c.getX() + 8, c.getY() + 8, -partida.valdevia.getView().getHeight() / 3);
    }

    private void tocaDuasVezesNaMesa() {
        View v = partida.valdevia.getView();
        // Two taps near the middle of the upper quarter of the table; the tests read this as a try
        // to go out, answered by a toast or by jogo.bateu.
        toque(v.getWidth() / 2, v.getHeight() / 4, 0);
        toque(v.getWidth() / 2, v.getHeight() / 4, 0);
    }

    private Carta topoDoBaralho() {
        // Index 0 is the next card drawn: the first test touches deck card 20 and still receives
        // this one.
        return jogo.getBaralho().getCartas().get(0);
    }

    private Carta tira(int id) {
        List<List<Carta>> listas = new ArrayList<>();
        for (Mao m : jogo.getMaos()) listas.add(m.getCartas());
        listas.add(jogo.getBaralho().getCartas());
        listas.add(jogo.getDescarte().getCartas());
        // Hands first, then the deck, then the discard pile; only the first card with the id is
        // removed, and returning at once keeps the removal from disturbing the loop.
        for (List<Carta> l : listas)
            for (Carta c : l)
                if (c.getId() == id) {
                    l.remove(c);
                    return c;
                }
        return null;
    }

    /** Gives the seat these cards, its own going back under the deck. */
    private void daMao(int seat, int... ids) {
        List<Carta> mao = jogo.getMao(seat).getCartas();
        // The old cards are appended at the end of the deck list, so index 0, the next draw, stays
        // the same.
        jogo.getBaralho().getCartas().addAll(mao);
        mao.clear();
        for (int id : ids) mao.add(tira(id));
        // Refreshes so the view lays out the rigged hand before any touch.
        partida.valdevia.refresh();
        idle();
    }

    private String resultado() {
        // Reads the most recent dialog, which after a round ends is the result dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void clicaResultado() {
        // The positive button deals the next round, as the checks of nine-card hands after it
        // show.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void drawDiscardAiTurnsAndTheRoundEndScores() throws InterruptedException {
        abre(true);
        Carta comprada = topoDoBaralho();
        // Touching any deck card draws the top one, so the hand grows from 9 to 10 with comprada.
        toca(jogo.getBaralho().getCartas().get(20));
        assertEquals(10, jogo.getMao(0).getCartas().size());
        assertTrue(jogo.getMao(0).getCartas().contains(comprada));
        assenta();
        // Stopped before the deck is edited, so the AI seats do not play while the piles change.
        paraLoops();
        // The deck runs out: what is left goes under the discard pile.
        jogo.getDescarte().getCartas().addAll(jogo.getBaralho().getCartas());
        jogo.getBaralho().getCartas().clear();
        // Discarding passes the turn to seat 1.
        arrastaParaCima(comprada);
        assertEquals(comprada, jogo.getDescarte().getLast());
        assertEquals(1, jogo.getVez());

        List<Integer> vezes = vezDaAi();
        assertTrue(jogo.bateu);
        // The deck ran out before seat 1's turn: the round ends there, unless a seat went out
        // before.
        if (jogo.quemBateu == 999) assertEquals(Arrays.asList(1), vezes);
        int soma = 0;
        for (int p : jogo.pontos) soma += p;
        // Each seat starts the match with 5 points, 20 in all, so a sum below 20 shows the round's
        // scoring lowered at least one seat.
        assertTrue(soma < 20);
        assertTrue(resultado().contains(MainActivity.user.getNome() + ": " + jogo.pontos[0] + " pontos"));

        clicaResultado();
        assertFalse(jogo.bateu);
        for (int i = 0; i < 4; i++) assertEquals(9, jogo.getMao(i).getCartas().size());
        // 108 cards in all, less four hands of 9 dealt (36).
        assertEquals(108 - 36, jogo.getBaralho().getCartas().size());
        // Dealing the next round leaves the points untouched.
        assertEquals(soma, jogo.pontos[0] + jogo.pontos[1] + jogo.pontos[2] + jogo.pontos[3]);
    }

    @Test
    public void theTableShowsTheBackgroundMainActivityHolds() throws InterruptedException {
        abre(false);
        // assertSame checks that the view's background uses the very Bitmap instance MainActivity
        // holds.
        assertSame(MainActivity.fundo, ((BitmapDrawable) partida.valdevia.getView().getBackground()).getBitmap());
    }

    @Test
    public void goingOutIsAcceptedOnlyWithAHandThatGoesOut() throws InterruptedException {
        abre(false);
        paraLoops();
        // A hand with no group is refused with a toast and the round goes on.
        daMao(0, NAO_BATE);
        tocaDuasVezesNaMesa();
        assertEquals("Você não bateu", ShadowToast.getTextOfLatestToast());
        assertFalse(jogo.bateu);

        daMao(0, BATE);
        tocaDuasVezesNaMesa();
        assertTrue(jogo.bateu);
        assertEquals(0, jogo.quemBateu);
        // Going out from 5 points each: the user keeps 5 and each other seat drops 5 → 4.
        assertArrayEquals(new int[]{5, 4, 4, 4}, jogo.pontos);
        assertTrue(resultado().startsWith(MainActivity.user.getNome() + " bateu!"));
    }

    @Test
    public void discardIsTakenOnlyBeforeDrawing() throws InterruptedException {
        abre(false);
        // Moves a deck card onto the empty discard pile so there is a top card to take.
        jogo.getDescarte().addCarta(jogo.getBaralho().getCartas().remove(50));
        partida.valdevia.refresh();
        Thread.sleep(1000);
        assenta();
        Carta topo = jogo.getDescarte().getLast();
        toca(topoDoBaralho());
        // After drawing, touching the discard top takes nothing: the hand stays at 10 and the top
        // is unchanged.
        toca(topo);
        assertEquals(10, jogo.getMao(0).getCartas().size());
        assertEquals(topo, jogo.getDescarte().getLast());

        // Back to before drawing: the drawn card returns to the deck.
        Carta comprada = jogo.getMao(0).getCartas().remove(9);
        jogo.getBaralho().getCartas().add(0, comprada);
        jogo.getMao(0).setPescou(false);
        toca(topo);
        assertTrue(jogo.getMao(0).getCartas().contains(topo));
        // The pile held only that card, so taking it leaves getLast null.
        assertNull(jogo.getDescarte().getLast());
        // Having taken the discard, touching the deck draws nothing and comprada stays on top.
        toca(topoDoBaralho());
        assertEquals(10, jogo.getMao(0).getCartas().size());
        assertEquals(comprada, topoDoBaralho());
    }

    @Test
    public void doubleGoingOutAndTheEmptyDeckScore() throws InterruptedException {
        abre(false);
        paraLoops();
        jogo.pontos[2] = 1;
        // The nine BATE cards plus one more, with the draw already made, make a ten-card hand that
        // goes out double.
        daMao(0, 0, 1, 2, 4, 17, 30, 45, 46, 47, 48);
        jogo.getMao(0).setPescou(true);
        tocaDuasVezesNaMesa();
        assertTrue(jogo.bateu_duplo);
        // Double going out costs the others 2 each: seats 1 and 3 drop 5 → 3, and seat 2, set to
        // 1, ends at 0.
        assertArrayEquals(new int[]{5, 3, 0, 3}, jogo.pontos);
        assertTrue(resultado().startsWith(MainActivity.user.getNome() + " bateu duplo!"));
        clicaResultado();
        // Seat 2, left at 0 points, is dealt no cards in the next round.
        assertTrue(jogo.getMao(2).getCartas().isEmpty());

        // Nobody goes out before the deck runs out: seat 3 holds the most points (aces and 10s).
        daMao(0, 5, 7, 57, 59, 18, 20, 70, 72, 48);
        daMao(1, 1, 53, 3, 55, 14, 66, 16, 68, 23);
        daMao(3, 0, 52, 13, 65, 9, 61, 22, 74, 12);
        // The whole deck goes under the discard pile and card 45 becomes the top, so seat 1 finds
        // nothing to draw.
        jogo.getDescarte().getCartas().addAll(jogo.getBaralho().getCartas());
        jogo.getBaralho().getCartas().clear();
        jogo.getDescarte().addCarta(tira(45));
        jogo.setVez(1);
        vezDaAi();
        assertTrue(jogo.bateu);
        // Only seat 3, with the highest hand, loses a point: 3 → 2.
        assertArrayEquals(new int[]{5, 3, 0, 2}, jogo.pontos);
        assertTrue(resultado().startsWith("O baralho acabou"));
    }

    @Test
    public void theLastSeatTakesThePotAndTheFinishedMatchIsNotResumed() throws InterruptedException {
        abre(false);
        paraLoops();
        // Going out takes the other three seats from 1 to 0, leaving the user as the last seat
        // with points.
        jogo.pontos = new int[]{2, 1, 1, 1};
        daMao(0, BATE);
        tocaDuasVezesNaMesa();
        assertTrue(jogo.acabou());
        assertTrue(resultado().endsWith(MainActivity.user.getNome() + " ganhou o pote de $" + 4 * Partida.APOSTA));
        fecha();

        // After a finished match the screen starts a new one at 5 points each and shows no
        // "unfinished" toast.
        abre(false);
        paraLoops();
        assertArrayEquals(new int[]{5, 5, 5, 5}, jogo.pontos);
        assertNull(ShadowToast.getTextOfLatestToast());
        // Seat 3 going out takes seats 0 to 2 to 0, so seat 3 wins the pot, which was set to 0.
        jogo.pontos = new int[]{1, 0, 0, 3};
        jogo.pote = 0;
        daMao(3, BATE);
        jogo.setVez(3);
        vezDaAi();
        assertTrue(resultado().endsWith("Clara ganhou o pote de $0"));
        clicaResultado();
        assertArrayEquals(new int[]{5, 5, 5, 5}, jogo.pontos);
        // Accepting the result starts a new match: points back to 5 and the pot back to four
        // stakes.
        assertEquals(4 * Partida.APOSTA, jogo.pote);
        for (int i = 0; i < 4; i++) assertEquals(9, jogo.getMao(i).getCartas().size());
    }

    @Test
    public void anUnfinishedMatchComesBackAfterTheScreenCloses() throws InterruptedException {
        abre(true);
        toca(topoDoBaralho());
        // Copied before closing, so the ids can be compared after the screen reopens.
        List<Carta> mao = new ArrayList<>(jogo.getMao(0).getCartas());
        fecha();
        assertFalse(jogo.isRunning);

        abre(false);
        paraLoops();
        assertEquals("Abrimos uma partida inacabada", ShadowToast.getTextOfLatestToast());
        assertEquals(10, jogo.getMao(0).getCartas().size());
        // The reopened hand must hold the same ids in the same order, with the draw flag still
        // set.
        for (int i = 0; i < 10; i++)
            assertEquals(mao.get(i).getId(), jogo.getMao(0).getCartas().get(i).getId());
        assertTrue(jogo.getMao(0).isPescou());

        // The screen closes on the result of a round: the next round is dealt when it opens again.
        daMao(0, 0, 1, 2, 4, 17, 30, 45, 46, 47, 48);
        tocaDuasVezesNaMesa();
        fecha();
        abre(false);
        paraLoops();
        assertFalse(jogo.bateu);
        // The double going out lowered the three other seats from 5 to 3 before the screen closed.
        assertArrayEquals(new int[]{5, 3, 3, 3}, jogo.pontos);
        for (int i = 0; i < 4; i++) assertEquals(9, jogo.getMao(i).getCartas().size());
    }

    @Test
    public void settingsKeepTheSpeedRestartAndLeave() throws InterruptedException {
        abre(false);
        paraLoops();
        jogo.pontos = new int[]{3, 2, 5, 5};
        partida.findViewById(R.id.valdevia_image_configs).performClick();
        AlertDialog configs = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar velocidade = configs.findViewById(R.id.config_vel);
        // Progress 10 shows "150%" and is saved at once under "velocidade"; the default 5 applies
        // only when the key is missing.
        velocidade.setProgress(10);
        assertEquals("150%", ((TextView) configs.findViewById(R.id.config_vt)).getText().toString());
        assertEquals(10, app.getSharedPreferences("PREFS_PRIVATE", 0).getInt("velocidade", 5));
        velocidade.setProgress(0);
        assertEquals("50%", ((TextView) configs.findViewById(R.id.config_vt)).getText().toString());

        // Restarting asks for confirmation; accepting resets the points to 5 and deals again (72
        // cards left in the deck).
        configs.findViewById(R.id.config_r).performClick();
        AlertDialog pergunta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja realmente recomeçar a partida?", shadowOf(pergunta).getMessage().toString());
        pergunta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new int[]{5, 5, 5, 5}, jogo.pontos);
        assertEquals(108 - 36, jogo.getBaralho().getCartas().size());

        partida.findViewById(R.id.valdevia_image_configs).performClick();
        // The leave option finishes the activity; fechaTela then destroys it.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.config_s).performClick();
        assertTrue(partida.isFinishing());
    }

    @Test
    public void aRestartComesBackAfterLeaving() throws InterruptedException {
        abre(true);
        jogo.pontos = new int[]{3, 2, 5, 5};
        toca(topoDoBaralho());
        paraLoops();
        // Restarted while seat 3 is still to play: the new round begins on the user's turn.
        jogo.setVez(3);
        partida.findViewById(R.id.valdevia_image_configs).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.config_r).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, jogo.getVez());
        // Copied after the restart so the reopened screen can be checked against the new round's
        // hand.
        List<Carta> mao = new ArrayList<>(jogo.getMao(0).getCartas());
        partida.findViewById(R.id.valdevia_image_configs).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.config_s).performClick();
        fecha();

        abre(false);
        paraLoops();
        assertEquals("Abrimos uma partida inacabada", ShadowToast.getTextOfLatestToast());
        // The reopened match is the restarted one: 5 points each, the user's turn and the same
        // nine ids in order.
        assertArrayEquals(new int[]{5, 5, 5, 5}, jogo.pontos);
        assertEquals(0, jogo.getVez());
        assertEquals(9, jogo.getMao(0).getCartas().size());
        for (int i = 0; i < 9; i++)
            assertEquals(mao.get(i).getId(), jogo.getMao(0).getCartas().get(i).getId());
    }

    @Test
    public void theDeckRunningOutBeforeAnAiTurnEndsTheRound() throws InterruptedException {
        abre(false);
        paraLoops();
        // The user is out, so the AI seats play on; none holds a group. One card is left to draw.
        jogo.pontos = new int[]{0, 5, 5, 5};
        daMao(1, NAO_BATE);
        daMao(2, 52, 54, 56, 58, 60, 62, 64, 66, 68);
        daMao(3, 18, 20, 22, 24, 26, 28, 30, 32, 34);
        // A view onto the deck past index 0: clearing it after copying to the discard pile leaves
        // exactly one card to draw.
        List<Carta> resto = jogo.getBaralho().getCartas().subList(1, jogo.getBaralho().getCartas().size());
        jogo.getDescarte().getCartas().addAll(resto);
        resto.clear();
        jogo.setVez(1);
        vezDaAi();
        // Seat 1 draws the last card and discards, keeping nine cards; the round then ends with "O
        // baralho acabou".
        assertTrue(jogo.getBaralho().getCartas().isEmpty());
        for (int i = 1; i < 4; i++) assertEquals(9, jogo.getMao(i).getCartas().size());
        assertTrue(resultado().startsWith("O baralho acabou"));
    }

    @Test
    public void aNewRoundForgetsTheLastDiscard() throws InterruptedException {
        abre(false);
        // The user draws the 5 of a suit, discards it, then restarts the match.
        jogo.getBaralho().getCartas().add(0, tira(4));
        partida.valdevia.refresh();
        Thread.sleep(1000);
        assenta();
        Carta cinco = topoDoBaralho();
        toca(cinco);
        assenta();
        paraLoops();
        arrastaParaCima(cinco);
        // Jogo keeps the card just discarded in lastDescarte.
        assertEquals(cinco, jogo.lastDescarte);
        partida.findViewById(R.id.valdevia_image_configs).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.config_r).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Three aces, 7-8-9 and 3-4 of that suit go out only with its 5, which is not on the pile.
        daMao(0, 13, 26, 39, 45, 46, 47, 2, 3, 21);
        // The restart cleared that record, so the hand that needs this 5 is refused.
        tocaDuasVezesNaMesa();
        assertEquals("Você não bateu", ShadowToast.getTextOfLatestToast());
        assertFalse(jogo.bateu);

        // The AI seats discard with other points; after a restart the user goes out out of turn,
        // from the new round.
        jogo.pontos = new int[]{3, 3, 3, 3};
        vezDaAi();
        partida.findViewById(R.id.valdevia_image_configs).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.config_r).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        daMao(0, BATE);
        tocaDuasVezesNaMesa();
        assertEquals(0, jogo.quemBateu);
        // Points 3 each were replaced by the restart's 5, and going out then drops the others to
        // 4.
        assertArrayEquals(new int[]{5, 4, 4, 4}, jogo.pontos);
    }

    @Test
    public void aiKeepsBothGroupsItHas() {
        // 3-4-5 of two suits; the three 5s that come later are a lone group.
        Mao m = new Mao(true);
        // A hand built directly, with no screen; calcule groups the cards.
        for (int id : new int[]{2, 15, 3, 16, 4, 17, 30, 40, 50}) m.getCartas().add(new Carta(id));
        m.calcule();
        // The six cards of the two runs count as made.
        assertEquals(6, m.getFeitas());
        int d = AI.getDescarte(m).getId();
        // The discard must come from the three cards outside both runs.
        assertTrue(d == 30 || d == 40 || d == 50);
    }
}
