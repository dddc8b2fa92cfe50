/*
 * Reads notice counts and a thread list from the ret object; each count defaults to 0 when the
 * notices object or its key is absent.
 */
package net.valvato.one.model.dzplatrd;

import java.util.ArrayList;

import net.valvato.one.item.ThreadItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeModel extends BaseModel {

	public int mAll;
	public int mPost;
	public int mCross;
	public int mMessage;
	public int mOther;
	/**
	 * Appended to by parseRes, so each call adds its items again.
	 */
	public ArrayList<ThreadItem> mThreads = new ArrayList<ThreadItem>();

	public NoticeModel(String json) {
		super(json);
	}

	public void parseRes() throws JSONException {
		if (mRes != null) {
			JSONObject notices = mRes.optJSONObject("notices");
			if (notices != null) {
				mAll = notices.optInt("all", 0);
				mPost = notices.optInt("post", 0);
				mCross = notices.optInt("cross", 0);
				mMessage = notices.optInt("message", 0);
				mOther = notices.optInt("other", 0);
			}
			
			JSONArray data = mRes.optJSONArray("threads");
			if (data != null) {
				for (int i = 0; i < data.length(); i++) {
					// A non-object element throws here, stopping the loop while earlier items stay
					// in the list.
					JSONObject obj = data.getJSONObject(i);
					ThreadItem item = new ThreadItem();
					// The numeric id is stored as text, so a missing tId becomes "0".
					item.mTid = String.valueOf(obj.optInt("tId", 0));
					item.mSubject = obj.optString("title", "");
					mThreads.add(item);
				}
			}
		}
	}
}
