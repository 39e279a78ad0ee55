/*
 * Reads and writes user rows in the userclass table of users.db, opened through ServeSqliteHelper
 * at version 2. Every method gets its database from the shared helper: insert and query take one
 * full user, the two updates and delete find rows by userId, and tabbleIsExist checks
 * sqlite_master. Only insert closes the database after use.
 */
package factory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class serveSqliteCRUD {
	ServeSqliteHelper helper;
	
	public serveSqliteCRUD(Context context){
		helper=new ServeSqliteHelper(context, "users.db",  2);
	}
	/**
	 * 增加用户信息
	 */
	public void insert(UserClass user)
	{
		SQLiteDatabase db= helper.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.put("userId", user.getUserId());
		values.put("userAccount", user.getUserAccount());
		values.put("nickName", user.getNickName());
		values.put("realName", user.getRealName());
		values.put("age", user.getAge());
		values.put("sex", user.getSex());
		values.put("headImage", user.getHeadImage());
		values.put("objectName", user.getObjectName());
		values.put("invitationCode", user.getInvitationCode());
		// "_id" is the null-column hack, letting SQLite insert a row even when the values are
		// empty.
		db.insert("userclass", "_id", values);
		db.close();
	}
	/**
	 * 查询数据
	 */
	public UserClass query(){
		UserClass users = new UserClass();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor neirongCursor = db.query("userclass", new String[] { "_id",
				"userId", "userAccount", "nickName", "realName",
				"headImage", "age", "sex", "objectName", "invitationCode" }, null,
				null, null, null, "_id desc");

		if (neirongCursor != null) {
			// Each row overwrites every field of the same UserClass, so the result holds the last
			// row in "_id desc" order. That is the row with the smallest _id. For example, with
			// rows _id 1 and 2 it returns row 1. An empty table leaves users as newly constructed.
			while (neirongCursor.moveToNext()) {
				users.setUserId(neirongCursor.getString(neirongCursor
						.getColumnIndex("userId")));
				users.setUserAccount(neirongCursor.getString(neirongCursor
						.getColumnIndex("userAccount")));
				users.setRealName(neirongCursor.getString(neirongCursor
						.getColumnIndex("realName")));
				users.setNickName(neirongCursor.getString(neirongCursor
						.getColumnIndex("nickName")));
				users.setHeadImage(neirongCursor.getString(neirongCursor
						.getColumnIndex("headImage")));
				users.setAge(neirongCursor.getInt(neirongCursor
						.getColumnIndex("age")));
				users.setSex(neirongCursor.getInt(neirongCursor
						.getColumnIndex("sex")));
				users.setObjectName(neirongCursor.getString(neirongCursor
						.getColumnIndex("objectName")));
                 users.setInvitationCode(neirongCursor.getString(neirongCursor
						.getColumnIndex("invitationCode")));
			}
			neirongCursor.close();
		}else{
			users.setUserId("");
		}

		return users;
	}
	
	/**
	 * 更新
	 */
	public boolean updaterz(UserClass user,String id){
		  boolean isFlag = false;
		  SQLiteDatabase db=helper.getWritableDatabase();
		  ContentValues values=new ContentValues();
		  values.put("realName", user.getRealName());
		  values.put("age", user.getAge());
		  values.put("sex", user.getSex());
		  int row=db.update("userclass", values, "userId= ?", new String[]{id});
		  if(row>0){
			 isFlag = true; 
		  }
		  return isFlag;
		}
	
	/**
	 * 更新
	 */
	public boolean update(UserClass user){
		  boolean isFlag = false;
		  SQLiteDatabase db=helper.getWritableDatabase();
		  ContentValues values=new ContentValues();
		  values.put("userAccount", user.getUserAccount());
		  values.put("nickName", user.getNickName());
		  values.put("headImage", user.getHeadImage());
		  values.put("userId", user.getUserId());
		  int row=db.update("userclass", values, "userId= ?", new String[]{user.getUserId()});
		  if(row>0){
			 isFlag = true; 
		  }
		  return isFlag;
		}
	
	/**
	 * 删除数据
	 */
	public boolean delete(String id){
		boolean flag = false;
		SQLiteDatabase db = helper.getWritableDatabase();
		// Removes every row with this userId and returns true only when at least one row was
		// deleted.
		int i = db.delete("userclass", "userId= ?", new String[]{id});
		if(i>0)
		{
			flag=true;
		}
		return flag;
	}
	
	/**
	 * 表 userclass 是否存在
	 */
	public boolean tabbleIsExist() {
		boolean result = false;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from sqlite_master where type = ? and name = ?",
				new String[] { "table", "userclass" });
		// count(*) always returns one row, so a count above zero means the userclass table exists.
		if (cursor.moveToNext() && cursor.getInt(0) > 0) {
			result = true;
		}
		cursor.close();
		return result;
	}
	
	
}
