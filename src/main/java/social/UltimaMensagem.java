package social;

/**
 * Last message of a conversation, stored as social/ultimas/<uid>/<outro> = {q1, q2, m, lida, d}:
 * q1 sent it to q2.
 */
public class UltimaMensagem {
    private String q1;
    private String q2;
    private String message;
    private boolean lida;
    private long date;

    public UltimaMensagem(String q1, String q2, String message, boolean lida, long date) {
        this.q1 = q1;
        this.q2 = q2;
        this.message = message;
        this.lida = lida;
        this.date = date;
    }

    public String getQ1() {
        return q1;
    }

    public String getQ2() {
        return q2;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isLida() {
        return lida;
    }

    public long getDate() {
        return date;
    }
}
