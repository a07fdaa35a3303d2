/*
 * Holds the values given to its constructor, which are two card lists, a list of card lists and
 * three counts, and returns them through getters. The lists are kept as the same objects the
 * caller passed, not copied.
 */
package valdevia;

import java.util.List;

public class AiCalcule {
    private List<Carta> sobra, sobraParcial;
    private int pontos, pontosParciais, duplas;
    private List<List<Carta>> validos;
    /**
     * The parameter order differs from the field order: the list of lists comes third, before the
     * three ints.
     */
    public AiCalcule(List<Carta> sobra, List<Carta> sobraParcial, List<List<Carta>> validos, int pontos,
                     int pontosParciais, int duplas) {
        this.sobra = sobra;
        this.sobraParcial = sobraParcial;
        this.pontos = pontos;
        this.pontosParciais = pontosParciais;
        this.duplas = duplas;
        this.validos = validos;

    }

    public List<Carta> getSobra() {
        return sobra;
    }

    public List<Carta> getSobraParcial() {
        return sobraParcial;
    }

    public int getPontos() {
        return pontos;
    }

    public int getPontosParciais() {
        return pontosParciais;
    }

    public int getDuplas() {
        return duplas;
    }

    public List<List<Carta>> getValidos() {
        return validos;
    }
}
