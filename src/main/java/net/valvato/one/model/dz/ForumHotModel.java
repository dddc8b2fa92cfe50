/*
 * Builds one ForumItem per entry of the data array in Variables, each from the no-argument
 * constructor; getJSONArray and getJSONObject throw JSONException when data is missing or an entry
 * is not an object.
 */
package net.valvato.one.model.dz;

import java.util.ArrayList;

import net.valvato.one.item.ForumItem;

import org.json.JSONArray;
import org.json.JSONException;

public class ForumHotModel extends BaseModel {
	ArrayList<ForumItem> mItems;

	public ForumHotModel(String json) {
		super(json);
		mItems = new ArrayList<ForumItem>();
	}

	@Override
	public void parseRes() throws JSONException {
		if (mRes != null) {
			JSONArray ja = mRes.getJSONArray("data");
			for (int i = 0; i < ja.length(); i++) {
				ja.getJSONObject(i);
				ForumItem item = new ForumItem();
				mItems.add(item);
			}
		}
	}

	public ArrayList<ForumItem> getItems() {
		return mItems;
	}
}
