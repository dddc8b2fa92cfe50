/*
 * Shows a list of titles in a dropdown popup under the target view, as wide as the parent view,
 * and remembers which row was tapped. popupWindowShowing builds a new popup on each call. A tap
 * stores the position, dismisses the popup and passes the position to the listener's selected
 * method. getSelectedValue then returns the entry at that position from the parallel values list.
 */
package net.valvato.one.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;

import net.ellabex.www.R;

/**
 * 弹出选择列表, 显示在目标控件下方, 宽度同父控件
 */
public class SelectList {
	public ArrayList<String> data;
	private ArrayList<String> mValues;
	private Context mContext;
	private View mParent;
	private View mTarget;
	private PopupWindow mPopupWindow;
	/**
	 * Starts at 0, so getSelectedValue returns the first value before any tap. The values list
	 * needs an entry for every title position, or the get call throws.
	 */
	private int mSelectedPosition = 0;
	private DeleteData mOnSelected;

	public interface DeleteData {
		void deletePosition(int position);

		void selected(int position);
	}

	public SelectList(Context context, View parent, View target,
			ArrayList<String> titles, ArrayList<String> values) {
		mContext = context;
		mParent = parent;
		mTarget = target;
		data = titles;
		mValues = values;
	}

	public String getSelectedValue() {
		return mValues.get(mSelectedPosition);
	}

	public void popupWindowShowing() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.selectlist, null);
		ListView listView = (ListView) view.findViewById(R.id.selectListView);
		listView.setAdapter(new ArrayAdapter<String>(mContext,
				R.layout.selectlist_item, R.id.selectlist_item_text, data));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSelectedPosition = position;
				mPopupWindow.dismiss();
				if (mOnSelected != null) {
					mOnSelected.selected(position);
				}
			}
		});

		// getWidth returns 0 if the parent has not been laid out yet, which would make the popup
		// zero wide.
		mPopupWindow = new PopupWindow(view, mParent.getWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.showAsDropDown(mTarget);
	}

	public void setOnSelected(DeleteData onSelected) {
		mOnSelected = onSelected;
	}
}
