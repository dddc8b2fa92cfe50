/*
 * Adapter for a forum list that mixes three kinds of row, chosen by each item's mType: tag
 * headings, favourite rows, and forum rows that also show a thread count. It starts empty and is
 * filled one item at a time through addItem. Both the view type and the layout of a new row are
 * chosen from mType.
 */
package net.valvato.one.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.valvato.one.item.ForumItem;
import net.ellabex.www.R;

/**
 * 版块列表：分类标题行、收藏版块行、版块行
 */
public class ForumFragmentAdapter extends BaseAdapterGeneric<ForumItem> {

	public ForumFragmentAdapter(Context context) {
		super(context, null, false);
	}

	public static class ViewHolder {
		public TextView textview_name;
		public TextView textview_threads;
	}

	public void addItem(ForumItem item) {
		mList.add(item);
	}

	public int getType(int position) {
		return mList.get(position).mType;
	}

	public String getFid(int position) {
		return mList.get(position).mFid;
	}

	@Override
	public int getViewTypeCount() {
		// Android expects getItemViewType to return values from 0 up to this count minus one, so
		// every mType must be 0, 1 or 2.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		return getType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ForumItem item = mList.get(position);
		ViewHolder holder;
		// A recycled view is handed back only for the same view type, so its holder matches this
		// item's layout.
		if (convertView == null) {
			holder = new ViewHolder();
			// Tag and favourite layouts fill only the name field, leaving textview_threads null
			// for those rows.
			if (item.mType == ForumItem.TYPE.TAG) {
				convertView = View.inflate(mContext, R.layout.forum_list_tag_item, null);
				holder.textview_name = (TextView) convertView.findViewById(R.id.groupTextView);
			} else if (item.mType == ForumItem.TYPE.FAV) {
				convertView = View.inflate(mContext, R.layout.forum_list_fav_item, null);
				holder.textview_name = (TextView) convertView.findViewById(R.id.textView_name);
			} else {
				convertView = View.inflate(mContext, R.layout.forum_list_forum_item, null);
				holder.textview_name = (TextView) convertView.findViewById(R.id.textView_name);
				holder.textview_threads = (TextView) convertView.findViewById(R.id.textView_threads);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textview_name.setText(item.mName);
		// The null check separates forum rows, which have a thread-count view, from tag and
		// favourite rows, which do not.
		if (holder.textview_threads != null) {
			// Concatenating with an empty string yields a String, so setText never receives a bare
			// number.
			holder.textview_threads.setText(item.mThreads + "");
		}
		return convertView;
	}
}
