/*
 * Renders a conversation as chat bubbles. Each row layout holds both a left and a right block.
 * getView shows the right block when the message's sender id equals the logged-in uid, and the
 * left block otherwise. The avatar URL is built from the site's user-centre address and the sender
 * id, and is loaded with the inherited listener that crops the image to a circle.
 */
package net.valvato.one.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.one.Config;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.model.dz.MyMsgListModel;
import net.ellabex.www.R;

/**
 * 会话消息：对方的消息在左，自己的在右
 */
public class MyMsgBoxItemAdapter extends BaseAdapterGeneric<MyMsgListModel.MyMsgModel>{
	/**
	 * The logged-in uid as a string, read once at construction so it can be compared with the
	 * string sender ids; a later change of login is not picked up.
	 */
	protected String loginUid=null;
	public MyMsgBoxItemAdapter(Context context, ArrayList<MyMsgListModel.MyMsgModel> items,
			Boolean isAppend) {
		super(context, items, isAppend);
		// A logged-in user must exist when the adapter is built, since the result of getLoginUser
		// is dereferenced here.
		loginUid=String.valueOf(ValvatoApp.getLoginUser().getUid());
	}

	public static class ViewHolder {
		View left_user = null;
		ImageView left_user_icon = null;
		TextView left_user_name = null;
		TextView left_message = null;
		TextView left_postdate = null;
		View right_user = null;
		ImageView right_user_icon = null;
		TextView right_user_name = null;
		TextView right_message = null;
		TextView right_postdate = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MyMsgListModel.MyMsgModel model = mList.get(position);
		ViewHolder holder;
		View view = convertView;
		// The holder caches all ten views once per inflated row, so recycled rows skip the
		// lookups.
		if (view == null) {
			holder = new ViewHolder();
			view = View.inflate(mContext, R.layout.fragment_my_msg_box_item, null);
			holder.left_user = view.findViewById(R.id.left_user);
			holder.left_user_icon = (ImageView) view.findViewById(R.id.left_user_icon);
			holder.left_user_name = (TextView) view.findViewById(R.id.left_user_name);
			holder.left_message = (TextView) view.findViewById(R.id.left_message);
			holder.left_postdate = (TextView) view.findViewById(R.id.left_postdate);
			holder.right_user = view.findViewById(R.id.right_user);
			holder.right_user_icon = (ImageView) view.findViewById(R.id.right_user_icon);
			holder.right_user_name = (TextView) view.findViewById(R.id.right_user_name);
			holder.right_message = (TextView) view.findViewById(R.id.right_message);
			holder.right_postdate = (TextView) view.findViewById(R.id.right_postdate);
			view.setTag(holder); //绑定ViewHolder对象
		} else {
			holder = (ViewHolder) view.getTag(); //获取ViewHolder对象
		}
		// For sender id 12 the URL ends in "/avatar.php?uid=12&size=middle"; because it uses the
		// sender, the user's own messages show their own avatar.
		String user_icon_url=Config.getInstance().getSiteInfo().getUCenterUrl()+"/avatar.php?uid="+model.getMsgfromid()+"&size=middle";
		// Ids are compared as strings, e.g. loginUid "12" and msgfromid "12" put the row on the
		// right.
		if (loginUid.equals(model.getMsgfromid())) {
			// 自己发出的消息
			holder.left_user.setVisibility(View.GONE);
			// Both blocks get their visibility set on every bind, because a recycled row may have
			// shown the other side before.
			holder.right_user.setVisibility(View.VISIBLE);
			holder.right_user_name.setText(model.getMsgfrom());
			holder.right_message.setText(model.getMessage());
			holder.right_postdate.setText(Tools.calculateLastTime(model.getDateline()));
			ImageLoader.loadImage(mContext,user_icon_url,holder.right_user_icon,imageLoaderListener);
		} else {
			holder.right_user.setVisibility(View.GONE);
			holder.left_user.setVisibility(View.VISIBLE);
			holder.left_user_name.setText(model.getMsgfrom());
			holder.left_message.setText(model.getMessage());
			holder.left_postdate.setText(Tools.calculateLastTime(model.getDateline()));
			ImageLoader.loadImage(mContext,user_icon_url,holder.left_user_icon,imageLoaderListener);
		}
		return view;
	}

}
