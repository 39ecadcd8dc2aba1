/*
 * Wraps one SQLite database holding family, genus and plant tables, with insert, update, delete,
 * count and lookup methods that map rows to Family, Genus and Plant objects. Every data method
 * first calls reopenDBifClosed, so the shared db handle is reopened from the stored context after
 * closeDB and callers need no open step of their own. Batch inserts run inside one transaction
 * each, while single-row updates and deletes go straight to the database. Reads look up columns by
 * name, but inserts bind values by position, so each table's column order must match the argument
 * arrays.
 */
package me.melvolio.melvolioAndroid.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

import me.melvolio.melvolioAndroid.MyApp;

/**
 * 简介：数据库管理类
 */
public class DBManager {

	private final int BUFFER_SIZE = 400000;
	/**
	 * Package name joined onto the data directory path to form DB_PATH.
	 */
	public static final String PACKAGE_NAME = "me.melvolio.melvolioAndroid";
	/**
	 * With the usual data directory "/data", this yields "/data/data/me.melvolio.melvolioAndroid".
	 */
	public static final String DB_PATH = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + PACKAGE_NAME;
	public static final String DB_NAME = "wiki.db";
	/**
	 * The one handle all methods read and write through; createDBObject replaces it, closeDB
	 * closes it, and reopenDBifClosed tests it before each operation.
	 */
	private SQLiteDatabase db;
	/**
	 * Helper that yields the writable handle; it is rebuilt together with db in createDBObject.
	 */
	private DBHelper helper;
	/**
	 * Kept so reopenDBifClosed can rebuild the helper and handle after the database has been
	 * closed.
	 */
	private Context context;

	public DBManager(Context context) {
		this.context = context;
		this.helper = new DBHelper(context);
		// Opens the database once through a first helper and closes it straight away, then
		// createDBObject builds a second helper whose handle stays open.
		this.db = helper.getWritableDatabase();
		this.db.close();
		createDBObject(context);
	}

	/**
	 * 创建这个对象
	 * @param context
	 */
	public void createDBObject(Context context){
		// Replaces both helper and handle with fresh ones; the old handle is not closed here, and
		// both callers shown reach this only when the handle was just closed.
		this.helper = new DBHelper(context);
		this.db = helper.getWritableDatabase();
	}
	
	public void reopenDBifClosed(){
		// An open handle is reused unchanged; only a closed one, as after closeDB, is rebuilt from
		// the stored context.
		if (!db.isOpen()) {
			createDBObject(context);
		}
	}
	
