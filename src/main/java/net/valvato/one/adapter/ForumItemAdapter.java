/*
 * Sub-forum list adapter that reuses the parent's storage and holder but renders every row with
 * one layout showing the name and thread count.
 */
package net.valvato.one.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.valvato.one.item.ForumItem;
import net.ellabex.www.R;

/**
 * 子版块列表
 */
public class ForumItemAdapter extends ForumFragmentAdapter {

	public ForumItemAdapter(Context context) {
		super(context);
	}

	/**
	 * Every row inflates the same layout, so a recycled view always carries a holder with both
	 * text fields set. The view type still comes from the inherited getItemViewType, so recycling
	 * is still grouped by mType.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ForumItem item = mList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_forum, null);
			holder = new ViewHolder();
			holder.textview_name = (TextView) convertView.findViewById(R.id.textView_name);
			holder.textview_threads = (TextView) convertView.findViewById(R.id.textView_threads);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textview_name.setText(item.mName);
		holder.textview_threads.setText(item.mThreads + "");
		return convertView;
	}
}
