/*
 * Hosts a single ZioyouWebView as the whole screen and decides which URL it shows. onCreate builds
 * the view, asks for storage permission on Android 6 and later, and loads the launching intent's
 * URL. onNewIntent runs the same loadUrl path for later intents. onResume clears the launcher
 * badge and the stored badge count. The back key walks the web history before leaving, and the
 * single menu item opens the sound dialog.
 */
package com.log;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.log.gcm.MyFirebaseMessagingService;
import com.log.utils.AlertManager;
import com.log.utils.SettingConfig;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * 웹뷰 메인 화면
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate before anything else reads it; loadUrl and onKeyDown both dereference it.
     */
    private ZioyouWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new ZioyouWebView(this);
        setContentView(webView);

        // The download listener refuses to download without this permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, so the page below still loads while the system asks.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Precedence is the "url" extra, then the saved PRE_BASE_URL setting, then the base_url
        // resource. For example, with no extra and nothing saved, the resource string is loaded.
        loadUrl(getIntent(), preferences.getString(SettingConfig.PRE_BASE_URL, getString(R.string.base_url)));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest intent rather than the one that first created
        // the activity.
        setIntent(intent);
        // With a null default, an intent without "url" leaves the current page in place.
        loadUrl(intent, null);
    }

    /**
     * Loads the "url" extra, else defaultUrl. An intent from a notification also clears the count
     * kept for its "notiNumber".
     */
    private void loadUrl(Intent intent, String defaultUrl) {
        String url = intent.getStringExtra("url");
        if (url == null)
            url = defaultUrl;
        if (url != null)
            webView.loadUrl(url);
        // Runs for every intent, including ones that carry no URL.
        MyFirebaseMessagingService.deleteCount(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 앱을 열면 배지를 지운다.
        ShortcutBadger.removeCount(this);
        // The launcher badge and the stored counter are reset together, so the next push counts up
        // from 0.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(SettingConfig.PRE_NOTI_BADGE_COUNT, 0).apply();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no history, control falls through to the default handling, which finishes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item gets no id, and onOptionsItemSelected never checks which item was chosen.
        menu.add(R.string.setting_sound);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AlertManager.showSoundDialog(this, null);
        return true;
    }
}
