/*
 * Models one playing card: a fixed id, a value derived from that id when the card is built, and
 * mutable state for drawing it. That drawing state covers position, angle, face-up flag, moving
 * flag, colour, size flag and a flag marking it as lying on the discard pile. The class is
 * Serializable, so whole cards can be saved and restored.
 */
package valdevia;

import java.io.Serializable;

public class Carta implements Serializable {
    /**
     * A fixed stream identifier, so saved cards stay readable while the class's serialized fields
     * stay the same.
     */
    public final static long serialVersionUID = 57346476L;
    private int id;
    private int valor;
    private float angle;
    private boolean mostra;
    private int x, y;
    private boolean isMoving = false;
    /**
     * Descarte.resgata clears this when the top card leaves the pile, and Jogo clears it on every
     * card when it deals a new round.
     */
    private boolean isnodescarte = false;
    /**
     * -1 is the default, and Jogo.reset puts it back to -1 on reused cards.
     */
    private int color = -1;
    private boolean small;

    public Carta(int id, boolean mostra, int angle) {
        this.angle = angle;
        this.mostra = mostra;
        this.id = id;
        // Ids 0 to 103 cover two 52-card runs with the same values (id 60 gives valor 8, like id
        // 8). Any id of 104 or more gets valor 52, which isCoringa() reports.
        valor = id < 104 ? id % 52 : 52;
    }

    public int getId() {
        return id;
    }

    /**
     * Builds a face-down card at angle 0.
     */
    public Carta(int id) {
        this(id, false, 0);
    }

    public int getValor() {
        return valor;
    }

    public boolean isMostra() {
        return mostra;
    }

    public void setMostra(boolean mostra) {
        this.mostra = mostra;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public boolean isMoving() {
        return isMoving;
    }

    public void setMoving(boolean moving) {
        isMoving = moving;
    }

    public void setNoDescarte(boolean isnodescarte) {
        this.isnodescarte = isnodescarte;
    }

    public boolean getNoDescarte() {
        return isnodescarte;
    }

    /**
     * True only for ids of 104 or more, because ids 0 to 103 give values 0 to 51 through the
     * modulo.
     */
    public boolean isCoringa() {
        return valor == 52;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public boolean isSmall() {
        return small;
    }

    public void setSmall(boolean small) {
        this.small = small;
    }

}
