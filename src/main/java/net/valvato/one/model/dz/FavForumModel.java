/*
 * Turns a favorite-forums response into ForumItem rows of type FAV, filled when parseRes walks the
 * list array in Variables; count holds the server total, while countItems gives the number of rows
 * parsed.
 */
package net.valvato.one.model.dz;

import java.util.ArrayList;

import net.valvato.one.item.ForumItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavForumModel extends BaseModel {
	private ArrayList<ForumItem> mItems;
	private Integer count;

	public FavForumModel(String json) {
		super(json);
		count = 0;
		mItems = new ArrayList<ForumItem>();
	}

	@Override
	public void parseRes() throws JSONException {
		if (mRes != null) {
			JSONArray list = mRes.optJSONArray("list");
			// Without a list array, no rows are added and count stays 0.
			if (list == null)
				return;
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.optJSONObject(i);
				ForumItem forum = new ForumItem();
				forum.mFid= item.optString("id", "");
				forum.mName = item.optString("title", "");
				forum.mType = ForumItem.TYPE.FAV;
				mItems.add(forum);
			}
			count = mRes.optInt("count", 0);
		}
	}

	public ArrayList<ForumItem> getItems() {
		return mItems;
	}

	public Integer getCount() {
		return count;
	}

	public Integer countItems() {
		return mItems.size();
	}

}
