/*
 * Tests NotificationService. For each message kind (key i of 1, 2 and 3), it checks that a
 * notification is posted under its request code and that the notification's action starts
 * MainActivity, which forwards to Modo_online, Chats or Amizades. It also checks that nothing is
 * posted while the matching screen is open, while a game is running, or when the kind is missing.
 */
package com.selvitor.valdevia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import util.NotificationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationServiceTest extends AppTestBase {

    /**
     * Turns alternating key and value arguments into the message data; an odd count throws
     * ArrayIndexOutOfBoundsException. A new service instance handles each message. The returned
     * shadow reads everything posted so far, by request code or total count.
     */
    private ShadowNotificationManager recebe(String... chaveValor) {
        Map<String, String> dados = new HashMap<>();
        for (int i = 0; i < chaveValor.length; i += 2) dados.put(chaveValor[i], chaveValor[i + 1]);
        Robolectric.setupService(NotificationService.class).onMessageReceived(new RemoteMessage(dados));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Taps the notification's action: MainActivity starts with its extras and opens the screen. */
    private Intent abre(Notification n, Class<?> tela) {
        // The intent saved in the action's PendingIntent must target MainActivity.
        Intent intent = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        // The activity MainActivity starts next is the one the notification is meant to open; it
        // is returned so callers can check its extras.
        Intent aberta = shadowOf(main).getNextStartedActivity();
        assertEquals(tela.getName(), aberta.getComponent().getClassName());
        return aberta;
    }

    @Test
    public void eachKindNotifiesAndOpensItsScreenThroughMain() {
        startMain();
        // Kind 1 is an invitation: id becomes the id extra, and the string "100" for aposta
        // arrives as the int extra apostas.
        Intent convite = abre(recebe("i", "1", "id", "m7", "aposta", "100", "title", "Convite", "body", "Mesa de 100")
                .getNotification(NotificationService.REQ_PARTIDA), Modo_online.class);
        assertEquals("m7", convite.getStringExtra("id"));
        assertEquals(100, convite.getIntExtra("apostas", 0));

        Notification n = recebe("i", "2", "id", "b1", "nome", "Bianca").getNotification(NotificationService.REQ_CHAT);
        assertEquals("Bianca enviou uma mensagem privada", n.extras.getString(Notification.EXTRA_TEXT));
        Intent chat = abre(n, Chats.class);
        assertEquals("b1", chat.getStringExtra("startid"));
        // Opening Chats with a startid shows the send area at once.
        Chats chats = Robolectric.buildActivity(Chats.class, chat).setup().get();
        idle();
        assertEquals(android.view.View.VISIBLE, chats.findViewById(R.id.chats_layout_enviar).getVisibility());

        n = recebe("i", "3", "nome", "Bianca").getNotification(NotificationService.REQ_AMIZADE);
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Bianca"));
        abre(n, Amizades.class);
    }

    @Test
    public void nothingInGameInChatsInAmizadesOrWithoutKind() {
        MainActivity main = startMain();
        main.findViewById(R.id.main_chats).performClick();
        next(main, Chats.class);
        // With Chats on top, a chat message posts nothing. size counts every posted notification,
        // so each zero also shows that earlier calls posted nothing.
        assertEquals(0, recebe("i", "2", "id", "b1", "nome", "Bianca").size());
        main.findViewById(R.id.main_amizades).performClick();
        next(main, Amizades.class);
        assertEquals(0, recebe("i", "3", "nome", "Bianca").size());
        // A message without an i key posts nothing.
        assertEquals(0, recebe("nome", "Bianca").size());
        MainActivity.inGame = true;
        // While MainActivity.inGame is true, an invitation is not shown.
        assertEquals(0, recebe("i", "1", "id", "m7", "aposta", "100").size());
    }
}
