/*
 * Holds one private message as Social.getMessagesAddListener reads it: its push key, the sender's
 * id, the text, and the server time in milliseconds, or 0 when no time is stored.
 */
package social;

/**
 * One private message, stored as social/mensagens/<conversa>/<key> = {quem, m, t}.
 */
public class Message {
    /**
     * Push key; ordering by key orders the messages by creation.
     */
    private String key;
    private String quemEnviou;
    private String message;
    private long time;

    public Message(String key, String quemEnviou, String message, long time) {
        this.key = key;
        this.quemEnviou = quemEnviou;
        this.message = message;
        this.time = time;
    }

    public String getKey() {
        return key;
    }

    public String getQuemEnviou() {
        return quemEnviou;
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }
}
