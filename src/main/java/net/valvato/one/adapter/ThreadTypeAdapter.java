/*
 * Shows a list of thread type names, each rendered from HTML into a thread_type_item row.
 */
package net.valvato.one.adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.valvato.framework.ui.activity.BaseActivity;
import net.ellabex.www.R;

public class ThreadTypeAdapter extends BaseAdapter {

	public BaseActivity mContext;
	public ArrayList<String> mTypeNames;

	/**
	 * The caller's list is stored by reference, not copied, and a null list gives a count of zero.
	 */
	public ThreadTypeAdapter(BaseActivity context, ArrayList<String> typeNames) {
		this.mContext = context;
		this.mTypeNames = typeNames;
	}

	@Override
	public int getCount() {
		return mTypeNames == null ? 0 : mTypeNames.size();
	}

	@Override
	public String getItem(int position) {
		return mTypeNames == null ? null : mTypeNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout layout;
		// A recycled row is reused as is, and the TextView is looked up on every call rather than
		// cached. Any convertView must be the LinearLayout that this method inflates.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			layout = (LinearLayout) inflater.inflate(R.layout.thread_type_item,
					null);
		} else {
			layout = (LinearLayout) convertView;
		}
		TextView text = (TextView) layout.findViewById(R.id.thread_type_text);
		text.setText(Html.fromHtml(mTypeNames.get(position)));
		return layout;
	}

}
