package com.selvitor.valdevia;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import valdevia.Jogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PartidaOnlineTest extends AppTestBase {
    private static final long T = 1000000;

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
        j.put("a", lance(999, 999, T));
        for (int i = 0; i < lances.length; i++) j.put("b" + i, lances[i]);
        rodada.put("baralho", b.toString());
        rodada.put("j", j);
        write("partidas/ativas/p1/0", rodada);
        Jogo jogo = new Jogo(new boolean[2], 0, 100, RuntimeEnvironment.getApplication(), false, false);
        jogo.setDataOnlineGame(read("partidas/ativas/p1/0"), 2, "p1", 0);
        idle();
        return jogo;
    }

    @Test
    public void replayIgnoresOutOfTurnMovesAndSkipsOnlyTimedOutTurns() {
        Jogo j = replay(lance(Jogo.PESCA, 1, T + 1000), lance(Jogo.DESCARTA, 1, T + 2000, "c", 9));
        assertEquals(0, j.getVez());
        assertEquals(9, j.getMao(1).getCartas().size());
        assertEquals(0, j.getDescarte().getCartas().size());

        j = replay(lance(Jogo.PESCA, 0, T + 1000), lance(Jogo.PULA_VEZ, 1, T + 3000 + Jogo.timeToPlay, "quemp", 0, "jj", 1, "c", 0));
        assertEquals(0, j.getVez());
        j = replay(lance(Jogo.PESCA, 0, T + 1000), lance(Jogo.PULA_VEZ, 1, T + 3001 + Jogo.timeToPlay, "quemp", 0, "jj", 1, "c", 0));
        assertEquals(1, j.getVez());
        assertEquals(0, j.getDescarte().getLast().getId());
    }

    @Test
    public void finishRequestBlockedByAnotherSeatsRecentMove() {
        Jogo j = replay(lance(Jogo.PESCA, 0, T + 1000), lance(100, 1, T + 20000));
        assertFalse(j.bateu);
        assertFalse(read("partidas/finalizar/p1").exists());
        j = replay(lance(Jogo.PESCA, 0, T + 1000), lance(100, 1, T + 40000));
        assertTrue(j.bateu);
        assertEquals(1, (int) read("partidas/finalizar/p1/sender").getValue(Integer.class));
    }
}
