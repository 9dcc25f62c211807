/*
 * A WebView subclass that applies its settings and clients when constructed, routes navigation
 * through its own WebViewClient, and saves downloaded files. A file whose name maps to a known
 * media type is copied on a background task into MediaStore and announced with a notification. Any
 * other file is handed to the system DownloadManager, which saves it to the public Downloads
 * folder. The client records the current URL and the previous history URL, sends tel/sms/mailto
 * links to system apps, answers a "log:" scheme by passing a push token back to the page's
 * JavaScript, and asks the user what to do on certificate errors. A static flag shared by all
 * instances lets only one MediaStore download run at a time.
 */
package com.log;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.log.utils.MediaStoreHelper;
import com.log.utils.SettingConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class ZioyouWebView extends WebView {

    /**
     * Charset and base URL are used only in onDetachedFromWindow, when the page is replaced with
     * an empty document.
     */
    private String charset = "UTF-8";
    private String baseUrl = "file:///";
    /**
     * Written by both onPageStarted and shouldOverrideUrlLoading, so it holds whichever of the two
     * saw the most recent URL.
     */
    private String currentUrl = "";

    private EventWebClient mWebViewClient;
    private MyWebChromeClient chromeClient;
    /**
     * Static, so it is shared by every instance in the process. It is set true when a MediaStore
     * download starts and cleared in onPostExecute, and any request made while it is true is
     * rejected with a toast.
     */
    public static boolean IsDownload = false;

    /**
     * Every constructor calls init, so the settings and clients are applied however the view is
     * created or inflated.
     */
    public ZioyouWebView(Context context) {
        super(context);
        init();
    }

    public ZioyouWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZioyouWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        // setting
        getSettings().setJavaScriptEnabled(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setGeolocationEnabled(false);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        getSettings().setAllowFileAccess(true);
        getSettings().setLoadsImagesAutomatically(true); //로드 이미지사용
        getSettings().setBlockNetworkImage(false); //네트워크이미지사용
        getSettings().setBlockNetworkLoads(false); //네트워크Load 사용
        getSettings().setSupportZoom(true); //줌 기능
        getSettings().setLoadWithOverviewMode(false); //OverviewMode로 load 비활성화
        getSettings().setUseWideViewPort(true); //ViewPort Meta 태그 사용
        getSettings().setSupportMultipleWindows(true); //멀티화면 지원
        // js에서 새창 여는 기능
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSettings().setDisplayZoomControls(false); //줌 설정 기능
        }

        // These setters are called by reflection. If a method is missing at runtime, the
        // NoSuchMethodException is caught and printed inside methodInvoke and does not propagate.
        methodInvoke(getSettings(), "setPluginsEnabled", new Class[]{boolean.class}, new Object[]{true});
        methodInvoke(getSettings(), "setAllowUniversalAccessFromFileURLs", new Class[]{boolean.class}, new Object[]{false});
        methodInvoke(getSettings(), "setAllowFileAccessFromFileURLs", new Class[]{boolean.class}, new Object[]{false});

        // On Lollipop and later, the two file-URL flags are also set directly, and HTTP content on
        // HTTPS pages is blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            getSettings().setAllowFileAccessFromFileURLs(false);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        mWebViewClient = new EventWebClient();
        // The context is cast to MainActivity, so constructing this view with any other context
        // throws ClassCastException.
        chromeClient = new MyWebChromeClient((MainActivity) getContext());
        setWebViewClient(mWebViewClient);
        setWebChromeClient(chromeClient);
        setDownloadListener(new DownloadListener() {

            // 파일다운로드
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimeType, long contentLength) {

                // On Marshmallow and later, the download is dropped with a toast unless the
                // write-storage permission has been granted at runtime.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    int permissionCheck = getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if(permissionCheck != PackageManager.PERMISSION_GRANTED){
                        Toast.makeText(getContext(),R.string.denied_storage, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // The decoded URL is used for the fallback file name and for the DownloadManager
                // request. The MediaStore path receives the raw url.
                Uri copyUrl = Uri.parse(Uri.decode(url));
                String fileName = "";
                try {
                    // Content-Disposition 헤더에서 file명만 가져옴
                    fileName = contentDisposition.split("filename=")[1].split(";")[0].trim();

                    if (fileName.startsWith("\"")){
                        fileName = fileName.substring(1,fileName.length());
                    }
                    if(fileName.endsWith("\"")){
                        fileName = fileName.substring(0,fileName.length()-1);
                    }

                }catch(Exception e){
                    Log.d("철수_contentD_err", "헤더 정보 안넘어 올때");
                    final String[] divUrl = copyUrl.toString().split("/");
                    fileName = divUrl[divUrl.length-1];
                }

                // download
                if (MediaStoreHelper.getMediaStoreType(fileName) != MediaStoreHelper.UNKOWN){
                    // Chosen when MediaStoreHelper recognises a media type from the file name.
                    // Every other name goes through DownloadManager below.
                    downloadFileVersionQ(url, fileName);
                }else{
                    // file
                    DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(copyUrl);
                    // The request may use Wi-Fi or mobile data, shows up in the Downloads UI and
                    // posts a notification when it completes.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                    request.setMimeType(MediaStoreHelper.getMimeFromFileName(fileName));
                    request.setVisibleInDownloadsUi(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The target is Downloads/fileName in public external storage. mkdirs creates
                    // the folder if needed, and enqueue returns at once while the system carries
                    // out the transfer.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    // 다운로드 폴더 생성
                    File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    file.mkdirs();
                    downloadManager.enqueue(request);
                    Toast.makeText(getContext(), "start download", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows a toast and then runs the copy on an AsyncTask. The string returned by doInBackground
     * becomes the final toast in onPostExecute.
     */
    @SuppressLint("NewApi")
    private void downloadFileVersionQ(String url, String fileName) {
        Context context = getContext();

        if (IsDownload) {
            Toast.makeText(context, "There is a file being downloaded", Toast.LENGTH_SHORT).show();
            return;
        }

        IsDownload = true;
        Toast.makeText(context, "start download", Toast.LENGTH_SHORT).show();

        // execute(url, fileName) supplies params[0] as the URL and params[1] as the file name.
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {

                // The media type is checked again from the name, and an unknown type ends the task
                // with a message.
                final MediaStoreHelper mediaStoreHelper = new MediaStoreHelper(context, params[1]);
                if (mediaStoreHelper.getMediaStoreType() == MediaStoreHelper.UNKOWN)
                    return "Can't check extension.";

                // ContentResolver를 통해 MediaStore에 파일 등록 후 내용 기록
                try {
                    final String fileNm = params[1];
                    final URL url = new URL(params[0]);
                    final String fName = mediaStoreHelper.getFileName(fileNm);
                    final ContentResolver resolver = context.getContentResolver();

                    // The MediaStore row is inserted first and then opened for writing through the
                    // returned uri. Any exception in this block becomes a failure message instead
                    // of crashing the task.
                    final ContentValues values = mediaStoreHelper.getContentValues(fName);
                    final Uri contentUri = mediaStoreHelper.getExternalContentUri();
                    final Uri uri = resolver.insert(contentUri, values);

                    final ParcelFileDescriptor fileDescriptor = resolver.openFileDescriptor(uri, "w");
                    if (fileDescriptor == null) {
                        return "File creation failed.";
                    }

                    // create buffer: 1mb
                    int size = 1024 * 1024;
                    // Data is copied in 1 MB chunks. read returns -1 at end of stream, and each
                    // write uses the length actually read.
                    byte[] buf = new byte[size];
                    int len = 0;

                    final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setDoOutput(false);
                    conn.connect();

                    // copy data
                    conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    FileOutputStream out = new FileOutputStream(fileDescriptor.getFileDescriptor());
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();

                    // update: IS_PENDING 0으로 변경
                    values.clear();
                    // The values are cleared first, so the update changes only the pending column.
                    // Setting it to 0 marks the MediaStore item as finished and visible to other
                    // apps.
                    values.put(mediaStoreHelper.getIsPending(), 0);
                    resolver.update(uri, values, null, null);

                    // create intent
                    final Intent intent = new Intent(Intent.ACTION_VIEW);

                    // The MIME type is looked up from the file extension, so the viewer intent
                    // opens the saved file with a matching app when the notification is tapped.
                    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MediaStoreHelper.getExtension(fName));
                    intent.setDataAndType(mediaStoreHelper.getFilePath(fName), type);

                    final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "download");

                    builder.setContentTitle(fName)
                            .setContentText("File download is complete")
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.app_icon);
                    // The notification id is the current time in seconds. Downloads that finish in
                    // different seconds get separate notifications, and two that finish in the
                    // same second share one id.
                    notificationManager.notify((int) (System.currentTimeMillis() / 1000), builder.build());

                } catch (IOException e) {
                    return "File creation failed.";
                } catch (Exception e) {
                    return "File creation failed";
                }
                return "File download is complete.";
            }

            @Override
            protected void onPostExecute(String msg) {
                // 로딩 종료
                IsDownload = false;
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        }.execute(url, fileName);
    }

    /**
     * Looks up a public method by name and parameter types and invokes it. The method always
     * returns null, and exceptions are printed rather than thrown.
     */
    private final static Object methodInvoke(Object obj, String mName, Class[] pType, Object[] pVal) {
        try {
            Method method = obj.getClass().getMethod(mName, pType);
            method.invoke(obj, pVal);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        loadDataWithBaseURL(getBaseUrl(), "<html></html>", "text/html", getCharset(), null);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Handles page events and link interception for this view, and writes the outer view's
     * currentUrl and backTargetUrl.
     */
    protected class EventWebClient extends WebViewClient {

        private String injectedJavaScript = null;

        public String getInjectedJavaScript() {
            return injectedJavaScript;
        }

        // loading 시작
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // If the current history index is 2, the URL at index 1 is stored as the back target.
            // At index 0 the earlier value is kept.
            WebBackForwardList webViewHistory = view.copyBackForwardList(); // 방문기록 가져오기 (어느 페이지를 방문했는지)
            int currentIndex = webViewHistory.getCurrentIndex();    // 현재방문중인 페이지 번호
            if(currentIndex > 0){   // 웹사이트에 방문한 기록이 있다면.
                backTargetUrl = webViewHistory.getItemAtIndex(currentIndex - 1).getUrl();   //이전 방문 기록을 변수에 저장해놓는다.
                Log.d("철수_backTargetUrl", backTargetUrl);
            }

            currentUrl = url;

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            Log.d("철수_onPageFinished", view.getUrl());

            // When set, the script is wrapped in an immediately invoked function and run through a
            // javascript: URL after each page finishes loading.
            if (getInjectedJavaScript() != null) {
                view.loadUrl("javascript:(function() { " + getInjectedJavaScript() + "})()");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The old current URL is logged before it is replaced with the URL being loaded.
            Log.d("철수_OverrideUrlLoading", currentUrl);
            currentUrl = url;

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
            String baseUrl = pref.getString(SettingConfig.PRE_BASE_URL, "");
            Log.d("철수_defaultUrl", baseUrl);

            // 전화 intent 설정
            if (url.startsWith("tel:")) {
                // tel, sms and mailto links are passed to system activities. Returning true stops
                // the WebView from loading them itself.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                getContext().startActivity(intent);
                return true;
            } else if (url.startsWith("sms:")) {
                Intent sms_intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                getContext().startActivity(sms_intent);
                return true;
            } else if (url.startsWith("mailto:")) {
                Intent email_intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                getContext().startActivity(email_intent);
                return true;
            } else if (url.startsWith("log:")) {

                // doPairing
                String function = url.substring(url.indexOf(":") + 1);

                if ("doPairing".equals(function)) {
                    String token = FirebaseInstanceId.getInstance().getToken();
                    String prevToken = pref.getString("token", null);

                    // The stored token is used when the fresh one is null, empty or unchanged, so
                    // the value sent may be null if nothing was stored.
                    if(token == null || "".equals(token) || token.equals(prevToken)) {
                        token = prevToken;
                    } else {
                        Log.d("sws test", "token refreshed");
                    }

                    // The page receives {"token":...,"OS":"Android"} as a string literal passed to
                    // its fncCallApp function.
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("token", token);
                        obj.put("OS", "Android");
                        ZioyouWebView.this.loadUrl("javaScript:fncCallApp('" + obj.toString() + "')");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return true;
            }

            // Returning false lets the WebView load every other URL normally.
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler,
                                       SslError error) {
            // The dialog asks whether to continue despite the certificate problem. Yes calls
            // proceed and No calls cancel on the handler.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("이 사이트의 보안 인증서는 신뢰하는 보안 인증서가 아닙니다.\n진행하시겠습니까?");
            builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
            builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public String getCharset() {
        return charset;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Returns the chrome client created in init.
     */
    public MyWebChromeClient getChromeClient() {
        return chromeClient;
    }

    /**
     * Package-private and written in onPageStarted. It stays null until a page starts with at
     * least one earlier history entry.
     */
    String backTargetUrl;
}
