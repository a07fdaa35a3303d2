/*
 * Holds a deck as a list of Carta: povoa adds values 0 to 107 and shuffles them, and pesca then
 * draws from the front.
 */
package valdevia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Baralho {
    private List<Carta> cartas;
    public Baralho(){
        cartas= new ArrayList<>();
    }
    public void povoa(){
        for(int i=0; i<108; i++){
            cartas.add(new Carta(i));
        }
        embaralha();
    }
    public Carta pesca(){
        if(cartas.size()>0) {
            // Draws from index 0, and an empty deck gives null.
            return cartas.remove(0);
        }
        else
            return null;
    }

    public void setCartas(List<Carta> cartas) {
        this.cartas = new ArrayList<>(cartas);
    }

    public void embaralha(){
        Collections.shuffle(cartas);
    }
    public List<Carta> getCartas(){
        // Returns the live list, so changes made by callers affect later draws.
        return cartas;
    }


}
