/*
 * Reads the service city from a local SQLite table. The helper creates this table and puts one
 * city row in it on first creation. query opens, reads and closes the database on each call.
 */
package factory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 服务城市（city.db 的 cityclass 表）。建表时写入开通服务的城市上海（310100）
 */
public class CitySqliteCRUD {
	CitySqliteHelper helper;

	public CitySqliteCRUD(Context context) {
		helper = new CitySqliteHelper(context);
	}

	/**
	 * 查询城市；表里没有城市时 citycode 为 null
	 */
	public CityInfo query() {
		CityInfo cityInfo = new CityInfo();
		SQLiteDatabase db = helper.getReadableDatabase();
		// Newest row first, and only the first row is read, so if more rows are ever inserted the
		// latest one wins.
		Cursor cursor = db.query("cityclass", new String[] { "citycode" }, null, null, null, null, "_id desc");
		if (cursor.moveToNext()) {
			cityInfo.setCitycode(cursor.getString(cursor.getColumnIndex("citycode")));
		}
		cursor.close();
		db.close();
		return cityInfo;
	}

	static class CitySqliteHelper extends SQLiteOpenHelper {

		CitySqliteHelper(Context context) {
			super(context, "city.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists cityclass(_id integer primary key autoincrement,"
					+ "citycode text, cityname text)");
			ContentValues values = new ContentValues();
			values.put("citycode", "310100");
			values.put("cityname", "上海");
			db.insert("cityclass", "_id", values);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Dropping the table and calling onCreate also puts the default city row back.
			db.execSQL("drop table if exists cityclass");
			onCreate(db);
		}
	}
}
