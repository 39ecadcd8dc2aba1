/*
 * Holds one family row: id, Chinese and English names, and the count DBManager reads from
 * wiki_count.
 */
package me.melvolio.melvolioAndroid.DB;

/**
 * 简介：科的实体
 */
public class Family {
	public int    id;
	public String name_cn;
	public String name_en;
	public int    count;
	
	public Family(){}
	
	public Family(int id, String name_cn, String name_en, int count) {
		super();
		this.id      = id;
		this.name_cn = name_cn;
		this.name_en = name_en;
		this.count   = count;
	}
	
}
