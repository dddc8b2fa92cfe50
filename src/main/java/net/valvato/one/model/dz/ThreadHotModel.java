/*
 * Turns the "data" array of a hot-thread response into ThreadItem entries appended to mItems. A
 * response with no array clears the has-more flag. The list is never cleared, so items build up
 * across calls.
 */
package net.valvato.one.model.dz;

import java.util.ArrayList;

import net.valvato.one.item.ThreadItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadHotModel extends BaseModel {

	ArrayList<ThreadItem> mItems = new ArrayList<ThreadItem>();
	Boolean mHasMore = true;

	public ArrayList<ThreadItem> getItems() {
		return mItems;
	}

	public Boolean hasMore() {
		return mHasMore;
	}

	public ThreadHotModel(String json) {
		super(json);
	}

	@Override
	public void parseRes() throws JSONException {
		if (mRes != null) {

			JSONArray jsonArray = mRes.optJSONArray("data");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					// getJSONObject throws JSONException for any element that is not an object.
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					ThreadItem item = new ThreadItem();
					item.mTid = jsonObject.optString("tid", "");
					item.mSubject = jsonObject.optString("subject", "");
					item.mAuthor = jsonObject.optString("author", "");
					item.mLastpost = jsonObject.optString("lastpost", "");
					item.mAttachment = jsonObject.optInt("attachment", 0);
					// Examples: 1500 replies gives "999+" and 42 gives "42". A missing key gives
					// "", because optInt returns 0 and optString falls back to its empty default.
					item.mReplies = jsonObject.optInt("replies", 0) > 999 ? "999+" : jsonObject.optString("replies", "");
					mItems.add(item);
				}
			} else {
				// mHasMore starts as true and only ever becomes false, here.
				mHasMore = false;
			}
		}
	}
}
