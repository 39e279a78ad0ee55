/*
 * Gives subclasses the application context and a -1 invalid-value marker.
 */
package factory.test;

import android.content.Context;

import hg.eht.com.ecarehg.App;

public class BaseAttrs {

	public static final int INVAILD_VALUE = -1;
	protected Context mContext = App.instance();

	protected BaseAttrs() {
		super();
	}
}
