/*
 * Judges and arranges sets of Carta for a computer player, treating getValor() % 13 as the rank
 * and getValor() / 13 as the suit. isValid checks an already ordered list as a group of one rank
 * in distinct suits, or as a same-suit run, with at most one joker. orderSequencia puts an
 * unordered set into run order with the help of hasAdd, and isValidUnordered joins the two.
 * isBateu searches a hand plus an optional drawn card for a winning split, and temTrinca2 tests
 * single 3-card combinations for getTrincas and outs. getDescarte and pescaOuPega choose cards by
 * comparing outs counts.
 */
package valdevia;

import android.util.Log;

import valbevan.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Has no fields and every method is static, so calls share no state.
 */
public class AI {

    /**
     * Tries each card of cartas at the front (ini true) or back of seq and returns the first
     * non-joker card that keeps isValid true. Failing that it returns the last joker that fits,
     * or null if none fits.
     */
    private static Carta hasAdd(List<Carta> seq, List<Carta> cartas, boolean ini) {
        Carta retorno = null;
        // Works on a copy so the caller's list keeps its order while jokers are moved to the end.
        List<Carta> scartas = new ArrayList<>(cartas);
// coringas vao pro fim pra que cartas normais tenham prioridade nas sequencias
        for (Carta k: new ArrayList<>(scartas)) {
            if (k.isCoringa()) {
                scartas.remove(k);
                scartas.add(k);
            }
        }
        for (Carta k : scartas ) {
            // A fresh copy per candidate leaves seq unchanged, so each card is tested against the
            // same sequence.
            List<Carta> ks = new ArrayList<>(seq);
            if (ini) {
                ks.add(0,k);
            }
            else {
                ks.add(k);
            }
            if (isValid(ks)) {
                if (!k.isCoringa())
                    return (k);
                else {
                    // No early return here, so a later fitting joker replaces an earlier one,
                    // while any fitting normal card still wins.
                    retorno = k;
                }
            }
        }
        return retorno;
    }


