/*
 * Turns each incoming cloud push message into a system notification that plays the app's own sound
 * and, when tapped, opens Splash carrying the push's Aviso and ID values. The message text fills
 * the body, and an optional Motivo is appended as a comment line.
 */
package br.com.valnelor.lince.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import br.com.valnelor.lince.R;
import br.com.valnelor.lince.view.activity.Splash;

import com.google.android.gms.gcm.GcmListenerService;

public class GCMService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {

        // Aviso and ID arrive as strings and default to 0 when absent; a non-numeric value makes
        // parseInt throw before any notification is built.
        int Aviso = Integer.parseInt(data.getString("Aviso", "0"));
        int ID = Integer.parseInt(data.getString("ID", "0"));
        String Motivo = data.getString("Motivo", "");

        String message = data.getString("message", "");
        Uri sound = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notificacao);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Aviso")
                        .setContentText(message)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message));


        mBuilder.setSound(sound);
        mBuilder.setAutoCancel(true);

        // A non-empty Motivo replaces the expanded style set above, so the long view shows the
        // message plus a Comentário line while the collapsed text stays the message alone.
        if (!Motivo.equals("")) {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message + "\nComentário: " + Motivo));
        }

        Intent resultIntent = new Intent(this, Splash.class);

        resultIntent.putExtra("Aviso", Aviso);
        resultIntent.putExtra("ID", ID);


        // addParentStack adds the parent activities declared for Splash in the manifest, so Back
        // from the opened screen follows that parent chain.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(Splash.class);
        stackBuilder.addNextIntent(resultIntent);
        // Using the current time as the id keeps earlier notifications instead of replacing them.
        // Two pushes in the same millisecond share an id. The id is also the request code, so each
        // notification keeps its own PendingIntent and a tap delivers its own extras.
        int id = (int) System.currentTimeMillis();
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        id,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification n = mBuilder.build();
        // DEFAULT_ALL includes DEFAULT_SOUND, which would make the system play its default sound
        // and ignore the one set on the builder; clearing just that bit keeps default vibration
        // and lights.
        n.defaults &= ~Notification.DEFAULT_SOUND;

        mNotificationManager.notify(id, n);
    }

    @Override
    public void onDeletedMessages() {

    }

    @Override
    public void onMessageSent(String msgId) {

    }

    @Override
    public void onSendError(String msgId, String error) {
    }

}
