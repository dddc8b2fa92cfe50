/*
 * Thread list row, filled by ForumDetailModel and FavThreadModel, with replies kept as text.
 */
package net.valvato.one.item;

//个人或者版块帖子列表实体
public class ThreadItem {
	public String mTid;
	public String mSubject;
	public String mAuthor;
	public String mLastpost;
	public String mReplies;
	public int mAttachment;
}
