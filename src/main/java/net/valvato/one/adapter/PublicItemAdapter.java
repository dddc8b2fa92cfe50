/*
 * Binds public-message rows with an optional HTML subject, a relative time from the dateline and
 * an HTML-rendered message. Rows are recycled through a ViewHolder stored as the view's tag.
 */
package net.valvato.one.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.valvato.framework.tools.Tools;
import net.valvato.one.model.dz.PublicMsgListModel;
import net.ellabex.www.R;

public class PublicItemAdapter extends BaseAdapterGeneric<PublicMsgListModel.PublicMsgModel>{
	public PublicItemAdapter(Context context, ArrayList<PublicMsgListModel.PublicMsgModel> items,Boolean isAppend) {
		super(context, items,isAppend);
	}

    /**
     * getView looks up only subject, postdate and message, so user_name stays null.
     */
    class ViewHolder {
        TextView user_name = null;
        TextView message = null;
        TextView subject = null;
        TextView postdate = null;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PublicMsgListModel.PublicMsgModel model = mList.get(position);
		 ViewHolder holder;
		    View view = convertView;
		    if (view == null) {
		        holder = new ViewHolder();
		        //新建一个布局文件赋值给view
		        view = View.inflate(mContext, R.layout.fragment_my_msg_public_item,null);
		        holder.subject = (TextView) view.findViewById(R.id.subject);
		        holder.postdate= (TextView) view.findViewById(R.id.postdate);
		        holder.message= (TextView) view.findViewById(R.id.message);
		        view.setTag(holder); //绑定ViewHolder对象
		    } else {
		        holder = (ViewHolder) view.getTag(); //获取ViewHolder对象
		    }
		    // A missing subject collapses its view with GONE so it takes no space. The else branch
		    // must set VISIBLE again, because a recycled row may still be hidden from an earlier
		    // item.
		    if(Tools.stringIsNullOrEmpty(model.getSubject()))holder.subject.setVisibility(View.GONE);
		    else {
		    holder.subject.setVisibility(View.VISIBLE);
		    holder.subject.setText(Html.fromHtml(model.getSubject()));
		    }
		    holder.postdate.setText(Tools.calculateLastTime(model.getDateline()));
		    // The message always passes through Html.fromHtml, so markup in it is rendered rather
		    // than shown as text.
		    holder.message.setText(Html.fromHtml(model.getMessage()));
		    return view;
	}
	
}
