/*
 * Manages the local SQLite database "wiki.db", which holds family, genus and plant tables linked
 * by their family_id and genus_id columns. A fresh install gets all three tables from onCreate,
 * and an older database is migrated by onUpgrade. The version 2 migration adds a name_pinyin
 * column to plant and fills it from each row's Chinese name.
 */
package me.melvolio.melvolioAndroid.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import me.melvolio.melvolioAndroid.MyApp;

public class DBHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this number makes the framework call onUpgrade on databases created with a lower
	 * value.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "wiki.db";
	
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null,  DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each table is dropped before it is created, so onCreate always leaves empty tables with
		// exactly this schema.
		String sql = "DROP TABLE IF EXISTS family";
		db.execSQL(sql);
		sql = "CREATE TABLE IF NOT EXISTS family"
				+ "(id INTEGER, name_cn VARCHAR, name_en VARCHAR, wiki_count INTEGER)";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS genus";
		db.execSQL(sql);
		sql = "CREATE TABLE IF NOT EXISTS genus"
				+ "(id INTEGER, family_id INTEGER, name_cn VARCHAR, name_en VARCHAR, wiki_count INTEGER)";
		db.execSQL(sql);
		
		sql = "DROP TABLE IF EXISTS plant";
		db.execSQL(sql);
		sql = "CREATE TABLE IF NOT EXISTS plant"
				+ "(id INTEGER, genus_id INTEGER, name_pinyin VARCHAR, name_cn VARCHAR, name_en VARCHAR, other_names VARCHAR, "
				+ "home VARCHAR, description VARCHAR, feed VARCHAR, sun INTEGER, water INTEGER, grow_season INTEGER, "
				+ "grow_difficulty INTEGER, price INTEGER, icon VARCHAR, gallery VARCHAR, cover VARCHAR)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A fresh install never reaches this branch, because onCreate already declares
		// name_pinyin.
		if (oldVersion < 2) {
			// 添加列
			String sql = "ALTER TABLE plant ADD COLUMN name_pinyin STRING";
			db.execSQL(sql);
			
			// populate 新列
			sql = "SELECT * FROM plant ";
			Cursor c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				String name_cn = c.getString(c.getColumnIndex("name_cn"));
				String namePinyin = MyApp.getPinYin(name_cn);
				ContentValues cv = new ContentValues();
				cv.put("name_pinyin", namePinyin);
				// Rows are matched by id alone, so rows that share an id all end up with the
				// pinyin of the last such row read.
				db.update("plant", cv, "id = ?", new String[] {c.getInt(c.getColumnIndex("id")) + ""});
			}
			c.close();
		}
	}

}
