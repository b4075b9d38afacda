/*
 * Turns configuration values into UI: colours from the theme map and short popups whose texts come
 * from Configuration's i18n keys. Every dialog and the loader go through PopupContentView.show, so
 * each one replaces whatever popup was showing. Any button closes its popup before running its
 * action.
 */
package com.dravato.vnp2;

import android.app.Activity;
import android.graphics.Color;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.function.Consumer;

import manage.ApiUtils;

/**
 * The configuration's theme colours, and the dialogs and loader shown through PopupContentView.
 */
public class Theme {

    /**
     * A colour such as "#1A2B3C" from the theme; white when the key is missing or unreadable.
     */
    public static int color(String key) {
        try {
            return Color.parseColor( ApiUtils.getString( Configuration.shared.theme.get(key) ) );
        } catch ( Exception e ) {
            return Color.WHITE;
        }
    }

    private static TextView text(Activity activity, String value, int color) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextColor(color);
        return text;
    }

    private static Button button(Activity activity, String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener( v -> {
            // Dismissed first so that the action can open a new popup without that popup being
            // removed.
            PopupContentView.dismiss();
            if ( action != null ) action.run();
        });
        return button;
    }

    public static void offline(Activity activity) {
        error(activity, Configuration.shared.i18n("error.offline"));
    }

    public static void error(Activity activity, String message) {
        alert(activity, message, "error", Configuration.shared.i18n("action.ok"), null);
    }

    public static void alert(Activity activity, String message, String type, String button, Runnable action) {
        // Error messages are shown in dark red and others in black. The alert's onBack is null, so
        // back only closes it.
        int color = "error".equalsIgnoreCase(type) ? Color.rgb(176, 0, 32) : Color.BLACK;
        PopupContentView.show(activity, null, text(activity, message, color), button(activity, button, action));
    }

    public static void question(Activity activity, String title, String message, Consumer<Boolean> fn) {
        // Back counts as a cancel: fn gets false for back or the cancel button and true for OK.
        PopupContentView.show(activity, () -> fn.accept(false), text(activity, title, Color.BLACK), text(activity, message, Color.DKGRAY),
                button(activity, Configuration.shared.i18n("action.ok"), () -> fn.accept(true)),
                button(activity, Configuration.shared.i18n("action.cancel"), () -> fn.accept(false)));
    }

    public static void showLoader(Activity activity, String message) {
        // A null message leaves the text empty, and the loader has no back action.
        PopupContentView.show(activity, null, new ProgressBar(activity), text(activity, message, Color.BLACK));
    }

    public static void hideLoader() {
        // Dismisses whatever popup is showing, not only a loader.
        PopupContentView.dismiss();
    }
}
