/*
 * Reads the "list" array of pinned threads into ThreadItem entries and, alongside them, their
 * numeric tids, so index i in both lists refers to the same thread.
 */
package net.valvato.one.model.dz;

import java.util.ArrayList;

import net.valvato.one.item.ThreadItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//置顶帖列表
public class ForumToplistModel extends BaseModel {
	ArrayList<ThreadItem> mItems;
	ArrayList<Integer> mTids;

	public ForumToplistModel(String json) {
		super(json);
		mItems = new ArrayList<ThreadItem>();
		mTids = new ArrayList<Integer>();
	}

	@Override
	public void parseRes() throws JSONException {
		if (mRes != null) {
			JSONArray list = mRes.optJSONArray("list");
			if (list == null)
				return;
			for (int i = 0; i < list.length(); i++) {
				// getJSONObject throws JSONException for a non-object entry, which ends parsing
				// with that exception.
				JSONObject item = list.getJSONObject(i);
				ThreadItem t = new ThreadItem();
				t.mTid = item.optString("tid", "");
				t.mSubject = item.optString("subject", "");
				t.mAuthor = item.optString("author", "");
				t.mLastpost = item.optString("lastpost", "");
				t.mAttachment = item.optInt("attachment", 0);
				// Reply counts above 999 are capped as text, e.g. 1500 becomes "999+" while 42
				// stays "42"; a missing count becomes "".
				t.mReplies = item.optInt("replies", 0) > 999 ? "999+" : item.optString("replies", "");
				mItems.add(t);
				// optInt yields 0 when the tid is missing or not numeric.
				mTids.add(item.optInt("tid"));
			}
		}
	}

	public ArrayList<ThreadItem> getItems() {
		return mItems;
	}

	public ArrayList<Integer> getTids() {
		return mTids;
	}
}
