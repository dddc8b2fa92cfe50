/*
 * Reads thread-page data from mRes. The datatype decides whether the forum name is read; the
 * webview page, posts per page and post count are read in both cases, with defaults "", 10 and 0.
 */
package net.valvato.one.model.dz;

import org.json.JSONException;

public class ThreadDetailModel extends BaseModel {

	public ThreadDetailModel(String json) {
		super(json);
	}

	private String mWebviewPage; // 内容
	private String mForumname;
	private int mPpp;
	private int mPosts;
	private int mDatatype;

	public int getDatatype() {
		return mDatatype;
	}

	public String getForumName() {
		return mForumname;
	}

	public String getWebviewPage() {
		return mWebviewPage;
	}

	public int getPpp() {
		return mPpp;
	}

	public int getPosts() {
		return mPosts;
	}

	@Override
	public void parseRes() throws JSONException {

		if (mRes != null) {
			// Defaults to 0 when the key is absent, which selects the branch that also reads the
			// forum name.
			mDatatype = mRes.optInt("datatype", 0);

			// only datatype 0 carries the forum name
			if (mDatatype == 0) {
				mWebviewPage = mRes.optString("webview_page", "");
				mForumname = mRes.optString("forumname", "");
				mPpp = mRes.optInt("ppp", 10);
				mPosts = mRes.optInt("posts", 0);
			}

			else {
				// For a nonzero datatype, mForumname keeps its previous value, which is null on a
				// fresh model.
				mWebviewPage = mRes.optString("webview_page", "");
				mPpp = mRes.optInt("ppp", 10);
				mPosts = mRes.optInt("posts", 0);
			}
		}
	}
}
