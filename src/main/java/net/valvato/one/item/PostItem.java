/*
 * Plain holder for one post: post and thread ids, author name and id, and the message text.
 */
package net.valvato.one.item;

public class PostItem {
	public String mPid;
	public String mTid;
	public String mAuthor;
	public String mAuthorId;
	public String mMessage;
}
