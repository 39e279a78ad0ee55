/*
 * Lists chat rooms passed by the caller: it reads the serialized list, shows the count in the
 * title, and hands the list to Myadapter for the rows.
 */
package hg.eht.com.ecarehg;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import factory.Chatinfo;
import factory.Myadapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天室列表：显示科室搜索到的聊天室（extra "list"，数量 extra "length"），每行可申请加入
 */
public class Ecare_HGReferenceList extends ListActivity {
	ImageView back;
	TextView title_text;
	/**
	 * Replaced in onCreate by the "list" extra, which can be null if the caller left it out.
	 */
	List<Chatinfo> list = new ArrayList<Chatinfo>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ecare__hgreference_list);
		// The cast is unchecked; the elements are assumed to be Chatinfo.
		list = (List<Chatinfo>) getIntent().getSerializableExtra("list");
		title_text = (TextView) findViewById(R.id.title_text);
		// The count shown comes from the "length" extra, not the list's size; a missing extra
		// shows the text "null".
		title_text.setText("聊天室（" + getIntent().getStringExtra("length") + "）");
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setListAdapter(new Myadapter(this, list));
	}
}
