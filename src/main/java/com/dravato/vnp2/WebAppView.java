/*
 * Lays out a web screen by position rules. A back bar sits at the top, hidden by default, with the
 * WebView below it. An optional banner can go at the bottom, with the WebView kept above it, and
 * an optional close button at the top end. Pages call the app through the "app" JavaScript object,
 * and local apps are read from the apps folder that Resources fills.
 */
package com.dravato.vnp2;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import manage.ApiUtils;
import manage.gui.UIView;
import manage.message.MessageHandlerManager;
import manage.server.API;

/**
 * A tab, menu or overlay: a WebView under an optional top bar, with an optional banner below.
 */
public class WebAppView extends UIView {
    public WebView web;
    private Button topBar;

    public WebAppView(Context context) {
        super(context);
        topBar = new Button(context);
        // The generated id lets the WebView be placed below the bar.
        topBar.setId(View.generateViewId());
        topBar.setText(Configuration.shared.i18n("action.back"));
        topBar.setVisibility(GONE);
        // The context must be an Activity for this cast to work.
        topBar.setOnClickListener( v -> ((Activity) context).onBackPressed() );
        addView(topBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        web = new WebView(context);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // File access lets local apps load from the app's files folder.
        web.getSettings().setAllowFileAccess(true);
        // A plain WebViewClient keeps link navigation inside this view.
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new Bridge(), "app");
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(BELOW, topBar.getId());
        addView(web, params);
    }

    /**
     * The web apps' way to the app: app.sendMessage("changeTab", '{"id":"news"}'). A parameter that
     * is not a JSON object is passed on as text. Delivered on the UI thread.
     */
    public static class Bridge {
        @JavascriptInterface
        public void sendMessage(String name, String json) {
            Map map = json == null ? null : API.getMap(json);
            Object param = map != null ? map : json;
            // JavaScript interface calls arrive on a WebView thread, so delivery is posted to the
            // main looper. The Bridge itself is passed as the sender.
            new Handler(Looper.getMainLooper()).post( () -> MessageHandlerManager.sharedManager().sendMessage(name, param, this) );
        }
    }

    public WebAppView getWeb() {
        return this;
    }

    private String withArgs(String url, HashMap<String, String> args) {
        // Null args load the URL as given. Otherwise each pair is appended encoded, so "page.html"
        // with id=5 becomes "page.html?id=5".
        if ( args == null ) return url;
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for ( Map.Entry<String, String> arg : args.entrySet() ) {
            builder.appendQueryParameter(arg.getKey(), arg.getValue());
        }
        return builder.toString();
    }

    public void loadWebApp(String url, HashMap<String, String> args) {
        web.loadUrl( withArgs(url, args) );
    }

    /**
     * Loads a local app that Resources stored in app storage.
     */
    public void loadLocalApp(String source, HashMap<String, String> args) {
        File app = new File(new File(getContext().getFilesDir(), "apps"), source);
        web.loadUrl( withArgs(Uri.fromFile(app).toString(), args) );
    }

    public void loadWeb(String url) {
        web.loadUrl(url);
    }

    public void showTopBar(boolean show) {
        topBar.setVisibility( show ? VISIBLE : GONE );
    }

    public void showAdv(Map adv) {
        WebView banner = new WebView(getContext());
        banner.setId(View.generateViewId());
        banner.loadUrl( ApiUtils.getString( adv.get("source") ) );
        Integer height = ApiUtils.getInt( adv.get("height") );
        // The height is in dp and is 50 when missing or not a number; 50 at density 3.0 is 150 px.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (( height == null ? 50 : height ) * getResources().getDisplayMetrics().density));
        // The banner sits at the bottom, and the rule added to the WebView keeps it above the
        // banner so the two do not overlap.
        params.addRule(ALIGN_PARENT_BOTTOM);
        addView(banner, params);
        ((LayoutParams) web.getLayoutParams()).addRule(ABOVE, banner.getId());
    }

    public void showClose(Runnable close) {
        Button button = new Button(getContext());
        button.setText(Configuration.shared.i18n("action.close"));
        button.setOnClickListener( v -> close.run() );
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_END);
        addView(button, params);
    }

    public void clear() {
        web.stopLoading();
        // Once destroyed, the WebView cannot load again, so clear is the last call on this view.
        web.destroy();
    }
}