	/**********************************添加数据*********************************/
	/**
	 * 添加分类信息
	 * */
	public void addFamily(List<Family> familys) {
		reopenDBifClosed();
		// All inserts share one transaction: setTransactionSuccessful is reached only after the
		// last row, so a failing insert such as a constraint violation makes endTransaction roll
		// back the whole batch and the exception goes on to the caller. An empty list commits an
		// empty transaction.
		db.beginTransaction();
		try {
			for (Family family : familys) {
				// Values bind by position, so the family table's columns must run id, Chinese
				// name, English name, count.
				db.execSQL("INSERT INTO family VALUES(?, ?, ?, ?)", new Object[] { family.id, family.name_cn, family.name_en, family.count });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * 更新某个分类下的NameCn
	 * @param familyid
	 * @param nameCn
	 */
	public void updateFamilyNameCn(int familyid, String nameCn){
		reopenDBifClosed();
		ContentValues cv = new ContentValues();
		cv.put("name_cn", nameCn);
		// Changes only name_cn; an id with no row updates nothing and raises no error.
		db.update("family", cv, "id = ?", new String[]{familyid+""});
	}
	
	/**
	 * 将某个过期的科目删除
	 * @param familyid
	 */
	public void deleteOldFamily(int familyid){
		reopenDBifClosed();
		// Removes the family row only; genus rows whose family_id points at it are not touched by
		// this method.
		db.delete("family", "id = ?", new String[]{familyid+""});
	}
	
	/**
	 * 添加属信息
	 * 
	 * @param genera
	 */
	public void addGenus(List<Genus> genera) {
		reopenDBifClosed();
		db.beginTransaction();
		try {
			for (Genus genus : genera) {
				// Five positional values in the order id, family_id, name_cn, name_en, count,
				// matching the genus table's column order.
				db.execSQL("INSERT INTO genus VALUES(?, ?, ?, ?, ?)", new Object[] { genus.id, genus.family_id, genus.name_cn, genus.name_en, genus.count });
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			// Like addFamily and addPlant, a failed insert reaches the caller after the rollback.
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 增加新的植物信息
	 * @param plants
	 */
	public void addPlant(List<Plant> plants) {
		reopenDBifClosed();
		// Same all-or-nothing batch as addFamily: any failed row rolls back every plant in the
		// list.
		db.beginTransaction();
		try {
			for (Plant plant : plants) {
				// The 17 placeholders match the 17 array entries one to one; a new plant column
				// needs both a placeholder and a value here, placed in the table's column order.
				db.execSQL(	"INSERT INTO plant VALUES("
								+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[] { 
								plant.id,
								plant.genus_id,
								plant.name_pinyin,
								plant.name_cn,
								plant.name_en,
								plant.other_names,
								plant.home,
								plant.description,
								plant.feed,
								plant.sun,
								plant.water,
								plant.grow_season,
								plant.grow_difficulty,
								plant.price,
								plant.icon,
								plant.gallery,
								plant.cover });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * 修改某一个植物的信息
	 * 
	 * @param plantid
	 * @param newPlant
	 * @return 是否有数据被更新
	 */
	public boolean updatePlant(int plantid, Plant newPlant) {
		reopenDBifClosed();
		// 判断具体哪个数据需要更新
		boolean needUpdate = false;
		// Loads the stored row for comparison; if the id has no row, queryPlantByPlantId returns
		// an unfilled Plant, so the checks below compare against its default field values.
		Plant plant = queryPlantByPlantId(plantid);
		// Strings are compared with equals and numbers with !=, over 16 fields; any single
		// difference sets needUpdate.
		if (plant.genus_id != newPlant.genus_id) {
			needUpdate = true;
		}
		if (!plant.name_pinyin.equals(newPlant.name_pinyin) ){
			needUpdate = true;
		}
		if (!plant.name_cn.equals(newPlant.name_cn)){
			needUpdate = true;
		}
		if (!plant.name_en.equals(newPlant.name_en)){
			needUpdate = true;
		}
		if (!plant.other_names.equals(newPlant.other_names)){
			needUpdate = true;
		}
		if (!plant.home.equals(newPlant.home)){
			needUpdate = true;
		}
		if (!plant.description.equals(newPlant.description)) {
			needUpdate = true;
		}
		if (!plant.feed.equals(newPlant.feed)) {
			needUpdate = true;
		}
		if (plant.sun != newPlant.sun) {
			needUpdate = true;
		}
		if (plant.water != newPlant.water) {
			needUpdate = true;
		}
		if (plant.grow_season != newPlant.grow_season) {
			needUpdate = true;
		}
		if (plant.grow_difficulty != newPlant.grow_difficulty) {
			needUpdate = true;
		}
		if (plant.price != newPlant.price) {
			needUpdate = true;
		}
		if (!plant.icon.equals(newPlant.icon)) {
			needUpdate = true;
		}
		if (!plant.gallery.equals(newPlant.gallery)) {
			needUpdate = true;
		}
		if (!plant.cover.equals(newPlant.cover)) {
			needUpdate = true;
		}
		
		// When anything differs, all 16 columns are rewritten, not just the changed ones: with
		// stored price 30, new price 45 and everything else equal, the update still writes every
		// column. The id itself is never changed.
		if (needUpdate){
			ContentValues cv = new ContentValues();
			cv.put("genus_id", newPlant.genus_id);
			cv.put("name_pinyin", newPlant.name_pinyin);
			cv.put("name_cn", newPlant.name_cn);
			cv.put("name_en", newPlant.name_en);
			cv.put("other_names", newPlant.other_names);
			cv.put("home", newPlant.home);
			cv.put("description", newPlant.description);
			cv.put("feed", newPlant.feed);
			cv.put("sun", newPlant.sun);
			cv.put("water", newPlant.water);
			cv.put("grow_season", newPlant.grow_season);
			cv.put("grow_difficulty", newPlant.grow_difficulty);
			cv.put("price", newPlant.price);
			cv.put("icon", newPlant.icon); 
			cv.put("gallery", newPlant.gallery); 
			cv.put("cover", newPlant.cover);
			db.update("plant", cv, "id = ?", new String[]{ plantid+"" });
		} else {
			// Identical data skips the write entirely.
			return false;
		}
		
		
		// true means a difference was found and the update was issued; the number of rows
		// db.update changed is not checked.
		return true;
	}

	/*
	 * ***********************************------query------******************************
	 * ***********************************************************
	 */
	/**
	 * 查询分类信息
	 */
	public List<Family> queryFamily() {
		reopenDBifClosed();
		ArrayList<Family> familys = new ArrayList<Family>();
		// Rows come back largest wiki_count first, and columns are found by name, so this read
		// does not depend on column order.
		Cursor c = db.rawQuery("SELECT * FROM family order by wiki_count desc", null);
		while (c.moveToNext()) {
			Family family = new Family();
			family.id = c.getInt(c.getColumnIndex("id"));
			family.name_cn = c.getString(c.getColumnIndex("name_cn"));
			family.name_en = c.getString(c.getColumnIndex("name_en"));
			family.count = c.getInt(c.getColumnIndex("wiki_count"));
			familys.add(family);
		}
		c.close();
		return familys;
	}
	
	public Family queryFamilyById(int id) {
		reopenDBifClosed();
		Family family = new Family();
		// If no row matches, the Family keeps its defaults (id 0, null names, count 0); were a
		// second row to match, the loop would let it overwrite the first.
		Cursor c = db.rawQuery("SELECT * FROM family where id="+id, null);
		while (c.moveToNext()) {
			family.id = c.getInt(c.getColumnIndex("id"));
			family.name_cn = c.getString(c.getColumnIndex("name_cn"));
			family.name_en = c.getString(c.getColumnIndex("name_en"));
			family.count = c.getInt(c.getColumnIndex("wiki_count"));
		}
		c.close();
		return family;
	}

	/**
	 * 查询分类下所有的属
	 * 
	 * @param familyid
	 * @return
	 */
	public List<Genus> queryGenusByFamilyId(int familyid) {
		reopenDBifClosed();
		ArrayList<Genus> genera = new ArrayList<Genus>();
		// Genera of one family, largest wiki_count first; an unknown familyid gives an empty list.
		Cursor c = db.rawQuery("SELECT * FROM genus where family_id = " + familyid + " order by wiki_count desc ", null);
		while (c.moveToNext()) {
			Genus genus = new Genus();
			genus.id = c.getInt(c.getColumnIndex("id"));
			genus.family_id = c.getInt(c.getColumnIndex("family_id"));
			genus.name_cn = c.getString(c.getColumnIndex("name_cn"));
			genus.name_en = c.getString(c.getColumnIndex("name_en"));
			genus.count = c.getInt(c.getColumnIndex("wiki_count"));
			genera.add(genus);
		}
		c.close();
		return genera;
	}
	
	/**
	 * 按ID查询属
	 * 
	 * @param genusid
	 * @return
	 */
	public Genus queryGenusById(int genusid) {
		reopenDBifClosed();
		Genus genus = new Genus();
		// Same not-found behaviour as queryFamilyById: a Genus with id 0, family_id 0, null names
		// and count 0.
		Cursor c = db.rawQuery("SELECT * FROM genus where id = " + genusid, null);
		while (c.moveToNext()) {
			genus.id = c.getInt(c.getColumnIndex("id"));
			genus.family_id = c.getInt(c.getColumnIndex("family_id"));
			genus.name_cn = c.getString(c.getColumnIndex("name_cn"));
			genus.name_en = c.getString(c.getColumnIndex("name_en"));
			genus.count = c.getInt(c.getColumnIndex("wiki_count"));
		}
		c.close();
		return genus;
	}
	
	/**
	 * 查找当前ID最大值
	 */
	public int getMaxWikiId(){
		reopenDBifClosed();
		int id = 0;
		// max returns a single row, so the loop runs once; the alias id is what lets
		// getColumnIndex find the value.
		Cursor c = db.rawQuery("SELECT max(id) id FROM plant", null);
		while (c.moveToNext()) {
			id = c.getInt(c.getColumnIndex("id"));
		}
		c.close();
		return id;
	}
	
	/**
	 * 查询所有的植物信息
	 */
	public List<Plant> queryPlant() {
		reopenDBifClosed();
		ArrayList<Plant> plants = new ArrayList<Plant>();
		// queryTheCursor returns an open cursor ordered by name_pinyin ascending; this method owns
		// it and closes it after mapping.
		Cursor c = queryTheCursor("plant", "name_pinyin", "");
		while (c.moveToNext()) {
			// This column mapping is repeated in every plant query below; a new plant column must
			// be added to each copy.
			Plant plant = new Plant();
			plant.id = c.getInt(c.getColumnIndex("id"));
			plant.genus_id = c.getInt(c.getColumnIndex("genus_id"));
			plant.name_pinyin = c.getString(c.getColumnIndex("name_pinyin"));
			plant.name_cn = c.getString(c.getColumnIndex("name_cn"));
			plant.name_en = c.getString(c.getColumnIndex("name_en"));
			plant.other_names = c.getString(c.getColumnIndex("other_names"));
			plant.home = c.getString(c.getColumnIndex("home"));
			plant.description = c.getString(c.getColumnIndex("description"));
			plant.feed = c.getString(c.getColumnIndex("feed"));
			plant.sun = c.getInt(c.getColumnIndex("sun"));
			plant.water = c.getInt(c.getColumnIndex("water"));
			plant.grow_season = c.getInt(c.getColumnIndex("grow_season"));
			plant.grow_difficulty = c.getInt(c.getColumnIndex("grow_difficulty"));
			plant.price = c.getInt(c.getColumnIndex("price"));
			plant.icon = c.getString(c.getColumnIndex("icon"));
			plant.gallery = c.getString(c.getColumnIndex("gallery"));
			plant.cover = c.getString(c.getColumnIndex("cover"));
			plants.add(plant);
		}
		c.close();
		return plants;
	}

	/**
	 * 根据种植季节查找植物
	 */
	public List<Plant> queryPlantBySeason(int season) {
		reopenDBifClosed();
		ArrayList<Plant> plants = new ArrayList<Plant>();
		// Plants for one grow_season value, ordered by name_pinyin; getCountSeasonPlant uses the
		// same filter, so its count equals this list's size for the same argument.
		Cursor c = db.rawQuery("SELECT * FROM plant where grow_season = " + season + " order by name_pinyin", null);
		while (c.moveToNext()) {
			Plant plant = new Plant();
			plant.id = c.getInt(c.getColumnIndex("id"));
			plant.genus_id = c.getInt(c.getColumnIndex("genus_id"));
			plant.name_pinyin = c.getString(c.getColumnIndex("name_pinyin"));
			plant.name_cn = c.getString(c.getColumnIndex("name_cn"));
			plant.name_en = c.getString(c.getColumnIndex("name_en"));
			plant.other_names = c.getString(c.getColumnIndex("other_names"));
			plant.home = c.getString(c.getColumnIndex("home"));
			plant.description = c.getString(c.getColumnIndex("description"));
			plant.feed = c.getString(c.getColumnIndex("feed"));
			plant.sun = c.getInt(c.getColumnIndex("sun"));
			plant.water = c.getInt(c.getColumnIndex("water"));
			plant.grow_season = c.getInt(c.getColumnIndex("grow_season"));
			plant.grow_difficulty = c.getInt(c.getColumnIndex("grow_difficulty"));
			plant.price = c.getInt(c.getColumnIndex("price"));
			plant.icon = c.getString(c.getColumnIndex("icon"));
			plant.gallery = c.getString(c.getColumnIndex("gallery"));
			plant.cover = c.getString(c.getColumnIndex("cover"));
			plants.add(plant);
		}
		c.close();
		return plants;
	}

	/**
	 * 根据难度系数查找植物
	 */
	public List<Plant> queryPlantByDifficult(int difficult) {
		reopenDBifClosed();
		ArrayList<Plant> plants = new ArrayList<Plant>();
		// Same shape as queryPlantBySeason with grow_difficulty as the filter;
		// getCountDifficultPlant counts the same rows.
		Cursor c = db.rawQuery("SELECT * FROM plant where grow_difficulty = " + difficult + " order by name_pinyin", null);
		while (c.moveToNext()) {
			Plant plant = new Plant();
			plant.id = c.getInt(c.getColumnIndex("id"));
			plant.genus_id = c.getInt(c.getColumnIndex("genus_id"));
			plant.name_pinyin = c.getString(c.getColumnIndex("name_pinyin"));
			plant.name_cn = c.getString(c.getColumnIndex("name_cn"));
			plant.name_en = c.getString(c.getColumnIndex("name_en"));
			plant.other_names = c.getString(c.getColumnIndex("other_names"));
			plant.home = c.getString(c.getColumnIndex("home"));
			plant.description = c.getString(c.getColumnIndex("description"));
			plant.feed = c.getString(c.getColumnIndex("feed"));
			plant.sun = c.getInt(c.getColumnIndex("sun"));
			plant.water = c.getInt(c.getColumnIndex("water"));
			plant.grow_season = c.getInt(c.getColumnIndex("grow_season"));
			plant.grow_difficulty = c.getInt(c.getColumnIndex("grow_difficulty"));
			plant.price = c.getInt(c.getColumnIndex("price"));
			plant.icon = c.getString(c.getColumnIndex("icon"));
			plant.gallery = c.getString(c.getColumnIndex("gallery"));
			plant.cover = c.getString(c.getColumnIndex("cover"));
			plants.add(plant);
		}
		c.close();
		return plants;
	}

	/**
	 * 根据价格查找植物
	 * 
	 * @param priceLow
	 * @param priceHigh
	 * @return
	 */
	public List<Plant> queryPlantByPrice(int priceLow, int priceHigh) {
		reopenDBifClosed();
		ArrayList<Plant> plants = new ArrayList<Plant>();
		// Lower bound exclusive, upper inclusive: with (0, 50) a price of 50 is included and 0 is
		// not, so adjacent bands such as (0, 50) and (50, 100) never share a plant.
		Cursor c = db.rawQuery("SELECT * FROM plant where price > " + priceLow + " and price<= " + priceHigh + " order by name_pinyin", null);
		while (c.moveToNext()) {
			Plant plant = new Plant();
			plant.id = c.getInt(c.getColumnIndex("id"));
			plant.genus_id = c.getInt(c.getColumnIndex("genus_id"));
			plant.name_pinyin = c.getString(c.getColumnIndex("name_pinyin"));
			plant.name_cn = c.getString(c.getColumnIndex("name_cn"));
			plant.name_en = c.getString(c.getColumnIndex("name_en"));
			plant.other_names = c.getString(c.getColumnIndex("other_names"));
			plant.home = c.getString(c.getColumnIndex("home"));
			plant.description = c.getString(c.getColumnIndex("description"));
			plant.feed = c.getString(c.getColumnIndex("feed"));
			plant.sun = c.getInt(c.getColumnIndex("sun"));
			plant.water = c.getInt(c.getColumnIndex("water"));
			plant.grow_season = c.getInt(c.getColumnIndex("grow_season"));
			plant.grow_difficulty = c.getInt(c.getColumnIndex("grow_difficulty"));
			plant.price = c.getInt(c.getColumnIndex("price"));
			plant.icon = c.getString(c.getColumnIndex("icon"));
			plant.gallery = c.getString(c.getColumnIndex("gallery"));
			plant.cover = c.getString(c.getColumnIndex("cover"));
			plants.add(plant);
		}
		c.close();
		return plants;
	}
	
	/**
	 * 按科目查询植物
	 * */
	public List<Plant> queryPlantByFamily(int familyid) {
		reopenDBifClosed();
		ArrayList<Plant> plants = new ArrayList<Plant>();
		// Two-step filter: the subquery collects the ids of every genus in the family, and plants
		// in any of those genera are returned.
		Cursor c = db.rawQuery("SELECT * FROM plant where genus_id in ( select id from genus where family_id = " + familyid + ")  order by name_pinyin", null);
		while (c.moveToNext()) {
			Plant plant = new Plant();
			plant.id = c.getInt(c.getColumnIndex("id"));
			plant.genus_id = c.getInt(c.getColumnIndex("genus_id"));
			plant.name_pinyin = c.getString(c.getColumnIndex("name_pinyin"));
			plant.name_cn = c.getString(c.getColumnIndex("name_cn"));
			plant.name_en = c.getString(c.getColumnIndex("name_en"));
			plant.other_names = c.getString(c.getColumnIndex("other_names"));
			plant.home = c.getString(c.getColumnIndex("home"));
			plant.description = c.getString(c.getColumnIndex("description"));
			plant.feed = c.getString(c.getColumnIndex("feed"));
			plant.sun = c.getInt(c.getColumnIndex("sun"));
			plant.water = c.getInt(c.getColumnIndex("water"));
			plant.grow_season = c.getInt(c.getColumnIndex("grow_season"));
			plant.grow_difficulty = c.getInt(c.getColumnIndex("grow_difficulty"));
			plant.price = c.getInt(c.getColumnIndex("price"));
			plant.icon = c.getString(c.getColumnIndex("icon"));
			plant.gallery = c.getString(c.getColumnIndex("gallery"));
			plant.cover = c.getString(c.getColumnIndex("cover"));
			plants.add(plant);
		}
		c.close();
		return plants;
	}
	
	/**
	 * 按属查询植物
	 * */
	public List<Plant> queryPlantByGenus(int genusid) {
		reopenDBifClosed();
		ArrayList<Plant> plants = new ArrayList<Plant>();
		// Plants of one genus, ordered by name_pinyin; an unknown genusid gives an empty list.
		Cursor c = db.rawQuery("SELECT * FROM plant where genus_id  = " + genusid + " order by name_pinyin", null);
		while (c.moveToNext()) {
			Plant plant = new Plant();
			plant.id = c.getInt(c.getColumnIndex("id"));
			plant.genus_id = c.getInt(c.getColumnIndex("genus_id"));
			plant.name_pinyin = c.getString(c.getColumnIndex("name_pinyin"));
			plant.name_cn = c.getString(c.getColumnIndex("name_cn"));
			plant.name_en = c.getString(c.getColumnIndex("name_en"));
			plant.other_names = c.getString(c.getColumnIndex("other_names"));
			plant.home = c.getString(c.getColumnIndex("home"));
			plant.description = c.getString(c.getColumnIndex("description"));
			plant.feed = c.getString(c.getColumnIndex("feed"));
			plant.sun = c.getInt(c.getColumnIndex("sun"));
			plant.water = c.getInt(c.getColumnIndex("water"));
			plant.grow_season = c.getInt(c.getColumnIndex("grow_season"));
			plant.grow_difficulty = c.getInt(c.getColumnIndex("grow_difficulty"));
			plant.price = c.getInt(c.getColumnIndex("price"));
			plant.icon = c.getString(c.getColumnIndex("icon"));
			plant.gallery = c.getString(c.getColumnIndex("gallery"));
			plant.cover = c.getString(c.getColumnIndex("cover"));
			plants.add(plant);
		}
		c.close();
		return plants;
	}
	
	/**
	 * 按ID查询植物
	 * */
	public Plant queryPlantByPlantId(int plantid) {
		reopenDBifClosed();
		// If the id has no row, the returned Plant has never been filled; updatePlant relies on
		// this call for its comparison.
		Plant plant = new Plant();
		Cursor c = db.rawQuery("SELECT * FROM plant where id  = " + plantid , null);
		while (c.moveToNext()) {
			plant.id = c.getInt(c.getColumnIndex("id"));
			plant.genus_id = c.getInt(c.getColumnIndex("genus_id"));
			plant.name_pinyin = c.getString(c.getColumnIndex("name_pinyin"));
			plant.name_cn = c.getString(c.getColumnIndex("name_cn"));
			plant.name_en = c.getString(c.getColumnIndex("name_en"));
			plant.other_names = c.getString(c.getColumnIndex("other_names"));
			plant.home = c.getString(c.getColumnIndex("home"));
			plant.description = c.getString(c.getColumnIndex("description"));
			plant.feed = c.getString(c.getColumnIndex("feed"));
			plant.sun = c.getInt(c.getColumnIndex("sun"));
			plant.water = c.getInt(c.getColumnIndex("water"));
			plant.grow_season = c.getInt(c.getColumnIndex("grow_season"));
			plant.grow_difficulty = c.getInt(c.getColumnIndex("grow_difficulty"));
			plant.price = c.getInt(c.getColumnIndex("price"));
			plant.icon = c.getString(c.getColumnIndex("icon"));
			plant.gallery = c.getString(c.getColumnIndex("gallery"));
			plant.cover = c.getString(c.getColumnIndex("cover"));
		}
		c.close();
		return plant;
	}
	
	/**
	 * 全部更新一次拼音
	 * */
	public void updatPlantPinyinAll(){
		reopenDBifClosed();
		// Walks every plant and rewrites name_pinyin from name_cn through MyApp.getPinYin;
		// name_pinyin is the sort key of the plant list queries.
		Cursor c = db.rawQuery("SELECT * FROM plant ", null);
		while (c.moveToNext()) {
			String name_cn = c.getString(c.getColumnIndex("name_cn"));
			String namePinyin = MyApp.getPinYin(name_cn);
			ContentValues cv = new ContentValues();
			cv.put("name_pinyin", namePinyin);
			// No transaction is opened, so each row's update commits on its own and an exception
			// part-way leaves earlier rows already rewritten.
			db.update("plant", cv, "id = ?", new String[]{ c.getInt(c.getColumnIndex("id")) +"" });
		}
		c.close();
	}
	
	/**
	 * 更新Icon信息
	 * @param thisPlantId
	 * @param imgsName
	 */
	public void updatePlantIconInfo(int thisPlantId, String imgsName){
		reopenDBifClosed();
		// Writes only the icon column; an exception is printed and swallowed, so the caller gets
		// no sign of failure.
		try {
			ContentValues cv = new ContentValues();
			cv.put("icon", imgsName); 
			
			db.update("plant", cv, "id = ?", new String[]{ thisPlantId+"" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 查找所有植物的条数
	 */
	public int getCountAllPlant(){
		reopenDBifClosed();
		// Counts rows by fetching every id and taking the cursor's row count.
		Cursor c = db.rawQuery("SELECT id FROM plant", null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * 查询种植季节的种类
	 */
	public int getCountSeasonPlant(int typeid){
		reopenDBifClosed();
		// Same grow_season filter as queryPlantBySeason, so the two agree for the same argument.
		Cursor c = db.rawQuery("SELECT id FROM plant where grow_season = "+typeid, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * 查询难度
	 */
	public int getCountDifficultPlant(int typeid){
		reopenDBifClosed();
		Cursor c = db.rawQuery("SELECT id FROM plant where grow_difficulty = "+typeid, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * 价格经济
	 */
	public int getCountPricePlant(int priceLow, int priceHigh){
		reopenDBifClosed();
		// Same bounds as queryPlantByPrice, lower exclusive and upper inclusive, so the two agree
		// for the same arguments.
		Cursor c = db.rawQuery("SELECT id FROM plant where price <= "+ priceHigh +" and price > " +priceLow, null);
		int count = c.getCount();
		c.close();
		return count;
	}
	
	/**
	 * Builds SELECT * from the given table, appending order by and then the sorting text; the
	 * table and column names go into the SQL text as given. The cursor is returned open and the
	 * caller must close it, as queryPlant does.
	 */
	public Cursor queryTheCursor(String dbname, String orderby, String sorting) {
		reopenDBifClosed();
		String sql = "SELECT * FROM " + dbname;
		if (orderby != "") {
			sql = sql + " order by " + orderby;
		}
		if (sorting != "") {
			sql = sql + " " + sorting;
		}

		Cursor c = db.rawQuery(sql, null);
		return c;
	}

	/***************************删除所有table*****************************/

	/**
	 * 删除表的所有数据
	 * 
	 * @param tablename
	 */
	public void clearTable(String tablename) {
		reopenDBifClosed();
		// Deletes every row of the named table inside a transaction; unlike addFamily and
		// addPlant, a failure is printed and not rethrown, and the rolled-back table keeps its
		// rows.
		db.beginTransaction();
		try {
			db.execSQL("delete from " + tablename);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * 关闭db
	 */
	public void closeDB(){
	    // The manager stays usable after this: the next data method reopens the handle through
	    // reopenDBifClosed.
	    db.close();
	}
	
}
