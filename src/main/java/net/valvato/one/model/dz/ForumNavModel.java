/*
 * Parses the "forums" array of a response into one entry per forum. Each entry holds the forum's
 * id and name, plus optional thread types and thread sorts. Each of those holds a required flag
 * and parallel lists of ids and names. getItem then finds a forum by fid with a linear scan.
 */
package net.valvato.one.model.dz;

import java.util.ArrayList;
import java.util.Iterator;

import net.valvato.one.item.ForumNavItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//版块设置（主题分类、分类信息）
public class ForumNavModel extends BaseModel {
	ArrayList<ForumNavItem> mItems;

	public ForumNavModel(String json) {
		super(json);
		mItems = new ArrayList<ForumNavItem>();
	}

	@Override
	public void parseRes() throws JSONException {
		if (mRes != null) {
			JSONArray forums = mRes.optJSONArray("forums");
			// A missing or non-array "forums" leaves the list empty.
			if (forums == null)
				return;
			for (int i = 0; i < forums.length(); i++) {
				JSONObject item = forums.optJSONObject(i);
				ForumNavItem forum = new ForumNavItem();
				forum.mFid = item.optString("fid", "");
				forum.mName = item.optString("name", "");
				JSONObject types = item.optJSONObject("threadtypes");
				if (types != null) {
					forum.mThreadTypes = new ForumNavItem.ThreadTypes();
					// A missing "required" reads as 0.
					forum.mThreadTypes.mRequired = types.optInt("required", 0);
					// Ids and names are appended together, so index i in one list pairs with index
					// i in the other.
					readTypes(types, forum.mThreadTypes.mTypeIds, forum.mThreadTypes.mTypeNames);
				}
				JSONObject sorts = item.optJSONObject("threadsorts");
				if (sorts != null) {
					forum.mThreadSorts = new ForumNavItem.ThreadSorts();
					forum.mThreadSorts.mRequired = sorts.optInt("required", 0);
					readTypes(sorts, forum.mThreadSorts.mTypeIds, forum.mThreadSorts.mTypeNames);
				}
				mItems.add(forum);
			}
		}
	}

	// "types": {id: name}
	private void readTypes(JSONObject obj, ArrayList<String> ids, ArrayList<String> names) {
		JSONObject types = obj.optJSONObject("types");
		if (types == null)
			return;
		// Each key of "types" is an id and its value is the name, e.g. {"1":"A","2":"B"} gives ids
		// ["1","2"] and names ["A","B"], in the JSON object's key iteration order.
		Iterator<String> keys = types.keys();
		while (keys.hasNext()) {
			String id = keys.next();
			ids.add(id);
			names.add(types.optString(id));
		}
	}

	public ForumNavItem getItem(String fid) {
		for (ForumNavItem item : mItems) {
			// Returns the first forum with that fid; returns null when none matches or nothing has
			// been parsed.
			if (item.mFid.equals(fid)) {
				return item;
			}
		}
		return null;
	}
}
