/*
 * Holds one genus row: its id, the family_id linking it to a Family, Chinese and English names,
 * and the count DBManager reads from wiki_count.
 */
package me.melvolio.melvolioAndroid.DB;

/**
 * 简介：属的实体
 */
public class Genus {
	
	public int    id;
	public int    family_id;
	public String name_cn;
	public String name_en;
	public int    count;
	
	public Genus(){}
	
	public Genus(int id, int family_id, String name_cn, String name_en,
			int count) {
		super();
		this.id        = id;
		this.family_id = family_id;
		this.name_cn   = name_cn;
		this.name_en   = name_en;
		this.count     = count;
	}
	
}
