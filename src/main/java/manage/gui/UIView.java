/*
 * A RelativeLayout that can detach itself from the ViewGroup holding it; with no such parent,
 * removeFromSuperView does nothing.
 */
package manage.gui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class UIView extends RelativeLayout {

	public UIView(Context context) {
		super(context);
	}

	public void removeFromSuperView() {
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
	}
}
