/*
 * Receives FCM data messages and turns each one into a popup or toast, a status-bar notification
 * and a launcher badge, and keeps a repeat count per notification in the default
 * SharedPreferences. onMessageReceived first broadcasts the payload to any open PushViewActivity.
 * Then, only while the app is in the background, it shows either the lock-screen popup or a toast,
 * posts the notification and raises the badge count. sendNotification is static so the popup's
 * receiver can also post notifications; it reads the count for the notification number through
 * getCount, shows the number once it passes 1, and stores it back through putCount. A dismissed
 * notification fires NotiDeleteReceiver, which clears that count through deleteCount.
 */
package com.log.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.log.App;
import com.log.MainActivity;
import com.log.R;
import com.log.utils.PushWakeLock;
import com.log.utils.SettingConfig;
import com.log.utils.VollyManager;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Keeps the token FCM hands the app, which log:doPairing reads when FirebaseInstanceId has none.
     */
    @Override
    public void onNewToken(String token) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("token", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived entry");
        String title, message, image, url, notino;
        // Fallback id in 0..99999, used when the payload has no usable "notino"; it is also the
        // notification id, so a random value rarely replaces an existing notification.
        int notiNumber = (int) (Math.random() * 100000);

        Map<String, String> data = remoteMessage.getData();
        // Messages with no data entries are ignored here entirely.
        if (data != null && data.size() > 0) {
            title = data.get("title");
            message = data.get("body");
            url = data.get("url");
            image = data.get("photo");
            notino = data.get("notino");
            // A numeric "notino" such as "42" replaces the random id, so messages sharing a number
            // update one notification and add to its count; a value like "abc" is ignored and the
            // random id stays.
            if (notino != null && !notino.isEmpty()) {
                try {
                    notiNumber = Integer.parseInt(notino);
                } catch (NumberFormatException e) {
                }
            }

            // Runs before the background check, so an open popup is refreshed even when the app is
            // in the foreground and nothing else is shown.
            PushViewActivity.updatePushView(getApplicationContext(), data, notiNumber);
            // 앱이 종료시에는 푸쉬 알람을 출력하지 않는다.
            if (App.getInstance() == null || !App.getInstance().isBackground()) {
                // In the foreground, or with no App instance, the message ends here: no popup,
                // toast, notification or badge change.
                return;
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            boolean isShowPushView = preferences.getBoolean(SettingConfig.PRE_NOTI_WINDOW, true);

            // The popup is used only when the screen is not interactive and the window setting is
            // on, which it is by default; otherwise a toast is shown. The notification below is
            // posted in both cases.
            if (!PushWakeLock.isInteractive(getApplicationContext()) && isShowPushView) {
                PushViewActivity.showPushView(getApplicationContext(), data, notiNumber);
            }
            else {
                showToast(title, message, image);
            }
            sendNotification(getApplicationContext(), title, message, url, notiNumber);

            // The badge total grows by one for each background message and is kept in preferences,
            // so the next message continues from it.
            int count = preferences.getInt(SettingConfig.PRE_NOTI_BADGE_COUNT, 0) + 1;
            ShortcutBadger.applyCount(this, count);
            preferences.edit().putInt(SettingConfig.PRE_NOTI_BADGE_COUNT, count).apply();
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param message FCM message body received.
     */
    public static void sendNotification(Context context, String title, String message, String url, int notiNumber) {

        // Stored count for this id before this message; 0 if there is none or if
        // NotiDeleteReceiver cleared it.
        int noti_count = getCount(notiNumber);
        Log.d(TAG, "sendNotification entry");
        Intent intent = new Intent(context, MainActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (url != null)
            intent.putExtra("url", url);
        intent.putExtra("notiNumber", notiNumber);
        // A fresh request code on each call keeps every PendingIntent distinct, so
        // FLAG_UPDATE_CURRENT does not rewrite the extras of earlier notifications' intents.
        int requestCode = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // When the user swipes the notification away, this broadcast carries the id so its count
        // can be removed.
        Intent deleteIntent = new Intent(context, NotiDeleteReceiver.class);
        deleteIntent.putExtra("notiNumber", notiNumber);
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Both branches build the same notification; from Android O the builder must name a
        // channel, here "ZPS".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "ZPS")
                    .setSmallIcon(R.mipmap.app_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            // Example: the first message with id 7 gets count 1 and shows no number; a second one
            // before dismissal reads 1, becomes 2 and shows 2.
            noti_count++;
            if (noti_count > 1)
                notificationBuilder.setNumber(noti_count);

            notificationBuilder.setDeleteIntent(pendingDeleteIntent);
            notificationManager.notify(notiNumber, notificationBuilder.build());
            putCount(notiNumber, noti_count);
        } else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.app_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            noti_count++;
            if (noti_count > 1)
                notificationBuilder.setNumber(noti_count);

            notificationBuilder.setDeleteIntent(pendingDeleteIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notiNumber, notificationBuilder.build());
            putCount(notiNumber, noti_count);
        }
    }

    /**
     * Needs App.getInstance() to be set, since it supplies the preferences context; each id has
     * its own key, PRE_NOTI_COUNT followed by the number, such as "pre_noti_count7".
     */
    public static int getCount(int notiNumber) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        return preferences.getInt(SettingConfig.PRE_NOTI_COUNT + notiNumber, 0);
    }

    /**
     * Reads the id written into the delete intent; a missing extra gives 0 and is ignored.
     */
    public static void deleteCount(Intent intent) {
        int notiNumber = intent.getIntExtra("notiNumber", 0);
        if (notiNumber <= 0)
            return;
        deleteCount(notiNumber);
    }

    /**
     * Ids of 0 or below are skipped, so their stored counts stay in place.
     */
    public static void deleteCount(int notiNumber) {
        if (notiNumber <= 0)
            return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        preferences.edit().remove(SettingConfig.PRE_NOTI_COUNT + notiNumber).apply();
    }

    public static void putCount(int notiNumber, int count) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        preferences.edit().putInt(SettingConfig.PRE_NOTI_COUNT + notiNumber, count).apply();
    }

	/**
	 * Builds a custom toast view with the title, the message and an image that shows the app icon
	 * until the image at the given URL loads, or in its place if loading fails.
	 */
	private void showToast(String title, String message, String image) {
	    final View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.push_view_toast, null);
        TextView textTitle = view.findViewById(R.id.push_view_title);
        TextView textMessage = view.findViewById(R.id.push_view_message);

        textTitle.setText(title);
        textMessage.setText(message);

        NetworkImageView imageView = view.findViewById(R.id.push_view_image);
        final ImageLoader imageLoader = VollyManager.getInstance(this).getImageLoader();

        imageView.setErrorImageResId(R.mipmap.app_icon);
        imageView.setImageResource(R.mipmap.app_icon);


        // The toast is posted to the main looper because onMessageReceived does not run on the UI
        // thread, and Volley's setImageUrl must be called on it too.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                imageView.setImageUrl(image, imageLoader);
                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(view);
                toast.show();
            }
        });
    }
}
