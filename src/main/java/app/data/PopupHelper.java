/*
 * Shows an options popup from R.layout.popup_options in which one preset panel, chosen by mode, is
 * visible, and reports taps to a Handler.Callback. showOptionsPopup hides the panels, reveals the
 * one for mode, and wires each direct Button child of that panel so a tap dismisses the popup and
 * then calls sendClickMessage.
 */
package app.data;

import android.app.Activity;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gmin.app.reservations.hr2.free.R;

import ui.PopupBuilder;

public abstract class PopupHelper	
{
	/**
	 * Mode values matched by showOptionsPopup, each selecting one panel. MODE_BUTTON and
	 * MODE_LABEL share iPopupViewAdd, and label mode hides its icon. The fields are not final, so
	 * reassigning one changes which value selects that panel.
	 */
	public static int MODE_DEFAULT   = 1;
	public static int MODE_BUTTON    = 2;
	public static int MODE_LABEL 	 = 3;
	public static int MODE_FOUR      = 4;
	public static int MODE_FIVE      = 5;
	public static int MODE_SIX       = 6;
	public static int MODE_SEVEN     = 7;
	public static int MODE_EIGHT     = 8;



	/**
	 * Posts a Message to a new Handler wrapping clb, with arg1 set to the view id and obj set to
	 * the button text, or "" for views that are not Buttons. Handler(Callback) binds to the
	 * calling thread's Looper, so this must run on a thread that has one, such as the UI thread in
	 * a click listener. Always returns true.
	 */
	public static boolean sendClickMessage(View p, Callback clb)
	{
		Handler h = new Handler(clb);
		Message mM = new Message();
		mM.arg1 = p.getId();
		mM.obj = "";
		if (p instanceof Button) mM.obj = ((Button)p).getText().toString();
		h.sendMessage(mM);
		return true;
	}



	public static void showOptionsPopup(
			Activity act,
			View anchor,
			String title,
			int mode,
			final Callback clb)
	{
		PopupBuilder pB = new PopupBuilder();
		pB.inflate(act, R.layout.popup_options);
		final View popupView = pB.getView();
		final PopupWindow popupWindow = pB.getWindow();

		pB.setTitle(title);

		LinearLayout llLayout = popupView.findViewById(R.id.iPopupOptions);
		llLayout.setVisibility(View.GONE);
		llLayout = popupView.findViewById(R.id.iPopupViewAdd);
		llLayout.setVisibility(View.GONE);
		llLayout = popupView.findViewById(R.id.iPopupOptionsFour);
		llLayout.setVisibility(View.GONE);
		llLayout = popupView.findViewById(R.id.iPopupOptionsFive);
		llLayout.setVisibility(View.GONE);
		llLayout = popupView.findViewById(R.id.iPopupOptionsSix);
		llLayout.setVisibility(View.GONE);
		llLayout = popupView.findViewById(R.id.iPopupOptionsEight);
		llLayout.setVisibility(View.GONE);
		
		// An unrecognised mode returns without showing anything, and a panel missing from the
		// layout does the same at the null check.
		if (mode == MODE_DEFAULT)
			llLayout = popupView.findViewById(R.id.iPopupOptions);
		else
		if (mode == MODE_BUTTON)
		{
			llLayout = popupView.findViewById(R.id.iPopupViewAdd);
		}
		else
		if (mode == MODE_LABEL)
		{
			llLayout = popupView.findViewById(R.id.iPopupViewAdd);
			View vBtn = (View) popupView.findViewById(R.id.iPopupViewAddIcon);
			vBtn.setVisibility(View.GONE);
		}
		else
		if (mode == MODE_FOUR)
			llLayout = popupView.findViewById(R.id.iPopupOptionsFour);
		else
		if (mode == MODE_FIVE)
			llLayout = popupView.findViewById(R.id.iPopupOptionsFive);
		else
		if (mode == MODE_SIX)
			llLayout = popupView.findViewById(R.id.iPopupOptionsSix);
		else
		if (mode == MODE_SEVEN)
			llLayout = popupView.findViewById(R.id.iPopupOptionsSeven);
		else
		if (mode == MODE_EIGHT)
			llLayout = popupView.findViewById(R.id.iPopupOptionsEight);
		else
			return;

		if (llLayout == null)
			return;
		
		llLayout.setVisibility(View.VISIBLE);

		if (mode == MODE_BUTTON)
		{
			// In button mode, the add icon also reports taps, with its own id in arg1.
			View vBtn = (View) popupView.findViewById(R.id.iPopupViewAddIcon);
			vBtn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					popupWindow.dismiss();
					sendClickMessage(v, clb);
				}
			});
		}
		// Only direct Button children get listeners, and each tap dismisses the popup before
		// reporting.
		int iC = llLayout.getChildCount();
		for (int i = 0; i < iC; i++)
		{
			if (llLayout.getChildAt(i) instanceof Button)
			{
				View vBtn = llLayout.getChildAt(i);
				vBtn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						popupWindow.dismiss();
						sendClickMessage(v, clb);
					}

				});
			}
		}
		pB.show(act, anchor, ThemeUtils.getThemeIndex(act));
	}
	


}
