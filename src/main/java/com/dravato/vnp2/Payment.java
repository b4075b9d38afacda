/*
 * Both purchase paths identify the edition by its hash, sent as the "issue" argument. The link
 * path opens the "purchase" route in WebViewActivity with the app bridge on and leaves the outcome
 * to the activity's result. The credits path posts to the "credits" route and reports the server's
 * answer.
 */
package com.dravato.vnp2;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import manage.ApiUtils;
import manage.connection.ClientRest;
import manage.connection.NSURLConnection;
import manage.server.API;

/**
 * Buying an edition: on the server's purchase page, or with the user's credits.
 */
public class Payment {
    public static final Payment shared = new Payment();
    public static final int PURCHASE_REQUEST = 100;

    private HashMap<String, String> args(String hash) {
        HashMap<String, String> args = new HashMap<>();
        args.put("issue", hash);
        return args;
    }

    /**
     * The page is started for the activity's result (PURCHASE_REQUEST, RESULT_OK once bought).
     */
    public void purchaseEditionLink(Activity activity, String product, String hash, String coupon) {
        HashMap<String, String> args = args(hash);
        // A null product or coupon becomes an empty argument rather than being left out.
        args.put("product", product == null ? "" : product);
        args.put("coupon", coupon == null ? "" : coupon);
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", Configuration.shared.url("purchase", args));
        intent.putExtra("nativeApp", true);
        activity.startActivityForResult(intent, PURCHASE_REQUEST);
    }

    /**
     * Calls back on the UI thread, true only when the server confirms the purchase.
     */
    public void credits(Activity activity, String hash, Consumer<Boolean> fn) {
        // The hash goes both into the route's arguments and into the POST form.
        ClientRest.request(Configuration.shared.url("credits", args(hash)), args(hash), NSURLConnection.RequestType.POST, (fileData, statusCode, error) -> {
            Map response = error == null ? API.getMap(fileData) : null;
            // An error, an unreadable body or a missing "success" all give false. getBoolean
            // accepts true, "true", "1" or a nonzero number.
            boolean success = response != null && ApiUtils.getBoolean( response.get("success") );
            activity.runOnUiThread( () -> fn.accept(success) );
        });
    }
}
