/*
 * Receives one conversation's latest message as reported by Social.getUltimasConversas.
 */
package social;

public interface OnUltimasMessagesRun {
    void OnUltimasMessagesRun(UltimaMensagem ultimaMensagem);
}
