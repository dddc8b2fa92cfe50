/*
 * Holds one forum row for lists; mType takes a TYPE constant, set to FAV by FavForumModel and
 * FORUM by ForumAllModel.
 */
package net.valvato.one.item;

// 版块列表实体
public class ForumItem {
	public int mType;
	public String mName;
	public String mFid;
	public int mThreads;

	public ForumItem(String name, int type, String fid, int threads) {
		super();
		this.mType = type;
		mName = name;
		mFid = fid;
		mThreads = threads;
	}

	public ForumItem() {
	}

	public static class TYPE {
		public static final int TAG = 0;
		public static final int FORUM = 1;
		public static final int FAV = 2;
	}
}
