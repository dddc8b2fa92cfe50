/*
 * Parses one forum page: posting permissions and upload hash, the thread rows, the forum's own id,
 * name and thread total, and any sub-forums. Sections absent from Variables are skipped and leave
 * their fields null or their lists empty.
 */
package net.valvato.one.model.dz;

import java.util.ArrayList;

import net.valvato.one.item.ForumItem;
import net.valvato.one.item.ThreadItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumDetailModel extends BaseModel {
	public String mAllowpost;
	public String mAllowreply;
	public String mUploadhash;
	public String mForumName;
	public String mForumId;
	public int mThreads;
	ArrayList<ThreadItem> mItems;
	ArrayList<ForumItem> mSubs;

	public ForumDetailModel(String json) {
		super(json);
		mItems = new ArrayList<ThreadItem>();
		mSubs = new ArrayList<ForumItem>();
	}

	@Override
	public void parseRes() throws JSONException {
		if (mRes != null) {
			JSONObject allowperm = mRes.optJSONObject("allowperm");
			if (allowperm != null) {
				mAllowpost = allowperm.optString("allowpost", "");
				mAllowreply = allowperm.optString("allowreply", "");
				mUploadhash = allowperm.optString("uploadhash", "");
			}
			JSONArray threads = mRes.optJSONArray("forum_threadlist");
			if (threads != null) {
				for (int i = 0; i < threads.length(); i++) {
					// getJSONObject throws JSONException for a non-object entry, ending parseRes
					// with only the earlier rows added.
					JSONObject item = threads.getJSONObject(i);
					ThreadItem t = new ThreadItem();
					t.mTid = item.optString("tid", "");
					t.mSubject = item.optString("subject", "");
					t.mAuthor = item.optString("author", "");
					t.mLastpost = item.optString("lastpost", "");
					t.mAttachment = item.optInt("attachment", 0);
					// Replies above 999 read "999+"; e.g. 1200 gives "999+" and 7 gives "7".
					t.mReplies =  item.optInt("replies", 0) > 999?"999+":item.optString("replies", "");
					mItems.add(t);
				}
			}

			JSONObject item = mRes.optJSONObject("forum");
			if (item != null) {
				mForumId = item.optString("fid", "");
				mForumName = item.optString("name", "");
				mThreads = item.optInt("threads", 0);
			}

			// Checked with has, yet getJSONArray still throws when sublist is present but is not
			// an array, such as null or an object.
			if (mRes.has("sublist")) {
				JSONArray sublist = mRes.getJSONArray("sublist");
				for (int i = 0; i < sublist.length(); i++) {
					JSONObject sub = sublist.getJSONObject(i);
					ForumItem s = new ForumItem();
					s.mFid = sub.optString("fid", "");
					s.mName = sub.optString("name", "");
					// Sub-forum rows keep mType at 0, which equals TYPE.TAG.
					s.mThreads = sub.optInt("threads", 0);
					mSubs.add(s);
				}
			}
		}
	}

	public ArrayList<ThreadItem> getItems() {
		return mItems;
	}

	public ArrayList<ForumItem> getSubs() {
		return mSubs;
	}
}