    /**
     * Expects cartas already in sequence order. More than one joker is rejected outright. An
     * empty list returns true, and a two-card run also passes because no minimum length is checked
     * for runs.
     */
    private static Boolean isValid(List<Carta> cartas) {
        // Jokers are counted first, and a second joker makes the whole list invalid before any
        // other check runs.
        int coringa=0;
        for (Carta k:cartas) {
            if (k.isCoringa()) {
                if (coringa>0) {
                    return false;
                }
                else
                    coringa ++;
            }
        }
        // c[n] marks which suits (value / 13) the non-joker cards use, and temC records whether
        // the joker took part.
        boolean[] c = {false, false, false, false};
        boolean temC=false;
        for (Carta k : cartas) {
            // Only reaches the final card if every card shares the first card's rank or is a joker.
            // Four distinct suits give n == 4 and are rejected.
            if (k.getValor() % 13 == cartas.get(0).getValor() % 13 || k.isCoringa()) {
                if (!k.isCoringa()) {
                    int n = k.getValor() / 13;
                    c[n] = true;
                }
                else
                    temC = true;
                // The group verdict is given only at the last card. A single non-joker card gets
                // there with n == 1 and fails, and a lone joker gets n == 0 and fails; a card of
                // another rank instead breaks out to the run checks below.
                if (cartas.indexOf(k) == (cartas.size() - 1)) {
                    // For example 1, 14, 27 mark suits 0, 1 and 2, so n == 3 and the list is a
                    // group, while 1, 14 alone give n == 2 without a joker and fail.
                    int n = 0;

                    for (int i = 0; i < 4; i++) {
                        if (c[i])
                            n++;
                    }
                    // A group needs exactly three distinct suits, or two suits plus the joker.
                    if (n == 3 || (n==2 && temC == true))
                        return true;
                    else
                        return false;
                }
            }
            else {
                break;
            }

        }
        // In a run no two non-joker cards may share a rank.
        for (Carta i : cartas) {
            for (Carta j : cartas) {
                // i != j compares references, so two distinct objects with equal values are still
                // compared and rejected as a repeated rank.
                if (i != j) {
                    if (!i.isCoringa() && !j.isCoringa()) {
                        if (i.getValor() % 13 == j.getValor() % 13) {
                            return false;
                        }
                    }
                }
            }
        }
        // Run check over adjacent pairs: same suit and value + 1, with the joker covering one
        // gap. Once an ace has followed a king, ace is set, and the run may not step up from a
        // rank-0 card after that.
        boolean ace = false;
        for (int i = 1; i < cartas.size(); i++) {
            Carta a = cartas.get(i - 1);
            Carta b = cartas.get(i);
            boolean b2 = false;
            if (a.isCoringa()) {

                // A leading joker passes here; the card after it is checked on the next pair,
                // against its own successor.
                if (i - 1 == 0) {
                    b2 = true;
                } else {

                    if (b.isCoringa())
                        b2 = true;
                    else {
                        Carta x = cartas.get(i - 2);

                        if (x.isCoringa()) {
                            if (i == 2)
                                b2 = true;
                            else {
                                Carta c2 = cartas.get(i - 3);
                                // Values stay in one suit, so a joker between x and b needs b
                                // == x + 2. For example 29, joker, 31 passes because 29 / 13 == 31 /
                                // 13 == 2.
                                if ((c2.getValor() + 3 == b.getValor()) && (c2.getValor() / 13 == b.getValor() / 13) && ((!ace || (c2.getValor() % 13 != 0)))) {

                                    b2 = true;
                                } else {
                                    if (((c2.getValor() / 13) == (b.getValor() / 13)) && (c2.getValor() % 13 == 10) && (b.getValor() % 13 == 0)) {

                                        ace = true;
                                        b2 = true;
                                    } else
                                        b2 = false;
                                }
                            }
                        } else {
                            // x, joker, b must step by two within one suit. For example 3, joker,
                            // 5 gives 3 + 2 == 5 and 3 / 13 == 5 / 13 == 0. Once an ace has closed
                            // the run high, x may not be rank 0.
                            if ((x.getValor() + 2 == b.getValor()) && (x.getValor() / 13 == b.getValor() / 13) && ((!ace || (x.getValor() % 13 != 0)))) {

                                b2 = true;
                            } else {
                                // Queen, joker, ace closes the run high: 11, joker, 0 keeps suit 0
                                // with ranks 11 and 0, so the joker stands for the king and ace is
                                // set.
                                if (((x.getValor() / 13) == (b.getValor() / 13)) && (x.getValor() % 13 == 11) && (b.getValor() % 13 == 0)) {

                                    ace = true;
                                    b2 = true;
                                } else
                                    b2 = false;
                            }
                        }
                    }
                }
            } else {
                if (!b.isCoringa()) {
                    // Plain step: b must equal a + 1 in the same suit, as in 4 then 5. Once ace is
                    // set, a rank-0 card cannot step up.
                    if ((a.getValor() + 1 == b.getValor()) && (a.getValor() / 13 == b.getValor() / 13) && ((!ace || (a.getValor() % 13 != 0)))) {

                        b2 = true;
                    } else {
                        // King then ace (12 then 0 in suit 0) closes the run high. A following 1
                        // then fails at i == 2, because a is rank 0 with ace set and 0 and 1
                        // differ in rank, so K, A, 2 never wraps around.
                        if (((a.getValor() / 13) == (b.getValor() / 13)) && (a.getValor() % 13 == 12) && (b.getValor() % 13 == 0)) {

                            ace = true;
                            b2 = true;
                        } else if ((i == 1) || ((i == 2) && (coringa > 0))) {

                            if (a.getValor() % 13 == b.getValor() % 13) {
                                b2 = true;
                            } else
                                b2 = false;
                        } else
                            b2 = false;
                    }
                } else
                    b2 = true;
            }

            // The first failing pair rejects the list; reaching the end means every adjacent pair
            // fit.
            if (b2 == false) {
                return false;
            }
        }
        return true;
    }
    /**
     * Orders a copy first, since isValid only accepts cards already in sequence order; the
     * caller's list is not changed.
     */
    public static Boolean isValidUnordered(List<Carta> cartas) {
        return isValid(orderSequencia(cartas));
    }

