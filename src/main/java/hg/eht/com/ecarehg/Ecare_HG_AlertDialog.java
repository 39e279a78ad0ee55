/*
 * Displays the statusCode and chatroomId intent extras in one text view after loading the stored
 * user record through UserSqliteCRUD.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import factory.UserSqliteCRUD;
import factory.serve;

public class Ecare_HG_AlertDialog extends ActionBarActivity {
	Handler mhandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare__hg__alert_dialog);
		Intent intent = getIntent();
		intent.getStringExtra("message");
		UserSqliteCRUD crud = new UserSqliteCRUD(this);
		serve userServe = crud.query();
		userServe.getServetoken();
		String statusCode = intent.getStringExtra("statusCode");
		String chatroomId = intent.getStringExtra("chatroomId");
		TextView te = (TextView) findViewById(R.id.text);
		// The two values are joined with no separator; for example, "1" and "42" show as "142".
		te.setText(statusCode + chatroomId);
		if (statusCode.equals("1")) {

		}
	}

}
