/*
 * Holds one player's cards together with a draw flag and cached counts of completed games and
 * outs. pesca moves a card from a Baralho into the hand and sets pescou; descarta moves one to a
 * Descarte and clears it. AI hands are re-sorted by value on addCarta. calcule reorders the hand
 * so its completed games sit first, in triples, and refreshes feitas and outs.
 */
package valdevia;

import valbevan.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Mao {
    private List<Carta> cartas = new ArrayList();
    private boolean pescou = false;
    /**
     * Always set in the constructor, so unboxing in isAi does not see null.
     */
    private Boolean isAI;
    private int feitas = 0;
    private int outs = 0;
    
    public Mao(boolean b){
        isAI = b;
    }
    
    public void addCarta(Carta carta){
        getCartas().add(carta);
        // Only AI hands are kept sorted, and only once there are at least two cards.
        if(isAi() && getCartas().size() > 1){
            Tools.orderCardByValue(getCartas());
        }
    }

    /**
     * @return the cartas
     */
    public List<Carta> getCartas() {
        return cartas;
    }
    
    public boolean isAi(){
        return isAI;
    }
    
    /**
     * Sorts by current screen x, so after the player moves a card its list index follows its
     * on-screen position.
     */
    public void orderByX(){
        Collections.sort(getCartas(), new Comparator<Carta>() {
            @Override
            public int compare(Carta c1, Carta c2) {
                if(c1.getX() > c2.getX()){
                    return 1;
                } else {
                    return -1;
                }
            }
        });
    }

    /**
     * @return the pescou
     */
    public boolean isPescou() {
        return pescou;
    }
    
    /**
     * Points left in hand. Jokers and rank 0 (valor % 13) count 15, ranks 9 to 12 count 10, and other
     * ranks count rank + 1. For example, valor 17 is rank 4 and counts 5.
     */
    public int getPontos(){
        int p = 0;
        for(Carta c : cartas){
            if(c.isCoringa() || c.getValor() % 13 == 0){
                p += 15;
                continue;
            }
            switch (c.getValor() % 13) {
                case 9:
                case 10:
                case 11:
                case 12:
                    p += 10;
                    // Inside the switch, continue applies to the enclosing for loop and skips the
                    // rank + 1 addition below.
                    continue;
            }
            p += c.getValor() % 13 + 1;
        }
        return p;
    }
    
    public boolean pesca(Baralho baralho){
        // On an empty deck, returns false and leaves pescou unchanged.
        if(baralho.getCartas().size() == 0){
            return false;
        }
        pescou = true;
        // Adds directly to the list, so an AI hand is not re-sorted on this path.
        getCartas().add(baralho.pesca());
        return true;
    }
    
    public void descarta(Descarte descarte, Carta carta){
        descarte.addCarta(carta);
        getCartas().remove(carta);
        // Discarding clears the drawn state for the next turn.
        pescou = false;
    }

    /**
     * @param pescou the pescou to set
     */
    public void setPescou(boolean pescou) {
        this.pescou = pescou;
    }
    
    public int getFeitas(){
        return feitas;
    }
    
    public boolean calcule(){
        // Returns early with feitas and outs unchanged, because the regrouping below reads indices
        // 0 to 8.
        if(cartas.size() < 9){
            return false;
        }
        // l holds indices of the cards that form games, and the hand is rebuilt only when their
        // count changes.
        List<Integer> l = AI.getTrincas(this, null);
        // reorder the hand so the cards forming games come first
        if(l != null && feitas != l.size()){
            feitas = l.size();
            List<Carta> old = new ArrayList<>(cartas);
            cartas = new ArrayList<>();
            // Game cards go first in l's order, then the remaining cards in their previous order.
            for(Integer i : l){
                cartas.add(old.get(i));
            }
            for(Carta c : old){
                if(!cartas.contains(c)){
                    cartas.add(c);
                }
            }
        }
        for(int r = 0; r < 3; r++){
            List<Carta> s = new ArrayList<>();
            s.add(cartas.get(r * 3));
            s.add(cartas.get(r * 3 + 1));
            s.add(cartas.get(r * 3 + 2));
            if(s.size() == 3){
                // Each triple is taken out, ordered by AI.orderSequencia, and put back at the same
                // offset r*3.
                cartas.removeAll(s);
                s = AI.orderSequencia(s);
                cartas.addAll(r * 3, s);
            }
        }
        outs = AI.outs(cartas, feitas);
        // True only when the games found cover all nine cards.
        return l != null && l.size() == 9;
    }
    
    public int getOuts(){
        return outs;
    }
}
