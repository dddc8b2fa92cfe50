package net.valvato.one.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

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
		return mList.size() + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 每行4格, 留出间距
		int size = Config.SCREEN_WIDTH / 5;
		ImageView image;
		if (convertView == null) {
			image = new ImageView(mContext);
			image.setLayoutParams(new AbsListView.LayoutParams(size, size));
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			image = (ImageView) convertView;
		}
		if (position == mList.size()) {
			image.setImageResource(R.drawable.pic_add_btn_selector);
		} else {
			image.setImageBitmap(ImageLoader.loadImageFromFile(mList.get(position), size, size));
		}
		return image;
	}
}
