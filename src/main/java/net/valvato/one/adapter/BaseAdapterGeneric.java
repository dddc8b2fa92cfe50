/*
 * Base for list adapters that keep their own ArrayList of items. The constructor and setList copy
 * the given list's elements into it, either appending or replacing, and the count, item and id
 * methods read from that copy. Subclasses supply getView and can use the shared listener to show
 * loaded avatars as circles.
 */
package net.valvato.one.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;

/**
 * 列表Adapter基类，持有一组数据
 */
public abstract class BaseAdapterGeneric<T> extends BaseAdapter {

	protected Context mContext;

	protected List<T> mList;

	/** 头像加载完成后显示为圆形 */
	protected ImageLoader.ImageLoaderListener imageLoaderListener = new ImageLoader.ImageLoaderListener() {

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				((ImageView) view).setImageBitmap(Tools.getCircleBitmap(loadedImage));
			}
		}
	};

	public BaseAdapterGeneric(Context context, List<T> list, Boolean isAppend) {
		mContext = context;
		// A private list means later changes to the caller's list do not reach the adapter, and
		// clearing here never touches the caller's data.
		mList = new ArrayList<T>();
		// A null list is accepted and leaves the adapter empty.
		setList(list, isAppend);
	}

	/** isAppend为true时追加到列表末尾，否则替换整个列表 */
	public void setList(List<T> list, boolean isAppend) {
		// Replacing clears first, so setList(null, false) empties the adapter and setList(null,
		// true) changes nothing.
		if (!isAppend) {
			mList.clear();
		}
		if (list != null) {
			mList.addAll(list);
		}
	}

	/**
	 * Returns the internal list itself, so changes made through it are seen by the adapter.
	 */
	public List<T> getList() {
		return mList;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift whenever items are inserted or removed.
		return position;
	}
}
