/*
 * Robolectric tests of how MyFirebaseMessagingService handles a push, depending on whether any
 * activity is started (App's count) and whether the screen is on. With the app in the background
 * and the screen on, a push shows a toast, posts a notification on the "ZPS" channel and raises
 * the badge count. With the screen off, it opens PushViewActivity. In the foreground, it posts
 * nothing. Other tests cover counts kept per notification id, tapping and dismissing
 * notifications, and the popup's buttons and close paths.
 */
package com.log.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.log.App;
import com.log.MainActivity;
import com.log.MainActivityTest;
import com.log.R;
import com.log.utils.SettingConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private App app;
    private SharedPreferences preferences;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Shadow of the real notification manager, used to read back what the service posted.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** FCM calls the service on a worker thread. */
    private void receive(String title, String notino) throws InterruptedException {
        // Each message carries title, body, url, photo and notino. The photo points at a local
        // address, so no outside host is contacted.
        final RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", title).addData("body", title + " body").addData("url", "https://www.example.com/" + notino)
                .addData("photo", "http://127.0.0.1:1/photo.png").addData("notino", notino).build();
        final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Thread fcm = new Thread(() -> service.onMessageReceived(message));
        fcm.start();
        fcm.join();
        // Runs what the service posted to the main thread, such as the toast, the popup start or
        // the notification.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setScreenOn(boolean on) {
        // PushWakeLock.isInteractive reads this value.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    @Test
    public void backgroundMessageWithScreenOnShowsToastNotificationAndBadge() throws Exception {
        // No activity has been started in this test, so App's count is 0 and the push is treated
        // as background.
        setScreenOn(true);
        receive("Hello", "42");

        TextView toastTitle = ShadowToast.getLatestToast().getView().findViewById(R.id.push_view_title);
        assertEquals("Hello", toastTitle.getText().toString());
        // The notino value 42 is used as the notification id.
        Notification notification = notifications.getNotification(42);
        assertEquals("ZPS", notification.getChannelId());
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, preferences.getInt(SettingConfig.PRE_NOTI_BADGE_COUNT, 0));
        // With the screen on, no popup activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sameIdCountsUpAndNonNumericIdStillPosts() throws Exception {
        receive("First", "7");
        receive("Second", "7");
        assertEquals(1, notifications.size());
        // A second push with the same id replaces the notification, and its number counts the two
        // messages.
        assertEquals(2, notifications.getNotification(7).number);
        assertEquals("Second", notifications.getNotification(7).extras.getString(Notification.EXTRA_TITLE));

        // A non-numeric notino still produces a second, separate notification; the badge counts
        // all three messages.
        receive("Other", "abc");
        assertEquals(2, notifications.size());
        assertEquals(3, preferences.getInt(SettingConfig.PRE_NOTI_BADGE_COUNT, 0));
    }

    @Test
    public void screenOffOpensThePopupWithTheMessage() throws Exception {
        setScreenOn(false);
        receive("Night", "5");

        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(PushViewActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("Night", popup.getStringExtra("title"));
        assertEquals("https://www.example.com/5", popup.getStringExtra("url"));
        // The popup intent carries notino parsed as an int.
        assertEquals(5, popup.getIntExtra("notinumber", 0));
        // The notification is posted as well as the popup.
        assertEquals(1, notifications.size());
    }

    @Test
    public void foregroundMessagePostsNothing() throws Exception {
        // The launched activity stays started, so App's count is 1 and the push counts as
        // foreground.
        MainActivityTest.launch(null);
        receive("Hello", "42");

        assertEquals(0, notifications.size());
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, preferences.getInt(SettingConfig.PRE_NOTI_BADGE_COUNT, 0));
    }

    @Test
    public void tappingTheNotificationLoadsItsUrlAndClearsItsCountAndBadge() throws Exception {
        // pause().stop() brings App's started count back to 0, so the push is handled as
        // background while the activity still exists.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        receive("Hello", "42");
        // The per-id count is stored under PRE_NOTI_COUNT followed by the id.
        assertEquals(1, preferences.getInt(SettingConfig.PRE_NOTI_COUNT + 42, 0));

        Intent tapped = shadowOf(notifications.getNotification(42).contentIntent).getSavedIntent();
        // newIntent reaches onNewIntent, which loads the URL and deletes the count; resume then
        // clears the badge.
        main.newIntent(tapped).restart().resume();

        assertEquals("https://www.example.com/42", shadowOf(MainActivityTest.webView(main.get())).getLastLoadedUrl());
        assertFalse(preferences.contains(SettingConfig.PRE_NOTI_COUNT + 42));
        // A default of -1 shows that 0 was really written, not just missing.
        assertEquals(0, preferences.getInt(SettingConfig.PRE_NOTI_BADGE_COUNT, -1));
    }

    @Test
    public void dismissingClearsTheCountAndIgnoresIdZero() throws Exception {
        receive("Hello", "42");
        // Seeds a count for id 0 so the test can see whether dismissing touches it.
        MyFirebaseMessagingService.putCount(0, 3);

        notifications.getNotification(42).deleteIntent.send();
        // A dismiss broadcast for id 0 must leave that count alone.
        app.sendBroadcast(new Intent(app, NotiDeleteReceiver.class).putExtra("notiNumber", 0));
        // Delivers both queued broadcasts before the counts are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(preferences.contains(SettingConfig.PRE_NOTI_COUNT + 42));
        assertEquals(3, MyFirebaseMessagingService.getCount(0));
    }

    private PushViewActivity openPopup() throws Exception {
        setScreenOn(false);
        receive("Night", "5");
        // Builds the popup from the exact intent the service started.
        return Robolectric.buildActivity(PushViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void popupShowsTheMessageAndSeeOpensItsPage() throws Exception {
        PushViewActivity popup = openPopup();
        assertEquals("Night", ((TextView) popup.findViewById(R.id.push_view_title)).getText().toString());
        assertEquals("Night body", ((TextView) popup.findViewById(R.id.push_view_message)).getText().toString());

        popup.findViewById(R.id.push_view_see).performClick();

        Intent main = shadowOf(popup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("https://www.example.com/5", main.getStringExtra("url"));
        // Tapping See also cancels the notification for that push.
        assertNull(notifications.getNotification(5));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void closeScreenOffAndCloseBroadcastCloseThePopup() throws Exception {
        PushViewActivity popup = openPopup();
        popup.findViewById(R.id.push_view_close).performClick();
        assertTrue(popup.isFinishing());

        popup = openPopup();
        // The popup also closes when the screen turns off.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isFinishing());

        popup = openPopup();
        // The static helper closes an open popup from outside the activity.
        PushViewActivity.closePushView(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void newMessageRedrawsTheOpenPopupAndPostsItsNotification() throws Exception {
        PushViewActivity popup = openPopup();
        // A push that arrives while the popup is open redraws the popup instead of opening another
        // one, and still posts its own notification.
        receive("Morning", "6");

        assertEquals("Morning", ((TextView) popup.findViewById(R.id.push_view_title)).getText().toString());
        assertEquals("Morning", notifications.getNotification(6).extras.getString(Notification.EXTRA_TITLE));
        assertFalse(popup.isFinishing());
    }
}
