/*
 * Holds one round of a card game: a hand per seat, the deck, the discard pile, whose turn it is
 * and each seat's pontos. Offline, play() advances AI seats one draw or discard per call. Online,
 * setDataOnlineGame rebuilds the whole round by replaying a time-sorted move log from a database
 * snapshot and writes end-of-round records back. Two Saver objects hold snapshots: saver after
 * each move accepted outside an out-of-turn knock, which VOLTA moves restore, and saver_ld after
 * each discard, which a knock that uses the discard rolls back to. reset deals a new round, and
 * next() passes the turn while skipping seats with zero pontos.
 */
package valdevia;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import valbevan.Saver;

import dalvoza.ValdeviaView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class Jogo {

    /**
     * Codes read from a logged move's "j" field. PESCA_DESCARTA is only matched in the "jj" field
     * of a PULA_VEZ move.
     */
    public static final int OFF = -2;
    public static final int PULA_VEZ = -3;
    public static final int VOLTA = -1;


    public static final int PESCA_DESCARTA = 12;



    //0 - pesca
    //1 - descarta
    //2 - pega descarte
    //5 - bate
    public static final int PESCA = 0, DESCARTA = 1, PEGA = 2, BATE = 5, VOLTOU = 483;
    /**
     * A snapshot held back while last_push_id is set, replayed later by the three-argument
     * setDataOnlineGame.
     */
    private DataSnapshot last_data;
    /**
     * Points per seat, starting at 5. A seat at 0 is dealt no cards and is skipped by next().
     */
    public int pontos[];
    /**
     * Grows by aposta once per seat in the constructor.
     */
    public int pote = 0;
    public boolean bateu = false;
    public boolean bateu_duplo = false;
    /**
     * 999 marks a round that ended without a knocker, such as when the deck runs out.
     */
    public int quemBateu = 999;
    public boolean refresh = false;
    private List<Mao> maos;
    private boolean[] players;
    private int eu;
    private int vez;
    private Descarte descarte;
    private Baralho baralho;
    public Carta lastDescarte;
    private int aposta;
    public String last_off_id;

    public String last_push_id;

    private boolean salva;
    /**
     * While true, getVez reports quemBatendoFora, and that seat may draw and, holding one card,
     * discard out of turn.
     */
    private boolean isBatendoFora = false;
    public int quemBatendoFora = -1;
    /**
     * Online flag per seat, used to pick the timeout for PULA_VEZ moves. It always has four
     * entries.
     */
    public boolean status[] = new boolean[]{true, true, true, true};
    public boolean isRunning = true;
    /**
     * timeOff applies to seats marked offline and timeToPlay to online ones. Both are compared
     * with differences of the log's "t" values.
     */
    public static int timeOff = 1200;
    public static int timeToPlay = 25000;
    /**
     * Time of the last accepted move, used as the start of a PULA_VEZ timeout.
     */
    public long lastTime = 0;
    public List<String> jogadas = new ArrayList<>();
    /**
     * Key of the last move replayed outside an out-of-turn knock. A VOLTA move undoes only if its
     * "id" equals this.
     */
    public String lastJogadaValida = "";
    public Saver saver = new Saver();
    public Saver saver_ld = new Saver();

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    /**
     * Gives every seat 5 pontos and adds aposta to the pote per seat, then deals 9 cards to each
     * seat with pontos. The turn starts at seat 0, so the state is saved when the local seat is 0
     * or a restored game puts the turn on it.
     */
    public Jogo(boolean[] players, int eu, int aposta, Context context, boolean recupera, boolean salva) {
        this.maos = new ArrayList<>();
        vez = 0;
        // pontos is sized from ValdeviaView.players but indexed by players, so players.length must
        // not exceed it.
        pontos = new int[ValdeviaView.players.length];
        this.players = players;
        this.eu = eu;
        this.aposta = aposta;
        this.salva = salva;
        int i;
        for (i = 0; i < players.length; i++) {
            pontos[i] = 5;
            pote += aposta;
        }
        for (boolean l : players) maos.add(new Mao(l));

        descarte = new Descarte();

        baralho = new Baralho();
        int j;
        baralho.povoa();
        // Copied before dealing, so it still holds every card for getCartaById when the online
        // replay rebuilds the deck from ids.
        cartas = new ArrayList<>(baralho.getCartas());
        for (i = 0; i < maos.size(); i++)
            if (pontos[i] > 0) {
                for (j = 0; j < 9; j++)
                    maos.get(i).addCarta(baralho.pesca());
            }
        // A restored game overwrites the fresh deal through saver.goBack.
        if (recupera)
            if (saver.recuperaPrefs(context)) {
                saver.goBack(this);
                Toast.makeText(context, "Abrimos uma partida inacabada", Toast.LENGTH_SHORT).show();
            }
        if (vez == eu) save(context);
    }

    /**
     * Runs one AI step. Every AI hand is first checked for a knock, and otherwise the seat holding
     * the turn either draws or discards. AI.isBateu returns a map: "b" above 0 means a knock and 2
     * means a double one, "d" is the card to discard, and "o" is the hand to lay down. Any
     * exception ends the step without saving.
     */
    public void play(Context context) {


        try {
            // Iterates over a copy, so a hand that knocks ends the scan through the return.
            for (Mao m : new ArrayList<Mao>(maos))
                if (m.isAi()) {
                    List<Carta> mao = m.getCartas();
                    // A hand that has not drawn yet may knock using the top discard.
                    HashMap r = AI.isBateu(mao, !m.isPescou() ? this.descarte.getLast() : null);
                    if ((int) r.get("b") > 0) {
                        // If the knock uses the top discard and does not also throw it back, the
                        // card is first taken into the hand.
                        if (!m.isPescou() && r.get("d") != this.descarte.getLast())

                            m.getCartas().add(this.descarte.resgata());

                        if (r.get("d") != null) {
                            m.getCartas().remove(r.get("d"));
                            this.descarte.addCarta((Carta) r.get("d"));
                        }
                        // The hand is replaced by the knock's arrangement "o", so the removal of
                        // "d" just above only matters for the pile.
                        m.getCartas().clear();
                        m.getCartas().addAll((List<Carta>) r.get("o"));
                        this.bateu = true;
                        this.quemBateu = maos.indexOf(m);
                        this.bateu_duplo = (int) r.get("b") == 2;
                        return;
                    }
                }
            // Draw phase. On an empty deck the round ends. The AI takes the discard when
            // pescaOuPega returns non-null, otherwise it draws from the deck.
            if (maos.get(vez).isAi() && podePescar(vez)) {
                if (baralho.getCartas().size() == 0) this.bateu = true;
                else if (this.descarte.getLast() != null && AI.pescaOuPega(this.descarte.getLast(), maos.get(vez)) != null) {
                    // Drawing is marked before the card is added, which stops a second draw and
                    // allows the later knock check with no discard offered.
                    maos.get(vez).setPescou(true);
                    maos.get(vez).getCartas().add(this.descarte.resgata());
                    maos.get(vez).calcule();
                } else {
                    maos.get(vez).setPescou(true);
                    maos.get(vez).pesca(baralho);
                    maos.get(vez).calcule();
                }
            } else if (getMao(vez).isAi() && !this.bateu) {
                Carta d = AI.getDescarte(maos.get(vez));
                getMao(vez).descarta(this.descarte, d);
                saver_ld.save(this);
                this.lastDescarte = d;

                // A hand emptied by its discard ends the round, and the turn then stays with this
                // seat.
                if (maos.get(vez).getCartas().size() == 0) this.bateu = true;
                if (maos.get(vez).isAi() && !this.bateu) {
                    next();
                    // Deck empty and the next player is human: the round ends (an AI seat ends
                    // it at its draw).
                    if (baralho.getCartas().size() == 0 && !maos.get(vez).isAi()) {
                        this.bateu = true;
                    }
                }
            }

            // After a draw, the seat holding the turn may knock from its own cards alone.
            if (maos.get(vez).isPescou() && maos.get(vez).isAi()) {
                HashMap r = AI.isBateu(maos.get(vez).getCartas(), null);
                if ((int) r.get("b") > 0) {
                    if (r.get("d") != null) {
                        maos.get(vez).getCartas().remove(r.get("d"));
                        this.descarte.addCarta((Carta) r.get("d"));
                    }
                    maos.get(vez).getCartas().clear();
                    maos.get(vez).getCartas().addAll((List<Carta>) r.get("o"));
                    this.bateu = true;
                    this.quemBateu = this.vez;
                    this.bateu_duplo = (int) r.get("b") == 2;
                    return;
                }
            }

            // Reached only when nobody knocked in this step.
            save(context);
        }catch (Exception e){

        }
    }

    /**
     * An out-of-range seat gets a fresh Mao(true) that is not stored, so changes to it are lost.
     */
    public Mao getMao(int num) {
        return maos.size() > num ? maos.get(num) : new Mao(true);
    }

    /**
     * Starts a new round. pontos are kept, so eliminated seats stay out of the deal and of the
     * turn order.
     */
    public void reset(List<Carta> cartas) {
        if (cartas != null)
            for (Carta c : cartas) {
                c.setNoDescarte(false);
                c.setColor(-1);
            }
        maos = new ArrayList<>();
        descarte = new Descarte();
        lastDescarte = null;
        saver_ld = new Saver();
        isBatendoFora = false;
        bateu_duplo = false;
        for (Mao m : maos) m.setPescou(false);
        for (int l = 0; l < players.length; l++) maos.add(new Mao(players[l]));

        baralho = new Baralho();
        // With no cards given, a new deck is built. Otherwise the given cards are reused, their
        // flags were cleared above, and they are shuffled.
        if (cartas == null) baralho.povoa();
        else {
            baralho.setCartas(cartas);
            baralho.embaralha();
        }
        int j, i;
        for (i = 0; i < maos.size(); i++)
            if (pontos[i] > 0) {
                for (j = 0; j < 9; j++)
                    maos.get(i).addCarta(baralho.pesca());
            }

        bateu = false;
        // The turn passes to the next seat with pontos, so the round does not begin with the seat
        // that started the previous one.
        next();
    }

    public boolean getBateu() {
        return bateu;
    }

    public Baralho getBaralho() {
        return baralho;
    }

    public int getVez() {
        return isBatendoFora ? quemBatendoFora : vez;
    }

    public Descarte getDescarte() {
        return descarte;
    }

    /**
     * A seat may draw if it holds the turn or is the out-of-turn knocker, has not drawn yet, and
     * the round is not over.
     */
    public boolean podePescar(int i) {
        return (vez == i || ((i == quemBatendoFora) && isBatendoFora)) && !maos.get(i).isPescou() && !bateu;
    }

    /**
     * The out-of-turn knocker may discard only when holding exactly one card. With two cards it is
     * refused even after drawing.
     */
    public boolean podeDescartar(int i) {
        if ((vez != i && !(i == quemBatendoFora && isBatendoFora && maos.get(quemBatendoFora).getCartas().size() == 1)))
            return false;
        return maos.get(i).isPescou() && !bateu;
    }

    /**
     * Needs at least one seat with nonzero pontos, or the loop never ends. For example, with 4
     * hands, vez 3 and pontos {0,5,5,5}, vez wraps to 0, which is skipped, and stops at 1.
     */
    public void next() {
        vez++;
        vez %= maos.size();
        while (pontos[vez] == 0) {
            vez++;
            vez %= maos.size();
        }
    }

    public int getEu() {
        return eu;
    }

    public List<Mao> getMaos() {
        return maos;
    }

    public int[] getPontos() {
        return pontos;
    }

    public void setVez(int vez) {
        this.vez = vez;
    }

    public void setEu(int eu) {
        this.eu = eu;
    }

    public void save(Context context) {
        if (salva)
            saver.save(this, context);
    }

    /**
     * True when no seat can discard, meaning the next action expected is a draw or a pick-up.
     */
    public boolean isPescaOuPega() {
        for (Mao m : maos)
            if (podeDescartar(maos.indexOf(m))) return false;
        return true;
    }

    public boolean isBatendoFora() {
        return isBatendoFora;
    }

    /**
     * Turning it on makes the local seat the knocker. Turning it off leaves quemBatendoFora as it
     * was.
     */
    public void setBatendoFora(boolean batendoFora) {
        isBatendoFora = batendoFora;
        if (batendoFora) quemBatendoFora = eu;
    }

    public boolean podeBater() {
        return !bateu;
    }

    public int getAposta() {
        return aposta;
    }

    public void setAposta(int aposta) {
        this.aposta = aposta;
    }

    private List<Carta> cartas;

    /**
     * Replays the logged moves "j" in "t" order onto a fresh deal that the snapshot defines,
     * checking each move against the rules above and ignoring moves that break them.
     */
    public void setDataOnlineGame(final DataSnapshot data, int numPlayers, String pid, int numi) {
        if (last_push_id != null) {
            last_data = data;
            return;
        }
        List<DataSnapshot> jogadas = new ArrayList<>();
        for (final DataSnapshot s : data.child("j").getChildren())
            jogadas.add(s);
        // Ordering by "t" makes every client replay the same sequence.
        Collections.sort(jogadas, new Comparator<DataSnapshot>() {
            @Override
            public int compare(DataSnapshot dataSnapshot, DataSnapshot t1) {
                return dataSnapshot.child("t").getValue(Long.class).compareTo(t1.child("t").getValue(Long.class));

            }
        });

        // First pass over the moves: only the points updates are applied, so the deal below knows
        // which seats take part.
        for (DataSnapshot s : jogadas) {

            if (s.child("j").getValue(Integer.class) == 999 && s.hasChild("p")) {

                for (DataSnapshot su : s.child("p").getChildren()) {
                    int p = indiceJogador(su.getKey(), pontos.length);
                    if (p >= 0)
                        pontos[p] = su.getValue(Integer.class);
                }

            }
        }

        // For example, numi 5 with 4 players gives vez 1. The loop below then moves on only if
        // that seat has no pontos.
        setVez(numi % numPlayers);
        while (pontos[vez] <= 0) {
            next();
        }
        // The local hand's current order, used at the end to keep the player's arrangement.
        List<Carta> bak = new ArrayList<>(getMaos().get(eu).getCartas());
        lastDescarte = null;
        saver_ld = new Saver();
        this.jogadas = new ArrayList<>();

        bateu = false;
        isBatendoFora = false;
        // Seat whose turn the replay is on. It is refreshed after each move only outside an
        // out-of-turn knock, so the knock does not shift it.
        int vezo = vez;
        status = new boolean[]{true, true, true, true};
        baralho.getCartas().clear();
        // Without "baralho" the replay stops here with an empty deck and the previous hands.
        if (!data.hasChild("baralho")) return;
        // A comma-separated list of card ids in deck order. An entry that is not a number is
        // skipped.
        String b[] = data.child("baralho").getValue(String.class).split(",");


        for (int k = 0; k < b.length; k++) {
            try {
                baralho.getCartas().add(getCartaById(cartas, Integer.parseInt(b[k])));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        for (Carta c : cartas) c.setNoDescarte(false);
        for (Mao m : maos) m.setPescou(false);
        descarte = new Descarte();
        maos = new ArrayList<>();
        // Hands are rebuilt for numPlayers seats, all created with false.
        for (int l = 0; l < numPlayers; l++) maos.add(new Mao(false));
        for (Mao mm : maos)
            mm.getCartas().clear();
        int i, j;
        // The deal takes 9 cards per seat with pontos from the rebuilt deck, so every client deals
        // the same hands.
        for (i = 0; i < maos.size(); i++)
            if (pontos[i] > 0) {
                for (j = 0; j < 9; j++)
                    maos.get(i).getCartas().add(baralho.pesca());
            }


        for (DataSnapshot s : jogadas) {
            int quem = s.hasChild("quem") ? s.child("quem").getValue(Integer.class) : 999;
            // A draw or a discard counts only from the sender holding the turn. A move without
            // "quem" becomes 999 and never matches.
            if (s.child("j").getValue(Integer.class) == PESCA && podePescar(vez) && quem == getVez()) {
                maos.get(vez).pesca(baralho);
            } else if (s.child("j").getValue(Integer.class) == DESCARTA && quem == vezo && podeDescartar(vezo) && getCartaById(maos.get(vezo).getCartas(), s.child("c").getValue(Integer.class)) != null) {
                // A discard counts only from the seat on turn, and the named card must be in its
                // hand. After the discard, the turn moves, lastTime updates and saver_ld takes a
                // snapshot.
                lastDescarte = getCartaById(maos.get(vezo).getCartas(), s.child("c").getValue(Integer.class));
                maos.get(vezo).descarta(descarte, lastDescarte);
                next();
                lastTime = s.child("t").getValue(Long.class);
                saver_ld.save(this);
            } else if (s.child("j").getValue(Integer.class) == VOLTA) {
                // Undo applies only to the last accepted move, and lastTime moves only if
                // restoring changed whose turn it is.
                if (s.child("id").getValue(String.class).equals(lastJogadaValida)) {
                    int v = getVez();
                    saver.goBack(this);

                    if (getVez() != v)
                        lastTime = s.child("t").getValue(Long.class);
                }
            } else if (s.child("j").getValue(Integer.class) == PEGA) {

                // A pick-up counts only from the seat on turn, while it has not drawn, and only
                // for the card that is the current top discard.
                if (vezo == quem && !(getCartaById(cartas, s.child("c").getValue(Integer.class)) != descarte.getLast() || maos.get(quem).isPescou())) {
                    maos.get(quem).addCarta(descarte.resgata());
                    maos.get(quem).setPescou(true);
                }
            } else if (s.child("j").getValue(Integer.class) == BATE) {
                // Both "quem" and "duplo" are read before any checks, so a knock move must carry
                // them.
                int quemBate = s.child("quem").getValue(Integer.class);
                int duplo = s.child("duplo").getValue(Integer.class);
                // If the move names a card "c", it must be the last discard.
                if (!bateu && isJogador(quemBate, maos.size()) &&((s.hasChild("c") && lastDescarte!=null && lastDescarte.getId() == s.child("c").getValue(Integer.class)) || !s.hasChild("c"))){
                HashMap r = AI.isBateu(getMao(quemBate).getCartas(), !getMao(quemBate).isPescou() ? lastDescarte : null);
                // The knock is recomputed and accepted only when its kind matches the claimed
                // "duplo".
                if (r.get("b").equals(duplo)) {


                    // A knock made before drawing rolls back to the snapshot taken just after the
                    // last discard.
                    if (!getMao(quemBate).isPescou()) saver_ld.goBack(this);

                    lastTime = s.child("t").getValue(Long.class);

                    quemBateu = quemBate;
                    bateu = true;
                    bateu_duplo = duplo == 2;
                    // Same pick-up of the top discard as in play(), skipped when that card is the
                    // one being thrown.
                    if (!getMao(quemBate).isPescou() && getDescarte().getCartas().size() > 0 && r.get("d")!=getDescarte().getLast())

                        getMao(quemBate).getCartas().add(getDescarte().resgata());

                    if (r.get("d") != null) {
                        getMao(quemBate).getCartas().remove(r.get("d"));
                        getDescarte().addCarta((Carta) r.get("d"));
                    }
                    getMao(quemBate).getCartas().clear();
                    getMao(quemBate).getCartas().addAll((List<Carta>) r.get("o"));



                    // Writes the round result once, only if the snapshot has no "b" record yet.
                    if (!data.hasChild("b")) {
                        Log.d("TAG", "check2: ");
                        HashMap hm = new HashMap();
                        hm.put("quem", quemBate);
                        hm.put("todas", duplo == 2);
                        hm.put("t", ServerValue.TIMESTAMP);
                        FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(pid).child("" + numi).child("b").setValue(hm);

                    }
                }}

            } else if (s.child("j").getValue(Integer.class) == 999) {
                // Applies the points update again during the main replay and sets lastTime 3000
                // past the move.
                lastTime = s.child("t").getValue(Long.class) + 3000;
                if (s.hasChild("p"))
                    for (DataSnapshot su : s.child("p").getChildren()) {
                        int p = indiceJogador(su.getKey(), pontos.length);
                        if (p >= 0)
                            pontos[p] = su.getValue(Integer.class);
                    }
            } else if (s.child("j").getValue(Integer.class) == PULA_VEZ) {
                // A skip counts for the seat on turn, while the round is running, once "t" minus
                // lastTime exceeds the seat's timeout. For example, an online seat with lastTime
                // 10000 and t 36000 gives 26000, which is over 25000, so the skip is accepted.
                int quemp = s.child("quemp").getValue(Integer.class);
                if (isJogador(quemp, status.length) && s.child("t").getValue(Long.class) - lastTime > (status[quemp] ? timeToPlay : timeOff) && vezo == quemp && !bateu) {
                    // Only the client whose last_off_id equals this move's key writes the offline
                    // flag to the database, and then it clears that id.
                    if (last_off_id != null && last_off_id.equals(s.getKey())) {
                        FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(pid).child("d").child("users").child(quemp + "").child("online").setValue(false);
                        last_off_id = null;

                    }
                    // A skipped seat is treated as offline, so its next timeout uses timeOff.
                    status[quemp] = false;
                    switch (s.child("jj").getValue(Integer.class)) {
                        case VOLTA:
                            // Undo in a skip applies only during an out-of-turn knock.
                            if (isBatendoFora && lastJogadaValida != null && s.child("id").getValue(String.class).equals(lastJogadaValida)) {
                                int v = getVez();
                                saver.goBack(this);
                                if (getVez() != v)
                                    lastTime = s.child("t").getValue(Long.class);
                            }
                            break;
                        case DESCARTA:
                            // A skip may carry a card that is discarded on the seat's behalf, with
                            // the same checks as a normal discard.
                            Carta d = getCartaById(maos.get(vezo).getCartas(), s.child("c").getValue(Integer.class));
                            if (podeDescartar(vezo) && d != null) {
                                maos.get(vezo).descarta(descarte, d);
                                next();
                                lastTime = s.child("t").getValue(Long.class);
                                saver_ld.save(this);
                            }

                            break;
                        case PESCA_DESCARTA:
                            // Passes the turn only if the skipped seat has not drawn yet.
                            if (podePescar(vezo)) {
                                next();
                                lastTime = s.child("t").getValue(Long.class);
                            }

                    }


                }
            } else if (s.child("j").getValue(Integer.class) == OFF) {
                // Marks the named seat offline if it is a valid seat.
                int quemo = s.child("quem").getValue(Integer.class);
                if (isJogador(quemo, status.length))
                    status[quemo] = false;
            } else if (s.child("j").getValue(Integer.class) == VOLTOU) {
                // k counts the seats online before this move marks its sender back online.
                int k = 0;
                for (Mao m : getMaos())
                    if (status[getMaos().indexOf(m)])
                        k++;
                // lastTime restarts when the returning seat is on turn or only one seat was
                // online.
                if (s.child("quem").getValue(Integer.class) == vezo || k == 1)

                    lastTime = s.child("t").getValue(Long.class);
                int quemv = s.child("quem").getValue(Integer.class);
                if (isJogador(quemv, status.length))
                    status[quemv] = true;
            }
            // A finish request is granted unless some other known sender made a draw, discard,
            // pick-up, knock or undo with "t" after 30000 before this request. A request without
            // "quem" is always granted.
            if (s.child("j").getValue(Integer.class) == 100) {

                boolean isToAdd = true;
                long tlast = s.child("t").getValue(Long.class);
                long quemnaoprecisab = s.hasChild("quem") ? s.child("quem").getValue(Integer.class) : 999l;

                for (DataSnapshot ss : jogadas) {
                    int t = ss.child("j").getValue(Integer.class);
                    if (ss.child("t").getValue(Long.class) > tlast - 30000)
                        if (t == PEGA || t == VOLTA || t == PESCA || t == BATE || t == DESCARTA)
                            if (quemnaoprecisab != (ss.hasChild("quem") ? ss.child("quem").getValue(Integer.class) : 999) && quemnaoprecisab != 999l)
                                isToAdd = false;

                }
                // Granting ends the round locally and writes a finalizar record under the match
                // id.
                if (isToAdd) {
                    bateu = true;
                    HashMap hm = new HashMap();
                    hm.put("pid", pid);
                    hm.put("sender", quem);
                    FirebaseDatabase.getInstance().getReference().child("partidas").child("finalizar").child(pid).setValue(hm);
                }

            }

            // Only moves outside an out-of-turn knock become the undo target, and their state is
            // snapshot.
            if (!isBatendoFora) {
                lastJogadaValida = s.getKey();
                saver.save(this);
            }
            this.jogadas.add(s.getKey());
            vezo = !isBatendoFora ? vez : vezo;


        }

        // Once every move has been replayed, an empty deck with the seat on turn not yet drawn
        // ends the round with no knocker.
        if (baralho.getCartas().size() == 0 && !maos.get(vezo).isPescou() && !bateu) {
            bateu = true;
            quemBateu = 999;

            if (!data.hasChild("b")) {
                HashMap hm = new HashMap();
                hm.put("quem", 999);
                hm.put("todas", false);
                hm.put("t", ServerValue.TIMESTAMP);
                FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(pid).child("" + numi).child("b").setValue(hm);
            }

        }
        // The player's order comes back: cards still held keep their old order and new ones go
        // last. For example, old [A,B,C] and current [C,D,A] give [A,C,D].
        if (!bateu) {
            List<Carta> ser = new ArrayList<>(getMaos().get(eu).getCartas());
            getMaos().get(eu).getCartas().clear();
            for (Carta l : new ArrayList<>(bak))
                if (ser.contains(l)) {
                    getMaos().get(eu).getCartas().add(l);
                    ser.remove(l);
                }
            getMaos().get(eu).getCartas().addAll(ser);
        }
    }

    /**
     * Replays the snapshot deferred while last_push_id was set, at most once.
     */
    public void setDataOnlineGame(int numPlayers, String pid, int numi) {
        if (last_data != null) {
            setDataOnlineGame(last_data, numPlayers, pid, numi);
            last_data = null;
        }
    }

    private boolean isJogador(int i, int tamanho) {
        return i >= 0 && i < tamanho;
    }

    /**
     * Converts a points key to a seat index, giving -1 for a non-number or an out-of-range seat.
     */
    private int indiceJogador(String key, int tamanho) {
        try {
            int i = Integer.parseInt(key);
            return isJogador(i, tamanho) ? i : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Returns the first card with the id, or null if none matches.
     */
    private Carta getCartaById(List<Carta> cartas, int id) {
        for (Carta c : cartas)
            if (c.getId() == id) return c;
        return null;
    }

    /**
     * True when at most one seat still has pontos. For example, {0,3,0,0} gives true.
     */
    public boolean acabou() {
        boolean undead = false;
        for (Mao m : maos)
            if (pontos[maos.indexOf(m)] > 0)
                if (undead) return false;
                else undead = true;
        return true;
    }
}
