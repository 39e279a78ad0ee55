/*
 * Creates the userclass table in whatever database name and version the caller passes. An upgrade
 * drops the table and recreates it empty, so stored user rows are lost.
 */
package factory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 登录用户的数据库，表 userclass
 */
public class ServeSqliteHelper extends SQLiteOpenHelper {

	public ServeSqliteHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// age and sex are integer columns; every other field is text.
		db.execSQL("create table if not exists userclass(_id integer primary key autoincrement,"
				+ "userId text, userAccount text, nickName text, realName text, headImage text,"
				+ "age integer, sex integer, objectName text, invitationCode text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists userclass");
		onCreate(db);
	}
}
