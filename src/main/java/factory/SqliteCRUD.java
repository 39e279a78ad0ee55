/*
 * Appends token rows to a local SQLite table through a nested helper. The helper creates the table
 * on first open and recreates it empty on a version change. insert opens and closes the database
 * on each call.
 */
package factory;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 保存聊天室 token（serve.db 的 serve 表）；UserSqliteCRUD 读取
 */
public class SqliteCRUD {
	ServeTokenHelper helper;

	public SqliteCRUD(Context context) {
		helper = new ServeTokenHelper(context);
	}

	/**
	 * 增加 token
	 */
	public void insert(serve serveInfo) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("servetoken", serveInfo.getServetoken());
		// Each call adds a new row; earlier tokens are not removed.
		db.insert("serve", "_id", values);
		db.close();
	}

	static class ServeTokenHelper extends SQLiteOpenHelper {

		ServeTokenHelper(Context context) {
			super(context, "serve.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists serve(_id integer primary key autoincrement, servetoken text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table if exists serve");
			onCreate(db);
		}
	}
}
