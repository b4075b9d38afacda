package com.dravato.vnp2;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the "url" extra. "nativeApp" pages may send the app's messages as the web apps do;
 * "hideClose" leaves out the close button. A page that closes itself (window.close()) ends with
 * RESULT_OK, as a purchase page does when it is done.
 */
public class WebViewActivity extends AppCompatActivity {
    WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                setResult(RESULT_OK);
                finish();
            }
        });
        if ( getIntent().getBooleanExtra("nativeApp", false) ) {
            web.addJavascriptInterface(new WebAppView.Bridge(), "app");
        }
        layout.addView(web, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        if ( !getIntent().getBooleanExtra("hideClose", false) ) {
            Button close = new Button(this);
            close.setText(Configuration.shared.i18n("action.close"));
            close.setOnClickListener( v -> finish() );
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            layout.addView(close, params);
        }
        setContentView(layout);
        web.loadUrl(getIntent().getStringExtra("url"));
    }
}
