/*
 * Holds a forum's settings: ids, type, name, status, view and post permissions, plus two nested
 * groups for thread types and thread sorts, each with a required flag and lists of ids and names.
 */
package net.valvato.one.item;

import java.util.ArrayList;

// 版块设置
public class ForumNavItem {
	public String mFid;
	public String mFup;
	public String mType;
	public String mName;
	public int mStatus;
	public ThreadTypes mThreadTypes;
	public ThreadSorts mThreadSorts;
	public String[] mViewperm;
	public String[] mPostperm;

	public static class ThreadTypes {
		public int mRequired;
		public ArrayList<String> mTypeIds = new ArrayList<String>();
		public ArrayList<String> mTypeNames = new ArrayList<String>();
	}

	public static class ThreadSorts {
		public int mRequired;
		public ArrayList<String> mTypeIds = new ArrayList<String>();
		public ArrayList<String> mTypeNames = new ArrayList<String>();
	}
}
