/*
 * Binds sync-list entries into the same item_thread row layout and ViewHolder type that
 * ThreadItemAdapter uses. Each row shows the subject, the author with a relative time, and a
 * comment count.
 */
package net.valvato.one.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.valvato.framework.tools.Tools;
import net.valvato.one.model.dz.SyncListModel;
import net.ellabex.www.R;

public class SyncItemAdapter extends BaseAdapterGeneric<SyncListModel.SyncModel>{
	public SyncItemAdapter(Context context, ArrayList<SyncListModel.SyncModel> items,Boolean isAppend) {
		super(context, items,isAppend);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//1. 声明控件的容器类TAG
		ThreadItemAdapter.ViewHolder holder = null;
		//2.convertView可以实现 convertview的复用，不用每次都new 直接从缓冲中取缓冲中没有才会new
		if(convertView==null){
			convertView = View.inflate(mContext, R.layout.item_thread, null);
			// Reuses ThreadItemAdapter.ViewHolder. item_thread_layout is not filled here, and
			// nothing in this getView reads it.
			holder = new ThreadItemAdapter.ViewHolder();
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
			convertView.setTag(holder);
		}else{
			holder = (ThreadItemAdapter.ViewHolder) convertView.getTag();
		}
		//上面的代码是解决卡顿的，下面是convert的数据。
		SyncListModel.SyncModel syncItem = mList.get(position);
		// A null entry returns the row unchanged, either freshly inflated or still showing what it
		// was last bound to.
		if(syncItem != null){
			holder.textview_title.setText(syncItem.getSubject());
			holder.textview_author_time.setText(syncItem.getAuthor()+"  "+Tools.calculateLastTime(syncItem.getDateline()));
			// The image indicator is always hidden and the comment count is always the literal
			// "0", whatever the item holds.
			holder.imageview_image.setVisibility(View.INVISIBLE);
			holder.textview_comments.setText("0");
		}
		return convertView;
	}
}
