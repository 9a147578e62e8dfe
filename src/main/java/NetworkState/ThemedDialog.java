package NetworkState;

import android.app.Dialog;
import android.content.Context;

// A dialog with the given style.
public class ThemedDialog extends Dialog {

	/**
	 * style is a theme resource id; 0 gives the context's default dialog theme.
	 */
	public ThemedDialog(Context context, int style) {
		super(context, style);
	}
}
