/*
 * Tests DBManager on wiki.db: upgrading a version 1 file, rolling back a genus batch that fails,
 * the bounds and order of the category queries, the empty plant returned for a missing id, and
 * updatePlant's changed flag. Most tests use app.mgr over the database the app already has, whose
 * six seeded plants appear in the expected id arrays. The upgrade test closes that manager and
 * deletes the file first, and builds a version 1 file by hand.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import me.melvolio.melvolioAndroid.DB.DBManager;
import me.melvolio.melvolioAndroid.DB.Genus;
import me.melvolio.melvolioAndroid.DB.Plant;

import org.junit.Test;

/** The rules of the local wiki database that the wiki screens rest on. */
public class WikiDatabaseTest extends AppTestCase {

	/**
	 * Every text field other than the names is empty, and sun and water are fixed at 3; the icon
	 * and cover paths live under plants/<id>/.
	 */
	private static Plant plant(int id, int genus, String name, int season, int difficulty, int price) {
		return new Plant(id, genus, MyApp.getPinYin(name), name, "", "", "", "", "", 3, 3, season, difficulty, price,
				"plants/" + id + "/icon.jpg", "", "plants/" + id + "/cover.jpg");
	}

	private static int[] ids(List<Plant> plants) {
		return plants.stream().mapToInt(p -> p.id).toArray();
	}

	@Test public void aVersion1DatabaseGetsItsPinyinColumnAndReopensAfterClose() {
		// The app's manager is closed before the file is deleted, so nothing still holds the old
		// database open.
		app.mgr.closeDB();
		app.deleteDatabase("wiki.db");
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("wiki.db"), null);
		v1.execSQL("CREATE TABLE family(id INTEGER, name_cn VARCHAR, name_en VARCHAR, wiki_count INTEGER)");
		v1.execSQL("CREATE TABLE genus(id INTEGER, family_id INTEGER, name_cn VARCHAR, name_en VARCHAR, wiki_count INTEGER)");
		v1.execSQL("CREATE TABLE plant(id INTEGER, genus_id INTEGER, name_cn VARCHAR, name_en VARCHAR, other_names VARCHAR, "
				+ "home VARCHAR, description VARCHAR, feed VARCHAR, sun INTEGER, water INTEGER, grow_season INTEGER, "
				+ "grow_difficulty INTEGER, price INTEGER, icon VARCHAR, gallery VARCHAR, cover VARCHAR)");
		v1.execSQL("INSERT INTO plant (id, genus_id, name_cn, price) VALUES (1, 1, '静夜', 15), (2, 1, '吉娃娃', 35)");
		// The version 1 plant table has no name_pinyin column; opening DBManager must add it and
		// fill it from name_cn, for example 静夜 becomes "jingye".
		v1.setVersion(1);
		v1.close();
		DBManager mgr = new DBManager(app);
		assertEquals("jingye", mgr.queryPlantByPlantId(1).name_pinyin);
		assertEquals("jiwawa", mgr.queryPlantByPlantId(2).name_pinyin);
		mgr.closeDB();
		// queryPlant still answers after closeDB, so the manager reopens the database on use.
		assertArrayEquals(new int[] { 1, 2 }, ids(mgr.queryPlant()));
	}

	@Test public void aGenusBatchThatFailsTellsItsCaller() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("wiki.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// The unique index makes the second genus (id 1) clash with a stored one after genus 90
		// has already been written in the same batch.
		db.execSQL("CREATE UNIQUE INDEX genus_id ON genus(id)");
		db.close();
		assertThrows(SQLiteConstraintException.class,
				() -> app.mgr.addGenus(List.of(new Genus(90, 1, "新属", "", 0), new Genus(1, 1, "重复的属", "", 0))));
		assertEquals(0, app.mgr.queryGenusById(90).id); // the whole batch is rolled back
	}

	@Test public void categoryQueriesKeepTheirBoundsAndAMissingPlantIsIdZero() {
		app.mgr.addPlant(List.of(plant(20, 4, "二十元", 2, 2, 20), plant(21, 4, "一百元", 2, 3, 100)));
		// prices are (low, high]: 20 belongs to 0-20, 100 to 20-100
		assertArrayEquals(new int[] { 20, 3, 4, 1 }, ids(app.mgr.queryPlantByPrice(0, 20)));
		// The two new plants join the seeded ones in their price bands, in the order the query
		// returns them.
		assertArrayEquals(new int[] { 2, 6, 21 }, ids(app.mgr.queryPlantByPrice(20, 100)));
		assertArrayEquals(new int[] { 5 }, ids(app.mgr.queryPlantByPrice(100, 1000)));
		// The count for a band matches the length of its query, 4 for (0, 20].
		assertEquals(4, app.mgr.getCountPricePlant(0, 20));
		assertArrayEquals(new int[] { 20, 3, 4, 21 }, ids(app.mgr.queryPlantBySeason(2)));
		assertEquals(4, app.mgr.getCountSeasonPlant(2));
		assertArrayEquals(new int[] { 5, 6, 21 }, ids(app.mgr.queryPlantByDifficult(3)));
		assertEquals(3, app.mgr.getCountDifficultPlant(3));
		// Family 2 holds all of genus 4's plants (20, 6, 21) plus plant 5, as the expected ids
		// show.
		assertArrayEquals(new int[] { 20, 5, 6, 21 }, ids(app.mgr.queryPlantByFamily(2)));
		assertArrayEquals(new int[] { 20, 6, 21 }, ids(app.mgr.queryPlantByGenus(4)));
		// getMaxWikiId gives the highest plant id, which is now 21 after the two additions.
		assertEquals(21, app.mgr.getMaxWikiId());
		Plant missing = app.mgr.queryPlantByPlantId(99);
		// A missing id gives back an empty Plant with id 0 and a null icon, not null.
		assertEquals(0, missing.id);
		assertNull(missing.icon);
	}

	@Test public void updatePlantTellsWhetherTheRecordChanged() {
		Plant stored = app.mgr.queryPlantByPlantId(3);
		assertFalse(app.mgr.updatePlant(3, stored));
		stored.price = 9;
		stored.name_cn = "虹之玉锦";
		assertTrue(app.mgr.updatePlant(3, stored));
		assertEquals(9, app.mgr.queryPlantByPlantId(3).price);
		assertEquals("虹之玉锦", app.mgr.queryPlantByPlantId(3).name_cn);
		// The update leaves six plants, so updating an existing id never adds a row.
		assertEquals(6, app.mgr.getCountAllPlant());
	}
}
