/*
 * Reads the newest chat room token: it opens the database of SqliteCRUD.ServeTokenHelper for
 * reading, takes servetoken from the serve row with the highest _id, and returns it in a serve
 * object.
 */
package factory;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 读取 SqliteCRUD 保存的聊天室 token
 */
public class UserSqliteCRUD {
	SqliteCRUD.ServeTokenHelper helper;

	public UserSqliteCRUD(Context context) {
		helper = new SqliteCRUD.ServeTokenHelper(context);
	}

	/**
	 * 最新的 token；没有时 servetoken 为 null
	 */
	public serve query() {
		serve serveInfo = new serve();
		SQLiteDatabase db = helper.getReadableDatabase();
		// Sorting by _id descending puts the newest row first, and only that row is read. If the
		// table is empty, the returned object keeps a null token.
		Cursor cursor = db.query("serve", new String[] { "servetoken" }, null, null, null, null, "_id desc");
		if (cursor.moveToNext()) {
			serveInfo.setServetoken(cursor.getString(cursor.getColumnIndex("servetoken")));
		}
		// Cursor and database are closed before returning, so each call opens its own connection.
		cursor.close();
		db.close();
		return serveInfo;
	}
}
