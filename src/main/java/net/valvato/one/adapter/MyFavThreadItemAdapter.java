/*
 * Favourite-thread adapter that reuses the thread-list rows; setFavThreadItems hands the items to
 * setList with false.
 */
package net.valvato.one.adapter;

import android.content.Context;

import java.util.ArrayList;

import net.valvato.one.item.ThreadItem;

/**
 * 我收藏的帖子, 行同帖子列表
 */
public class MyFavThreadItemAdapter extends ThreadItemAdapter {

	public MyFavThreadItemAdapter(Context context) {
		super(context);
	}

	public void setFavThreadItems(ArrayList<ThreadItem> items) {
		setList(items, false);
	}
}
