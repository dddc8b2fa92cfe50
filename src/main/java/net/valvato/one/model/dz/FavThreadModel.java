/*
 * Turns a favorite-threads response into ThreadItem rows, taking id, title, author, a capped reply
 * count and a last-post text built from the dateline; count keeps the server total.
 */
package net.valvato.one.model.dz;

import java.util.ArrayList;

import net.valvato.framework.tools.Tools;
import net.valvato.one.item.ThreadItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavThreadModel extends BaseModel {
	private ArrayList<ThreadItem> mItems;
	private Integer count;

	public FavThreadModel(String json) {
		super(json);
		count = 0;
		mItems = new ArrayList<ThreadItem>();
	}

	@Override
	public void parseRes() throws JSONException {
		if (mRes != null) {
			JSONArray list = mRes.optJSONArray("list");
			if (list == null)
				return;
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.optJSONObject(i);
				ThreadItem thread = new ThreadItem();
				thread.mTid = item.optString("id", "");
				thread.mSubject = item.optString("title", "");
				thread.mAuthor = item.optString("author", "");
				// Counts above 999 show as "999+"; e.g. 1500 gives "999+", 42 gives "42", and a
				// missing key gives an empty string.
				thread.mReplies = item.optInt("replies", 0) > 999?"999+":item.optString("replies", "");
				// A missing dateline is passed on as 0.
				long lastpost = item.optLong("dateline", 0);
				thread.mLastpost = Tools.calculateLastTime(lastpost);
				mItems.add(thread);
			}
			count = mRes.optInt("count", 0);
		}
	}

	public ArrayList<ThreadItem> getItems() {
		return mItems;
	}

	public Integer getCount() {
		return count;
	}

	public Integer countItems() {
		return mItems.size();
	}

}
