/*
 * Parses the full forum index: forumlist becomes FORUM-typed ForumItems with today's post count in
 * mThreads, and catlist becomes CatItems that each list their member forum ids. The two lists are
 * linked only by those ids.
 */
package net.valvato.one.model.dz;

import java.util.ArrayList;

import net.valvato.one.item.CatItem;
import net.valvato.one.item.ForumItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumAllModel extends BaseModel {
	ArrayList<ForumItem> mItems;
	ArrayList<CatItem> mCatItems;

	public ForumAllModel(String json) {
		super(json);
		mItems = new ArrayList<ForumItem>();
		mCatItems = new ArrayList<CatItem>();
	}

	@Override
	public void parseRes() throws JSONException {
		if (mRes != null) {
			JSONArray forums = mRes.optJSONArray("forumlist");
			if (forums == null)
				return;
			for (int i = 0; i < forums.length(); i++) {
				JSONObject item = forums.optJSONObject(i);
				ForumItem forum = new ForumItem();
				forum.mFid = item.optString("fid", "");
				forum.mName = item.optString("name", "");
				// todayposts is stored in mThreads, so for these rows that field holds posts made
				// today, not the thread total.
				forum.mThreads = item.optInt("todayposts", 0);
				forum.mType = ForumItem.TYPE.FORUM;
				mItems.add(forum);
			}

			JSONArray cats = mRes.optJSONArray("catlist");
			// A missing catlist still keeps the forums already parsed, while a missing forumlist
			// above skips both lists.
			if (cats == null)
				return;
			for (int i = 0; i < cats.length(); i++) {
				JSONObject item = cats.optJSONObject(i);
				CatItem cat = new CatItem();
				cat.mFid = item.optInt("fid");
				cat.mName = item.optString("name");
				JSONArray sub_forums = item.optJSONArray("forums");
				if (sub_forums != null) {
					for (int j = 0; j < sub_forums.length(); j++) {
						// Non-numeric ids read as 0.
						int forumId = sub_forums.optInt(j);
						cat.mForums.add(forumId);
					}
				}
				mCatItems.add(cat);
			}
		}
	}

	public ArrayList<ForumItem> getItems() {
		return mItems;
	}

	public ArrayList<CatItem> getCats() {
		return mCatItems;
	}
}
