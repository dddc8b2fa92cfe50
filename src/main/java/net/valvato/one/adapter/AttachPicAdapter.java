/*
 * Grid adapter for the file paths of picked attachment images. Each path shows as a square
 * thumbnail decoded from its file, and one extra trailing cell reads "添加图片".
 */
package net.valvato.one.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.one.Config;
import net.ellabex.www.R;

/**
 * 发帖的图片附件，最后一格为添加按钮
 */
public class AttachPicAdapter extends BaseAdapterGeneric<String> {

	public AttachPicAdapter(Context context) {
		super(context, null, false);
	}

	public void addAttach(String path) {
		mList.add(path);
	}

	@Override
	public int getCount() {
		// One more than the number of paths, for the add cell, so an empty list still shows that
		// cell.
		return mList.size() + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 每行4格, 留出间距
		int size = Config.SCREEN_WIDTH / 5;
		// The last position is the add cell, built fresh on every call instead of being recycled.
		if (position == mList.size()) {
			TextView add = new TextView(mContext);
			add.setLayoutParams(new AbsListView.LayoutParams(size, size));
			add.setGravity(Gravity.CENTER);
			add.setText("添加图片");
			add.setBackgroundResource(R.drawable.pic_add_btn_selector);
			return add;
		}
		ImageView image;
		// convertView may be the add cell's TextView, so only an ImageView is reused.
		if (!(convertView instanceof ImageView)) {
			image = new ImageView(mContext);
			image.setLayoutParams(new AbsListView.LayoutParams(size, size));
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			image = (ImageView) convertView;
		}
		image.setImageBitmap(ImageLoader.loadImageFromFile(mList.get(position), size, size));
		return image;
	}
}
