/*
 * Lays out every card of the game on screen. setDimens stores the surface size and the two card
 * sizes, and it must run before refresh, or every position comes out from zero sizes. refresh
 * places the local seat eu's hand, each opponent's hand, the deck and the discard pile, records
 * one anchor point per seat in imp, and rebuilds the combined card list. runBate fires once when
 * jogo first reports bateu, and reset rearms it and passes the card list to jogo.reset.
 */
package valdevia;

import dalvoza.ValdeviaView;

import java.util.ArrayList;
import java.util.List;

public class JogoDimens {
    
    /**
     * Replaced on each refresh and filled in a fixed order: deck, then each hand by seat, then
     * discard.
     */
    private List<Carta> cartas = new ArrayList();
    /**
     * cartaWS and cartaHS are the sizes used for cards placed with setSmall(true); cartaW and
     * cartaH are used for the local hand.
     */
    private int cartaW, cartaH, cartaHS, cartaWS, width, height;
    /**
     * Local latch so runBate runs only once per round, until reset clears it.
     */
    private boolean bateu = false;
    public Runnable runBate;
    /**
     * Zero means not yet set. refresh computes them once and keeps them afterwards.
     */
    protected int descartex = 0, descartey = 0;
    protected Jogo jogo;
    /**
     * imp[seat] holds an x,y anchor for each of the four table positions.
     */
    protected int[][] mesas = new int[4][4], imp = new int[4][2];
    
    public JogoDimens(Jogo j){
        jogo = j;
    }

    public void setDimens(int w, int h, int cw, int ch, int cws, int chs){
        width = w;
        height = h;
        cartaH = ch;
        cartaW = cw;
        cartaHS = chs;
        cartaWS = cws;
    }
    
