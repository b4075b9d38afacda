/*
 * Fills its parent with a WebAppView that loads the overlay's "source". It loads it as a local app
 * when "type" is "app-local" in any letter case, and as a web URL otherwise.
 */
package com.dravato.vnp2;

import java.util.Map;

import manage.ApiUtils;
import manage.gui.UIView;

/**
 * The configuration's overlay over the content, with a button that closes it.
 */
public class OverlayView extends UIView {

    public OverlayView(AppViewActivity activity, Map overlay) {
        super(activity);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        WebAppView content = new WebAppView(activity);
        String source = ApiUtils.getString( overlay.get("source") );
        if ( "app-local".equalsIgnoreCase( ApiUtils.getString( overlay.get("type") ) ) ) {
            content.loadLocalApp(source, null);
        } else {
            content.loadWebApp(source, null);
        }
        // The close button calls the activity's removeOverlayView.
        content.showClose(activity::removeOverlayView);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
