/*
 * Holds one plant record as plain public fields: genus id, pinyin, Chinese and English names,
 * search aliases, origin, description and care text, numeric ratings for sun, water, season,
 * difficulty and price, and image references. The full constructor copies each argument into its
 * same-named field. The empty constructor leaves every int at 0 and every string null.
 */
package me.melvolio.melvolioAndroid.DB;

public class Plant {
	public int id = 0;
    public int genus_id;
    public String name_pinyin; //植物的中文拼写
    public String name_cn; //植物的中文名字
    public String name_en; //植物的英文名字
    public String other_names; //植物的其它名字，方便搜索
    public String home; //家乡地
    public String description; //植物的一点介绍
    public String feed; //植物的饲养方法
    public int sun; //对阳光照射的需求
    public int water; //对浇水的需求
    public int grow_season; //生长季节
    public int grow_difficulty; //生养的难度
    public int price; //植物的平均价格
    public String icon; //植物的缩略图
    public String gallery; //植物的相关图片
    public String cover; //植物的封面图片
	/**
	 * likeCount is not a constructor parameter, so it stays 0 until it is assigned directly.
	 */
	public int likeCount;
	
	public Plant(int id, int genus_id,String name_pinyin,String name_cn, String name_en, String other_names,
			String home,String description,String feed,int sun, int water,int grow_season,int grow_difficulty, 
			int price, String icon, String gallery,String cover){
		this.id = id;
		this.genus_id = genus_id;
		this.name_pinyin = name_pinyin;
		this.name_cn = name_cn;
		this.name_en = name_en;
		this.other_names = other_names;
		this.home = home;
		this.description = description;
		this.feed = feed;
		this.sun = sun;
		this.water = water;
		this.grow_season = grow_season;
		this.grow_difficulty = grow_difficulty;
		this.price = price;
		this.icon = icon;
		this.gallery = gallery;
		this.cover = cover;
	}
	public Plant(){
		
	}
}
