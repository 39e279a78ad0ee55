/*
 * A modal loading dialog: it inflates the dialog_loading layout, shows the caller's text in its
 * text view, cannot be cancelled by the user, and dims the window behind it to half strength.
 */
package factory;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import hg.eht.com.ecarehg.R;

public class LoadingProgress extends Dialog {
	String Text;

	public LoadingProgress(Context context, int theme, String text) {
		super(context, theme);
		Text = text;
	}

	public LoadingProgress(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_loading);

		TextView text = (TextView) findViewById(R.id.text);
		// The two-argument constructor leaves Text null, so the layout's own text stays in place.
		if (Text != null) {
			text.setText(Text);
		}

		setCancelable(false);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.5F;
		getWindow().setAttributes(lp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

}
