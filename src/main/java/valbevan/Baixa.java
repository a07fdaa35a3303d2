/*
 * Pairs a list of Carta with a Sequencia, storing both references exactly as passed and returning
 * them through getters without copying.
 */
package valbevan;

import valdevia.Carta;
import valdevia.Sequencia;

import java.util.List;

public class Baixa {
    private List<Carta> cartas;
    private Sequencia onde;

    public Baixa(List<Carta> cartas, Sequencia onde) {
        this.cartas = cartas;
        this.onde = onde;
    }

    public List<Carta> getCartas() {
        return cartas;
    }

    public Sequencia getOnde() {
        return onde;
    }
}
