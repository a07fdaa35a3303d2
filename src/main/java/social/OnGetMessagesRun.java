/*
 * Receives one conversation's latest messages, in key order, on every change.
 */
package social;

import java.util.List;

public interface OnGetMessagesRun {
    void OnGetMessagesRun(List<Message> lista);
}
