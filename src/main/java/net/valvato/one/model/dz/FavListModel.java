/*
 * Copies each element of the Variables list array into a FavItem with every field set, keeping all
 * rows in mItems; the server total goes to count, and countItems reports how many rows were
 * parsed.
 */
package net.valvato.one.model.dz;

import java.util.ArrayList;

import net.valvato.one.item.FavItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavListModel extends BaseModel {
	private ArrayList<FavItem> mItems;
	private Integer count;

	public FavListModel(String json) {
		super(json);
		count = 0;
		mItems = new ArrayList<FavItem>();
	}

	@Override
	public void parseRes() throws JSONException {
		if (mRes != null) {
			JSONArray list = mRes.optJSONArray("list");
			if (list == null)
				return;
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.optJSONObject(i);
				FavItem thread = new FavItem();
				thread.dateline = item.optString("dateline");
				thread.description = item.optString("description");
				// Missing numeric keys read as 0, and missing text keys read as an empty string.
				thread.favid = item.optInt("favid");
				thread.icon = item.optString("icon");
				thread.id = item.optString("id");
				thread.idtype = item.optString("idtype");
				thread.spaceuid = item.optString("spaceuid");
				thread.title = item.optString("title");
				thread.uid = item.optInt("uid");
				thread.url = item.optString("url");
				thread.author = item.optString("author");
				thread.replies =  item.optInt("replies");

				mItems.add(thread);
			}
			// Set only after all rows are read; a missing list leaves it at 0, and it can differ
			// from countItems when the server total exceeds the rows returned.
			count =  mRes.optInt("count", 0);
		}
	}

	public ArrayList<FavItem> getItems() {
		return mItems;
	}

	public Integer getCount() {
		return count;
	}

	public Integer countItems() {
		return mItems.size();
	}

}
