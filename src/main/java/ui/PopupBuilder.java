package ui;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.hr2.free.R;

/**
 * A focusable PopupWindow over an inflated layout, built as PopupPicker builds it. Each inflate
 * replaces the view and window that the other methods act on, so they act on the last one.
 */
public class PopupBuilder {
	View view;
	PopupWindow window;

	public void inflate(Activity activity, int layout) {
		// The root is null, so the layout's own root size is not applied. The window below sets
		// it.
		view = LayoutInflater.from(activity).inflate(layout, null, false);
		// Full width, content height, focusable, so a tap outside dismisses it.
		window = new PopupWindow(view, -1, -2, true);
	}

	/**
	 * create and init do the same as inflate.
	 */
	public void create(Activity activity, int layout) { inflate(activity, layout); }

	public void init(Activity activity, int layout) { inflate(activity, layout); }

	/**
	 * getView and getContentView return the same view, and getWindow and getPopupWindow the same
	 * window. All are null before an inflate.
	 */
	public View getView() { return view; }

	public View getContentView() { return view; }

	public PopupWindow getWindow() { return window; }

	public PopupWindow getPopupWindow() { return window; }

	// Every layout shown through this class holds a popup_title text view.
	public void setTitle(String title) {
		((TextView) view.findViewById(R.id.popup_title)).setText(title);
	}

	// The status line of the progress and device popups.
	public void setText(String text) {
		((TextView) view.findViewById(R.id.popup_text)).setText(text);
	}

	/**
	 * Slides the popup up from the bottom of the anchor's window and dims what lies behind it. The
	 * layout was inflated with the activity's theme, so the theme index needs no further use.
	 */
	public void show(Activity activity, View anchor, int themeIndex) {
		// The animation is set before showing, because a change made while the popup is showing
		// only takes effect on the next show.
		window.setAnimationStyle(R.style.Animation_Bottom);
		window.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
		// The parent window container exists only once the popup is shown.
		View container = (View) window.getContentView().getParent();
		// If there is no container, the popup shows without dimming.
		if (container != null) {
			WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) container.getLayoutParams();
			// The dim flag is added to the popup window's own params, which are then written back
			// through the window manager.
			params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			// 0.4 darkens the content behind it by 40%.
			params.dimAmount = 0.4f;
			wm.updateViewLayout(container, params);
		}
	}
}
