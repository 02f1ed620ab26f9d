package com.miriria.chat.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.miriria.chat.R;

/**
 * 界面辅助：提示、通知栏消息及其提示音、通知设置。
 */
public class UIHelper {

    private static final String TAG = "UI";

    private static MediaPlayer soundPlayer;

    public static void ToastMessage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void ToastMessage(Context context, int msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("default",
                context.getString(R.string.notifyChannelDefault), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("newvisitor",
                context.getString(R.string.notifyChannelNewVisit), NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("newchatmsg",
                context.getString(R.string.notifyChannelNewChatMsg), NotificationManager.IMPORTANCE_HIGH));
    }

    //通知栏消息，点击后打开intent，同时播放提示音
    public static void NotificationIcon(Context context, String title, String text, Intent intent,
                                        String channelId, int notifyId) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notify_newmsg)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());

        NotificationSoundStop(context);
        soundPlayer = MediaPlayer.create(context, R.raw.sound_msg);
        if (soundPlayer != null) {
            soundPlayer.start();
        } else {
            LogHelper.w(TAG, "sound_msg cannot be played");
        }
    }

    public static void NotificationSoundStop(Context context) {
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer.release();
            soundPlayer = null;
        }
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    //打开系统中本应用的通知设置
    public static void openNotificationSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
