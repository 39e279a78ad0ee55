/*
 * Deletes rows by their state value from a local SQLite table of records with one text column. The
 * nested helper creates the table, and drops and recreates it on a version change.
 */
package factory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 二维码记录（ewm.db 的 ewmr 表）
 */
public class EWMrSqliteCRUD {
	EWMrSqliteHelper helper;

	public EWMrSqliteCRUD(Context context) {
		helper = new EWMrSqliteHelper(context);
	}

	/**
	 * 删除该标记的记录
	 */
	public boolean delete(String state) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Removes every row with the given state; true means at least one row was deleted.
		int i = db.delete("ewmr", "state= ?", new String[] { state });
		db.close();
		return i > 0;
	}

	static class EWMrSqliteHelper extends SQLiteOpenHelper {

		EWMrSqliteHelper(Context context) {
			super(context, "ewm.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists ewmr(_id integer primary key autoincrement,"
					+ "state text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table if exists ewmr");
			onCreate(db);
		}
	}
}
