/*
 * Receives Firebase Cloud Messaging pushes and token updates. A data payload enqueues a one-time
 * MyWorker job. A notification with a non-null body is shown as a system notification, after Glide
 * has loaded its image asynchronously when there is one. The tap intent opens AppActivity with the
 * href fields from the data payload. Messages whose hrefRefer is EMAIL_BONUS are also forwarded
 * straight to the script layer. New tokens are saved in SpUtil preferences and sent to the script
 * layer.
 */
package com.cocos.game;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends  FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // If the application is in the foreground handle both data and notification messages here.
        // Also if you intend on generating your own notifications as a result of a received FCM
        // message, here is where that should be initiated. See sendNotification method below.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            scheduleJob();
        }

        // A notification whose body is null is only logged and never shown.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            if (remoteMessage.getNotification().getBody() != null) {
                sendNotification(remoteMessage.getNotification(), remoteMessage.getData());
            }

        }

    }
    private void sendNotification(final RemoteMessage.Notification notification, final Map<String, String> data) {
        if (notification.getImageUrl() != null) {
            // Glide loads the bitmap off the main thread. Both the failure and the success path
            // end in showNotification, so a broken image URL still yields a text-only
            // notification.
            Glide.with(this).asBitmap().load(notification.getImageUrl()).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    showNotification(notification, data, null);
                }

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    showNotification(notification, data, resource);
                }
            });
        } else {
            showNotification(notification, data, null);
        }
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Schedule a job using WorkManager.
     */
    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class).build();
        WorkManager.getInstance(this).beginWith(work).enqueue();
    }

    /**
     * Placeholder for sending the new token to the app server; currently does nothing.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }

    /**
     * Create and show a notification for the received FCM message.
     *
     * @param notificationBody FCM notification received.
     * @param data FCM data payload.
     * @param bitmap Optional image shown as large icon and big picture.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private void showNotification(RemoteMessage.Notification notificationBody, Map<String, String> data,@Nullable Bitmap bitmap) {
        // The intent starts with hrefType "1". When the data payload is non-empty, that value is
        // replaced by the payload's hrefType, which may be null if the key is absent.
        Intent intent = new Intent(this, AppActivity.class);

        intent.putExtra("fromNotification", true);
        intent.putExtra("hrefType", "1");
        Log.d("w_wwww", "size=" + data.size() + "  "+data);
        if (data.size() > 0) {
            Bundle bundle = new Bundle();
            String hrefType = data.get("hrefType");
            bundle.putString("hrefType", hrefType);
            String hrefUrl = data.get("hrefUrl");
            bundle.putString("hrefUrl", hrefUrl);
            String hrefRefer = data.get("hrefRefer");
            bundle.putString("hrefRefer", hrefRefer);
            intent.putExtra("hrefType", hrefType);
            String hrefId = data.get("hrefId");
            bundle.putString("hrefId", hrefId);
            // For EMAIL_BONUS, the href fields are pushed to the script layer as soon as the
            // notification is built, before any tap. Any failure there is swallowed, and "extend"
            // is not added to the bundle for these messages.
            if ("EMAIL_BONUS".equals(hrefRefer)) {
                try {
                    Log.d("w_www", "EventConstants.MAIL_BONUS");
                    JSONObject obj = new JSONObject();
                    obj.put("hrefType", hrefType);
                    obj.put("hrefUrl", hrefUrl);
                    obj.put("hrefRefer", hrefRefer);
                    obj.put("hrefId", hrefId);
                    Jsb.getInstance().nativeToTs("EMAIL_BONUS", obj);
                } catch (Exception exception) {

                }
            } else {
                bundle.putString("extend", data.get("extend"));
            }
            // The bundle carries hrefType too, so the extra set above is overwritten with the same
            // value.
            intent.putExtras(bundle);
            Log.d("w_wwww", "hrefType=" + hrefType + " hrefUrl=" + hrefUrl + " hrefRefer=" + hrefRefer + "  hrefId=" + hrefId);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = null;
        int intentFlags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intentFlags = PendingIntent.FLAG_IMMUTABLE;
            // Using the current time in milliseconds, cast to int, as the request code gives each
            // notification its own PendingIntent instead of reusing or updating an earlier one.
            pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, intentFlags);
        } else {
            // Both branches include FLAG_IMMUTABLE; only devices below Android 12 also get
            // FLAG_UPDATE_CURRENT.
            intentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, intentFlags);
        }

        String channelId = getString(com.gp.sa777.R.string.default_notification_channel_id);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0, so older devices skip channel
        // creation and the builder's channel id is not used by the system there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            //注册通道，注册后除非卸载再安装否则不改变
            channel.enableLights(true); //是否开启指示灯
            channel.setShowBadge(true); //是否在桌面icon右上角展示小红点
            notificationManager.createNotificationChannel(channel);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId);
        String title = notificationBody.getTitle();
        if (!TextUtils.isEmpty(title)) {
            notificationBuilder.setContentTitle(title);
        }

        String message = notificationBody.getBody();
        if (!TextUtils.isEmpty(message)) {
            notificationBuilder.setContentText(message);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            // If a bitmap is present, setStyle is called again below with the picture style after this
            // text style.
            notificationBuilder.setStyle(bigTextStyle);
        }
        notificationBuilder.setAutoCancel(!notificationBody.getSticky());
        notificationBuilder.setLocalOnly(notificationBody.getLocalOnly());

        String ticker = notificationBody.getTicker();
        if (ticker != null) {
            notificationBuilder.setTicker(ticker);
        }

        Integer priority = notificationBody.getNotificationPriority();
        if (priority != null) {
            notificationBuilder.setPriority(priority);
        }

        Integer notificationCount = notificationBody.getNotificationCount();
        if (notificationCount != null) {
            notificationBuilder.setNumber(notificationCount);
        }

        Long when = notificationBody.getEventTime();
        if (when != null) {
            notificationBuilder.setShowWhen(true);
            notificationBuilder.setWhen(when);
        }

        long[] vibrateTimings = notificationBody.getVibrateTimings();
        if (vibrateTimings != null) {
            notificationBuilder.setVibrate(vibrateTimings);
        }

        int[] lights = notificationBody.getLightSettings();
        if (lights != null) {
            // The three values are the ARGB colour, the on time in milliseconds and the off time
            // in milliseconds, in the order setLights expects.
            notificationBuilder.setLights(lights[0], lights[1], lights[2]);
        }

        int flags = Notification.DEFAULT_SOUND;

        notificationBuilder.setDefaults(flags);

        notificationBuilder.setSmallIcon(com.gp.sa777.R.mipmap.ic_launcher);
        notificationBuilder.setSound(defaultSoundUri);
        // Priority is set a second time here so that a missing FCM priority falls back to the
        // default rather than leaving the builder unchanged.
        notificationBuilder.setPriority(priority != null ? priority : Notification.PRIORITY_DEFAULT);
        notificationBuilder.setContentIntent(pendingIntent);
        if (null != bitmap) {
            notificationBuilder.setLargeIcon(bitmap);
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(bitmap);
            bigPictureStyle.bigLargeIcon((Bitmap) null);
            notificationBuilder.setStyle(bigPictureStyle);
        }
        // The id comes from the current time, so each message adds a new notification instead of
        // replacing the previous one.
        int notifyId = (int) System.currentTimeMillis();
        notificationManager.notify(notifyId, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String token) {
        try {
            SpUtil.getInstance().setString("FirebaseToken", token);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("firebaseToken", token);
            jsonObject.put("category", "FireBase");
            jsonObject.put("projectId", "YOUR_FIREBASE_PROJECT_ID");
            Log.d("FirebaseMessaging", "MyFirebaseInstanceIDService token=" + token);
            Jsb.getInstance().nativeToTs("SET_FireBase_INFO", jsonObject);
        } catch (Exception exception) {
        }
        sendRegistrationToServer(token);
    }

}
