/*
 * Robolectric tests of MainActivity: which URL it loads at start, the web view settings that limit
 * file and mixed-content access, and how the back key behaves. Other test classes reuse the launch
 * and webView helpers.
 */
package com.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.log.utils.SettingConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    public static ZioyouWebView webView(MainActivity activity) {
        // MainActivity passes the web view straight to setContentView, so it is the only child of
        // the content frame.
        return (ZioyouWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static MainActivity launch(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (url != null)
            intent.putExtra("url", url);
        // setup() drives the activity through create, start and resume, so onCreate has already
        // loaded a URL when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void startLoadsUrlExtraElseBaseUrlSetting() {
        assertEquals("https://m.example.org/news", shadowOf(webView(launch("https://m.example.org/news"))).getLastLoadedUrl());

        App app = (App) RuntimeEnvironment.getApplication();
        // With no extra and nothing saved, the page comes from the base_url resource.
        assertEquals(app.getString(R.string.base_url), shadowOf(webView(launch(null))).getLastLoadedUrl());

        // commit() writes synchronously, so the next launch reads the new base URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SettingConfig.PRE_BASE_URL, "https://home.example.org/").commit();
        assertEquals("https://home.example.org/", shadowOf(webView(launch(null))).getLastLoadedUrl());
    }

    @Test
    public void fileUrlsCannotReadOtherFilesOrOriginsAndHttpsPagesLoadNoHttp() {
        // These values are whatever ZioyouWebView set in its constructor.
        WebSettings settings = webView(launch(null)).getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    }

    @Test
    public void backGoesBackInHistoryElseLeaves() {
        MainActivity activity = launch(null);
        ShadowWebView web = shadowOf(webView(activity));
        // Two entries make canGoBack true for the first press only.
        web.pushEntryToHistory("https://www.example.com/");
        web.pushEntryToHistory("https://www.example.com/page");

        pressBack(activity);
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        pressBack(activity);
        // After one goBack there is no earlier entry, so the key reaches the default handling and
        // the count stays at 1.
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(MainActivity activity) {
        // Both down and up are sent because the default back handling finishes the activity on key
        // up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
