/*
 * Plain holder for the three views of one chat room list row: the name label, an id label and the
 * join button. It only stores references and creates no views.
 */
package factory;

import android.widget.Button;
import android.widget.TextView;

/**
 * 聊天室列表一行的控件
 */
public class Consulting {
	private TextView consulting_name;
	private TextView charID;
	private Button consulting_join;

	public TextView getConsulting_name() {
		return consulting_name;
	}

	public void setConsulting_name(TextView consulting_name) {
		this.consulting_name = consulting_name;
	}

	public TextView getCharID() {
		return charID;
	}

	public void setCharID(TextView charID) {
		this.charID = charID;
	}

	public Button getConsulting_join() {
		return consulting_join;
	}

	public void setConsulting_join(Button consulting_join) {
		this.consulting_join = consulting_join;
	}
}
