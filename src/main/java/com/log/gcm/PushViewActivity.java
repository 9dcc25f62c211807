/*
 * Shows a full-screen push popup, also over the lock screen, filled from intent extras that hold
 * every payload entry plus the int "notinumber". showPushView starts it. While it lives, a
 * receiver registered in onCreate closes it on screen-off or on the close broadcast; on the update
 * broadcast it swaps in the new intent, reposts the notification and refills the views.
 * closePushView finishes the activity directly when given it, and otherwise broadcasts the close
 * action. The see button opens MainActivity with the url and cancels the matching notification.
 */
package com.log.gcm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.log.MainActivity;
import com.log.R;
import com.log.utils.PushWakeLock;
import com.log.utils.VollyManager;

import java.util.Map;

/**
 * 푸쉬 알림 팝업 화면
 */
public class PushViewActivity extends AppCompatActivity {

    public static final String ACTION_CLOSE_PUSH_VIEW = "com.zioyou.CLOSE_PUSH_VIEW";
    public static final String ACTION_UPDATE_VIEW = "com.zioyou.UPDATE_PUSH_VIEW";
    
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives while this popup
     * exists.
     */
    private BroadcastReceiver screenOffReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(ACTION_CLOSE_PUSH_VIEW);
        filter.addAction(ACTION_UPDATE_VIEW);
        screenOffReceiver = new ScreenReceiver();
        // Not exported: the update and close intents set this package, so they reach it.
        ContextCompat.registerReceiver(this, screenOffReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        setContentView(R.layout.push_view);

        initView();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        PushWakeLock.acquireCpuWakeLock(this);

        PushWakeLock.releaseCpuLock();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
        }
    }

    /**
     * Reads the current intent each time, so calling it again after setIntent redraws the popup
     * with new data.
     */
    private void initView() {

        Intent intent = getIntent();

        TextView textTitle = findViewById(R.id.push_view_title);
        final TextView textMessage = findViewById(R.id.push_view_message);
        View buttonClose = findViewById(R.id.push_view_close);
        View buttonSee = findViewById(R.id.push_view_see);
        final NetworkImageView imageView = findViewById(R.id.push_view_image);

        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("body");
        final String url = intent.getStringExtra("url");
        // -2 marks a missing number; the see button then skips cancelling a notification.
        final int notinumber = intent.getIntExtra("notinumber", -2);
        String image = intent.getStringExtra("photo");

        textTitle.setText(title);
        textMessage.setText(message);

        // Opens MainActivity at the pushed url, removes the matching notification and closes the
        // popup.
        buttonSee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PushViewActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (url != null)
                    intent.putExtra("url", url);
                startActivity(intent);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notinumber != -2 )
                    notificationManager.cancel(notinumber);

                PushViewActivity.closePushView(PushViewActivity.this);
            }
        });
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PushViewActivity.closePushView(PushViewActivity.this);
            }
        });
        final ImageLoader imageLoader = VollyManager.getInstance(this).getImageLoader();

        imageView.setErrorImageResId(R.mipmap.app_icon);
        imageView.setImageUrl(image, imageLoader);

    }

    public static void updatePushView(Context context, Map<String, String> data, int notiNumber) {

        Intent newIntent = new Intent(ACTION_UPDATE_VIEW);
        // Limiting the broadcast to this package lets the not-exported receiver get it; if no
        // popup is open, nothing receives it.
        newIntent.setPackage(context.getPackageName());
        newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every payload entry becomes a string extra under its own key, which is how initView
        // finds "title", "body", "url" and "photo".
        for (String key : data.keySet()) {
            newIntent.putExtra(key, data.get(key));
        }
        newIntent.putExtra("notinumber", notiNumber);

        context.sendBroadcast(newIntent);
    }

    public static void showPushView(Context context, Map<String, String> data, int notiNumber) {

        Intent newIntent = new Intent(context, PushViewActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (String key : data.keySet()) {
            newIntent.putExtra(key, data.get(key));
        }
        newIntent.putExtra("notinumber", notiNumber);

        // NEW_TASK is needed because the caller passes an application context from the messaging
        // service.
        context.startActivity(newIntent);
    }

    public static void closePushView(Context context) {
        // Inside the popup it finishes itself directly; from anywhere else it asks an open popup
        // to close by broadcast.
        if (context instanceof PushViewActivity) {
            ((PushViewActivity) context).finish();
            return;
        }
        Intent closeIntent = new Intent(ACTION_CLOSE_PUSH_VIEW);
        closeIntent.setPackage(context.getPackageName());
        context.sendBroadcast(closeIntent);
    }

    public class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) || intent.getAction().equals(ACTION_CLOSE_PUSH_VIEW)) {
                // This popup closes itself: the given context need not be the activity, and
                // another broadcast would reach this receiver again.
                PushViewActivity.closePushView(PushViewActivity.this);
            }
            else if (intent.getAction().equals(ACTION_UPDATE_VIEW)) {
                // Replacing the intent first lets initView read the new extras.
                setIntent(intent);
                // Reposts the notification for the new message under its number, or under -2 when
                // the extra is missing.
                MyFirebaseMessagingService.sendNotification(context, intent.getStringExtra("title"), intent.getStringExtra("body"), intent.getStringExtra("url"), intent.getIntExtra("notinumber", -2));
                initView();
                return;
            }
        }
    }
}
