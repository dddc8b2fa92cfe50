/*
 * Plain holder for one favorite entry; FavListModel copies each field from the matching key of a
 * list element.
 */
package net.valvato.one.item;

// 收藏列表实体
public class FavItem {
	public String dateline;
	public String description;
	public String icon;
	public String id;
	public String idtype;
	public String spaceuid;
	public String title;
	public String url;
	public String author;
	public Integer favid;
	public Integer uid;
	public Integer replies;
}
