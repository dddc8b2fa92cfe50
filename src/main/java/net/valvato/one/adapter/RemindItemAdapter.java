/*
 * Binds reminder rows showing an author name, a relative time, the note behind a fixed prefix, and
 * the author's avatar. Tapping the avatar opens ProfileActivity with that author's username and
 * uid. Views are recycled through a ViewHolder kept in the row's tag, and each bind overwrites
 * every field it shows.
 */
package net.valvato.one.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.one.Config;
import net.valvato.one.activity.ProfileActivity;
import net.valvato.one.model.dz.MyRemindListModel;
import net.ellabex.www.R;

public class RemindItemAdapter extends BaseAdapterGeneric<MyRemindListModel.MyRemindModel>{
	public RemindItemAdapter(Context context, ArrayList<MyRemindListModel.MyRemindModel> items,Boolean isAppend) {
		super(context, items,isAppend);
	}

    class ViewHolder {
        TextView user_name = null;
        TextView message = null;
        ImageView user_icon = null;
        TextView postdate = null;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MyRemindListModel.MyRemindModel model = mList.get(position);
		    ViewHolder holder;
		    View view = convertView;
		    if (view == null) {
		        holder = new ViewHolder();
		        //新建一个布局文件赋值给view
		        view = View.inflate(mContext, R.layout.fragment_my_remind_item,null);
		        holder.user_icon = (ImageView) view.findViewById(R.id.user_icon);
		        holder.postdate= (TextView) view.findViewById(R.id.postdate);
		        holder.message= (TextView) view.findViewById(R.id.message);
		        holder.user_name = (TextView) view.findViewById(R.id.user_name);
		        view.setTag(holder); //绑定ViewHolder对象
		    } else {
		        holder = (ViewHolder) view.getTag(); //获取ViewHolder对象
		    }
		    // Author and note pass through Html.fromHtml, so markup in them is rendered. The
		    // prefix is joined before conversion and is treated as HTML too.
		    holder.user_name.setText(Html.fromHtml(model.getAuthor()));
		    holder.postdate.setText(Tools.calculateLastTime(model.getDateline()));
		    holder.message.setText(Html.fromHtml("回复帖子:"+model.getNote()));
		    // The adapter's context must be a BaseActivity. The listener is replaced on every
		    // bind, and because model is final, the handler uses the item bound at that moment.
		    final BaseActivity activity = (BaseActivity) mContext;
		    holder.user_icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(activity, ProfileActivity.class);
					intent.putExtra("username", model.getAuthor());
					intent.putExtra("uid", model.getAuthorid());
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});
		    // The avatar URL is the UCenter base URL plus avatar.php with the author id; for
		    // authorid 12 it ends in /avatar.php?uid=12&size=middle.
		    String user_icon_url=Config.getInstance().getSiteInfo().getUCenterUrl()+"/avatar.php?uid="+model.getAuthorid()+"&size=middle";
		    ImageLoader.loadImage(mContext,user_icon_url,holder.user_icon,imageLoaderListener);
		    return view;
		}

}
