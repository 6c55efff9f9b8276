/*
 * Posts an ongoing notification for a fan. Its action button broadcasts the fan's name to
 * FanController, and tapping it opens MainActivity on top of its parent stack. Each post takes the
 * next number from a static counter as its notification id and returns it; removeNotification
 * later needs that id.
 */
package com.lorbevia.fansync.utility;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.lorbevia.fansync.R;
import com.lorbevia.fansync.activities.MainActivity;
import com.lorbevia.fansync.controllers.FanController;
import com.lorbevia.fansync.vos.FanVo;

public class NotificationHelper {
    /**
     * Starts at 0 in each process and only grows, so ids are not reused while the process lives.
     */
    private static int id = 0;


    public static int putFanInNotificationArea(Context context, FanVo fanVo) {
        Intent actionStartIntent = new Intent(context, FanController.class);
        // The action includes the fan name because PendingIntents that differ only in their extras
        // count as the same. With request code 0 and FLAG_UPDATE_CURRENT, two fans would otherwise
        // share one intent and the later name would win.
        actionStartIntent.setAction("control.favorites." + fanVo.getName());
        actionStartIntent.putExtra("fav_name", fanVo.getName());

        PendingIntent actionStartPendingIntent = PendingIntent.getBroadcast(context, 0, actionStartIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.fan_notification_icon)
                .setContentTitle(fanVo.getName())
                .setOngoing(true)
                .addAction(R.drawable.on_off_button, "enable", actionStartPendingIntent);

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setAction("from.notification");

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);

        taskStackBuilder.addParentStack(MainActivity.class);
        taskStackBuilder.addNextIntent(resultIntent);

        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int index = NotificationHelper.id;

        notificationManager.notify(NotificationHelper.id, notification.build());
        NotificationHelper.id++;

        return index;
    }

    public static void removeNotification(Context context, Integer notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null id fails when it is unboxed; pass the id returned by putFanInNotificationArea.
        notificationManager.cancel(notificationId);
    }
}
