package com.log;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test (the normal test run leaves it out): Robolectric does Android's part of
 * launching the app. It builds MainActivity from the manifest, App first, with the start URL given
 * as -Durl=..., and prints what came up. README: mvn -q test -Dtest=StartApp -Durl=https://...
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // A launcher intent, with the same action and category the home screen sends.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // An empty or missing -Durl adds no extra, so the saved or built-in base URL loads.
        String url = System.getProperty("url", "");
        if (!url.isEmpty())
            intent.putExtra("url", url);
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The Application class printed shows whether the manifest's App was created rather than a
        // plain Application.
        System.out.println(activity.getTitle() + " (" + activity.getApplication().getClass().getName() + ") loaded "
                + shadowOf(webView).getLastLoadedUrl());
    }
}