    public static List<Carta> orderSequencia(List<Carta> cartas) {
        // Copying means sorting and the removals below never touch the caller's list.
        cartas = new ArrayList<>(cartas);
        if (cartas.size()==0)
            return cartas;
        Tools.orderCardByValue(cartas);
        // With three or more cards, a shared rank among the first three sorted cards marks a
        // group, which needs no run order, so 1, 14, 27 comes back just sorted. Lists of one or
        // two cards are also returned just sorted.
        if (cartas.size()>=3) {

            if (cartas.get(0).getValor() % 13 == cartas.get(1).getValor() % 13 ||
                    cartas.get(1).getValor() % 13 == cartas.get(2).getValor() % 13) {
                return cartas;
            }
        } else{
            return cartas;
        }
        // Builds the run outward from the lowest card. Jokers and aces are held back so normal
        // cards are placed first and aces can go low or high at the end.
        List<Carta> ordenados = new ArrayList<Carta>();
        // The first card after sorting seeds the run even if it is a joker or an ace; only the
        // remaining jokers and aces are held back.
        ordenados.add(cartas.remove(0));
        List<Carta> c = new ArrayList<Carta>();
        List<Carta> ases = new ArrayList<Carta>();
        // ks is iterated while cartas shrinks, which avoids ConcurrentModificationException.
        List<Carta> ks = new ArrayList<>(cartas);
        for (Carta x : ks) {
            if (x.isCoringa()) {
                c.add(x);
                cartas.remove(x);
            } else if ((x.getValor()%13)==0){
                    ases.add(x);
                    cartas.remove(x);

            }
        }
        // k is the next card that fits at the front and k2 the next at the back, both chosen by
        // hasAdd against the current run.
        Carta k = hasAdd(ordenados, cartas, true);
        Carta k2 = hasAdd(ordenados, cartas, false);
        boolean cmp = true;
        while(cmp) {
            cmp = false;

            // Front placements win; after each placement both candidates are recomputed because
            // the run's ends have changed. For example, seed 5 with 4 and 6 left (suit 0): 4 fits
            // in front, giving 4, 5, then 6 fits at the back, giving 4, 5, 6.
            while(k!=null || k2!=null) {
                if (k!=null) {
                    cartas.remove(k);
                    ordenados.add(0, k);

                }
                else {
                    cartas.remove(k2);
                    ordenados.add(k2);

                }
                k= hasAdd(ordenados,cartas, true);
                k2 = hasAdd(ordenados,cartas, false);
            }
            // When stuck, one joker is tried at the back. If nothing then fits at the back, it
            // moves to the front, and a second joker may go in front as well. Each pass uses up
            // at least one joker, so the outer loop ends.
            if (c.size() >0) {
                Carta k3 = c.remove(0);
                ordenados.add(k3);
                k2 = hasAdd(ordenados,cartas, false);
                if (k2 == null ) {
                    ordenados.remove(k3);
                    ordenados.add(0,k3);
                    k = hasAdd(ordenados,cartas, true);
                    if (k==null && (c.size()>0)) {
                        Carta k4 = c.remove(0);
                        ordenados.add(0,k4);
                        k = hasAdd(ordenados,cartas, true);
                        if (k ==  null) {
                            ordenados.remove(k3);
                            ordenados.remove(k4);
                            ordenados.add(k3);
                            ordenados.add(k4);

                            k2 = hasAdd(ordenados,cartas, false);
                        }
                    }
                }
                // Another pass follows each placed joker, since it may open room for cards that
                // did not fit before; the loop stops once no joker is left.
                cmp = true;

            }
        }
        // Two aces take both ends, one low and one high; three or more are just appended.
        if (ases.size()==2) {
            ordenados.add(0,ases.get(0));
            ordenados.add(ordenados.size(),ases.get(1));
        }
        else if (ases.size()>2) {
            ordenados.addAll(ases);
        }
        else if (ases.size()==1) {
            // A single ace goes low when it is exactly below the first card (ace 13 before 14), or
            // below it across one or two leading jokers.
            if ((ordenados.get(0).getValor()-1)==ases.get(0).getValor()) {
                ordenados.add(0,ases.get(0));
            }
            else if (ordenados.get(0).isCoringa() &&
                    (ordenados.get(1).getValor()-2)==ases.get(0).getValor()) {
                ordenados.add(0,ases.get(0));
            }
            else if (ordenados.size()>2 && ordenados.get(0).isCoringa() &&
                    ordenados.get(1).isCoringa() &&
                    (ordenados.get(2).getValor()-3) ==ases.get(0).getValor()) {
                ordenados.add(0,ases.get(0));
            }
            else if (ordenados.get(0).isCoringa() &&
                    (ordenados.get(1).getValor()-1)==ases.get(0).getValor()) {
                // With a leading joker and the ace exactly one below the second card, the ace goes
                // just after the joker, so joker, 27, 28 with ace 26 becomes joker, 26, 27, 28.
                ordenados.add(1,ases.get(0));
            }
            else {
                // Otherwise the ace closes the run high. When the last card is the queen (ace +
                // 11), a leading joker moves to the end first so it can stand for the king.
                if ((ases.size()==1 && ordenados.get(0).isCoringa()
                        && (ordenados.get(ordenados.size()-1)).getValor()-11==ases.get(0).getValor())) {
                    ordenados.add(ordenados.remove(0));
                }
                ordenados.add(ases.get(0));

            }


        }
        // Cards that never fit, and unused jokers, are appended as they are, so the result can
        // still fail isValid.
        ordenados.addAll(cartas);
        ordenados.addAll(c);
        return ordenados;
    }

