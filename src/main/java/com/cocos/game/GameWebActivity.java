/*
 * Shows a web game full screen in a WebView and asks before leaving it. startGame passes a JSON
 * string whose url is loaded and whose screen flag picks landscape or portrait. onCreate hides the
 * system bars, configures the WebView, and wires the floating drag view to the leave dialog. The
 * back key opens the same dialog, and a confirm there finishes this activity. The static
 * gameWebActivity points at the live instance from onCreate until onDestroy, and the lifecycle
 * callbacks pause and resume the WebView with it.
 */
package com.cocos.game;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gp.sa777.R;

import org.json.JSONObject;

public class GameWebActivity extends Activity {
    private WebView mWebview;
    private DragFloatActionButton dragview;
    /**
     * Set in onCreate from the screen flag and passed on to the leave dialog so it picks its
     * portrait layout.
     */
    boolean isPotrait = false;
    private String dataJsonStr;
    /**
     * Null whenever no game page is open; it is set in onCreate and cleared in onDestroy.
     */
    public static GameWebActivity gameWebActivity;

    private void onDragViewClick(View view) {
        Log.i("w_www", "dragview cliced");
        LeaveGameConfirmDialog.showLeaveGameConfirmDialog(this, dataJsonStr, isPotrait);
    }

    private void hideActionStatusBar() {
        // requestWindowFeature must be called before setContentView, or Android throws; onCreate
        // keeps that order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getActionBar();
//判断ActionBar是否等于null，说明该界面中使用的是ActionBar
        if (actionBar != null) {
//隐藏ActionBar
            actionBar.hide();
        }
    }

    /**
     * 设置WebSettings的参数
     */
    private void setWebSetting() {
        String ua = "App/AppName";
        WebSettings settings = mWebview.getSettings();
        settings.setDomStorageEnabled(true); // 开启 DOM storage API 功能(启用网页的缓存功能)
        settings.setJavaScriptEnabled(true); // 是否支持js
        settings.setGeolocationEnabled(true);//启用地理定位
        settings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        // Appends a marker to the default user agent, so the loaded pages can tell they run inside
        // the app.
        settings.setUserAgentString(settings.getUserAgentString() + " " + ua); // 添加 UA
        this.syncCookie(); // 同步 Cookie
        settings.setUseWideViewPort(true); // 将图片调整到适合 WebView 的大小
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);// 根据cache-control决定是否从网络上取数据
        } else {
            settings.setCacheMode(WebSettings.LOAD_NORMAL);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false); // 隐藏缩放按钮
        }
        settings.setLoadsImagesAutomatically(true); //支持自动加载图片
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);// 允许从 HTTPS 加载混合内容，即 HTTP 和 HTTPS
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 开启第三方 Cookie
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebview, true);// 允许 cookie 跨域
        }
        mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebview.setHorizontalScrollBarEnabled(false);//是否显示水平滚动条
        mWebview.setHorizontalFadingEdgeEnabled(false);
        mWebview.setVerticalFadingEdgeEnabled(false);

        settings.setPluginState(WebSettings.PluginState.ON);
        //网页多窗口支持 等 待测试
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setDefaultTextEncodingName("UTF-8");
        mWebview.requestFocus(); //使页面获得焦点，防止点击无响应
        mWebview.setBackgroundColor(Color.TRANSPARENT);
        // Both clients are field initializers, which run at construction before onCreate, so they
        // are already non-null here.
        mWebview.setWebViewClient(webViewClient);
        mWebview.setWebChromeClient(webChromeClient);
    }

    /**
     * The JSON string is passed on unparsed; onCreate reads it, and the leave dialog takes its
     * texts from it.
     */
    public static void startGame(AppActivity appActivity, String jsonData) {
        Intent intent = new Intent(appActivity, GameWebActivity.class);
        intent.putExtra("jsonData", jsonData);
        appActivity.startActivity(intent);
    }

    protected void hideBottomStatusBar() {
        View decorView = getWindow().getDecorView();
        // IMMERSIVE_STICKY lets a swipe reveal the bars briefly before they hide again.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameWebActivity = this;
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        hideBottomStatusBar();
        hideActionStatusBar();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        setContentView(R.layout.activity_web);
        mWebview = findViewById(R.id.webview);
        dragview = findViewById(R.id.dragview);
        setWebSetting();
        // Without a screen key, or with screen false, isPotrait becomes true and the page is
        // locked to portrait; screen true leaves the manifest's orientation.
        dataJsonStr = getIntent().getStringExtra("jsonData");
        String url = "";
        try {
            JSONObject json = new JSONObject(dataJsonStr);
            url = json.optString("url");
            isPotrait = !json.optBoolean("screen");
        } catch (Exception e) {
        }
        // A missing url or unparsable JSON ends setup here: no page loads and the drag view gets
        // no click listener, though the back key still opens the dialog.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (isPotrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        dragview.setOnClickListener(view -> {
            onDragViewClick(view);
        });
        mWebview.loadUrl(url);
    }

    private void syncCookie() {
        CookieSyncManager.createInstance(this);// 创建实例
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true); // 允许使用 Cookie
        CookieSyncManager.getInstance().sync(); // 立即同步
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error stops that page or resource from loading.
            handler.cancel();
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * 防止加载网页时调起系统浏览器
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The URL is loaded into this WebView directly only when there is no hit-test result.
            // Returning false also lets this WebView load it, so navigation stays out of other
            // apps.
            WebView.HitTestResult hitTestResult = view.getHitTestResult();
            if (!TextUtils.isEmpty(url) && hitTestResult == null) {
                view.loadUrl(url);
                return true;
            }
            return false;
        }

    };

    /**
     * 捕获系统返回键
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down is consumed here; the dialog, not this activity, decides whether to
        // finish.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            LeaveGameConfirmDialog.showLeaveGameConfirmDialog(this, dataJsonStr, isPotrait);
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumeTimers and pauseTimers act on all WebViews in the process, not just this one.
        mWebview.resumeTimers();
        mWebview.onResume();
    }

    private WebChromeClient webChromeClient = new WebChromeClient() {
        // For Android 5.0+
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Every page permission request, such as camera or microphone, is denied.
            request.deny();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        mWebview.onPause();
        mWebview.pauseTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static reference is cleared only after the WebView has been destroyed.
        mWebview.destroy();
        gameWebActivity = null;
    }
}
