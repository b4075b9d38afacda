/*
 * Keeps at most one popup, held in a static field. show removes the current popup before adding a
 * dimmed full-screen layer, with a white centred box, to the activity's content view. Theme builds
 * its alerts, questions and loader on it, and backForDismiss lets the back key close the popup and
 * then run its back action.
 */
package com.dravato.vnp2;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import manage.Utility;
import manage.gui.UIView;

/**
 * One popup at a time over the activity's content: Theme's dialogs and the loader.
 */
public class PopupContentView extends UIView {
    private static PopupContentView showing;
    private final LinearLayout box;
    private Runnable onBack;

    private PopupContentView(Activity activity) {
        super(activity);
        setBackgroundColor(0x99000000);
        // Clickable, so touches on the dimmed area do not reach the screen below.
        setClickable(true);
        box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        // 24 dp in pixels, which is 48 px at density 2.0. The box is 80% of the screen width, 864
        // px on a 1080 px screen.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        box.setPadding(padding, padding, padding, padding);
        LayoutParams params = new LayoutParams(Utility.getScreenPercentWidth(0.8f), LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(box, params);
    }

    /**
     * Replaces the popup showing; onBack runs when back dismisses it.
     */
    public static void show(Activity activity, Runnable onBack, View... views) {
        dismiss();
        showing = new PopupContentView(activity);
        showing.onBack = onBack;
        for ( View view : views ) {
            showing.box.addView(view);
        }
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(showing, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static void dismiss() {
        if ( showing != null ) {
            showing.removeFromSuperView();
            showing = null;
        }
    }

    public static boolean isShowing() {
        return showing != null;
    }

    public static void backForDismiss() {
        // Read before dismiss, because dismiss clears showing.
        Runnable onBack = showing == null ? null : showing.onBack;
        dismiss();
        if ( onBack != null ) onBack.run();
    }
}
