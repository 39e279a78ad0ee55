/*
 * A TextView subclass that adds no behaviour. Its three constructors pass straight to TextView, so
 * it can be created in code and from layouts, with or without a style.
 */
package ui.EhutongAssembly;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 应用自己的文字控件，布局里当TextView用。
 */
public class E_TextView extends TextView {

	public E_TextView(Context context) {
		super(context);
	}

	public E_TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public E_TextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
