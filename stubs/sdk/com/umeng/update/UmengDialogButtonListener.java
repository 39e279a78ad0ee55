// Stand-in for the Umeng update SDK (written from the app's calls): the update dialog's button
// listener; status 5 is "update", 6 is "not now".
package com.umeng.update;

public interface UmengDialogButtonListener {
	void onClick(int status);
}
