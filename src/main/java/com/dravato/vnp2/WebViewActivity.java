/*
 * Hosts one WebAppView for the URL passed in the intent. It sets up the page's closing and bridge
 * before loading the page.
 */
package com.dravato.vnp2;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the "url" extra. "nativeApp" pages may send the app's messages as the web apps do;
 * "hideClose" leaves out the close button. A page that closes itself (window.close()) ends with
 * RESULT_OK, as a purchase page does when it is done.
 */
public class WebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebAppView view = new WebAppView(this);
        view.web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                // This is the result that the caller of startActivityForResult receives, such as
                // Payment's purchase page with PURCHASE_REQUEST.
                setResult(RESULT_OK);
                finish();
            }
        });
        if ( !getIntent().getBooleanExtra("nativeApp", false) ) {
            // Removed before the first load, so an ordinary page never sees the "app" object.
            view.web.removeJavascriptInterface("app");
        }

        if ( !getIntent().getBooleanExtra("hideClose", false) ) {
            view.showClose(this::finish);
        }
        setContentView(view);
        view.loadWeb(getIntent().getStringExtra("url"));
    }
}
