/*
 * Category entry: numeric id, name and a list of member forum ids.
 */
package net.valvato.one.item;

import java.util.ArrayList;

// 论坛分类列表实体
public class CatItem {
	public int mFid;
	public String mName;
	public ArrayList<Integer> mForums = new ArrayList<Integer>();
}
