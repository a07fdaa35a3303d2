/*
 * Turns Firebase Cloud Messaging data messages into one of three local notifications: a match
 * invite, a private chat message or a friend request, chosen by the data value "i". Each
 * notification has one action whose PendingIntent starts MainActivity in a cleared task, with
 * extras that tell it what to open. Nothing is shown while MainActivity.inGame is set. Chat and
 * friend notifications are also skipped while Chats or Amizades report they are running.
 */
package util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selvitor.valdevia.Amizades;
import com.selvitor.valdevia.Chats;
import com.selvitor.valdevia.MainActivity;
import com.selvitor.valdevia.R;

public class NotificationService extends FirebaseMessagingService {

    /**
     * Boolean intent extra keys that mark which screen MainActivity is being started for.
     */
    public final static String START_MODO_ONLINE = "asuhfgyudlfs", START_AMIZADES = "startamizade", START_CHAT = "startchat";
    /**
     * Each value serves both as the PendingIntent request code and as the notification ID. A new
     * notification of a type therefore replaces the one already showing for that type.
     */
    public final static int REQ_PARTIDA = 3493568, REQ_AMIZADE = 2347861, REQ_CHAT = 2395827;
    /**
     * Notification channel IDs, one per message type.
     */
    public final static String ID_INVITES = "INVITES", ID_ADD = "SOCIAL_ADD", ID_MENSAGEM = "SOCIAL_MENSAGEM";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Channels are needed from Android 8.0 on. They are created on every message, but creating
        // an existing channel ID again does not add a duplicate.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(ID_INVITES, "Convites para partidas", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Convites enviados por jogadores");
            notificationManager.createNotificationChannel(channel);
            NotificationChannel channel2 = new NotificationChannel(ID_ADD, "Solicitações de amizade", NotificationManager.IMPORTANCE_DEFAULT);
            channel2.setDescription("Enviar notificação quando um usuário requisita amizade");
            notificationManager.createNotificationChannel(channel2);
            channel = new NotificationChannel(ID_MENSAGEM, "Mensagem de chat", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Enviar notificação quando um usuário envia uma mensagem privada");
            notificationManager.createNotificationChannel(channel);
        }

        if(remoteMessage.getData() == null)
            return;

        // Any exception in this block is caught and printed, so no notification appears. This
        // includes a missing "i" (a switch on null throws NullPointerException) or a non-numeric
        // "aposta".
        try {
            if(MainActivity.inGame)
                return;

            Intent intent;
            switch (remoteMessage.getData().get("i")) {
                case "1":
                    intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("id", remoteMessage.getData().get("id"));
                    // "aposta" must parse as an int, otherwise parseInt throws and the invite is
                    // dropped by the catch below.
                    intent.putExtra("apostas", Integer.parseInt(remoteMessage.getData().get("aposta")));
                    intent.putExtra(START_MODO_ONLINE, true);
                    // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request
                    // code, so the new "id" and "apostas" extras are the ones delivered.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, REQ_PARTIDA,
                            intent, PendingIntent.FLAG_CANCEL_CURRENT);

                    // 120000 ms is two minutes, after which the invite notification is removed.
                    // The invite is accepted through the "Aceitar" action.
                    notificationManager.notify(REQ_PARTIDA, new NotificationCompat.Builder(getApplicationContext(), ID_INVITES)
                            .setContentTitle(remoteMessage.getData().get("title"))
                            .setContentText(remoteMessage.getData().get("body"))
                            .setSmallIcon(R.drawable.icon)
                            .setTimeoutAfter(120000)
                            .addAction(0, "Aceitar", pendingIntent).build());
                    break;
                case "2":
                    // Skipped while the chat screen is running.
                    if (!Chats.isRunning) {
                        intent = new Intent(this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra(START_CHAT, true);
                        intent.putExtra("id", remoteMessage.getData().get("id"));
                        pendingIntent = PendingIntent.getActivity(this, REQ_CHAT,
                                intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        // 12000000 ms is 200 minutes.
                        notificationManager.notify(REQ_CHAT, new NotificationCompat.Builder(getApplicationContext(), ID_MENSAGEM)
                                .setContentTitle("Nova mensagem no pontinho")
                                .setContentText(remoteMessage.getData().get("nome") + " enviou uma mensagem privada")
                                .setSmallIcon(R.drawable.icon)
                                .setTimeoutAfter(12000000)
                                .addAction(0, "Visualizar", pendingIntent).build());
                    }
                    break;
                // The friend request intent carries no "id" extra, only the START_AMIZADES flag.
                case "3":
                    if (!Amizades.isRunning) {
                        intent = new Intent(this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra(START_AMIZADES, true);
                        pendingIntent = PendingIntent.getActivity(this, REQ_AMIZADE,
                                intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        notificationManager.notify(REQ_AMIZADE, new NotificationCompat.Builder(getApplicationContext(), ID_ADD)
                                .setContentTitle("Nova solicitação de amizade")
                                .setContentText(remoteMessage.getData().get("nome") + " enviou uma solicitação de amizade")
                                .setSmallIcon(R.drawable.icon)
                                .setTimeoutAfter(12000000)
                                .addAction(0, "Visualizar", pendingIntent).build());
                    }
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
