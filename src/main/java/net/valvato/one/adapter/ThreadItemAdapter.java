/*
 * Holds a list of ThreadItem rows for a ListView and binds each one into the item_thread layout:
 * subject, HTML author plus last-post text, an attachment indicator and a reply count. An edit
 * mode, toggled by startEdit and endEdit, highlights rows whose tid is in a selection list
 * supplied through setSelectList. Both the edit flag and the selection list are static, so every
 * instance shares them. Constructing any adapter turns edit mode off for all of them.
 */
package net.valvato.one.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.valvato.one.item.ThreadItem;
import net.ellabex.www.R;

public class ThreadItemAdapter extends BaseAdapter {

	private ArrayList<ThreadItem> mItems = new ArrayList<ThreadItem>();
	private Context mContext;

	private static ArrayList<String> mSelectList;
	private static Boolean mIsEdit;

	public ThreadItemAdapter(Context context) {
		this.mContext = context;
		mIsEdit = false;
	}

	/**
	 * A linear scan skips any item whose tid is already present, so repeated calls with the same
	 * thread keep one row; setList does no such check.
	 */
	public void addThreadItem(ThreadItem item) {
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).mTid.equals(item.mTid)) {
				return;
			}
		}
		mItems.add(item);
	}

	public void clear() {
		mItems.clear();
	}

	/**
	 * setSelectList must have been called first. The static list is cleared in place, so the
	 * caller's own list object is emptied as well.
	 */
	public void endEdit() {
		getSelectList().clear();
		mIsEdit = false;
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public ThreadItem getItem(int position) {
		return mItems == null ? null : mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public ArrayList<String> getSelectList() {
		return mSelectList;
	}

	public String getTid(int position) {
		return mItems.get(position).mTid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 1. 声明控件的容器类TAG
		ViewHolder holder = null;
		// 2.convertView可以实现 convertview的复用，不用每次都new 直接从缓冲中取缓冲中没有才会new
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_thread, null);
			holder = new ViewHolder();
			holder.textview_title = (TextView) convertView
					.findViewById(R.id.textView_title);
			holder.textview_author_time = (TextView) convertView
					.findViewById(R.id.textView_author_time);
			holder.imageview_image = (ImageView) convertView
					.findViewById(R.id.imageview_image);
			holder.textview_comments = (TextView) convertView
					.findViewById(R.id.textView_comments);
			holder.imageview_comment = (ImageView) convertView
					.findViewById(R.id.imageview_comment);
			holder.item_thread_layout = (RelativeLayout) convertView
					.findViewById(R.id.item_thread_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 上面的代码是解决卡顿的，下面是convert的数据。
		ThreadItem brief_thread_info = mItems.get(position);
		if (brief_thread_info != null) {
			holder.textview_title.setText(brief_thread_info.mSubject);
			holder.textview_author_time.setText(Html
					.fromHtml(brief_thread_info.mAuthor + "  "
							+ brief_thread_info.mLastpost));
			// The image indicator shows only when mAttachment equals 2. INVISIBLE keeps the
			// indicator's space, so the row layout does not shift.
			if (brief_thread_info.mAttachment == 2) {
				holder.imageview_image.setVisibility(View.VISIBLE);
			} else {
				holder.imageview_image.setVisibility(View.INVISIBLE);
			}

			holder.textview_comments.setText(brief_thread_info.mReplies + "");
			// The background is set on every branch because recycled rows keep the previous item's
			// background. In edit mode a selected tid gets the solid click color; all other rows
			// get the normal selector.
			if (mIsEdit) {
				if (getSelectList().contains(mItems.get(position).mTid)) {
					holder.item_thread_layout.setBackgroundColor(mContext
							.getResources().getColor(R.color.listview_click));
				} else {
					holder.item_thread_layout.setBackgroundDrawable(mContext
							.getResources().getDrawable(
									R.drawable.listview_selector));
				}
			} else {
				holder.item_thread_layout.setBackgroundDrawable(mContext
						.getResources().getDrawable(R.drawable.listview_selector));
			}
		}
		return convertView;
	}

	/**
	 * Appending adds all items without the tid check that addThreadItem does. Otherwise the given
	 * list object itself becomes the backing list, so later changes to it show in the adapter.
	 */
	public void setList(ArrayList<ThreadItem> items, Boolean isAppend) {
		if (isAppend && mItems != null)
			mItems.addAll(items);
		else
			mItems = items;
	}

	public void setSelectList(ArrayList<String> list) {
		mSelectList = list;
	}

	public void startEdit() {
		mIsEdit = true;
	}

	public static class ViewHolder {
		public TextView textview_title;
		public TextView textview_author_time;
		public ImageView imageview_image;
		public TextView textview_comments;
		public ImageView imageview_comment;
		public RelativeLayout item_thread_layout;
	}
}
