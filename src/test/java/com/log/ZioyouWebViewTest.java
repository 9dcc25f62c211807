/*
 * Robolectric tests of ZioyouWebView's behaviour, driven through the client, chrome client and
 * download listener that it installs in a freshly launched MainActivity. They cover link schemes,
 * pairing with the FCM token, the certificate-error dialog, new windows, file downloads through
 * DownloadManager, media downloads written through MediaStore, and mapping file extensions to
 * media types. Each test gets its own activity from setUp.
 */
package com.log;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.log.gcm.MyFirebaseMessagingService;
import com.log.utils.MediaStoreHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import media.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ZioyouWebViewTest {

    private App app;
    private MainActivity activity;
    private ZioyouWebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        activity = MainActivityTest.launch(null);
        webView = MainActivityTest.webView(activity);
        // The test calls the client's callbacks directly instead of navigating the view.
        client = shadowOf(webView).getWebViewClient();
        // Drops anything started during launch, so the later null check sees only what the test
        // itself started.
        shadowOf(activity).clearNextStartedActivities();
    }

    @Test
    public void phoneSmsAndMailLinksStartTheirActivitiesOtherUrlsLoad() {
        // True means the view does not load the URL; an ACTION_DIAL intent carrying the same URI
        // is started instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0212345678"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0212345678"), dial.getData());

        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:01012345678"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:help@example.com"), mail.getData());

        // An ordinary web URL returns false, so the view loads it and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.example.com/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pairingHandsThePageTheTokenFromFcm() {
        // onNewToken keeps the token where the pairing handler later reads it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-1");

        assertTrue(client.shouldOverrideUrlLoading(webView, "log:doPairing"));
        // The pairing URL is answered by loading a javascript: URL that calls fncCallApp with a
        // JSON object holding the token and "Android".
        assertEquals("javaScript:fncCallApp('{\"token\":\"fcm-token-1\",\"OS\":\"Android\"}')",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void untrustedCertificateAsksWhetherToProceed() {
        final List<String> answers = new ArrayList<>();
        // Records each answer in order, so the result shows which button led to which call.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };

        client.onReceivedSslError(webView, handler, null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        client.onReceivedSslError(webView, handler, null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets main-thread work queued by the clicks run before the answers are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The positive button must give proceed and the negative button cancel, in that order.
        assertEquals(List.of("proceed", "cancel"), answers);
    }

    @Test
    public void newWindowOpensInTheAppsWebView() {
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // The message targets a main-looper handler, so sendToTarget inside onCreateWindow has
        // somewhere to deliver it.
        Message resultMsg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);

        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, resultMsg));
        WebView window = transport.getWebView();
        // The hidden window's client forwards its first URL to the view that opened it.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://www.example.com/popup");

        assertEquals("https://www.example.com/popup", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void fileDownloadNeedsStoragePermissionThenGoesToDownloadManager() {
        // onCreate asked for this permission when setUp launched the activity.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        DownloadListener listener = shadowOf(webView).getDownloadListener();
        // With the permission denied, the listener shows the denied_storage toast and enqueues
        // nothing.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        listener.onDownloadStart("https://www.example.com/files/report.pdf", "", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        assertEquals(app.getString(R.string.denied_storage), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        listener.onDownloadStart("https://www.example.com/files/report.pdf", "", "attachment; filename=\"report.pdf\"; size=10", "application/pdf", 10);
        DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // A count of 1 also shows that the denied attempt did not enqueue a request.
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
        assertEquals("start download", ShadowToast.getTextOfLatestToast());
        // The saved file name comes from the quoted filename in Content-Disposition, with the
        // extra size parameter ignored.
        assertEquals("report.pdf", shadowOf(shadowOf(downloadManager).getRequest(0)).getDestination().getLastPathSegment());

        // A header without a file name: the name comes from the URL.
        listener.onDownloadStart("https://www.example.com/files/notes.pdf", "", "attachment", "application/pdf", 10);
        // Request index 1, because this is the second request that reached DownloadManager.
        assertEquals("notes.pdf", shadowOf(shadowOf(downloadManager).getRequest(1)).getDestination().getLastPathSegment());
    }

    @Test
    public void mediaDownloadIsWrittenThroughMediaStoreUnderAFreeName() throws Exception {
        final byte[] body = "a short tone".getBytes("UTF-8");
        // Port 0 lets the system choose a free port. The media path fetches the bytes itself, so a
        // real local server is needed.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Registers the provider under the "media" authority, so MediaStore queries go to this
            // tracked provider.
            TrackedMediaStore media = Robolectric.setupContentProvider(TrackedMediaStore.class, "media");
            // The background work runs inline, but its completion is posted to the main looper, so
            // a download counts as running until the looper is idled.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
            DownloadListener listener = shadowOf(webView).getDownloadListener();
            // No Content-Disposition: the name comes from the URL.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/3.mp3";

            // A null Content-Disposition makes the name come from the URL path, here 3.mp3.
            listener.onDownloadStart(url, "", null, "audio/mpeg", body.length);
            // The first download has not finished yet, so this call is refused with a toast and
            // writes no file.
            listener.onDownloadStart(url, "", null, "audio/mpeg", body.length);
            assertEquals("There is a file being downloaded", ShadowToast.getTextOfLatestToast());
            shadowOf(Looper.getMainLooper()).idle();
            // 3.mp3 now exists, so this download has to be stored under a different name.
            listener.onDownloadStart(url, "", null, "audio/mpeg", body.length);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("File download is complete.", ShadowToast.getTextOfLatestToast());
            // Every cursor the download code opened on the provider must have been closed.
            for (Cursor cursor : media.cursors)
                assertTrue(cursor.isClosed());

            List<String> names = new ArrayList<>();
            Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.IS_PENDING}, null, null, null);
            while (c.moveToNext()) {
                names.add(c.getString(1));
                // An IS_PENDING of 0 shows that the finished write cleared the pending flag.
                assertEquals(0, c.getInt(2));
                Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getString(0));
                ParcelFileDescriptor file = app.getContentResolver().openFileDescriptor(uri, "r");
                // Each stored file must hold exactly the bytes the server sent.
                assertEquals(new String(body, "UTF-8"), new String(new FileInputStream(file.getFileDescriptor()).readAllBytes(), "UTF-8"));
            }
            // The second download is stored as 3(1).mp3, with the suffix placed before the
            // extension.
            assertEquals(List.of("3.mp3", "3(1).mp3"), names);

            Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
            // The completion notification goes to the "download" channel that App creates and
            // carries the stored file name.
            assertEquals("download", done.getChannelId());
            assertEquals("3(1).mp3", done.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("File download is complete", done.extras.getString(Notification.EXTRA_TEXT));
        } finally {
            server.stop(0);
        }
    }

    /** Keeps the cursors that it hands out, so a test can see that each was closed. */
    public static class TrackedMediaStore extends MediaStoreProvider {
        /**
         * Cursors are kept in the order query handed them out.
         */
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri collection, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(collection, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void mediaStoreTypeFollowsTheExtension() {
        // The extension is matched regardless of case, and the folder in front of the name does
        // not matter.
        assertEquals(MediaStoreHelper.IMAGE, MediaStoreHelper.getMediaStoreType("a/Photo.JPG"));
        assertEquals(MediaStoreHelper.AUDIO, MediaStoreHelper.getMediaStoreType("song.mp3"));
        assertEquals(MediaStoreHelper.VIDEO, MediaStoreHelper.getMediaStoreType("clip.mov"));
        // A type without a media collection maps to UNKOWN.
        assertEquals(MediaStoreHelper.UNKOWN, MediaStoreHelper.getMediaStoreType("report.pdf"));
    }
}