    public void refresh(int eu){
        // yDif is the shift that centres a small card turned by 90 degrees; for example cartaHS 60
        // and cartaWS 40 give 10.
        int margem = (width / 50), yDif = (cartaHS - cartaWS) / 2, yAdd;
        imp[0][0] = margem;
        imp[0][1] = height - cartaH - margem;
        // local player's hand, face up along the bottom edge
        for(Carta c : new ArrayList<>(jogo.getMao(eu).getCartas())){
            // Width minus a width/15 margin on each side and one card width, split into 9 gaps;
            // width 1500 and cartaW 100 give 133.
            int espaco = (width - (width / 15) * 2 - cartaW) / 9;
            // Centres the fan. Nine cards span 8*133+100 = 1164, so the first card starts at
            // (1500-1164)/2 = 168.
            int minus = (width - (jogo.getMao(eu).getCartas().size() - 1) * espaco - cartaW) / 2;
            int y = (height - cartaH);
            c.setX(minus + jogo.getMao(eu).getCartas().indexOf(c) * espaco);
            c.setY(y);
            c.setSmall(false);
            c.setAngle(0f);
            c.setMostra(true);
        }
        // Length of the strip along which each opponent's cards are spread.
        int downDif = (width / 3);
        imp[1][0] = margem;
        imp[1][1] = margem * 2 + downDif;
        // next player, rotated along the left edge
        if(jogo.getMaos().size() != 2 && getJogo().getMaos().size() > (eu + 1) % 4)
        for(Carta c : new ArrayList<>(jogo.getMao((eu + 1) % 4).getCartas())){
            // The step is divided by 8 before multiplying by the index, so nine cards cover the
            // strip; cards stack upward from its lower end.
            yAdd = (downDif - cartaWS) / 8 * jogo.getMao((eu + 1) % 4).getCartas().indexOf(c) + yDif;
            c.setX(margem + yDif);
            c.setY(margem - yAdd + downDif - cartaWS);
            c.setAngle(-90f);
            c.setSmall(true);
            // Face down unless the round has ended and this seat is the one that went out.
            c.setMostra(jogo.getBateu() && jogo.quemBateu == (eu + 1) % 4);
        }
        imp[2][0] = width - margem;
        imp[2][1] = margem * 2 + cartaHS;
        // opposite player along the top edge (the only opponent in a two-player game)
        if(getJogo().getMaos().size() > (eu + 2) % 4 || jogo.getMaos().size() == 2){
            Mao m;
            if(jogo.getMaos().size() == 2){
                if(jogo.getEu() == 0){
                    m = jogo.getMao(1);
                } else {
                    m = jogo.getMao(0);
                }
            } else {
                m = jogo.getMao((eu + 2) % 4);
            }
            for(Carta a : new ArrayList<>(m.getCartas())){
                if(a == null){
                    continue;
                }
                a.setX(width - downDif - margem + (downDif - cartaWS) / 8 * m.getCartas().indexOf(a));
                a.setY(margem);
                a.setAngle(0f);
                a.setSmall(true);
                // quemBateu is compared with m's index in getMaos(), because m may have been
                // picked without a seat formula.
                a.setMostra(jogo.getBateu() && jogo.quemBateu == jogo.getMaos().indexOf(m));
            }
        }
        imp[3][0] = width - margem;
        imp[3][1] = height - margem * 2 - downDif - cartaH;
        // previous player, rotated along the right edge
        if(jogo.getMaos().size() != 2 && getJogo().getMaos().size() > (eu + 3) % 4)
        for(Carta b :new ArrayList<>(jogo.getMao((eu + 3) % 4).getCartas())){
            if(b == null){
                continue;
            }
            int x = width - cartaHS - margem + yDif;
            int y = height - cartaH - downDif - margem - yDif + (downDif - cartaWS) / 8 * jogo.getMao((eu + 3) % 4).getCartas().indexOf(b);
            b.setX(x);
            b.setY(y);
            b.setAngle(90f);
            b.setSmall(true);
            b.setMostra(jogo.getBateu() && jogo.quemBateu == (eu + 3) % 4);
        }
        // Face-down deck drawn as a slightly diagonal stack, shifted width/2000 in x and
        // width/2500 in y per card.
        for(Carta c : new ArrayList<>(jogo.getBaralho().getCartas())){
            int b = jogo.getBaralho().getCartas().indexOf(c);
            c.setX(width / 2 - cartaWS / 2 + width * b / 2000);
            c.setY(height/2 - cartaWS - cartaWS/4 + b * width / 2500);
            c.setAngle(90f);
            c.setMostra(false);
            c.setSmall(true);
        }
        if(descartex == 0){
            descartex = width/2 - cartaWS/2;
        }
        if(descartey == 0){
            descartey = height/2+cartaWS/4;
        }
        for(Carta c : new ArrayList<>(jogo.getDescarte().getCartas())){
            // Each discarded card is positioned only once, and getNoDescarte keeps later refreshes
            // from moving it. Valor 17 with width 1600 lands about 6 px right and 6 px down of the
            // pile origin.
            if(!c.getNoDescarte()){
                c.setX((int) (descartex + (c.getValor() / 52f) * (width / 80)));
                c.setY((int) (descartey + ((c.getValor() % 13) / 13f) * (width / 80)));
                c.setAngle(0f);
                c.setNoDescarte(true);
                c.setMostra(true);
                c.setSmall(true);
            }
        }
        cartas = new ArrayList<>();
        if(jogo.getBaralho().getCartas().size() > 0){
            cartas.addAll(jogo.getBaralho().getCartas());
        }
        // Expects jogo to hold a hand for every entry of ValdeviaView.players.
        for(int c = 0; c < ValdeviaView.players.length; c++)
        cartas.addAll(jogo.getMao(c).getCartas());
        cartas.addAll(jogo.getDescarte().getCartas());
        // Fires only on the change from not bateu to bateu.
        if(jogo.bateu && !bateu){
            if(runBate != null){
                runBate.run();
            }
            bateu = true;
        }
    }
    
    public List<Carta> getCartas(){
        return cartas;
    }
    
    public void reset(){
        bateu = false;
        jogo.reset(cartas);
    }
    
    public Jogo getJogo(){
        return jogo;
    }

}