    /**
     * Returns a map with "b" (0, 1 or 2), "d" (a card to discard, or null) and "o" (the cards in
     * arranged order). It first tries each valid 5-card set with a valid rest, then each pair of
     * 3-card combinations with a valid rest, and returns on the first win. A near-win that needs
     * one discard is only remembered, and the last one found is reported.
     */
    public static HashMap<String,Object> isBateu(List<Carta> cartas, Carta compra) {
        // Works on a copy with compra appended, so the caller's hand is unchanged and the drawn
        // card takes part in every search.
        List<Carta> cartas2 = new ArrayList<>(cartas);
        if (compra!=null) {
            cartas2.add(compra);
        }
        HashMap<String,Object> retorno = new HashMap<>();
        List<Carta> bestGuess = new ArrayList<>();
        boolean descartavel = false;

        Carta desc = null;
        // The index bounds keep i < j < k < l < n, so each 5-card subset is visited once; with
        // fewer than five cards the body never runs.
        for (int i = 0; i < cartas2.size()-4; i++) {
            for (int j = i+1; j< cartas2.size()-3; j++) {
                for (int k = j+1; k< cartas2.size()-2; k++) {
                    for (int l = k+1; l< cartas2.size()-1; l++) {
                        for (int n = l+1; n< cartas2.size(); n++) {
                            List<Carta> cs = new ArrayList<>();
                            cs.add(cartas2.get(i));
                            cs.add(cartas2.get(j));
                            cs.add(cartas2.get(k));
                            cs.add(cartas2.get(l));
                            cs.add(cartas2.get(n));

                            if (isValidUnordered(cs)) {

                                String m="";
                                for(Carta o:cs){
                                    m+=", " +o.getValor();
                                }

                                Log.d("IsValid", "o de 5 passou com: " + m);
                                List<Carta> cs2 = new ArrayList<>(cartas2);
                                cs2.removeAll(cs);
                                // An empty rest counts as valid because isValid accepts an empty
                                // list, so a hand of exactly five cards forming one set also wins,
                                // with b == 1.
                                if (isValidUnordered(cs2)) {
                                    // b is 2 only when the rest also holds exactly five cards.
                                    retorno.put("b",cs2.size()==5 ? 2:1);
                                    retorno.put("d",null);
                                    List<Carta> os = new ArrayList<>();
                                    os.addAll(orderSequencia(cs));
                                    os.addAll(orderSequencia(cs2));
                                    retorno.put("o",os);
                                    return (retorno);
                                }

                                else {
                                    // When a five-card rest fails, each card is dropped in turn.
                                    // The first whose removal leaves a valid four becomes the
                                    // discard candidate, and the search goes on in case a full win
                                    // exists.
                                    if (cs2.size()==5) {
                                        for (Carta z:new ArrayList<Carta>(cs2)) {
                                            cs2.remove(z);
                                            if (isValidUnordered(cs2)) {
                                                descartavel = true;
                                                desc = z;
                                                bestGuess  = new ArrayList<Carta>();
                                                bestGuess.addAll(orderSequencia(cs));
                                                bestGuess .addAll(orderSequencia(cs2));
                                                break;
                                            }
                                            // Restoring z appends it at the end, which does not
                                            // disturb the loop because it iterates over a copy.
                                            cs2.add(z);
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when no 5-card win exists. Each candidate triple is a fresh list, which
        // matters because temTrinca2 sorts the list it receives.
        for (int i = 0; i < cartas2.size()-2; i++) {
            for (int j = i+1; j< cartas2.size()-1; j++) {
                for (int k = j+1; k< cartas2.size(); k++) {
                    List<Carta> cs = new ArrayList<>();
                    cs.add(cartas2.get(i));
                    cs.add(cartas2.get(j));
                    cs.add(cartas2.get(k));
                    if (temTrinca2(cs)) {
                        List<Carta> cs2 = new ArrayList<>(cartas2);
                        cs2.removeAll(cs);
                        for (int l = 0; l < cs2.size()-2; l++) {
                            for (int n = l+1; n< cs2.size()-1; n++) {
                                for (int o = n+1; o< cs2.size(); o++) {
                                    List<Carta> cs3 = new ArrayList<>();
                                    cs3.add(cs2.get(l));
                                    cs3.add(cs2.get(n));
                                    cs3.add(cs2.get(o));
                                    if (temTrinca2(cs3)) {
                                        List<Carta> cs4 = new ArrayList<>(cs2);
                                        cs4.removeAll(cs3);
                                        if (isValidUnordered(cs4)) {
                                            // b is 2 when the rest holds exactly four cards,
                                            // otherwise 1; an empty rest again counts as valid.
                                            retorno.put("b",cs4.size()==4 ? 2:1);
                                            retorno.put("d",null);
                                            List<Carta> os = new ArrayList<>();
                                            os.addAll(orderSequencia(cs));
                                            os.addAll(orderSequencia(cs3));
                                            os.addAll(orderSequencia(cs4));
                                            retorno.put("o",os);
                                            return(retorno);
                                        }
                                        else {
                                            // A failing four-card rest is retried without each
                                            // card in turn, and a remaining 3-card combination
                                            // records z as the discard.
                                            if (cs4.size()==4) {
                                                for (Carta z:new ArrayList<Carta>(cs4)) {
                                                    cs4.remove(z);
                                                    if (temTrinca2(cs4)) {
                                                        descartavel = true;
                                                        desc = z;
                                                        bestGuess  = new ArrayList<Carta>();
                                                        bestGuess.addAll(orderSequencia(cs));
                                                        bestGuess .addAll(orderSequencia(cs3));
                                                        bestGuess.addAll(orderSequencia(cs4));
                                                        break;
                                                    }
                                                    cs4.add(z);
                                                }
                                            }

                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
        // Reached when no full win exists. b is 1 only if a one-discard arrangement was recorded,
        // and o then holds the last such arrangement; otherwise d is null and o is empty.
        retorno.put("d", desc);
        retorno.put("b", descartavel ? 1:0);
        retorno.put("o", bestGuess);
        return retorno;
    }
    /**
     * Picks the card whose removal leaves the most outs, among cards at positions from getFeitas()
     * on. The last card is the fallback when every card is skipped.
     */
    public static Carta getDescarte(Mao mao) {
        AI.isBateu(mao.getCartas(),null);
        Carta descarte = null;
        Long time = System.currentTimeMillis();
        descarte = mao.getCartas().get(mao.getCartas().size()-1);
        // Starting at -1 lets the first eligible card win even with zero outs.
        int outsDesc = -1;

        for (Carta x : new ArrayList<>(mao.getCartas())) {
            // indexOf finds the first equal card, so positions below getFeitas() are never chosen
            // as the discard.
            if (mao.getCartas().indexOf(x)<mao.getFeitas()) {
                continue;
            }
            List<Carta> nova2 = new ArrayList<>(mao.getCartas());
           nova2.remove(x);
            int outs = outs(nova2,mao.getFeitas());

            // Strict > keeps the earliest card among equal outs counts.
            if (outs>outsDesc) {
                descarte = x;
                outsDesc=outs;
            }
        }
        Log.d("Descartetime: ", String.valueOf(System.currentTimeMillis()-time)+"ms");
        return descarte;
    }
    /**
     * Counts how many of the values 0 to 51, each added as one new Carta, give the cards from
     * position feitas onward a 3-card combination. Returns 0 when feitas is 9 or more.
     */
    public static int outs(List<Carta> nova, int feitas) {
        int n=0;
        if (feitas <9) {
            List<Carta> pt = new ArrayList<>();
            // pt holds only the cards past the first feitas positions.
            for (int i = 0; i < nova.size()-feitas; i++) {
                pt.add(nova.get(feitas + i));
            }
            for (int i = 0; i < 52; i++) {
                Carta c = new Carta(i);
                pt.add(c);
                // If pt already contains a combination, every value counts and n ends at 52.
                if (temTrinca(pt)) {
                    n++;
                }
                // Removing c restores pt before the next value is tried.
                pt.remove(c);
            }
        }

        return n;
    }

    /**
     * Tries each 3-card subset in index order and stops at the first combination; fewer than three
     * cards give false.
     */
    private static boolean temTrinca(List<Carta> cartas) {
        for (int i=0;i<cartas.size()-2;i++) {
            for (int j=i+1; j<cartas.size()-1;j++) {
                for (int k =j+1;k<cartas.size();k++) {
                    // Each subset is a fresh list because temTrinca2 sorts the list it receives.
                    List<Carta> pt2 = new ArrayList<Carta>();
                    pt2.add(cartas.get(i));
                    pt2.add(cartas.get(j));
                    pt2.add(cartas.get(k));
                    if (temTrinca2(pt2)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Sorts the caller's list in place and looks only at its first three cards. A joker is
     * checked for only at index 2 after sorting.
     */
    private static boolean temTrinca2(List<Carta> cartas) {
        if (cartas.size()<3)
            return false;
        Tools.orderCardByValue(cartas);
        if (cartas.get(2).isCoringa()) {
            // Two jokers never make a combination.
            if (cartas.get(1).isCoringa())
                return false;
            else if ((cartas.get(0).getValor()/13)==(cartas.get(1).getValor()/13)) {
                // Two same-suit cards plus a joker: either a one-card gap (14, 16) or adjacent values.
                // An ace with a queen or king also counts, closing the run high.
                if (cartas.get(0).getValor()+2==cartas.get(1).getValor())
                    return true;
                else if (cartas.get(0).getValor()%13==0 && (cartas.get(1).getValor()%13)==12)
                    return true;
                else if (cartas.get(0).getValor()%13==0 && (cartas.get(1).getValor()%13)==11)
                    return true;
                else if (cartas.get(0).getValor()+1==cartas.get(1).getValor())
                    return true;
                else
                    return false;
            }
            // Cards of different suits plus a joker count only when they share a rank.
            if ((cartas.get(0).getValor()%13==cartas.get(1).getValor()%13))
                return true;
            else
                return false;
        } else {
            // Without a joker, two same-suit cards need the third in the same suit and one above
            // the second.
            if ((cartas.get(0).getValor()/13)==(cartas.get(1).getValor()/13)) {
                if ((cartas.get(0).getValor()/13)!=(cartas.get(2).getValor()/13))
                    return false;
                else if ((cartas.get(1).getValor()+1!=cartas.get(2).getValor()))
                    return false;
                else {
                    // Ace, queen, king of one suit counts (0, 11, 12); otherwise the three must be
                    // consecutive, as in 3, 4, 5.
                    if ((cartas.get(0).getValor()%13==0) && (cartas.get(1).getValor()%13)==11)
                        return true;
                    else if (cartas.get(0).getValor()+1==cartas.get(1).getValor())
                        return true;
                    else
                        return false;
                }
            }
            else if ((cartas.get(0).getValor()==cartas.get(1).getValor()) ||
                    (cartas.get(0).getValor()==cartas.get(2).getValor()) ||
                    (cartas.get(1).getValor()==cartas.get(2).getValor()))
                return false;
            else if ((cartas.get(0).getValor()%13==cartas.get(1).getValor()%13)) {
                if (cartas.get(1).getValor()%13 != cartas.get(2).getValor()%13)
                    return false;
                else {
                    return cartas.get(0).getValor()%13 != cartas.get(2).getValor()%13 ? false : true;
                }
            }
            else
                return false;
        }
    }
    /**
     * Returns indices of up to three disjoint 3-card groups. It stops as soon as three are found,
     * otherwise keeping the most recent pair, or the most recent lone group when no pair was found.
     */
    public static List<Integer> getTrincas(Mao m, Carta compra) {
        List<Carta> cs = new ArrayList<>(m.getCartas());
        if (compra!=null)
            cs.add(compra);
        List<Integer> ret = new ArrayList<>();
        for (int i =0; i<cs.size()-2; i++) {
            for (int j=i+1; j<cs.size()-1; j++) {
                for (int k=j+1; k<cs.size(); k++) {
                    List<Carta> cs2 = new ArrayList<>();
                    cs2.add(cs.get(i));
                    cs2.add(cs.get(j));
                    cs2.add(cs.get(k));
                    // i, j and k index cs, where compra sits last. The indices for later groups
                    // come from indexOf on cs too.
                    if (temTrinca2(cs2)) {
                        // A lone group is stored only while ret holds fewer than six indices, so
                        // it never replaces a pair already found.
                        if (ret.size() < 6) {
                        ret = new ArrayList<>();
                        ret.add(i);
                        ret.add(j);
                        ret.add((k));
                        }
                        List<Carta> restante = new ArrayList<>(cs);
                        List<Carta> prov = new ArrayList<>();
                        prov.add(cs.get(i));
                        prov.add(cs.get(j));
                        prov.add(cs.get(k));
                        restante.removeAll(prov);
                        for (int l=0; l<restante.size()-2; l++) {
                            for (int m1 =l+1; m1<restante.size()-1; m1++) {
                                for (int n=m1+1; n<restante.size(); n++) {
                                    List<Carta> cs3 = new ArrayList<>();
                                    cs3.add(restante.get(l));
                                    cs3.add(restante.get(m1));
                                    cs3.add(restante.get(n));

                                    if (temTrinca2(cs3)) {
                                        // A pair of groups overwrites ret, so the last pair found
                                        // is returned if no third group appears.
                                        ret = new ArrayList<>();
                                        ret.add(i);
                                        ret.add(j);
                                        ret.add(k);
                                        // indexOf returns the first equal card in cs, mapping
                                        // cards from the remaining lists back to positions.
                                        ret.add(cs.indexOf(restante.get(l)));
                                        ret.add(cs.indexOf(restante.get(m1)));
                                        ret.add(cs.indexOf(restante.get(n)));
                                        List<Carta> restante2 = new ArrayList<>(restante);
                                        prov = new ArrayList<>();
                                        prov.add(restante.get(l));
                                        prov.add(restante.get(m1));
                                        prov.add(restante.get(n));
                                        restante2.removeAll(prov);
                                        for (int o=0; o<restante2.size()-2; o++) {
                                            for (int p =o+1; p<restante2.size()-1; p++) {
                                                for (int q =p+1; q<restante2.size(); q++) {
                                                    List<Carta> cs4 = new ArrayList<>();
                                                    cs4.add(restante2.get(o));
                                                    cs4.add(restante2.get(p));
                                                    cs4.add(restante2.get(q));

                                                    if (temTrinca2(cs4)) {
                                                        List<Integer> md = new ArrayList<>();
                                                        md.add(i);
                                                        md.add(j);
                                                        md.add(k);
                                                        md.add(cs.indexOf(restante.get(l)));
                                                        md.add(cs.indexOf(restante.get(m1)));
                                                        md.add(cs.indexOf(restante.get(n)));
                                                        md.add(cs.indexOf(restante2.get(o)));
                                                        md.add(cs.indexOf(restante2.get(p)));
                                                        md.add(cs.indexOf(restante2.get(q)));
                                                        // A third disjoint group ends the search with nine
                                                        // indices.
                                                        return md;
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
        // Holds zero, three or six indices.
        return ret;
    }

    /**
     * Tries replacing each card at or after position getFeitas() with pesca and counts outs.
     * Returns the card to give up for the best count, or null.
     */
    public static Carta pescaOuPega(Carta pesca, Mao mao) {
        Carta oDescarta = null;
        // Starting at 0 means a replacement needs at least one out to be chosen.
        int outsDesc = 0;
        for (Carta x : new ArrayList<>(mao.getCartas())) {
            if (mao.getCartas().indexOf(x)<mao.getFeitas()) {
                continue;
            }
            List<Carta> nova2 = new ArrayList<>(mao.getCartas());
            nova2.remove(x);
            // pesca goes at the end, past the feitas positions, so outs always includes it.
            nova2.add(pesca);
            int outs = outs(nova2,mao.getFeitas());

            if (outs>outsDesc) {
                oDescarta = x;
                outsDesc=outs;
            }
        }

        // The best count must exceed twice mao.getOuts(); with getOuts() 5 it needs more than 10.
        return outsDesc>(mao.getOuts()*2.0f)?oDescarta:null;

    }

}
