/*
 * Keeps a discard pile as a list whose last element is the top card, where cards go on top and are
 * taken back from the top.
 */
package valdevia;

import java.util.ArrayList;
import java.util.List;

public class Descarte {

    private List<Carta> cartas;

    public Descarte() {
        cartas = new ArrayList<Carta>();
    }

    public void addCarta(Carta c) {
        cartas.add(c);
    }

    /**
     * Peeks at the top card without removing it, and gives null on an empty pile.
     */
    public Carta getLast() {
        Carta r = null;
        if (this.cartas.size() > 0)
            r = this.cartas.get(cartas.size() - 1);
        return r;
    }

    /**
     * Clears the top card's pile flag before removing it, so the card no longer reports itself as
     * discarded. Gives null on an empty pile.
     */
    public Carta resgata() {
        if (this.cartas.size() > 0) {
            this.cartas.get(cartas.size() - 1).setNoDescarte(false);
            return this.cartas.remove(cartas.size() - 1);
        }
        return null;
    }

    /**
     * Hands out the backing list itself, so any change a caller makes alters the pile.
     */
    public List<Carta> getCartas() {
        return cartas;
    }

}
