/*
 * Binds message-list rows. Each row shows one participant's name and avatar, the message text or
 * its subject, and a relative time. Tapping the avatar opens ProfileActivity for that same
 * participant. The participant is chosen by comparing the message's sender id with the logged-in
 * user's uid, which is captured once in the constructor. The same test runs both when binding and
 * inside the click handler, so the avatar and the opened profile always agree.
 */
package net.valvato.one.adapter;

import android.content.Context;
import android.content.Intent;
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
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.model.dz.MyMsgListModel;
import net.ellabex.www.R;

public class MyMsgItemAdapter extends BaseAdapterGeneric<MyMsgListModel.MyMsgModel>{
	protected String loginUid=null;
    public MyMsgItemAdapter(Context context, ArrayList<MyMsgListModel.MyMsgModel> items,
			Boolean isAppend) {
		super(context, items, isAppend);
		// The uid is captured once at construction, so this adapter never sees a later change of
		// the logged-in user. String.valueOf turns the uid into text so it can be compared with
		// the string sender id.
		loginUid=String.valueOf(ValvatoApp.getLoginUser().getUid());
	}
    public static class ViewHolder {
        TextView user_name = null;
        TextView message = null;
        ImageView user_icon = null;
        TextView postdate = null;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		    final MyMsgListModel.MyMsgModel model = mList.get(position);
		    ViewHolder holder;
		    View view = convertView;
		    if (view == null) {
		        holder = new ViewHolder();
		        //新建一个布局文件赋值给view
		        view = View.inflate(mContext, R.layout.fragment_my_msg_item,null);
		        holder.user_name = (TextView) view.findViewById(R.id.user_name);
		        holder.message= (TextView) view.findViewById(R.id.message);
		        holder.postdate= (TextView) view.findViewById(R.id.postdate);
		        holder.user_icon = (ImageView) view.findViewById(R.id.user_icon);
		        view.setTag(holder); //绑定ViewHolder对象
		    } else {
		        holder = (ViewHolder) view.getTag(); //获取ViewHolder对象
		    }
             String user_icon_url="";
             // An empty sender id, or one equal to the login uid, selects the recipient; any other
             // sender id selects the sender. Example: loginUid "5", msgfromid "5" and touid "9"
             // show tousername and request avatar.php?uid=9&size=middle from the UCenter base URL.
             if(Tools.stringIsNullOrEmpty(model.getMsgfromid())||loginUid.equals(model.getMsgfromid())){
            	 holder.user_name.setText(model.getTousername());
            	 user_icon_url=Config.getInstance().getSiteInfo().getUCenterUrl()+"/avatar.php?uid="+model.getTouid()+"&size=middle";
             }
             else{
            	 holder.user_name.setText(model.getMsgfrom());
            	 user_icon_url=Config.getInstance().getSiteInfo().getUCenterUrl()+"/avatar.php?uid="+model.getMsgfromid()+"&size=middle";
             }
		    	
		    // Falls back to the subject when the message body is null or empty.
		    if(!Tools.stringIsNullOrEmpty(model.getMessage()))  holder.message.setText(model.getMessage());
		    else holder.message.setText(model.getSubject());
		    holder.postdate.setText(Tools.calculateLastTime(model.getLastupdate()));
		   
		    ImageLoader.loadImage(mContext,user_icon_url,holder.user_icon,imageLoaderListener);
		    // The adapter's context must be a BaseActivity or this cast fails. A new listener is
		    // attached on every bind, so a recycled row never opens the previous row's profile.
		    final BaseActivity activity = (BaseActivity) mContext;
		    holder.user_icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(activity, ProfileActivity.class);
					if(Tools.stringIsNullOrEmpty(model.getMsgfromid())||loginUid.equals(model.getMsgfromid())){
						intent.putExtra("username", model.getTousername());
						intent.putExtra("uid", model.getTouid());
					}else{
						intent.putExtra("username", model.getMsgfrom());
						intent.putExtra("uid", model.getMsgfromid());
					}
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});
		    
		    return view;
		}

}
