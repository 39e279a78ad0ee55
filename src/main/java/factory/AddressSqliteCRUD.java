/*
 * Keeps recently used addresses in a local SQLite table through the nested helper. The helper
 * creates the table on first open, and drops and recreates it on a version change. Each public
 * method opens the database, does one operation and closes it again, so no connection is held
 * between calls. Calling replace with a name before insert moves that address to the top of find's
 * result, because find orders by the auto-increment id, newest first.
 */
package factory;

import java.util.ArrayList;
import java.util.HashMap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 最近用过的地址（address.db 的 addressclass 表）
 */
public class AddressSqliteCRUD {
	AddressSqliteHelper helper;

	public AddressSqliteCRUD(Context context) {
		helper = new AddressSqliteHelper(context);
	}

	/**
	 * 增加地址
	 */
	public void insert(AddressClass address) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("userId", address.getUserId());
		values.put("addressName", address.getAddressName());
		values.put("addressArea", address.getAddressArea());
		values.put("lat", address.getLat());
		values.put("lng", address.getLng());
		db.insert("addressclass", "_id", values);
		db.close();
	}

	/**
	 * 查询地址，最近的在前；键 name、address、Lng、Lat
	 */
	public ArrayList<HashMap<String, Object>> find() {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		SQLiteDatabase db = helper.getReadableDatabase();
		// Ordering by _id descending puts the last inserted row first. No selection is passed, so
		// rows of every user are returned.
		Cursor cursor = db.query("addressclass", new String[] { "addressName", "addressArea", "lat", "lng" },
				null, null, null, null, "_id desc");
		while (cursor.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", cursor.getString(cursor.getColumnIndex("addressName")));
			map.put("address", cursor.getString(cursor.getColumnIndex("addressArea")));
			// Map keys differ from the column names: lng goes under "Lng" and lat under "Lat", so
			// readers must use these exact keys.
			map.put("Lng", cursor.getString(cursor.getColumnIndex("lng")));
			map.put("Lat", cursor.getString(cursor.getColumnIndex("lat")));
			list.add(map);
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * 删除同名的地址（再插入时排到最前）
	 */
	public boolean replace(String addressName) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Deletes every row with this name whatever its user; the result is true when at least one
		// row went.
		int i = db.delete("addressclass", "addressName= ?", new String[] { addressName });
		db.close();
		return i > 0;
	}

	/**
	 * 删除该用户的全部地址
	 */
	public boolean delete(String userId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int i = db.delete("addressclass", "userId= ?", new String[] { userId });
		db.close();
		return i > 0;
	}

	static class AddressSqliteHelper extends SQLiteOpenHelper {

		AddressSqliteHelper(Context context) {
			super(context, "address.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists addressclass(_id integer primary key autoincrement,"
					+ "userId text, addressName text, addressArea text, lat text, lng text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards all stored addresses rather than moving them over.
			db.execSQL("drop table if exists addressclass");
			onCreate(db);
		}
	}
}
