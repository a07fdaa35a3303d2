/*
 * Holds the state of a game: the hands, the table and draw card lists, and the laid sequences. The
 * constructor keeps references to the given lists.
 */
package util;

import valdevia.Carta;
import valdevia.Sequencia;

import java.util.List;

public class SavedJogo {
    public List<List<Carta>> maos;
    public List<Carta> mesa, baralho;
    public List<List<Sequencia>> jogos;

    public SavedJogo(List<List<Carta>> maos, List<Carta> mesa, List<Carta> baralho, List<List<Sequencia>> jogos) {
        this.maos = maos;
        this.mesa = mesa;
        this.baralho = baralho;
        this.jogos = jogos;
    }
}
