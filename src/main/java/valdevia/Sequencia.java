/*
 * Represents one meld of cards. The constructor treats it as a same-rank trinca when it holds no
 * valor-52 card and its first two cards share a rank; otherwise it is a sequence. ordena sorts
 * only sequences. podeAdd checks a copy with AI.isValidUnordered without changing the meld, while
 * adiciona appends without checking.
 */
package valdevia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Sequencia {
    private List<Carta> cartas;
    public boolean trinca;
    
    public Boolean hasCuringa(){
        for(Carta c : cartas){
            // A joker is recognised here by valor 52, while has4naipes uses isCoringa.
            if(c.getValor() == 52){
                return true;
            }
        }
        return false;
    }

    public Sequencia(List<Carta> carta){
        cartas = carta;
        if(!hasCuringa()){
            // For example, valor 3 and 16 are both rank 3, so the meld is a trinca.
            if(carta.get(0).getValor() % 13 == carta.get(1).getValor() % 13){
                trinca = true;
            } else {
                trinca = false;
            }
        } else {
            trinca = false;
        }
        ordena();
    }
    
    public boolean adiciona(Carta c){
        // The single-card form does not reorder; the list form reorders once after appending
        // everything.
        cartas.add(c);
        return true;
    }
    
    public boolean adiciona(List<Carta> s){
        for(Carta c : s){
            if(!adiciona(c)){
                return false;
            }
        }
        ordena();
        return true;
    }

    /**
     * @return the cartas
     */
    public List<Carta> getCartas() {
        return cartas;
    }
    
    public static boolean podeFormar(List<Carta> carta){
        return AI.isValidUnordered(carta);
    }
    
    public boolean podeAdd(List<Carta> carta, boolean kill){
        List<Carta> newC = new ArrayList<>(cartas);
        newC.addAll(carta);
        return AI.isValidUnordered(newC);
    }
    
    public boolean podeAdd(Carta carta, boolean kill){
        List<Carta> newC = new ArrayList<>(cartas);
        newC.add(carta);
        return AI.isValidUnordered(newC);
    }
    
    public void ordena(){
        // A trinca keeps its order. A sequence is ordered by AI.orderSequencia and then reversed.
        if(!trinca){
            cartas = AI.orderSequencia(cartas);
            Collections.reverse(cartas);
        }
    }
    
    /**
     * The suit index is valor / 13, and jokers are not counted.
     */
    public boolean has4naipes(){
        boolean[] naipes = new boolean[4];
        for(Carta c : cartas){
            if(!c.isCoringa())
            naipes[c.getValor() / 13] = true;
        }
        int d = 0;
        for(int i = 0; i < 4; i++){
            if(naipes[i]){
                d++;
            }
        }
        // True only when all four suits appear, such as a trinca holding one card of each suit.
        return d == 4;
    }
}
